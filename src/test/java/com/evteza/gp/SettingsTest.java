/*
 * Checks that Settings writes through to SettingTable rows, so values survive a fresh load, and
 * that the start's first-run bookkeeping runs once per version. Before either test touches
 * Settings, settle waits for the bookkeeping and reloads. table gives a snapshot of all rows, and
 * reloadSettings is what makes a read come from storage.
 */
package com.evteza.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evteza.gp.db.table.SettingTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Map<String, String> table() {
        Map<String, String> rows = new HashMap<>();
        // getAll fills the given map, so a new map per call gives a fresh snapshot.
        new SettingTable(XApp.self()).getAll(rows);
        return rows;
    }

    /** Loads the settings anew from the table, as after a restart. */
    private static void reloadSettings() throws Exception {
        Field instance = Settings.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    /** Waits for the start's first-run bookkeeping, then loads the settings anew. */
    private static void settle() throws Exception {
        // Rows carry an underscore before the key, as the keys here show: c_version is stored as
        // _c_version and key_current_qua as _key_current_qua.
        Wait.until("first-run bookkeeping", () -> "1".equals(table().get("_c_version"))
                && Global.getQUA().equals(table().get("_key_current_qua")));
        reloadSettings();
    }

    @Test
    public void settingIsReadBackAfterTheSettingsAreLoadedAnew() throws Exception {
        settle();
        // Two writes to one key; the second must win after the reload.
        Settings.get().setLang("zh");
        Settings.get().setLang("en");
        Settings.get().set("grp", "k", 5);
        // 3000000000 is above Integer.MAX_VALUE, 2147483647, so it only reads back intact if
        // stored as a long.
        Settings.get().setId(3000000000L);
        reloadSettings();
        assertEquals(3000000000L, Settings.get().getId());
        assertEquals("en", Settings.get().getLang());
        assertEquals(5, Settings.get().getInt("grp", "k", 0));
        assertEquals("en", table().get("_key_lang"));
        // update returns false for a key that has no row.
        assertFalse(new SettingTable(XApp.self()).update("grp", "missing", "1"));
    }

    @Test
    public void firstRunBookkeepingRunsOncePerVersion() throws Exception {
        settle();
        // Right after the first start, the first-run flag is set and h_version holds 0.
        assertTrue(XApp.self().isFirstRunThisVersion());
        assertEquals(0, Settings.get().getInt("h_version", -1));
        assertEquals(Global.getQUA(), Settings.get().getString("key_current_qua", ""));

        // the next start of the same version
        XApp.self().onCreate();
        assertFalse(XApp.self().isFirstRunThisVersion());

        // a start after an upgrade from version 0 keeps 0 as the highest earlier version
        Settings.get().set("c_version", 0);
        Settings.get().set("h_version", -1);
        XApp.self().onCreate();
        assertTrue(XApp.self().isFirstRunThisVersion());
        settle();
        // After bookkeeping, h_version records the earlier version, 0, and c_version the current
        // one, 1.
        assertEquals(0, Settings.get().getInt("h_version", -1));
        assertEquals(1, Settings.get().getInt("c_version", 0));
    }
}
