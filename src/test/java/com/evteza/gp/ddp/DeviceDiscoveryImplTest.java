/*
 * Starts the DeviceDiscoveryImpl singleton in discovery mode and sends port 14040 an empty
 * datagram, then an announcement from a loopback socket. It waits for the DEVICE_ONLINE event
 * naming the light, so the zero-length packet must not stop the receiver. It then closes all
 * threads, restarts in UDP agent mode and closes again, and checks that the receive, check and
 * agent threads each end.
 */
package com.evteza.gp.ddp;

import static org.junit.Assert.assertFalse;

import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.event.EventDispatcherEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.Light;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryImplTest {

    @Test
    public void discoveryOutlivesAnEmptyDatagramAndItsThreadsEndWhenClosed() throws Exception {
        List<String> online = new ArrayList<>();
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, msg -> online.add(((DeviceBean) msg.obj).deviceId));
        DeviceDiscoveryImpl discovery = DeviceDiscoveryImpl.getInstance();
        discovery.start(DeviceDiscoveryImpl.ModeDeviceDicovery);
        InetAddress here = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket light = new DatagramSocket(0, here)) {
            light.send(new DatagramPacket(new byte[0], 0, here, 14040));
            byte[] frame = Light.announcement(1, "LIGHT01", "Desk", "127.0.0.1", light.getLocalPort(), 1203);
            light.send(new DatagramPacket(frame, frame.length, here, 14040));
            Wait.until("the light announced", () -> online.contains("LIGHT01"));
        }

        // The threads are kept in locals before closing, so they can still be joined whatever the
        // fields hold after the next start.
        Thread data = discovery.recvDataThread, check = discovery.checkDeviceThread;
        discovery.closeAllThread();
        discovery.start(DeviceDiscoveryImpl.ModeUdpAgent);
        Thread agent = discovery.udpAgentThread;
        discovery.closeAllThread();
        for (Thread t : new Thread[]{data, check, agent}) {
            // Each join waits at most 3000 ms, so a thread still alive after its turn fails the
            // test instead of hanging it.
            t.join(3000);
            assertFalse(t + " still runs", t.isAlive());
        }
    }
}
