package com.evteza.gp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evteza.gp.XApp;
import com.evteza.gp.cache.CacheManager;

import java.io.File;

/**
 * Facts about this phone: screen, memory, Wi-Fi and its ids.
 */
public class DeviceUtils {

    public static final boolean IS_SURPORT_MUTITOUCH_GESTURER = XApp.self() != null
            && XApp.self().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

    public static int currentDeviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int currentDeviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    /** The SSID of the Wi-Fi network the phone is on, "" when none. */
    public static String getAP() {
        return new IntentUtils().getSSID();
    }

    /** Maximum heap in whole megabytes. */
    public static int getMaxHeapSize() {
        return CacheManager.getMaxHeapSize();
    }

    public static String getAndroidIdInPhone() {
        String id = Settings.Secure.getString(XApp.self().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The id kept in the app's storage, written from the phone's the first time. */
    public static String getAndroidIdInSdCard() {
        String path = FileUtil.getCommonRootDir() + File.separator + ".aid";
        String id = FileUtil.read(path);
        if (id == null || id.isEmpty()) {
            id = getAndroidIdInPhone();
            FileUtil.write(path, id);
        }
        return id;
    }

    /** The phone's id that the call gives; "" where the phone doesn't give it to apps. */
    private static String telephonyId(java.util.function.Function<TelephonyManager, String> id) {
        try {
            String value = id.apply((TelephonyManager) XApp.self().getSystemService(Context.TELEPHONY_SERVICE));
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei() {
        return telephonyId(TelephonyManager::getDeviceId);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi() {
        return telephonyId(TelephonyManager::getSubscriberId);
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress() {
        WifiManager wm = (WifiManager) XApp.self().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wm == null ? null : wm.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }
}
