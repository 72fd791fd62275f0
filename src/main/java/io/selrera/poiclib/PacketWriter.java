/*
 * Encodes the int field as two bytes into a caller's buffer; each returned offset feeds the next
 * write.
 */
package io.selrera.poiclib;

/**
 * One 16-bit value, written little-endian.
 */
final class PacketWriter {
    int value;

    /**
     * Stores value at off and off + 1, low byte first, and returns off + 2.
     */
    final int write(byte[] buffer, int off) {
        // For example, 261 (0x105) stores 0x05 and then 0x01; bits above the low 16 are dropped.
        buffer[off] = (byte) (value & 0xFF);
        buffer[off + 1] = (byte) ((value >> 8) & 0xFF);
        return off + 2;
    }
}
