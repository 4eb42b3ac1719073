package com.evteza.gp.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.evteza.gp.XApp;

import java.util.concurrent.atomic.AtomicInteger;

public class CommonUtil {

    private static final AtomicInteger sUniqueId = new AtomicInteger(0);

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** A number not handed out before in this process. */
    public static int getUniqueId() {
        return sUniqueId.incrementAndGet();
    }

    /** Starts the package's launch activity, with the extras if any. */
    public static void lanuchApp(String packageName, Bundle extras) {
        Intent intent = XApp.self().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XApp.self().startActivity(intent);
    }
}
