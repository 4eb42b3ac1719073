/*
 * Robolectric tests of camera permission requests through PermissionsUtil and PhoneUtil, read back
 * from the shadow activity, and of the cent rounding in NumberUtils.getMoney.
 */
package com.evteza.gp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.evteza.gp.Settings;
import com.evteza.gp.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void tearDown() throws Exception {
        Wait.reset();
    }

    @Test
    public void aPermissionIsAskedForFirstAndAgainAfterOneRefusal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionsUtil.checkAndRequestCameraPermission(activity, 7);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // camera refused once: the user may be asked again
        Settings.get().set(Manifest.permission.CAMERA, true);
        // Together with the stored flag, this makes the shadow report that a rationale may be
        // shown, the case in which the second call is expected to ask again with code 8.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PhoneUtil.checkAndRequestCameraStoragePermission(activity, 8, null);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void moneyIsRoundedUpToWholeCents() {
        // A delta of 0 demands exact doubles: 2.5000001 must come back as 2.5, not 2.51, while
        // 3.333333 goes up to 3.34.
        assertEquals(1.1, NumberUtils.getMoney(1.10), 0);
        assertEquals(2.5, NumberUtils.getMoney(2.5000001), 0);
        assertEquals(3.34, NumberUtils.getMoney(3.333333), 0);
    }
}
