/*
 * Checks the exact bytes each packet class produces from toBytes, with one expected array per
 * packet. Every array starts with the packet's type byte and then its fields, and multi-byte
 * values come out least significant byte first.
 */
package io.selrera.poiclib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PacketTest {
    /**
     * Casts each int to a byte so expected arrays can be written with unsigned values such as
     * 0xFF, which becomes -1 as a signed byte.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void eachPacketEncodesItsTypeAndFields() {
        ButtonFlagsPacket flags = new ButtonFlagsPacket();
        flags.header.value = 0x1234;
        flags.baseValue = 1;
        flags.flag16 = true;
        flags.flag128 = true;
        // 0x91 is 0x80 + 0x10 + 1, so flag128, flag16 and baseValue share the last byte.
        assertArrayEquals(bytes(1, 0x34, 0x12, 0x91), flags.toBytes());

        ButtonStateEncoder state = new ButtonStateEncoder();
        state.slots[0].first = 0x3;
        state.slots[0].second = 0xAB;
        state.slots[1].first = 1;
        state.slots[1].second = 2;
        state.flags.flagA = true;
        state.flags.flagC = true;
        state.fields.chunk1.value = 0x0102;
        state.fields.chunk2.value = 3;
        state.fields.chunk3.value = 4;
        state.fields.chunk4.value = 5;
        state.fields.chunk5.value = 0xFFFF;
        state.fields.complete = true;
        // Slot 0 packs first into the low nibble with second above it, giving 0xAB3, written as
        // 0xB3 0x0A. Slot 1 packs into the single byte 0x21.
        assertArrayEquals(bytes(4, 0xB3, 0x0A, 0x21, 0, 0, 0, 5, 2, 1, 3, 0, 4, 0, 5, 0, 0xFF, 0xFF, 1), state.toBytes());

        ConfigPacket config = new ConfigPacket();
        config.header.first = 0xABC;
        config.header.firstHigh = 0x123;
        config.value = 261;
        config.flag4 = true;
        // first 0xABC with firstHigh 0x123 above it packs as 0x123ABC, written as BC 3A 12.
        assertArrayEquals(bytes(6, 0xBC, 0x3A, 0x12, 0, 0, 0, 5, 5), config.toBytes());

        assertArrayEquals(bytes(13), new ConstantPacket().toBytes());

        DeviceAddressPacket address = new DeviceAddressPacket();
        address.deviceSerial = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        address.macAddress = bytes(0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6);
        assertArrayEquals(bytes(9, 1, 2, 3, 4, 5, 6, 7, 8, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6), address.toBytes());

        assertArrayEquals(bytes(19, 3), new ModePacket().toBytes());

        PairEncoder pair = new PairEncoder();
        pair.pair.first = 1;
        pair.pair.second = 0x234;
        pair.pair.secondHigh = 0x56;
        // second 0x234 with secondHigh 0x56 above it gives 0x56234, written as 34 62 05.
        assertArrayEquals(bytes(2, 1, 0, 0, 0x34, 0x62, 0x05), pair.toBytes());

        SingleFlagPacket single = new SingleFlagPacket();
        single.flag = 3;
        assertArrayEquals(bytes(20, 1), single.toBytes());

        assertArrayEquals(bytes(0x24), new ThirtySixByteEncoder().toBytes());
    }
}
