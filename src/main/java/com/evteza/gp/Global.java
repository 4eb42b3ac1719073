/*
 * Builds and caches the app's identity strings from the package manager and the settings. init()
 * composes the QUA from the app label, version name, version code and channel, and the User-Agent
 * from the label, version name, OS release and model, then sets the volatile flag that getQUA()
 * checks before it calls init() lazily. The phone id is read from the settings once, and is
 * generated and stored there only when it is empty; later calls return the cached value. Version
 * lookups go through packageInfo(), which returns null when the package isn't found, so callers
 * fall back to 0 or "".
 */
package com.evteza.gp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * The app's identity: its version, name, channel, the phone's id and the QUA / User-Agent that
 * requests carry.
 */
public class Global {

    /** Extra logging and debug toasts. */
    public static final boolean ASSISTANT_DEBUG = false;

    public static String HTTP_USER_AGENT = "";

    private static volatile boolean sInit = false;
    private static String sQUA = "";
    private static String sPhoneGuid = null;
    private static short sAreacode = 0;

    private static PackageInfo packageInfo() {
        try {
            return XApp.self().getPackageManager().getPackageInfo(XApp.self().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Works before init(). */
    public static int getAppVersionCode() {
        PackageInfo pi = packageInfo();
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo pi = packageInfo();
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static String getAppName() {
        return XApp.self().getApplicationInfo().loadLabel(XApp.self().getPackageManager()).toString();
    }

    public static String getChannelId() {
        return Settings.get().getChannelId();
    }

    public static String getDevicePlatform() {
        return "Android";
    }

    public static boolean isDev() {
        return ASSISTANT_DEBUG;
    }

    public static boolean hasInit() {
        return sInit;
    }

    public static synchronized void init() {
        String app = getAppName();
        String name = getAppVersionName();
        // Example: label "Lights", version name "2.1", code 21 and channel "gp" give
        // "V1_AND_Lights_2.1_21_gp".
        sQUA = "V1_AND_" + app + "_" + name + "_" + getAppVersionCode() + "_" + getChannelId();
        HTTP_USER_AGENT = app + "/" + name + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        sInit = true;
    }

    public static String getQUA() {
        if (!sInit) {
            init();
        }
        return sQUA;
    }

    /** A random id made on the first call and kept in the settings. */
    public static synchronized String getPhoneGuid() {
        if (sPhoneGuid == null) {
            sPhoneGuid = Settings.get().getString("phone_guid", "");
            if (sPhoneGuid.isEmpty()) {
                // Dashes are removed from the UUID, so the stored id is 32 hex characters.
                sPhoneGuid = UUID.randomUUID().toString().replace("-", "");
                Settings.get().set("phone_guid", sPhoneGuid);
            }
        }
        return sPhoneGuid;
    }

    public static String loadDeviceID() {
        return getPhoneGuid();
    }

    public static void setAreacode(short areacode) {
        sAreacode = areacode;
    }
}
