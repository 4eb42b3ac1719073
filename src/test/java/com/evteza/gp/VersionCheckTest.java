/*
 * Robolectric tests of the version check that MainActivity runs at start. Each test gets a local
 * HTTP server from VersionServer.start that answers with the JSON kept in a record file in the
 * cache directory, and the first HTTPS server entry is pointed at that server. One listener,
 * registered for both the checked and the failed event, appends each message's what to results, so
 * a test can assert which outcome arrived and how often. After that a test inspects the latest
 * AlertDialog and the saved show date.
 */
package com.evteza.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.evteza.gp.data.entity.VersionInfo;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * Restarted for every test on a new free port and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * The server answers from this file, so a test writes it before starting the activity or
     * leaves it absent.
     */
    private File record;
    /**
     * Holds the what of each checked or failed event in arrival order, so a list comparison checks
     * both the kind and the count.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        record = new File(XApp.self().getCacheDir(), "version.json");
        server = VersionServer.start(0, record);
        // The server list is static, so this entry is set again for each test with the new port.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A single listener on both events keeps their relative order in one list.
        UIEventListener listener = msg -> results.add(msg.what);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_VERSION_CHECKED, listener);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_VERSION_CHECKED_FAIL, listener);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        record.delete();
        // Clears the singletons, among them the EventController that holds this test's listener,
        // so the next test's application builds fresh ones.
        Wait.reset();
    }

    @Test
    public void newerForcedVersionShowsTheDialogOnceThatDay() throws Exception {
        // Version 2 with update type 2 is the reply this test expects to raise the dialog.
        Files.write(record.toPath(), "{\"version\":2,\"name\":\"2.0\",\"updatetype\":2}".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The reply arrives on another thread and is posted to the main looper, which Wait.until
        // keeps idling until the dialog exists.
        Wait.until("the version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(List.of(EventDispatcherEnum.UI_VERSION_CHECKED), results);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(XApp.getResString(R.string.new_version), shadowTitle(dialog));
        // The date is stored as an eight-digit year, month and day string, which is what the
        // second start on the same day compares against.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), Settings.get().getString("ShowVersionDate", ""));

        // the next start shows the cached version: not again the same day
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A condition that is always true idles the main looper exactly once, so the start's
        // posted work runs before the null check.
        Wait.until("the start", () -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notForcedOrNotNewerShowsNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replies are parsed from an envelope with code 0 and the payload under o_ret.
        VersionInfo notForced = new VersionInfo("{\"code\":0,\"o_ret\":{\"version\":2,\"updatetype\":1}}");
        VersionInfo notNewer = new VersionInfo("{\"code\":0,\"o_ret\":{\"version\":1,\"updatetype\":2}}");
        // Calling checkVersion directly tests the decision without any network round trip.
        main.checkVersion(notForced);
        main.checkVersion(notNewer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerOrErrorReplyShowNoDialog() throws Exception {
        // no record: the server answers HTTP 500
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start finds no record, so the server's error reply must yield one failed
        // event.
        Wait.until("the failure", () -> results.size() == 1);
        // Once stopped, the server's port no longer accepts connections, so the second start fails
        // to connect instead of getting an error reply.
        server.stop(0);
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until("the second failure", () -> results.size() == 2);
        assertEquals(List.of(EventDispatcherEnum.UI_VERSION_CHECKED_FAIL, EventDispatcherEnum.UI_VERSION_CHECKED_FAIL), results);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(XApp.self());
    }

    private static String shadowTitle(AlertDialog dialog) {
        // String.valueOf turns a null title into "null", so a missing title makes the assertion
        // fail rather than throw.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }
}
