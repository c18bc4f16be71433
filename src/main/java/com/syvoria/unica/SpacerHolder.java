/*
 * Empty final class without members or state; cannot be extended.
 */
package com.syvoria.unica;

public final class SpacerHolder {}
