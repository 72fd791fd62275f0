/*
 * A type 0x02 packet whose serialize hands off to TwelveBitPair.encode and returns its length of
 * 7.
 */
package io.selrera.poiclib;

final class PairEncoder extends Packet {
    PairEncoder() {
        pair = new TwelveBitPair();
        type = 0x02;
    }

    @Override
    final int serialize(byte[] bytes, int pos) {
        return pair.encode(bytes);
    }

    TwelveBitPair pair;
}
