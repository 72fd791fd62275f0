/*
 * Groups five PacketWriter chunks with a completion flag; nothing here sets complete, so its users
 * must set it.
 */
package io.selrera.poiclib;

final class PacketSet {
    PacketWriter chunk1 = new PacketWriter();
    PacketWriter chunk2 = new PacketWriter();
    PacketWriter chunk3 = new PacketWriter();
    PacketWriter chunk4 = new PacketWriter();
    PacketWriter chunk5 = new PacketWriter();
    boolean complete;
}
