/*
 * Type 9 packet whose payload is the 8 serial bytes followed by the 6 MAC bytes.
 */
package io.selrera.poiclib;

final class DeviceAddressPacket extends Packet {
    /**
     * This array and the next must hold at least 8 and 6 bytes, or serialize throws
     * ArrayIndexOutOfBoundsException.
     */
    byte[] deviceSerial = new byte[8];
    byte[] macAddress = new byte[6];

    DeviceAddressPacket() {
        type = TYPE;
    }
    @Override
    final int serialize(byte[] buffer, int offset) {
        // Starts at the given offset. From toBytes that offset is 1, so the method returns 15,
        // which is the type byte plus 14 payload bytes.
        int off = offset;
        for (int i = 0; i < 8; i++) {
            buffer[off++] = deviceSerial[i];
        }
        for (int i = 0; i < 6; i++) {
            buffer[off++] = macAddress[i];
        }
        return off;
    }

    static final int TYPE = 9;

}
