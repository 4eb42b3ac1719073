/*
 * Covers two UDP paths. The first test starts DeviceDiscoveryService and keeps sending JSON status
 * messages for two serial numbers to port 9900. Between sends it asks for the local device list
 * with REQ_LOCAL_DEVICE until a RESP_LOCAL_DEVICE answer holds both, then waits for that same
 * array to empty once the lights go quiet. The second binds port 5568 as a light and checks
 * UdpSender's sACN (E1.31) packets: show data split across consecutive universes, and a signed
 * JSON control message on universe 9900.
 */
package com.evteza.gp.e131;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.utils.MD5;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAndE131Test {

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    @Test
    public void jsonDiscoveryListsLightsThatSendTheirStatusAndDropsThemWhenQuiet() throws Exception {
        List<Object> answers = new ArrayList<>();
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.RESP_LOCAL_DEVICE, msg -> answers.add(msg.obj));
        Robolectric.buildService(DeviceDiscoveryService.class).create().startCommand(0, 1);
        try (DatagramSocket light = new DatagramSocket()) {
            // Statuses are sent again on every poll, with 100 ms before the request, so datagrams
            // sent before the service listens are simply repeated.
            Wait.until("the statuses taken", () -> {
                try {
                    for (String sn : new String[]{"A1", "A2"}) {
                        byte[] status = ("{\"mt\":\"status\",\"sn\":\"" + sn + "\"}").getBytes(StandardCharsets.UTF_8);
                        light.send(new DatagramPacket(status, status.length, InetAddress.getByName("127.0.0.1"), 9900));
                    }
                    Thread.sleep(100);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                XApp.sendEvent(EventDispatcherEnum.REQ_LOCAL_DEVICE);
                // Only the latest answer counts, and it must be a non-null array of exactly two
                // devices.
                return false == answers.isEmpty() && answers.get(answers.size() - 1) != null
                        && ((JSONArray) answers.get(answers.size() - 1)).size() == 2;
            });
        }
        JSONArray devices = (JSONArray) answers.get(answers.size() - 1);
        assertEquals(Set.of("A1", "A2"), Set.of(devices.getJSONObject(0).getString("sn"), devices.getJSONObject(1).getString("sn")));
        // both went quiet together: the same check removes both
        Wait.until("a check to remove the quiet lights", () -> devices.size() < 2);
        assertEquals(0, devices.size());
    }

    /** Checks the sACN layers of a packet and returns its universe's slots. */
    private static byte[] slotsOf(byte[] packet, int universe) {
        // Offsets follow the E1.31 layout: the ACN identifier at 4, root flags-and-length at 16
        // with vector 4 at 18, framing at 38 with vector 2 at 40, universe at 113, DMP at 115,
        // property count at 123 and start code 0 at 125. Each flags-and-length word is 0x7000 plus
        // the length from its offset to the end; a 3-slot packet is 129 bytes, so the root word is
        // 0x7000 | 113 and the count is 4.
        ByteBuffer b = ByteBuffer.wrap(packet);
        assertEquals("ASC-E1.17", new String(packet, 4, 9, StandardCharsets.US_ASCII));
        assertEquals(0x7000 | (packet.length - 16), b.getShort(16) & 0xffff);
        assertEquals(4, b.getInt(18));
        assertEquals(0x7000 | (packet.length - 38), b.getShort(38) & 0xffff);
        assertEquals(2, b.getInt(40));
        assertEquals(universe, b.getShort(113) & 0xffff);
        assertEquals(0x7000 | (packet.length - 115), b.getShort(115) & 0xffff);
        assertEquals(packet.length - 125, b.getShort(123));
        assertEquals(0, packet[125]);
        return Arrays.copyOfRange(packet, 126, packet.length);
    }

    @Test
    public void udpSenderSendsOnePacketPerUniverseAndControlMessagesOnUniverse9900() throws Exception {
        try (DatagramSocket light = new DatagramSocket(5568, InetAddress.getByName("127.0.0.1"))) {
            light.setSoTimeout(5000);
            UdpSender sender = new UdpSender();
            // With the array {3, 2} and start universe 7, the five show bytes split as 1, 2, 3 on
            // universe 7 and 4, 5 on universe 8.
            sender.setNetParam("127.0.0.1", 7, new int[]{3, 2});
            sender.sendShowBuff(new byte[]{1, 2, 3, 4, 5});
            sender.startShow();
            byte[] buf = new byte[1024];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            light.receive(p);
            assertArrayEquals(new byte[]{1, 2, 3}, slotsOf(Arrays.copyOf(buf, p.getLength()), 7));
            light.receive(p);
            assertArrayEquals(new byte[]{4, 5}, slotsOf(Arrays.copyOf(buf, p.getLength()), 8));
            // control messages go out beside the show frames, on universe 9900
            sender.sendContrlMessage("127.0.0.1", "SN1", "KEY", "on", 5);
            sender.startControl();
            // Show frames keep coming, so packets are read until one carries universe 9900.
            do {
                light.receive(p);
            } while ((ByteBuffer.wrap(buf).getShort(113) & 0xffff) != 9900);
            JSONObject cmd = JSON.parseObject(new String(slotsOf(Arrays.copyOf(buf, p.getLength()), 9900), StandardCharsets.UTF_8));
            assertEquals("ON", cmd.getString("cmd"));
            // sign is the upper-case MD5 of dt followed by serial and key, here dt + SN1KEY, and
            // the command on is sent upper-cased as ON.
            assertEquals(MD5.toMD5(cmd.getString("dt") + "SN1KEY").toUpperCase(), cmd.getString("sign"));
            sender.stopRunning();
        }
    }
}
