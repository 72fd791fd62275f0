/*
 * Packs two pairs of values into bytes 1 to 6, three bytes per pair, and leaves byte 0 for the
 * caller.
 */
package io.selrera.poiclib;

final class TwelveBitPair {

    /**
     * Each pair is stored low byte first as low | high << 12. For example, first 0xABC with
     * firstHigh 0x123 gives 0xBC, 0x3A, 0x12.
     */
    final int encode(byte[] bytes) {
        bytes[1] = (byte) (first & 0xFF);
        bytes[2] = (byte) (((first >> 8) | ((firstHigh << 4) & 0xFF)));
        bytes[3] = (byte) (firstHigh >> 4);
        bytes[4] = (byte) (second & 0xFF);
        bytes[5] = (byte) (((second >> 8) | ((secondHigh << 4) & 0xFF)));
        bytes[6] = (byte) (secondHigh >> 4);
        return 7;
    }

    int first;
    int second;
    int firstHigh;
    int secondHigh;
}
