/*
 * Three request states, carrying the integer values 0, 1 and 2.
 */
package com.syvoria.unica;

enum RequestState {
    NONE(0), // Not requested
    REQUESTING(1),
    REQUESTED(2);



    private final int value;
    private RequestState(int value) {
        this.value = value;
    }

}
