/*
 * Type 20 packet whose one payload byte is the lowest bit of flag, e.g. flag 3 gives 1 and flag 2
 * gives 0.
 */
package io.selrera.poiclib;

final class SingleFlagPacket extends Packet {
    SingleFlagPacket() {
        type = TYPE;
    }
    int flag;
    @Override
    final int serialize(byte[] buffer, int offset) {
        int off = 1;
        buffer[off++] = (byte) (flag & 1);
        return off;
    }

    static final int TYPE = 20;

}
