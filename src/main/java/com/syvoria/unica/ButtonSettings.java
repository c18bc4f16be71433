/*
 * Plain data holder for a button's text fields; every field is null until a caller assigns it.
 */
package com.syvoria.unica;

// dati di un pulsante

class ButtonSettings {
    String name, reference;
    String zoneNumber, phoneNumber, mailNumber;
    String text;
    String label, message;
    String code;

    public ButtonSettings() {}
}
