package com.evteza.gp.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ImageView;

import com.evteza.gp.MainActivity;
import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyLightsBleTest {

    private ServiceController<BleService> service;

    @After
    public void tearDown() throws Exception {
        service.destroy();
        Wait.reset();
    }

    private static int iconOf(View root) {
        ImageView icon = root.findViewWithTag("IMG:BLE:XH01");
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void myLightsShowsConnectsAndDisconnectsABleLight() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(XApp.self()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(R.id.main_fragment_layout);

        BleLight light = new BleLight("XH01", "11:22:33:44:55:66");
        light.advertise();
        Wait.until("the BLE card", () -> root.findViewWithTag("ROOT_BLE:XH01") != null);
        assertEquals(R.mipmap.icon_ble_no, iconOf(root));

        // its control button connects it and opens its control page, which names its type
        java.util.List<Object> urls = new java.util.ArrayList<>();
        XApp.self().getEventController().addUIEventListener(11024, msg -> urls.add(msg.obj));
        root.findViewWithTag("CTL:BLE:XH01").performClick();
        Wait.until("the control page", () -> !urls.isEmpty());
        assertTrue(String.valueOf(urls.get(0)), String.valueOf(urls.get(0)).contains("&fact=1000&type=100&"));
        light.acceptConnection();
        Wait.until("the link", () -> "XH01".equals(BleUtils3.getConnectDevice()));

        // back on My Lights, the next scan shows it connected; the light answers the heartbeats
        main.backFragment();
        Wait.until("the connected card", () -> {
            light.heartbeat();
            light.advertiseIfScanning();
            return root.findViewWithTag("IMG:BLE:XH01") != null && iconOf(root) == R.mipmap.icon_kzq_ble;
        });

        // tapping its icon disconnects it; the lost link hides the card
        root.findViewWithTag("IMG:BLE:XH01").performClick();
        Wait.until("the card hidden", () -> root.findViewWithTag("ROOT_BLE:XH01").getVisibility() == View.GONE);
        assertEquals(null, BleUtils3.getConnectDevice());
    }
}
