/*
 * Serializable holder for a title, a subtitle and a set of strings, which default to empty strings
 * and an immutable empty set.
 */
package com.syvoria.unica;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class ValueHolder implements Serializable {

    String title = "";
    String subtitle = "";
    Set<String> items = Collections.emptySet();

    ValueHolder() {}
}
