/*
 * Declares a final class with no fields, methods or state.
 */
package com.syvoria.unica;

public final class EmptyHolder {

}
