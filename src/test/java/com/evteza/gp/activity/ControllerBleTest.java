/*
 * Tests of the controller page's BLE bridge. openPage builds ControllerWebviewActivity with
 * Bluetooth switched on or off and takes the AppJS object that the page's JavaScript calls. A
 * BleLight, driven through Robolectric's Bluetooth shadows, then advertises, accepts the
 * connection and sends notifications. Each outcome is read from the last JavaScript the activity
 * evaluated on the WebView, polled with Wait.until. setUp grants location and permissions before
 * any page opens, and tearDown stops the BLE service only when a page was opened.
 */
package com.evteza.gp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.bluetooth.BleLight;
import com.evteza.gp.bluetooth.BleUtils;
import com.evteza.gp.ddp.DdpPacket;
import com.evteza.gp.ddp.ExtHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ControllerBleTest {

    /**
     * All three fields are set by openPage and are null until it runs.
     */
    private ControllerWebviewActivity page;
    private ControllerWebviewActivity.JavaScriptObject appJs;
    private WebView web;

    @Before
    public void setUp() {
        BleLight.allowPageBle();
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            BleUtils.getInstance().stopService();
        }
        Wait.reset();
    }

    private void openPage(boolean bluetoothOn) {
        // The adapter state is set before the activity is built, because the page decides at start
        // whether its BLE service runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        page = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get();
        web = page.findViewById(R.id.my_wv);
        appJs = (ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS");
        // Advancing the looper clock by 600 ms runs startup work that the page posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private BleLight connectedLight() {
        openPage(true);
        BleLight light = new BleLight("XH01", "11:22:33:44:55:66");
        light.advertise();
        // The page is told the name, the MAC and a clock time, for example
        // ble_online('XH01','11:22:33:44:55:66','09:41:07').
        Wait.until("ble_online", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .matches("ble_online\\('XH01','11:22:33:44:55:66','\\d\\d:\\d\\d:\\d\\d'\\)"));
        // bleList answers a JSON array, and this light is its first and only entry, still
        // unconnected.
        JSONObject listed = JSON.parseArray(appJs.bleList()).getJSONObject(0);
        assertEquals("XH01", listed.getString("name"));
        assertEquals("XH01", listed.getString("devId"));
        assertEquals("11:22:33:44:55:66", listed.getString("mac"));
        assertFalse(listed.getBooleanValue("connect"));
        // connectToDevice must come first, since acceptConnection waits until the app has opened a
        // GATT to the device.
        appJs.connectToDevice("XH01");
        light.acceptConnection();
        Wait.until("ble_ready", () -> "ble_ready('XH01')".equals(shadowOf(web).getLastEvaluatedJavascript()));
        return light;
    }

    @Test
    public void pageStartsItsBleServiceOnlyWithBluetoothOn() {
        openPage(false);
        // With Bluetooth off no service starts, and the page shows a dialog with this text
        // instead.
        assertFalse(page.bleInService);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals("Bluetooth function must be on", content.getText().toString());

        // Clearing the shadow's record keeps the earlier dialog from satisfying later lookups.
        ShadowDialog.reset();
        openPage(true);
        assertTrue(page.bleInService);
        // A registered scan callback shows that the service actually began scanning.
        Wait.until("the BLE scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pageListsConnectsAndSendsToALight() {
        BleLight light = connectedLight();
        assertEquals("XH01", appJs.getConnBle());
        assertTrue(JSON.parseArray(appJs.bleList()).getJSONObject(0).getBooleanValue("connect"));

        // MTU 512 leaves 509 bytes a write: 505 of data behind the 4-byte header
        byte[] data = new byte[515];
        // 515 bytes split as 505 in the first write (509 with its header) and the remaining 10 in
        // the last (14 with its header).
        Arrays.fill(data, (byte) 7);
        // Drops writes made while connecting, so only this message's chunks are counted.
        light.ddpWrites.clear();
        appJs.bleAgent(Base64.getEncoder().encodeToString(data));
        Wait.until("two DDP writes", () -> light.ddpWrites.size() == 2);
        byte[] first = light.ddpWrites.get(0);
        byte[] last = light.ddpWrites.get(1);
        assertEquals(509, first.length);
        // Byte 0 is whatever message number the app picked, so the assertion only requires it to
        // match in both chunks; byte 1 is the chunk count and byte 2 the number of chunks still to
        // come.
        assertArrayEquals(new byte[]{first[0], 2, 1, 0}, Arrays.copyOf(first, 4));
        assertArrayEquals(new byte[]{first[0], 2, 0, 0}, Arrays.copyOf(last, 4));
        assertEquals(14, last.length);

        appJs.bleAgentBuff(16, Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        // The BIN list can hold other writes too, so the wait picks out the 7-byte one.
        Wait.until("a BIN write", () -> light.binWrites.stream().anyMatch(b -> b.length == 7));
        byte[] bin = light.binWrites.stream().filter(b -> b.length == 7).findFirst().get();
        // Byte 0 is left unchecked; the rest must be 1, 0, the 16 passed in, then the three
        // payload bytes.
        assertArrayEquals(new byte[]{1, 0, 16, 1, 2, 3}, Arrays.copyOfRange(bin, 1, 7));
    }

    @Test
    public void lightMessagesReachThePageWhole() {
        BleLight light = connectedLight();
        byte[] message = new byte[300];
        for (int i = 0; i < message.length; i++) {
            // Values 0 to 255 and then wrapping make any lost or reordered chunk change the
            // content.
            message[i] = (byte) i;
        }
        // 300 bytes in chunks of 100 gives three notifications with headers 5,3,2 then 5,3,1 then
        // 5,3,0, and the page must receive all 300 bytes as one Base64 string.
        light.notify(light.ddpNotify, 5, message, 100);
        String b64 = Base64.getEncoder().encodeToString(message);
        Wait.until("bleRecv", () -> ("bleRecv('" + b64 + "')").equals(shadowOf(web).getLastEvaluatedJavascript()));
        light.notify(light.binNotify, 7, message, 100);
        Wait.until("recvBuff", () -> ("recvBuff('" + b64 + "')").equals(shadowOf(web).getLastEvaluatedJavascript()));

        ExtHeader h = new ExtHeader();
        h.flag = 0xf0;
        h.mt = 2103;
        // The header is padded to 24 bytes, and isExtPacket confirms that the app's own check
        // accepts it.
        byte[] info = Arrays.copyOf(h.getBytes(), 24);
        assertTrue(DdpPacket.isExtPacket(info));
        light.notify(light.ddpNotify, 6, info, 100);
        String infoJs = "bleRecv('" + Base64.getEncoder().encodeToString(info) + "')";
        Wait.until("the device info", () -> infoJs.equals(shadowOf(web).getLastEvaluatedJavascript()));
        // Evaluating another script changes the last evaluated JavaScript, so the next wait can
        // only pass if getDeviceInfo sends the stored info again.
        web.evaluateJavascript("other()", null);
        appJs.getDeviceInfo("XH01");
        Wait.until("the device info again", () -> infoJs.equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    @Test
    public void disconnectOrAQuietLightEndsTheLink() {
        connectedLight();
        appJs.bleDisconnect("XH01");
        Wait.until("ble_offline", () -> "ble_offline('XH01')".equals(shadowOf(web).getLastEvaluatedJavascript()));
        assertEquals("", appJs.getConnBle());

        BleLight again = new BleLight("XH02", "11:22:33:44:55:77");
        again.advertise();
        appJs.connectToDevice("XH02");
        again.acceptConnection();
        Wait.until("ble_ready", () -> "ble_ready('XH02')".equals(shadowOf(web).getLastEvaluatedJavascript()));
        // Zeroing lastOnline makes the device look silent for a long time, and the app's own check
        // must then report it offline.
        BleUtils.deviceMap.get("XH02").lastOnline = 0;
        Wait.until("ble_offline", () -> "ble_offline('XH02')".equals(shadowOf(web).getLastEvaluatedJavascript()));
    }
}
