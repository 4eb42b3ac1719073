package com.evteza.gp.e131;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds sACN data packets (ANSI E1.31): root, framing and DMP layers carrying a
 * universe's slots after the DMX start code 0.
 */
public class E131Packet {

    private static final byte[] ACN_ID = "ASC-E1.17\0\0\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SOURCE_NAME = "com.evteza.gp".getBytes(StandardCharsets.US_ASCII);
    private static final UUID CID = UUID.randomUUID();
    /** Each universe counts its own sequence numbers. */
    private static final Map<Integer, Integer> sSequence = new HashMap<>();

    private static synchronized int nextSequence(int universe) {
        Integer seq = sSequence.get(universe);
        int next = seq == null ? 0 : (seq + 1) & 0xff;
        sSequence.put(universe, next);
        return next;
    }

    /**
     * index: the universe's place in the frame being sent (its slots are data); the packet itself
     * names only the universe.
     */
    public byte[] assembleNewE131Packet(int index, int universe, byte[] data) {
        int len = 126 + data.length;
        ByteBuffer b = ByteBuffer.allocate(len);
        // root layer
        b.putShort((short) 0x0010).putShort((short) 0).put(ACN_ID);
        b.putShort((short) (0x7000 | (len - 16))).putInt(0x00000004);
        b.putLong(CID.getMostSignificantBits()).putLong(CID.getLeastSignificantBits());
        // framing layer
        b.putShort((short) (0x7000 | (len - 38))).putInt(0x00000002);
        b.put(SOURCE_NAME).position(108);
        b.put((byte) 100).putShort((short) 0).put((byte) nextSequence(universe)).put((byte) 0);
        b.putShort((short) universe);
        // DMP layer
        b.putShort((short) (0x7000 | (len - 115))).put((byte) 0x02).put((byte) 0xa1);
        b.putShort((short) 0).putShort((short) 1).putShort((short) (data.length + 1));
        b.put((byte) 0).put(data);
        return b.array();
    }
}
