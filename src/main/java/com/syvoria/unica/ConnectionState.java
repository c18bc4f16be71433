/*
 * Connection states, each paired with a fixed integer code stored in a private field.
 */
package com.syvoria.unica;

public enum ConnectionState {
    isConnected(0),
    isNotConnected(1),
    isConnecting(2),
    isDisconnecting(3),
    isCloudConnecting(4),
    isCloudTunnelClosing(5);

    private final int code;

    ConnectionState(int code) {
        this.code = code;
    }
}
