/*
 * Type 6 packet that always serializes to 9 bytes: TwelveBitPair fills the start of the buffer,
 * index 7 holds the low byte of value, and index 8 holds its higher bits ORed with five flag bits.
 */
package io.selrera.poiclib;

final class ConfigPacket extends Packet {
    ConfigPacket() {
        type = TYPE;
    }
    TwelveBitPair header = new TwelveBitPair();
    boolean flag2;
    boolean flag4;
    boolean flag8;
    boolean flag16;
    boolean flag32;
    int value;
    @Override
    final int serialize(byte[] buffer, int offset) {
        header.encode(buffer);
        buffer[7] = (byte) (value & 255);
        // For example, value 300 puts 44 at index 7 and 1 at index 8, before the flags are ORed
        // in.
        buffer[8] = (byte) ((value >> 8) | (flag2 ? 2 : 0) | (flag4 ? 4 : 0) | (flag8 ? 8 : 0) | (flag16 ? 16 : 0) | (flag32 ? 32 : 0));
        return 9;
    }

    static final int TYPE = 6;

}
