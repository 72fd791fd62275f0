package io.selrera.poiclib;

abstract class Packet {
    protected Packet() {}

    /**
     * Serializes into a 20-byte scratch buffer, then copies out only the count that serialize
     * returns.
     */
    final byte[] toBytes() {
        byte[] buffer = new byte[20];
        // The first byte holds the packet type, the payload follows it
        buffer[0] = type;
        // The returned count is the total length, type byte included.
        int numberOfBytes = serialize(buffer, 1);
        byte[] b = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++) {
            b[i] = buffer[i];
        }
        return b;
    }
    protected byte type;
    abstract int serialize(byte[] buffer, int offset);
}
