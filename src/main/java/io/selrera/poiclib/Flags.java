/*
 * Holds three boolean flags, each false until it is set.
 */
package io.selrera.poiclib;

final class Flags {
    boolean flagA;
    boolean flagB;
    boolean flagC;
}
