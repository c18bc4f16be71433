/*
 * Serializable holder of text, label and hint strings, each empty initially.
 */
package com.syvoria.unica;

import java.io.Serializable;

public class TextHolder implements Serializable {
    String text = "";
    String label = "";
    String hint = "";

    public TextHolder() {
        super();
    }

}
