/*
 * Wraps a raw ArrayList in a public final field and exposes it as a ListPayload.
 */
package com.syvoria.unica;

import java.util.ArrayList;

public final class ListWrapper implements ListPayload {
    public final ArrayList items;

    public ListWrapper(ArrayList items) {
        this.items = items;
    }
}
