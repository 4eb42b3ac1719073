/*
 * Runs the checks in a fixed order: the main process's event controller exists, four named
 * services start in order, the launcher's agree button leads to MainActivity, a UDP announcement
 * from a local socket brings up a light card, ControllerWebviewActivity is started once, and
 * neither a return to the screen nor an empty permission result starts anything else. Each started
 * service's controller is kept so tearDown can destroy it. Asserts sit next to the prints, so a
 * failing run stops at the first step that differs.
 */
package com.evteza.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evteza.gp.activity.ControllerWebviewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.Light;
import standin.VersionServer;

/**
 * The app's start as Android makes it, on Robolectric: the application, its services, the
 * launcher (the agreement on a first run) and, once agreed, the main screen, with the version
 * server and a light stood in for on 127.0.0.1. It prints what comes up; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Filled while draining the started-service intents; destroying each one after the test keeps
     * services from outliving it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
    }

    /**
     * Walks the view tree depth first, children in index order, printing only TextViews that are
     * shown and have text.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appStartsItsServicesMainScreenAndControllerPageOnce() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // on the next line.
        HttpServer versions = VersionServer.start(0, new File("stubs/standin/version.json"));
        // Overwrites the first entry of a shared static array, so requests built from it reach the
        // local server on its chosen port.
        AppConst.SERVER_LIST_HTTPS[0] = "http://127.0.0.1:" + versions.getAddress().getPort() + "/";
        // Granted before any activity starts, so permission checks made during the start pass.
        shadowOf(XApp.self()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        System.out.println("application " + XApp.self().getClass().getName() + ", main process set up: "
                + (XApp.self().getEventController() != null));
        assertNotNull(XApp.self().getEventController());

        List<String> started = new ArrayList<>();
        Wait.until("the services", () -> {
            // Drains every queued service intent, building and starting each by its class name;
            // started keeps growing across repeated checks, and the check holds once four names
            // are recorded.
            for (Intent i; (i = shadowOf(XApp.self()).getNextStartedService()) != null; ) {
                started.add(i.getComponent().getShortClassName());
                try {
                    services.add(Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i)
                            .create().startCommand(0, 1));
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            return started.size() == 4;
        });
        System.out.println("services started: " + started);
        // List equality compares element by element, so a missing, extra or reordered service
        // fails the test.
        assertEquals(List.of(".music.MediaService", ".ddp.DdpService", ".e131.DeviceDiscoveryService", ".bluetooth.BleService"), started);

        // the launcher, as Android finds it: on a first run it shows the agreement
        Intent launch = XApp.self().getPackageManager().getLaunchIntentForPackage(XApp.self().getPackageName());
        // The class comes from the package manager's launch intent, so the test follows whatever
        // the manifest marks as the launcher.
        ActivityController<? extends Activity> guide = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        System.out.println("activity " + guide.get().getClass().getName() + " (launcher):");
        printTexts(guide.get().getWindow().getDecorView());
        assertNotNull(guide.get().findViewById(R.id.btn_agree));
        guide.get().findViewById(R.id.btn_agree).performClick();
        // Taking this intent off the queue matters: the later checks of the next started activity
        // must not see it.
        Intent next = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is paused before MainActivity is set up and stopped after it, the order
        // Android uses when one activity replaces another.
        guide.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        guide.stop().destroy();
        try (DatagramSocket light = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            byte[] hello = Light.announcement(1, "LIGHT01", "Desk", "127.0.0.1", light.getLocalPort(), 1203);
            light.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), Light.APP_PORT));
            // The card is found by its tag inside the main fragment layout; the check repeats
            // until it exists.
            Wait.until("the light's card", () -> main.get().findViewById(R.id.main_fragment_layout).findViewWithTag("ROOT_WIFI:LIGHT01") != null);
        }
        System.out.println("activity " + main.get().getClass().getName() + ", title: " + main.get().tv_title.getText());
        printTexts(main.get().getWindow().getDecorView());
        // A dialog is printed only when one was shown; having none is not a failure.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }

        // After the card appears, the next started activity must be the controller page.
        Intent page = shadowOf(XApp.self()).getNextStartedActivity();
        assertEquals(ControllerWebviewActivity.class.getName(), page.getComponent().getClassName());
        // The page's activity is built from that intent, and the WebView's last loaded URL is
        // printed.
        WebView web = Robolectric.buildActivity(ControllerWebviewActivity.class, page).setup().get().findViewById(R.id.my_wv);
        System.out.println("activity " + ControllerWebviewActivity.class.getName() + " loads " + shadowOf(web).getLastLoadedUrl());

        // coming back to the main screen does not open the controller page again
        main.pause().stop().restart().start().resume();
        Wait.until("the return", () -> true);
        assertNull(shadowOf(XApp.self()).getNextStartedActivity());
        // an interrupted permission request (no results) is not a grant: nothing opens
        main.get().onRequestPermissionsResult(1005, new String[0], new int[0]);
        assertNull(shadowOf(XApp.self()).getNextStartedActivity());
        versions.stop(0);
    }
}
