package com.evteza.gp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evteza.gp.ddp.DdpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;

import standin.Light;

@RunWith(RobolectricTestRunner.class)
public class ControlPageTest {

    private ServiceController<DdpService> ddp;

    @After
    public void tearDown() {
        ddp.destroy();
    }

    @Test
    public void cardControlButtonOpensTheLightsPageWhichSendsItBytes() throws Exception {
        ddp = Robolectric.buildService(DdpService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(R.id.main_fragment_layout);
        InetAddress here = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket light = new DatagramSocket(0, here)) {
            // A five-second receive timeout makes the test fail instead of hanging when no packet
            // arrives.
            light.setSoTimeout(5000);
            byte[] hello = Light.announcement(1, "LIGHT01", "Desk", "127.0.0.1", light.getLocalPort(), 1203);
            light.send(new DatagramPacket(hello, hello.length, here, Light.APP_PORT));
            // The control button is found by a tag holding the announced serial LIGHT01.
            Wait.until("the card", () -> root.findViewWithTag("CTL:WIFI:LIGHT01") != null);

            root.findViewWithTag("CTL:WIFI:LIGHT01").performClick();
            Wait.until("the in-app browser", () -> main.findViewById(R.id.webview_container) != null);
            ViewGroup container = main.findViewById(R.id.webview_container);
            // Exactly one child, so the assert fails when the page opened no WebView or more than
            // one.
            assertEquals("one WebView", 1, container.getChildCount());
            WebView web = (WebView) container.getChildAt(0);
            Wait.until("the control page", () -> shadowOf(web).getLastLoadedUrl() != null);
            // Only the prefix is fixed: sn and ip must match the announcement, and whatever
            // follows l= is not checked.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                    .startsWith("file:///android_asset/V5/12_app.html#?sn=LIGHT01&ip=127.0.0.1&l="));
            // Confirms that the asset the URL points at is packaged and not empty.
            try (InputStream page = XApp.self().getAssets().open("V5/12_app.html")) {
                assertTrue(page.available() > 0);
            }

            // The payload bytes 7 and 8 Base64-encode to Bwg=, which travels in the p parameter.
            String b64 = Base64.getEncoder().encodeToString(new byte[]{7, 8});
            // true means the client handled the URL itself instead of letting the WebView load it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "jsb://udpAgent/0/?ip=127.0.0.1&port=" + light.getLocalPort() + "&p=" + b64));
            Wait.until("UDP_SEND handed on", () -> true);
            DatagramPacket got = new DatagramPacket(new byte[16], 16);
            light.receive(got);
            // The source port must be Light.APP_PORT, the port the announcement was sent to.
            assertEquals(Light.APP_PORT, got.getPort());
            // Only the received length is compared, so the unused bytes of the 16-byte buffer
            // don't matter.
            assertArrayEquals(new byte[]{7, 8}, Arrays.copyOf(got.getData(), got.getLength()));
        }
    }
}
