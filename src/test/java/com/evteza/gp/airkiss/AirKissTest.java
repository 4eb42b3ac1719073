package com.evteza.gp.airkiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evteza.gp.MainActivity;
import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.activity.ControllerWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class AirKissTest {

    private MainActivity main;

    private View view(int id) {
        return main.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private AirKissImpl running() throws Exception {
        Field f = AirkissFragment.class.getDeclaredField("airKiss");
        f.setAccessible(true);
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        AirKissImpl impl = (AirKissImpl) f.get(fragment);
        Wait.until("the frames going out", () -> impl.getData().nRetCode == AirKissImpl.AIRKISS_ING);
        return impl;
    }

    private void sendCredentials(String ssid, String password) {
        ((EditText) view(R.id.edit_ssid)).setText(ssid);
        ((EditText) view(R.id.edit_pass)).setText(password);
        view(R.id.btn_airkiss_go_step2).performClick();
    }

    private void startFrames() {
        sendCredentials("Home", "12345678");
        assertTrue(shown(R.id.airkiss_step_2));
        view(R.id.cb_shine).performClick();
        view(R.id.btn_airkiss_step3).performClick();
        assertTrue(shown(R.id.airkiss_step_3));
    }

    @Test
    public void airKissSendsTheCredentialsAndShowsTheLightsAnswer() throws Exception {
        System.setProperty("gp.airkiss_host", "127.0.0.1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(R.id.btn_add).performClick();
        Wait.until("AirKiss", () -> view(R.id.airkiss_step_1) != null);

        sendCredentials("", "12345678");
        assertEquals(XApp.getResString(R.string.m_air_step1_4),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(R.id.airkiss_step_1));

        startFrames();
        running();
        view(R.id.btn_airkiss_step3_cancel).performClick();
        Wait.until("the cancel panel", () -> shown(R.id.airkiss_step_cancel));

        view(R.id.btn_airkiss_retry2).performClick();
        startFrames();
        AirKissImpl airKiss = running();
        assertEquals(InetAddress.getByName("127.0.0.1"), airKiss.destAddress);
        try (DatagramSocket light = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            byte[] reply = {(byte) airKiss.getData().rand};
            light.send(new DatagramPacket(reply, 1, InetAddress.getByName("127.0.0.1"), 10000));
        }
        Wait.until("the success panel", () -> shown(R.id.airkiss_step_success));
        // the frames, filled with 0x61, reach this machine too: with that random byte they answer first
        String from = airKiss.getData().rand == 0x61 ? "127.0.0.1" : "127.0.0.2";
        assertEquals("IP:" + from, ((TextView) view(R.id.tv_last_ip)).getText().toString());

        // the controller page gets the last network set up
        WebView web = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get().findViewById(R.id.my_wv);
        ((ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS")).getLastApInfo();
        Wait.until("setLastAp", () -> "netconfig.setLastAp(\"Home\",\"\",\"12345678\");".equals(shadowOf(web).getLastEvaluatedJavascript()));
    }
}
