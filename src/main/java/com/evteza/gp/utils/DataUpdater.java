package com.evteza.gp.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Data updates posted to run later; stop_all() drops every one still pending (the app going to
 * the background).
 */
public class DataUpdater {

    private static final DataUpdater sInstance = new DataUpdater();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static DataUpdater getInstance() {
        return sInstance;
    }

    public void stop_all() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
