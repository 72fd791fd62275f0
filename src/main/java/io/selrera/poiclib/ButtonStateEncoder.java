/*
 * Serializes a type 0x04 packet made of three value pairs, three flag bits, five chained chunk
 * fields and a trailing completion byte. The slot pairs start at pos, and the flags and chunks
 * follow at fixed positions. The return value is the index just past the final byte.
 */
package io.selrera.poiclib;

final class ButtonStateEncoder extends Packet {

    ButtonStateEncoder() {
        type = 0x04;
        slots = new IntPair[3];
        for (int i = 0; i < 3; i++) {
            slots[i] = new IntPair();
        }
        flags = new Flags();
        fields = new PacketSet();
    }

    IntPair[] slots;
    Flags flags;
    PacketSet fields;

    @Override
    final int serialize(byte[] bytes, int pos) {
        for (IntPair slot : slots) {
            // Each slot takes two bytes, with second shifted up four bits over first. For example,
            // first 3 and second 0x25 give 0x53 and then 0x02.
            bytes[pos] = (byte) (slot.first | (slot.second << 4));
            bytes[pos + 1] = (byte) (slot.second >> 4);
            pos += 2;
        }
        // The flags byte and the following fields sit at fixed offsets
        bytes[7] = (byte) ((flags.flagA ? 1 : 0) | (flags.flagB ? 2 : 0) | (flags.flagC ? 4 : 0));
        // Each chunk's write returns its next free index, so the five chunks sit back to back.
        int offset = fields.chunk1.write(bytes, 8);
        offset = fields.chunk2.write(bytes, offset);
        offset = fields.chunk3.write(bytes, offset);
        offset = fields.chunk4.write(bytes, offset);
        offset = fields.chunk5.write(bytes, offset);
        bytes[offset] = (byte) (fields.complete ? 1 : 0);
        return offset + 1;
    }
}
