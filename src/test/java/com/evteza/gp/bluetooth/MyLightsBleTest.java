/*
 * Drives the Bluetooth LE light flow end to end under Robolectric. setUp enables the shadow
 * adapter, grants both location permissions, starts BleService and brings up MainActivity, and
 * tearDown destroys the service and resets Wait, so each test starts fresh. Each test has a
 * BleLight advertise and finds its card under the main fragment layout by tags of the form
 * KIND:BLE:name. It then clicks the control button, lets the light accept the link and waits for
 * BleUtils3 to report the device name. The first test follows the card's icon through connect and
 * disconnect, and the second follows the in-app page down to the bytes the light receives.
 */
package com.evteza.gp.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evteza.gp.MainActivity;
import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.event.EventDispatcherEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MyLightsBleTest {

    /**
     * Built and started in setUp and destroyed in tearDown, so no service outlives its test.
     */
    private ServiceController<BleService> service;
    private MainActivity main;
    private View root;

    @After
    public void tearDown() throws Exception {
        service.destroy();
        Wait.reset();
    }

    /**
     * Gives the resource id the card image's drawable was created from, for comparison with
     * R.mipmap constants; the card must already exist, since a null view from findViewWithTag
     * makes getDrawable throw.
     */
    private static int iconOf(View root) {
        ImageView icon = root.findViewWithTag("IMG:BLE:XH01");
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Before
    public void setUp() {
        // The adapter and permissions are set before BleService is created, so the service finds
        // them in place from its first start command.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(XApp.self()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = main.findViewById(R.id.main_fragment_layout);
    }

    @Test
    public void myLightsShowsConnectsAndDisconnectsABleLight() {
        BleLight light = new BleLight("XH01", "11:22:33:44:55:66");
        light.advertise();
        // Until this advertisement is seen there is no card; before any link its icon is
        // icon_ble_no.
        Wait.until("the BLE card", () -> root.findViewWithTag("ROOT_BLE:XH01") != null);
        assertEquals(R.mipmap.icon_ble_no, iconOf(root));

        // its control button connects it and opens its control page, which names its type
        java.util.List<Object> urls = new java.util.ArrayList<>();
        // Every UI_WEB message's obj is collected, and the first one is checked as the control
        // page's URL.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_WEB, msg -> urls.add(msg.obj));
        root.findViewWithTag("CTL:BLE:XH01").performClick();
        Wait.until("the control page", () -> !urls.isEmpty());
        // The failure message is the URL itself, so a wrong fact or type value shows up in the
        // report.
        assertTrue(String.valueOf(urls.get(0)), String.valueOf(urls.get(0)).contains("&fact=1000&type=100&"));
        light.acceptConnection();
        // The link counts only once acceptConnection has run and BleUtils3 names XH01 as the
        // connected device.
        Wait.until("the link", () -> "XH01".equals(BleUtils3.getConnectDevice()));

        // back on My Lights, the next scan shows it connected; the light answers the heartbeats
        main.backFragment();
        // Each poll feeds one heartbeat and, while a scan runs, one advertisement, so the card can
        // refresh; it stops once the image shows icon_kzq_ble.
        Wait.until("the connected card", () -> {
            light.heartbeat();
            light.advertiseIfScanning();
            return root.findViewWithTag("IMG:BLE:XH01") != null && iconOf(root) == R.mipmap.icon_kzq_ble;
        });

        // tapping its icon disconnects it; the lost link hides the card
        root.findViewWithTag("IMG:BLE:XH01").performClick();
        // Once the card is hidden, no device may be reported as connected.
        Wait.until("the card hidden", () -> root.findViewWithTag("ROOT_BLE:XH01").getVisibility() == View.GONE);
        assertEquals(null, BleUtils3.getConnectDevice());
    }

    @Test
    public void aBleLightsOwnPageSendsToTheLinkedLight() throws Exception {
        BleLight light = new BleLight("XH01", "11:22:33:44:55:66");
        // firmware 1001 in the advertised manufacturer data: the bundled page
        light.record = ScanRecord.parseFromBytes(new byte[]{3, (byte) 0xFF, 0x03, (byte) 0xE9});
        light.advertise();
        Wait.until("the BLE card", () -> root.findViewWithTag("CTL:BLE:XH01") != null);
        root.findViewWithTag("CTL:BLE:XH01").performClick();
        light.acceptConnection();
        Wait.until("the link", () -> "XH01".equals(BleUtils3.getConnectDevice()));
        // The control page opens in an in-app browser whose WebView is the container's first
        // child.
        Wait.until("the in-app browser", () -> main.findViewById(R.id.webview_container) != null);
        WebView web = (WebView) ((ViewGroup) main.findViewById(R.id.webview_container)).getChildAt(0);
        // The bundled asset main.html is loaded with the light's name as sn.
        Wait.until("the light's page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("file:///android_asset/V6/main.html#?sn=XH01&"));
        try (InputStream page = XApp.self().getAssets().open("V6/main.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("'jsb://bleAgent/0/?p='"));
        }

        String b64 = Base64.getEncoder().encodeToString(new byte[]{7, 8});
        // The payload {7, 8} is Base64-encoded and then URL-encoded as p, and the client must
        // return true, taking the jsb URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jsb://bleAgent/0/?p=" + URLEncoder.encode(b64, "UTF-8")));
        // Skips the first four bytes of each recorded DDP write and compares the rest with {7, 8}.
        Wait.until("the bytes written", () -> light.ddpWrites.stream().anyMatch(w -> Arrays.equals(new byte[]{7, 8}, Arrays.copyOfRange(w, 4, w.length))));
        // unlinked before the service stops: the shadow's disconnect answers at once
        XApp.sendEvent(EventDispatcherEnum.BLE_DISCONN, "XH01");
        Wait.until("the link dropped", () -> BleUtils3.getConnectDevice() == null);
    }
}
