/*
 * Runs the AirKiss network setup from MainActivity against a local UDP socket that plays the
 * light. The test points the app at the loopback host, puts a fresh AirKissImpl into the fragment
 * and, through reflection, aims that object's packet port at the socket. It then checks that an
 * empty SSID is refused, cancels a run and retries. hear decodes the UDP frame lengths back into
 * the data length, the SSID's CRC and the data. Finally the test replies with the random byte and
 * checks the success panel and the SSID and password that the controller page receives.
 */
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

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AirKissTest {

    private MainActivity main;

    private View view(int id) {
        return main.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private static void running(AirKissImpl airKiss) {
        // AIRKISS_ING means the sender has started putting frames out.
        Wait.until("the frames going out", () -> airKiss.getData().nRetCode == AirKissImpl.AIRKISS_ING);
    }

    /** The light: reads the frames' lengths back into the magic code (data length), the SSID's CRC and the data. */
    private static void hear(DatagramSocket light, int[] magicAndCrc, byte[] sent) throws Exception {
        // heard holds the decoded data length and the CRC; both start at 0 until their frame pairs
        // arrive.
        int[] heard = new int[2];
        byte[] data = new byte[sent.length];
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        int prev = 0, index = 0, pos = 0;
        // The loop exits only when both the length and CRC pair and the data equal the expected
        // values; a mismatch ends with a SocketTimeoutException from the socket's timeout.
        while (false == (Arrays.equals(magicAndCrc, heard) && Arrays.equals(sent, data))) {
            light.receive(p);
            int len = p.getLength();
            // Each length of 0x100 or more carries one data byte in its low 8 bits, four per
            // chunk, so the third byte of chunk 2 lands in data[10].
            if (len >= 0x100) {
                data[index * 4 + pos++] = (byte) len;
            } else if (len >= 0x80) {
                // the chunk's CRC, then its index
                index = len - 0x80;
                pos = 0;
            } else if (len >> 4 == 1 && prev < 0x10) {
                // A length of the form 0x1X that follows one below 0x10 joins the earlier value as
                // high nibble with its own low nibble, 0x08 counting as 0, so 0x02 then 0x15 gives
                // 0x25.
                heard[0] = (prev == 0x08 ? 0 : prev) << 4 | len & 0x0F;
            } else if (len >> 4 == 3 && prev >> 4 == 2) {
                // A length of the form 0x3X that follows one of the form 0x2X builds a byte from
                // the two low nibbles, so 0x2A then 0x37 gives 0xA7.
                heard[1] = (prev & 0x0F) << 4 | len & 0x0F;
            }
            prev = len;
        }
    }

    private void sendCredentials(String ssid, String password) {
        ((EditText) view(R.id.edit_ssid)).setText(ssid);
        ((EditText) view(R.id.edit_pass)).setText(password);
        // Pressing the step 2 button makes the app check the SSID and password.
        view(R.id.btn_airkiss_go_step2).performClick();
    }

    /**
     * The é takes two UTF-8 bytes, so the SSID's 12 characters are sent as 13 bytes.
     */
    private static final String SSID = "Caf\u00e9-Wohnung";

    private void startFrames() {
        sendCredentials(SSID, "12345678");
        assertTrue(shown(R.id.airkiss_step_2));
        view(R.id.cb_shine).performClick();
        view(R.id.btn_airkiss_step3).performClick();
        assertTrue(shown(R.id.airkiss_step_3));
    }

    @Test
    public void airKissSendsTheCredentialsAndShowsTheLightsAnswer() throws Exception {
        // Makes the app send its frames to the loopback host, which is later checked through
        // destAddress.
        System.setProperty("gp.airkiss_host", "127.0.0.1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(R.id.btn_add).performClick();
        Wait.until("AirKiss", () -> view(R.id.airkiss_step_1) != null);

        // the frames go to the light
        AirKissImpl airKiss = new AirKissImpl();
        // Port 0 gives a free local port for the light's socket.
        DatagramSocket light = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Field dp = AirKissImpl.class.getDeclaredField("dp");
        dp.setAccessible(true);
        ((DatagramPacket) dp.get(airKiss)).setPort(light.getLocalPort());
        Field f = AirkissFragment.class.getDeclaredField("airKiss");
        f.setAccessible(true);
        // The fragment must use this instance so the test can read its data and its random byte.
        f.set(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout), airKiss);

        sendCredentials("", "12345678");
        // An empty SSID is refused with this message, and the flow stays on step 1.
        assertEquals(XApp.getResString(R.string.m_air_step1_4),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(R.id.airkiss_step_1));

        startFrames();
        running(airKiss);
        view(R.id.btn_airkiss_step3_cancel).performClick();
        Wait.until("the cancel panel", () -> shown(R.id.airkiss_step_cancel));
        // the cancelled frames end before the retry
        light.setSoTimeout(300);
        try {
            while (true) {
                light.receive(new DatagramPacket(new byte[512], 512));
            }
        } catch (SocketTimeoutException e) {
        }

        view(R.id.btn_airkiss_retry2).performClick();
        startFrames();
        running(airKiss);
        assertEquals(InetAddress.getByName("127.0.0.1"), airKiss.destAddress);
        byte[] ssid = SSID.getBytes(StandardCharsets.UTF_8);
        // The expected data is the password, the single random byte and the SSID bytes in that
        // order, which is 8 + 1 + 13 = 22 bytes, the length that hear must decode.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write("12345678".getBytes(StandardCharsets.UTF_8));
        sent.write(airKiss.getData().rand);
        sent.write(ssid);
        // The same private CRC routine the app uses gives the expected CRC over the SSID bytes.
        Method crc = AirKissImpl.class.getDeclaredMethod("calcrc_bytes", byte[].class, int.class);
        crc.setAccessible(true);
        light.setSoTimeout(20000);
        hear(light, new int[]{sent.size(), (Short) crc.invoke(airKiss, ssid, ssid.length)}, sent.toByteArray());
        // Sending the random byte back to port 10000 on the loopback host is the answer that moves
        // the app to its success panel.
        light.send(new DatagramPacket(new byte[]{(byte) airKiss.getData().rand}, 1, InetAddress.getByName("127.0.0.1"), 10000));
        light.close();
        Wait.until("the success panel", () -> shown(R.id.airkiss_step_success));
        assertEquals("IP:127.0.0.1", ((TextView) view(R.id.tv_last_ip)).getText().toString());

        // the controller page gets the last network set up
        WebView web = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get().findViewById(R.id.my_wv);
        ((ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS")).getLastApInfo();
        // The page gets the SSID, an empty second argument and the password from the last network
        // that was set up.
        Wait.until("setLastAp", () -> ("netconfig.setLastAp(\"" + SSID + "\",\"\",\"12345678\");").equals(shadowOf(web).getLastEvaluatedJavascript()));
    }
}
