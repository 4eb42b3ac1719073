/*
 * Tests the music features that a controller page reaches through its AppJS JavaScript interface,
 * with Robolectric shadows for the media player, visualizer, dialogs and Bluetooth. setUp serves
 * files from a local HttpServer, points the gp.layout_js system property at it and makes every
 * media source report 3000 ms. It then starts MediaService and opens ControllerWebviewActivity.
 * tearDown stops the server and the BLE service and resets Wait. Results are read from the last
 * JavaScript the WebView evaluated, such as the musicCB callbacks, from the player in
 * MediaService's static mediaPlayer field, and from the writes a BleLight records.
 */
package com.evteza.gp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.activity.ControllerWebviewActivity;
import com.evteza.gp.bluetooth.BleLight;
import com.evteza.gp.bluetooth.BleUtils;
import com.evteza.gp.component.card.MusicItem;
import com.evteza.gp.ddp.DdpPacket;
import com.evteza.gp.ddp.P2P;
import com.evteza.gp.utils.MD5;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private HttpServer server;
    private String base;
    /**
     * Counts every request for a .js path, whether it is answered 200 or 404.
     */
    private final AtomicInteger scriptFetches = new AtomicInteger();
    /**
     * Counts requests for paths containing missing, the cut download included.
     */
    private final AtomicInteger missingFetches = new AtomicInteger();
    /**
     * The server's handler thread reads this while the test thread switches it, so it is volatile.
     */
    private volatile boolean scriptThere = true;
    private ControllerWebviewActivity page;
    private WebView web;
    private ControllerWebviewActivity.JavaScriptObject appJs;

    /** The device's songs, as MediaStore's audio table would give them. */
    public static class Songs extends ContentProvider {
        /**
         * Set before the provider is registered; it becomes the path of the first row.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Values are placed by position, so the caller's projection must name five columns in
            // this order; the second row's .amr path is the one the picker must leave out.
            c.addRow(new Object[]{"Don't Stop", "Band", 3000, path, 3});
            c.addRow(new Object[]{"Voice", "Me", 1000, "/sdcard/voice.amr", 3});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A path ending in cut.mp3 gets chunked headers, three bytes and then an exception, so the
        // client sees a broken transfer. Other .mp3 paths without missing get a body, and .js gets
        // one only while scriptThere holds. Everything else gets 404 with no body, since a length
        // of -1 means none is sent.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("cut.mp3")) {
                // the connection drops after the first chunk
                missingFetches.incrementAndGet();
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("ID3".getBytes());
                exchange.getResponseBody().flush();
                throw new java.io.IOException("dropped");
            }
            byte[] body = path.endsWith(".mp3") && !path.contains("missing") ? "ID3 song".getBytes()
                    : path.endsWith(".js") && scriptThere ? "var lay = 1;".getBytes() : null;
            if (path.endsWith(".js")) {
                scriptFetches.incrementAndGet();
            } else if (path.contains("missing")) {
                missingFetches.incrementAndGet();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Points the layout script address at the local server's makeLayout.js.
        System.setProperty("gp.layout_js", base + "makeLayout.js");
        // a stand-in for decoding: every file plays for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Robolectric.buildService(MediaService.class).create().startCommand(0, 1);
        page = Robolectric.buildActivity(ControllerWebviewActivity.class).setup().get();
        web = page.findViewById(R.id.my_wv);
        appJs = (ControllerWebviewActivity.JavaScriptObject) shadowOf(web).getJavascriptInterface("AppJS");
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        BleUtils.getInstance().stopService();
        Wait.reset();
    }

    /**
     * f.get(null) works here only because mediaPlayer is a static field.
     */
    private static XMediaPlayer player() throws Exception {
        Field f = MediaService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (XMediaPlayer) f.get(null);
    }

    /**
     * Before any script runs the last one is null, which String.valueOf turns into the text null,
     * so startsWith checks never throw.
     */
    private String lastJs() {
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Other tests build on this: it returns only once the page has had its start callback for
     * song.mp3.
     */
    private void startSong() {
        appJs.musicStart(base + "song.mp3", 64, 3);
        Wait.until("musicCB start", () -> lastJs().startsWith("musicCB({'op':'start'"));
    }

    @Test
    public void remoteSongIsDownloadedPlayedAndEnds() throws Exception {
        appJs.musicStart(base + "missing.mp3", 64, 3);
        // The cached file is named by the MD5 of the full URL plus .mp3, under music in the app's
        // external files directory.
        File failed = new File(XApp.self().getExternalFilesDir(null), "music/" + MD5.toMD5(base + "missing.mp3") + ".mp3");
        // A 404 must be fetched exactly once and leave no partial file behind.
        Wait.until("a failed download that leaves no file", () -> missingFetches.get() == 1 && !failed.exists());
        appJs.musicStart(base + "missing-cut.mp3", 64, 3);
        File cut = new File(XApp.self().getExternalFilesDir(null), "music/" + MD5.toMD5(base + "missing-cut.mp3") + ".mp3");
        // The cut transfer is the second missing fetch and must also leave no file.
        Wait.until("a cut download that leaves no file", () -> missingFetches.get() == 2 && !cut.exists());
        // Running every queued main-looper task first shows that neither failure later sends a
        // musicCB.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lastJs().contains("musicCB"));

        startSong();
        // A remote song has an empty name; duration 3000 comes from the media info provider set in
        // setUp.
        assertEquals("musicCB({'op':'start', 'duration':3000,'name':\"\"})", lastJs());
        assertTrue(shadowOf(player()).isReallyPlaying());
        // Advancing the main looper 4 s, past the 3 s length, lets playback finish and the end
        // callback go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("musicCB({'op':'end'})", lastJs());
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        startSong();
        ShadowMediaPlayer shadow = shadowOf(player());
        appJs.musicPause();
        Wait.until("paused", () -> shadow.getState() == ShadowMediaPlayer.State.PAUSED);
        appJs.musicPlay();
        Wait.until("playing", () -> shadow.getState() == ShadowMediaPlayer.State.STARTED);
        appJs.musicSetPos(1500);
        // The position is polled, and 1500 or more passes, since it may already have moved on past
        // the seek target.
        Wait.until("seeked", () -> appJs.musicCurrentPos() >= 1500);
        appJs.musicSetMute(true);
        Wait.until("muted", () -> shadow.getLeftVolume() == 0f);
        appJs.musicSetMute(false);
        // Unmuting brings the left volume back to 0.5, not to 1.
        Wait.until("unmuted", () -> shadow.getLeftVolume() == 0.5f);
        appJs.musicStop();
        Wait.until("stopped", () -> shadow.getState() == ShadowMediaPlayer.State.STOPPED);
        // After stop the reported position reads 0.
        assertEquals(0, appJs.musicCurrentPos());
    }

    @Test
    public void musicBecomesLightFramesOnBleChannel16() throws Exception {
        BleLight.allowPageBle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Lets main-looper tasks due within the next 600 ms run before the light starts
        // advertising.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BleLight light = new BleLight("XH01", "11:22:33:44:55:66");
        light.advertise();
        appJs.connectToDevice("XH01");
        light.acceptConnection();
        // The page gets ble_ready once the link to XH01 is up.
        Wait.until("ble_ready", () -> lastJs().startsWith("ble_ready"));

        startSong();
        // Lets main-looper tasks due within 150 ms run; the visualizer field read next must then
        // be set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Field f = XMediaPlayer.class.getDeclaredField("visualizer");
        f.setAccessible(true);
        Visualizer visualizer = (Visualizer) f.get(player());
        assertNotNull(visualizer);
        // Waveform byte i is i, and every FFT byte is 3, so each value in the frame can be traced
        // back to its source.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                for (int i = 0; i < wave.length; i++) {
                    wave[i] = (byte) i;
                }
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 3);
                return Visualizer.SUCCESS;
            }
        });
        light.binWrites.clear();
        // Two captures in a row test the rate limit: after a further 300 ms, only one 134-byte
        // frame may have been written.
        shadowOf(visualizer).triggerDataCapture();
        shadowOf(visualizer).triggerDataCapture();
        Wait.until("a frame", () -> light.binWrites.stream().anyMatch(b -> b.length == 134));
        Thread.sleep(300);
        byte[][] frames = light.binWrites.stream().filter(b -> b.length == 134).toArray(byte[][]::new);
        assertEquals("at most one frame a 100 ms", 1, frames.length);
        byte[] frame = frames[0];
        // Bytes 1 to 3 are 1, 0, 16, with 16 being the channel named in the test.
        assertArrayEquals(new byte[]{1, 0, 16}, Arrays.copyOfRange(frame, 1, 4));
        // The FFT value 3 appears at index 5, indexes 7 and 66 hold 4, and the bytes at 4 + 67 and
        // 4 + 129 are 1 and 63, taken from the waveform.
        assertEquals(3, frame[5]);
        assertEquals(4, frame[7]);
        assertEquals(4, frame[66]);
        assertEquals(1, frame[4 + 67]);
        assertEquals(63, frame[4 + 129]);

        light.ddpWrites.clear();
        appJs.setMusicModeId(5);
        Wait.until("the mode message", () -> !light.ddpWrites.isEmpty());
        // The first four bytes of the BLE write are skipped; the rest must be a DDP frame with
        // extended-header mt 9701, whose SimpleMessage from byte 20 on holds i1 9 and i2 5 for
        // mode 5.
        byte[] mode = Arrays.copyOfRange(light.ddpWrites.get(0), 4, light.ddpWrites.get(0).length);
        assertEquals(9701, DdpPacket.getExtHeader(mode).mt);
        P2P.SimpleMessage msg = P2P.SimpleMessage.parseFrom(Arrays.copyOfRange(mode, 20, mode.length));
        assertEquals(9, msg.getI1());
        assertEquals(5, msg.getI2());
    }

    @Test
    public void localSongIsPickedAndPlayed() throws Exception {
        File song = new File(XApp.self().getExternalFilesDir(null), "local.mp3");
        java.nio.file.Files.write(song.toPath(), "ID3".getBytes());
        Songs.path = song.getPath();
        // MediaStore queries use the media authority, so registering Songs there makes them return
        // these two rows.
        Robolectric.setupContentProvider(Songs.class, "media");
        appJs.musicLocalFile();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.main_container);
        assertEquals("only mp3 songs are listed", 1, list.getChildCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue("nothing picked: the picker stays", ShadowDialog.getLatestDialog().isShowing());
        MusicItem item = (MusicItem) list.getChildAt(0);
        // Clicking the item selects it; the confirm that follows plays it, and the start callback
        // names it by its title.
        item.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Wait.until("musicCB start", () -> lastJs().startsWith("musicCB({'op':'start'"));
        assertEquals("musicCB({'op':'start', 'duration':3000,'name':\"Don't Stop\"})", lastJs());
    }

    @Test
    public void layoutScriptIsFetchedOnceIntoTheCache() throws Exception {
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The request asks for H5/RemoteMakeLay.js at the app's asset URL, with the GET method.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("file:///android_asset/H5/RemoteMakeLay.js");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
        scriptThere = false;
        // While the server answers 404, the intercepted request answers 404 as well.
        assertEquals(404, client.shouldInterceptRequest(web, request).getStatusCode());
        scriptThere = true;
        WebResourceResponse res = client.shouldInterceptRequest(web, request);
        assertEquals("var lay = 1;", new String(res.getData().readAllBytes(), StandardCharsets.UTF_8));
        client.shouldInterceptRequest(web, request).getData().close();
        // The failed fetch and the first successful one make two; the third request is served from
        // the cache, so the count stays at 2.
        assertEquals(2, scriptFetches.get());
        appJs.reloadLayMaker();
        // reloadLayMaker fetches the script again, even though a copy is already cached.
        assertEquals(3, scriptFetches.get());
    }
}
