/*
 * Holds PLAY, a compile-time constant set to false.
 */
package br.com.ralvovik;

/**
 * Interruptor do build.
 */
final class Flavor {
    static final boolean PLAY = false;

    private Flavor() {}   // nunca instanciado
}
