package com.syvoria.unica;

/**
 * A payload that carries a list (ListWrapper).
 */
public interface ListPayload {
}
