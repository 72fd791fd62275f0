/*
 * Type 1 packet: the payload is the header written by PacketWriter, then one byte that ORs
 * baseValue with four flag bits.
 */
package io.selrera.poiclib;

final class ButtonFlagsPacket extends Packet {
    ButtonFlagsPacket() {
        type = TYPE;
    }
    int baseValue;
    boolean flag16;
    boolean flag32;
    boolean flag64;
    boolean flag128;
    PacketWriter header = new PacketWriter();
    @Override
    final int serialize(byte[] buffer, int offset) {
        // Writing starts at index 1 whatever offset is passed, just after the type byte that
        // toBytes places at index 0.
        int off = 1;
        off = header.write(buffer, off);
        // For example, baseValue 3 with flag16 and flag128 set gives 3|16|128 = 147.
        buffer[off++] = (byte) (baseValue | (flag16 ? 16 : 0) | (flag32 ? 32 : 0) | (flag64 ? 64 : 0) | (flag128 ? 128 : 0));
        return off;
    }

    static final int TYPE = 1;

}
