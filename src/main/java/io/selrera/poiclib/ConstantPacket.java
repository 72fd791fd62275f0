/*
 * Type 13 packet with no payload; returning 1 makes toBytes emit only the type byte.
 */
package io.selrera.poiclib;

final class ConstantPacket extends Packet {
    ConstantPacket() {
        type = TYPE;
    }
    @Override
    final int serialize(byte[] buffer, int offset) {
        return 1;
    }

    static final int TYPE = 13;

}
