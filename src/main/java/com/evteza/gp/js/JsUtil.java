/*
 * Writes cookies into the WebView cookie store for a URL's host and then flushes them with
 * CookieSyncManager. saveCookie writes one key/value pair, while synCookies writes the "token" and
 * "id" values from Settings. Both methods are synchronized on the class, so two writers never
 * interleave their create, set and sync steps. Each cookie string comes from getSetCookieSring,
 * scoped to path "/" and the host as domain.
 */
package com.evteza.gp.js;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evteza.gp.Settings;

public class JsUtil {

    public static synchronized void saveCookie(Context context, String url,
            String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // createInstance must run before the CookieSyncManager.getInstance() call below, which
        // throws IllegalStateException if no instance exists.
        CookieSyncManager.createInstance(context);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String host;

        Uri uri = Uri.parse(url);

        // A URL without a host, such as a relative path, is ignored.
        if (uri == null || uri.getHost() == null) {
            return;
        }
        // The lowercased host becomes the cookie's domain attribute.
        host = uri.getHost().toLowerCase();
        cookieManager.setCookie(url, getSetCookieSring(key, value, host));
        CookieSyncManager.getInstance().sync();
    }

    public static synchronized void synCookies(Context context, String url,
            String cookie) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        CookieSyncManager.createInstance(context);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String host;

        Uri uri = Uri.parse(url);

        if (uri == null || uri.getHost() == null) {
            return;
        }
        host = uri.getHost().toLowerCase();

        // StringBuilder writes a null token as "token=null"; the id is turned into a string by
        // appending "".
        cookieManager.setCookie(url, getSetCookieSring("token", Settings.get()
                .getToken(), host));
        cookieManager.setCookie(url, getSetCookieSring("id", Settings.get()
                .getId() + "", host));
        CookieSyncManager.getInstance().sync();
    }

    /**
     * For key "id", value "5" and host h, this builds "id=5; path=/; domain=h". With a null domain
     * only "key=value" is returned.
     */
    private static String getSetCookieSring(String key, String value,
            String domain) {
        StringBuilder cookieBuilder = new StringBuilder();
        cookieBuilder.append(key).append("=").append(value);
        if (domain != null) {
            cookieBuilder.append("; path=/");
            cookieBuilder.append("; domain=").append(domain);
        }
        String cookieString = cookieBuilder.toString();
        return cookieString;
    }
}
