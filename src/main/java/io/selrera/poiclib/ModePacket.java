/*
 * Type 19 packet with one payload byte: bit 0 for flag1 and bit 1 for flag2. Both flags default to
 * true, which gives 3.
 */
package io.selrera.poiclib;

final class ModePacket extends Packet {
    ModePacket() {
        type = TYPE;
    }
    boolean flag1 = true;
    boolean flag2 = true;
    @Override
    final int serialize(byte[] buffer, int offset) {
        int off = 1;
        buffer[off++] = (byte) ((flag1 ? 1 : 0) | (flag2 ? 2 : 0));
        return off;
    }

    static final int TYPE = 19;

}
