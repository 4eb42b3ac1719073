package com.evteza.gp.utils;

import android.webkit.WebView;

import java.lang.reflect.Field;

public class WebviewHackUtils {

    /**
     * Some WebView versions keep a static sGoogleApps reference that holds on to the first
     * context; it is cleared where it exists, and nothing happens elsewhere.
     */
    public static void clearSGoogleApps() {
        try {
            Field field = WebView.class.getDeclaredField("sGoogleApps");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Throwable e) {
            // not in this WebView
        }
    }
}
