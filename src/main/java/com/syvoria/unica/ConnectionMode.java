/*
 * Names four connection modes as constants, with no fields or methods of their own.
 */
package com.syvoria.unica;

public enum ConnectionMode {
    QUERY_MVSNET,
    DEVICE_MVSNET,
    DEVICE_DIRECT,
    DEVICE_CLOUD
}
