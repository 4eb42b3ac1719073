/*
 * Keeps one process-wide JSON header describing the device, app version, platform and signed-in
 * account. The header is assembled once from Global and Settings when the singleton is first
 * built. XRequest attaches it to every outgoing request, and XResponse discards and rebuilds it
 * after each server header, so a changed token or IP in Settings reaches later requests. Access
 * goes through static synchronized methods on the class lock.
 */
package com.evteza.gp.data;

import android.text.TextUtils;

import com.evteza.gp.Global;
import com.evteza.gp.Settings;
import com.evteza.gp.XLog;

import org.json.JSONObject;

public final class XHead {
    private static XHead instance = null;
    /**
     * Written by XResponse from the server header's "validtime", and nothing here reads it.
     */
    public volatile static long validtime = 0;
    /**
     * The same object is returned on every getXHead call until upDataXHead replaces the instance.
     */
    private volatile JSONObject XHEAD_OBJ = null;

    public String phoneGuid = null;
    public String clientIP = null;
    public String platform = null;
    public String appName = null;
    public int versionCode = 0;
    public String sessionKey = null;
    public long uid = 0;


    private XHead() {
        phoneGuid = Global.loadDeviceID();
        clientIP = Settings.get().getClientIP();
        platform = Global.getDevicePlatform();
        versionCode = Global.getAppVersionCode();
        appName = Global.getAppName();
        sessionKey = Settings.get().getToken();
        uid = Settings.get().getId();

        JSONObject obj = new JSONObject();
        try {
            // app基本信息
            if (phoneGuid != null && !phoneGuid.isEmpty()) {
                obj.put("guid", phoneGuid);
            }

            if (versionCode != 0) {
                obj.put("versioncode", versionCode);
            }
            if (platform != null && !platform.isEmpty()) {
                obj.put("platform", platform);
            }

            // 账号信息
            if (sessionKey != null && !sessionKey.isEmpty()) {
                obj.put("sessionkey", sessionKey);
            }
            obj.put("uid", uid);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        XLog.d("XHead sessionKey " + (TextUtils.isEmpty(sessionKey) ? "empty" : "set"));
        XHEAD_OBJ = obj;
    }

    public static synchronized XHead getInstance() {
        if (instance == null) {
            instance = new XHead();
        }
        return instance;
    }

    public static synchronized JSONObject getXHead() {
        XHead head = getInstance();
        return head.XHEAD_OBJ;
    }

    /**
     * Dropping the instance makes the next construction re-read Settings, and the immediate
     * getXHead call rebuilds it at once rather than on the next request.
     */
    public static synchronized void upDataXHead() {
        instance = null;
        getXHead();
    }
}
