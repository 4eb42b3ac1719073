/*
 * Tests of what ControllerWebviewActivity offers its bundled page. setUp opens the activity and
 * takes the WebView and its AppJS interface. Each test calls an interface method, posts an app
 * event or feeds the WebChromeClient a callback, then reads the JavaScript evaluated on the
 * WebView through lastJs, polling with Wait.until where the answer arrives asynchronously.
 */
package com.evteza.gp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private WebView web;
    private ControllerWebviewActivity.JavaScriptObject appJs;

    @Before
    public void setUp() {
        ControllerWebviewActivity page = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get();
        web = page.findViewById(R.id.my_wv);
        appJs = (ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS");
    }

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    private String lastJs() {
        // String.valueOf yields "null" before any evaluation, so equals and startsWith in the
        // waits never throw.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void theBundledPageOpensWithTheFunctionsTheAppCalls() throws Exception {
        assertEquals("file:///android_asset/H5/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(appJs);
        String html;
        try (InputStream in = XApp.self().getAssets().open("H5/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each name the app calls must be defined in the page, either as "function name(" or as a
        // "name: function" property, which is why setLastAp ends in a colon.
        for (String f : new String[]{"bleRecv(", "ble_ready(", "ble_offline(", "ble_online(", "udpRecv(", "ui_reset(",
                "recvBuff(", "musicCB(", "setLastAp:"}) {
            assertTrue(f, html.contains("function " + f) || html.contains(f + " function"));
        }
        // Returning to the foreground must make the page run ui_reset().
        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_FORGROUND);
        Wait.until("ui_reset", () -> "ui_reset()".equals(lastJs()));
    }

    @Test
    public void ssidIsAnsweredToTheNamedCallback() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The quotes in the SSID must come back escaped inside a JSON string, as in cb("Home
        // \"5G\"");.
        shadowOf(info).setSSID("Home \"5G\"");
        shadowOf((WifiManager) XApp.self().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        appJs.ssid("cb");
        Wait.until("the SSID", () -> "cb(\"Home \\\"5G\\\"\");".equals(lastJs()));
    }

    @Test
    public void thePageGetsTheMicrophoneOnlyWhileTheAppHoldsIt() {
        List<String> answers = new ArrayList<>();
        // Records each grant as a comma-joined list and each denial as "denied", so the order of
        // answers can be asserted.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("file:///android_asset/H5/index.html");
            }

            public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add(String.join(",", resources));
            }

            public void deny() {
                answers.add("denied");
            }
        };
        // Before RECORD_AUDIO is held the request is denied; after the grant only audio capture is
        // allowed, never video.
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        shadowOf(XApp.self()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of("denied", PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test
    public void remoteFileIsSavedAndItsPathAnswered() throws Exception {
        // Port 0 picks a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            // The declared length of 3 matches the three body bytes.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            // The query also holds a dot, yet the saved file name must still end in .mp3.
            appJs.playRemoteMusic("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3?v=1.2", "cb");
            Wait.until("the saved path", () -> lastJs().startsWith("cb('"));
        } finally {
            server.stop(0);
        }
        // Cuts "cb('" (4 characters) and the closing "')" (2), so cb('/a/b.mp3') yields /a/b.mp3.
        String path = lastJs().substring(4, lastJs().length() - 2);
        assertTrue(path.endsWith(".mp3"));
        // The saved file must hold exactly the three bytes the server sent.
        assertEquals(3, Files.readAllBytes(Paths.get(path)).length);
    }
}
