/*
 * Builds the "tools.version" request: besides the platform, channel, version and uid fields, it
 * sends the device manufacturer, brand, model, Android release and a language code.
 */
package com.evteza.gp.data;

import android.os.Build;

import com.evteza.gp.Global;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.utils.CommonUtil;

public class VersionCheckRequest extends XRequest {
    public static final String CMD = "tools.version";
    public VersionCheckRequest() {
        requestID = CommonUtil.getUniqueId();
        cmd = CMD;
        putString("plat", "ANDROID");
        putString("chnl", "0000");
        putInteger("version", Global.getAppVersionCode());
        putInteger("uid", 0);
        putString("manu", Build.MANUFACTURER);
        putString("brand", Build.BRAND);
        putString("model", Build.MODEL);
        putString("release", Build.VERSION.RELEASE); // 安卓版本
        String lang = Settings.get().getLang();
        // When Settings holds an empty language, the language of the app's current resource locale
        // is sent instead.
        if (lang.isEmpty()) {
            lang = XApp.self().getResources().getConfiguration().locale.getLanguage();
        }
        putString("lang", lang);
    }
}
