/*
 * Names the four main tabs: home, installations, settings, about.
 */
package com.syvoria.unica;

public enum MainTab {
    HOME,
    INSTALLATIONS,
    SETTINGS,
    ABOUT
}
