/*
 * A mutable holder for two package-visible ints, with no methods or checks.
 */
package io.selrera.poiclib;

/**
 * Two ints, both 0 until set.
 */
final class IntPair {
    int first;
    int second;
}
