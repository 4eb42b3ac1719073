/*
 * Drives MainActivity's settings menu to two popups. Picking a language must save it, send
 * UI_MAIN_RESTART once, recreate MainActivity in that locale, and still hold after Settings is
 * loaded anew. The agreement popup must finish on agree and on refuse; refusing sends the next
 * launch through GuideActivity until the user agrees again. pick is the shared route from the menu
 * button to a set-up PopupActivity, and tearDown resets Wait between tests.
 */
package com.evteza.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evteza.gp.activity.PopupActivity;
import com.evteza.gp.event.EventDispatcherEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    /** Opens the settings menu, picks the item and starts the popup it asks for. */
    private PopupActivity pick(int item) {
        main.findViewById(R.id.btn_setting).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item goes straight to the popup menu's click listener instead of through a view
        // click.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Intent popup;
        // Skips other activities started along the way and takes the first PopupActivity intent.
        while (!PopupActivity.class.getName().equals((popup = shadowOf(main).getNextStartedActivity()).getComponent().getClassName())) {
        }
        return Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
    }

    @Test
    public void languagePickedIsSavedAppliedAndKept() throws Exception {
        // controller.get() is read again after recreation, while main keeps the instance that gets
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        List<Integer> events = new java.util.ArrayList<>();
        // Registered before the pick so the restart event can't be missed; the listener only
        // records event ids.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_MAIN_RESTART, msg -> events.add(msg.what));
        PopupActivity popup = pick(R.id.menu_language);
        LinearLayout list = popup.findViewById(R.id.lang_list);
        // Position 1 must be the Chinese entry, since the click below picks by position.
        assertEquals("中文", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(popup.isFinishing());
        // Settings already holds zh right after the click, before any waiting.
        assertEquals("zh", Settings.get().getLang());
        Wait.until("UI_MAIN_RESTART", () -> events.size() == 1);
        // Destroyed while changing configurations tells a recreation apart from a plain finish.
        Wait.until("MainActivity recreated", () -> main.isDestroyed() && main.isChangingConfigurations());
        assertEquals("zh", controller.get().getResources().getConfiguration().locale.getLanguage());
        // The title is checked on the recreated instance, now in Chinese.
        assertEquals("我的灯", controller.get().tv_title.getText().toString());
        // A freshly built GuideActivity shows its agree label in Chinese too, so activities built
        // later also get the locale.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals("同意", ((TextView) guide.findViewById(R.id.btn_agree)).getText().toString());

        // after a restart: the settings load anew, and the screen comes up in that language
        java.lang.reflect.Field f = Settings.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
        assertEquals("zh", Settings.get().getLang());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("zh", again.getResources().getConfiguration().locale.getLanguage());
        // updateLanguage on the application must also give a context in the saved language.
        assertEquals("zh", XApp.self().updateLanguage(XApp.self()).getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void agreementIsShownAgreedOrRefused() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupActivity popup = pick(R.id.menu_agreement);
        // The popup must show the agreement string resource exactly.
        assertEquals(XApp.getResString(R.string.agreement_text), ((TextView) popup.findViewById(R.id.content)).getText().toString());
        popup.findViewById(R.id.btn_agree).performClick();
        assertTrue(popup.isFinishing());

        // A second pick reopens the same popup, this time to refuse.
        popup = pick(R.id.menu_agreement);
        popup.findViewById(R.id.btn_refuse).performClick();
        assertTrue(popup.isFinishing());
        Intent guide = shadowOf(popup).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // Default false here, so the check passes only if refusing stored runFirst as true.
        assertTrue(XApp.self().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).getBoolean("runFirst", false));

        // the next launch, through the launcher, shows the agreement again; agreeing leads to the app
        Intent launch = XApp.self().getPackageManager().getLaunchIntentForPackage(XApp.self().getPackageName());
        // GuideActivity is the launcher entry, so the next launch goes through it.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());
        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        // With runFirst true it stays open to show the agreement.
        assertFalse(guideActivity.isFinishing());
        guideActivity.findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
        // Default true here, so only a stored false passes: agreeing clears runFirst.
        assertFalse(XApp.self().getSharedPreferences("GuideActivity", Context.MODE_PRIVATE).getBoolean("runFirst", true));
        // and once agreed, a launch goes straight on
        guideActivity = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        // With runFirst false the launcher activity finishes at once and forwards to MainActivity.
        assertTrue(guideActivity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
