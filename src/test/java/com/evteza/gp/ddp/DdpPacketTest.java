/*
 * Round-trips DDP frames through DdpPacket. A basic frame built from a Header is encoded and
 * decoded back, and an extended frame from Light.announcement is decoded with its mt and sn.
 * Frames that are too short decode to null.
 */
package com.evteza.gp.ddp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DdpPacketTest {

    @Test
    public void basicAndExtendedFramesSurviveTheirRoundTrip() {
        DdpMessage basic = new DdpMessage();
        basic.header = new Header();
        basic.header.flag = 0x41;
        basic.header.offset = 0x01020304;
        basic.header.psize = 0x0506;
        basic.playload = new byte[]{9, 8};
        byte[] bytes = DdpPacket.encode(basic);
        // Bytes 4 to 9 hold offset then psize, most significant byte first: 0x01020304 gives 1, 2,
        // 3, 4 and 0x0506 gives 5, 6.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, java.util.Arrays.copyOfRange(bytes, 4, 10));
        DdpMessage back = DdpPacket.decode(bytes);
        assertFalse(back.isExt);
        assertEquals(0x01020304, back.header.offset);
        assertEquals(0x0506, back.header.psize);
        assertArrayEquals(new byte[]{9, 8}, back.playload);

        byte[] frame = standin.Light.announcement(7, "L1", "Desk", "127.0.0.1", 1000, 1203);
        DdpMessage ext = DdpPacket.decode(frame);
        assertTrue(ext.isExt);
        assertEquals(201, ext.mt);
        assertEquals(7, ext.extHeader.sn);
        // A nine-byte frame, and the announcement cut to its first 15 bytes, both decode to null.
        assertNull(DdpPacket.decode(new byte[9]));
        assertNull(DdpPacket.decode(java.util.Arrays.copyOf(frame, 15)));
    }
}
