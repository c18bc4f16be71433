package com.syvoria.unica;

/**
 * Plain holder for text, label and hint, each starting as an empty string.
 */
public class TextHolder {
    String text = "";
    String label = "";
    String hint = "";

    public TextHolder() {
        super();
    }

}
