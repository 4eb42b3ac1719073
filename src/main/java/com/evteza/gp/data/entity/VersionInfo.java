/*
 * Turns the JSON reply to a version check into fields describing the offered build: version type,
 * update prompt type, channel, platform, version code and name, download URL and release notes.
 * The string is parsed into this object first, and the fields are filled only when "o_ret" is an
 * object.
 */
package com.evteza.gp.data.entity;

import com.evteza.gp.XLog;
import com.evteza.gp.data.XResponse;

import java.io.Serializable;

public class VersionInfo extends XResponse implements Serializable {


    private static final long serialVersionUID = 1111000L;
    public static final int V_TYPE_INVALID = 0; // 无效版本
    public static final int V_TYPE_NORMAL = 1; // 普通版本
    public static final int V_TYPE_GRAY = 2; // 灰度版本

    public static final int UPDATE_TYPE_REMIND = 1; // 提醒
    public static final int UPDATE_TYPE_FORCE = 2;  // 强制
    public static final int UPDATE_TYPE_NOREMIND = 3;  // 不再提醒

    public int vtype = V_TYPE_INVALID;//版本类型(1普通版本,2灰度版本)
    public int updatetype = 0; // 更新提醒类型
    public String channel;
    public String plat;
    public int versionCode;
    public String versionName;
    public boolean force; // 是否强制更新
    public String downloadUrl; // 下载url
    public String releaseNote; // 版本说明
    public String md5; //安装包md5码

    /**
     * A null json leaves code at -1 because loadFromStr returns before parsing, which is the case
     * logged as no cache.
     */
    public VersionInfo(String json) {
        loadFromStr(this, json);
        if (obj_ret != null) {
            vtype = obj_ret.getIntValue("vtype");
            updatetype = obj_ret.getIntValue("updatetype");

            channel = obj_ret.getString("chnl");
            plat = obj_ret.getString("plat");
            versionCode = obj_ret.getIntValue("version");
            versionName = obj_ret.getString("name");
            downloadUrl = obj_ret.getString("url");
            releaseNote = obj_ret.getString("remarks");
            // Only updatetype 2 counts as forced, so reminder (1), no-reminder (3) and absent (0)
            // all give false.
            force = updatetype == UPDATE_TYPE_FORCE;
        } else if (code == -1) {
            XLog.d("SelfUpdateInfo.class-> no cache " + json);
        } else {
            // Any other parsed reply without an "o_ret" object leaves every version field at its
            // default.
            XLog.d("SelfUpdateInfo.class-> code:" + code);
        }
    }
}
