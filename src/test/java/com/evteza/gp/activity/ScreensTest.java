/*
 * Robolectric tests of three screens: PopupActivity's action dialog opening its link, CommonDialog
 * ignoring Back, and BrowserActivity keeping its WebView through lifecycle changes until its
 * fragment is detached. tearDown resets the app singletons after each test.
 */
package com.evteza.gp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evteza.gp.R;
import com.evteza.gp.Wait;
import com.evteza.gp.XApp;
import com.evteza.gp.component.CommonDialog;
import com.evteza.gp.component.dialog.XinDialog;
import com.evteza.gp.utils.LinkProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    @Test
    public void anActionDialogShowsAndItsButtonOpensItsLink() {
        XinDialog.DialogInfo info = new XinDialog.DialogInfo();
        info.popType = PopupActivity.POP_ACTION_DIALOG;
        info.content = "Open it?";
        info.positive = "OK";
        info.positive_action = "https://example.invalid/offer";
        // PopupActivity reads the whole dialog description from the POP_DATA extra.
        Intent intent = new Intent(XApp.self(), PopupActivity.class).putExtra(PopupActivity.POP_DATA, info);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // The ensure view is the positive button.
        popup.findViewById(R.id.ensure).performClick();
        // the button's event is sent 20 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns, so each one found is kept in the
        // list instead of being fetched twice.
        Wait.until("the link opened", () -> {
            Intent next = shadowOf(popup).getNextStartedActivity();
            if (next != null) started.add(next);
            return !started.isEmpty();
        });
        // The link goes through LinkProxyActivity, with the positive action as the intent's data.
        assertEquals(LinkProxyActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(info.positive_action, started.get(0).getDataString());
    }

    @Test
    public void aPlainCommonDialogShowsAndStaysOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonDialog dialog = new CommonDialog(activity);
        dialog.show();
        // Back must not dismiss this dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theBrowserKeepsOneLiveWebViewAcrossStopsAndNewViews() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("BROWSER_URL", "file:///android_asset/V6/main.html")).setup();
        FrameLayout container = controller.get().findViewById(R.id.webview_container);
        // The WebView is the container's first child and is held on to, so the later checks test
        // this same instance.
        WebView web = (WebView) container.getChildAt(0);
        // A full pause, stop, restart and resume cycle must leave the WebView alive.
        controller.pause().stop().restart().start().resume();
        assertFalse(shadowOf(web).wasDestroyCalled());

        Fragment browser = controller.get().getSupportFragmentManager().findFragmentById(R.id.browser_container);
        // Detaching the browser fragment is what destroys the WebView.
        controller.get().getSupportFragmentManager().beginTransaction().detach(browser).commitNow();
        assertTrue(shadowOf(web).wasDestroyCalled());
        controller.get().getSupportFragmentManager().beginTransaction().attach(browser).commitNow();
        // Reattaching must leave exactly one child, not add a second WebView beside an old one.
        assertEquals(1, container.getChildCount());
    }
}
