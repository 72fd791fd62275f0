/*
 * A type 0x24 packet whose serialize writes no bytes and reports a length of 1.
 */
package io.selrera.poiclib;

final class ThirtySixByteEncoder extends Packet {
    ThirtySixByteEncoder() {
        type = 0x24;
    }

    @Override
    final int serialize(byte[] bytes, int pos) {
        return 1;
    }
}
