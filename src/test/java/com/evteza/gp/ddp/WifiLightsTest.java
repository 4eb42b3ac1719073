/*
 * Tests the Wi-Fi side through DdpService, with a loopback DatagramSocket acting as a light that
 * sends Light.announcement frames to port 14040. setUp starts the service and binds the light
 * socket to a free port with a 5 s receive timeout. tearDown destroys the service, closes the
 * socket and resets Wait. The tests check the cards on My Lights as their lights age, that
 * destroying the service ends every thread named with a DDP- prefix, and that an AppJS udpAgent
 * call and a light's reply both pass through port 14040.
 */
package com.evteza.gp.ddp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evteza.gp.MainActivity;
import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.activity.ControllerWebviewActivity;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.event.EventDispatcherEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import standin.Light;

@RunWith(RobolectricTestRunner.class)
public class WifiLightsTest {

    private ServiceController<DdpService> ddp;
    private DatagramSocket light;
    private InetAddress here;

    @Before
    public void setUp() throws Exception {
        ddp = Robolectric.buildService(DdpService.class).create().startCommand(0, 1);
        here = InetAddress.getByName("127.0.0.1");
        light = new DatagramSocket(0, here);
        // With a timeout set, receive throws SocketTimeoutException after 5 s instead of blocking
        // the test forever.
        light.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        ddp.destroy();
        light.close();
        Wait.reset();
    }

    /**
     * Sends one announcement for this sn, id and name to port 14040, with the light socket's own
     * port written into the frame.
     */
    private void announce(int sn, String id, String name) throws Exception {
        byte[] frame = Light.announcement(sn, id, name, "127.0.0.1", light.getLocalPort(), 1203);
        light.send(new DatagramPacket(frame, frame.length, here, 14040));
    }

    @Test
    public void myLightsShowsACardForEachAnnouncingLightUntilItGoesQuiet() throws Exception {
        // the service keeps the object of a light's first sighting
        Map<String, DeviceBean> online = new HashMap<>();
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, msg -> online.putIfAbsent(((DeviceBean) msg.obj).deviceId, (DeviceBean) msg.obj));
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_fragment_layout);
        announce(1, "LIGHT01", "Desk");
        announce(2, "LIGHT02", "");
        Wait.until("two cards", () -> root.findViewWithTag("ROOT_WIFI:LIGHT01") != null && root.findViewWithTag("ROOT_WIFI:LIGHT02") != null);
        // A named light shows name-id, here Desk-LIGHT01; LIGHT02 was announced with an empty
        // name, so its card shows the id alone.
        assertEquals("Desk-LIGHT01", ((TextView) root.findViewWithTag("NAME:WIFI:LIGHT01")).getText().toString());
        assertEquals("LIGHT02", ((TextView) root.findViewWithTag("NAME:WIFI:LIGHT02")).getText().toString());
        assertEquals("127.0.0.1", ((TextView) root.findViewWithTag("IP:WIFI:LIGHT01")).getText().toString());
        // a frame repeated from the same address is dropped; a new one is taken
        announce(3, "LIGHT01", "Desk");
        announce(3, "LIGHT01", "Desk");
        announce(4, "LIGHT01", "Desk");
        // LIGHT01 is seen with sn 1, then sn 3 once because the repeat is dropped, then sn 4, so
        // its count reaches 3.
        Wait.until("the third sighting", () -> online.get("LIGHT01").count == 3);

        Button control = (Button) root.findViewWithTag("CTL:WIFI:LIGHT01");
        assertTrue(control.isEnabled());
        // Moving lastOnline back 15 s greys out the control button while the card stays; at 25 s
        // the card is hidden, and LIGHT02 is left visible.
        online.get("LIGHT01").lastOnline = System.currentTimeMillis() - 15000;
        Wait.until("the control button greyed out", () -> !control.isEnabled());
        online.get("LIGHT01").lastOnline = System.currentTimeMillis() - 25000;
        Wait.until("the card hidden", () -> root.findViewWithTag("ROOT_WIFI:LIGHT01").getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, root.findViewWithTag("ROOT_WIFI:LIGHT02").getVisibility());
    }

    @Test
    public void stoppingTheServiceEndsItsThreads() {
        ddp.destroy();
        // Polls the live threads until none has a name starting with DDP-.
        Wait.until("the DDP threads ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DDP-")));
    }

    @Test
    public void pageAndLightTalkThroughPort14040() throws Exception {
        ControllerWebviewActivity page = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get();
        WebView web = page.findViewById(R.id.my_wv);
        ControllerWebviewActivity.JavaScriptObject appJs = (ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS");

        // page to light
        appJs.udpAgent("127.0.0.1", light.getLocalPort(), Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        Wait.until("UDP_SEND handed on", () -> true);
        DatagramPacket got = new DatagramPacket(new byte[64], 64);
        light.receive(got);
        // The datagram leaves from port 14040, so the light sees the app's DDP port as the sender.
        assertEquals(14040, got.getPort());
        assertArrayEquals(new byte[]{1, 2, 3}, java.util.Arrays.copyOf(got.getData(), got.getLength()));

        // light to page
        light.send(new DatagramPacket(new byte[]{4, 5}, 2, here, 14040));
        // For {4, 5} the Base64 text is BAU=, so the script must end with ,port,'BAU=') for the
        // light's port.
        String expected = "," + light.getLocalPort() + ",'" + Base64.getEncoder().encodeToString(new byte[]{4, 5}) + "')";
        Wait.until("udpRecv", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).endsWith(expected));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The sender address is the text between udpRecv(' and the first ', and it must resolve to
        // loopback.
        String ip = js.substring("udpRecv('".length(), js.indexOf("',"));
        assertEquals(here, InetAddress.getByName(ip));
        assertFalse(js.isEmpty());
    }
}
