/*
 * Builds the "user.report" request, whose payload carries the platform, channel, app version code
 * and a uid of 0.
 */
package com.evteza.gp.data;

import com.evteza.gp.Global;
import com.evteza.gp.utils.CommonUtil;

public class ReportRequest extends XRequest {
    public static final String CMD = "user.report";
    public ReportRequest() {
        requestID = CommonUtil.getUniqueId();
        cmd = CMD;
        putString("plat", "ANDROID");
        putString("chnl", "0000");
        putInteger("version", Global.getAppVersionCode());
        putInteger("uid", 0);
    }
}
