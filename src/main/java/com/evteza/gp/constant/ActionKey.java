/*
 * String keys for the account uin, share links, the requesting app's name and its gray version
 * code, plus the keys "via" and "cfr".
 */
package com.evteza.gp.constant;

public final class ActionKey {
    /**
     * 账户的Uin
     */
    public static final String KEY_UIN = "u";
    /**
     * 分享时，自己的类型链接
     */
    public static final String KEY_SELF_LINK = "s";

    /**
     * 分享时，图片的地址
     */
    public static final String KEY_SDCARD_LINK = "sd";
    /**
     * 请求的APP名称
     */
    public static final String KEY_HOST_PNAME = "hostpname";
    /**
     * 请求的APP版本号
     */
    public static final String KEY_GRAY_VERSIONCODE = "g_v";

    public static final String KEY_VIA = "via";

    public static final String KEY_CFR = "cfr";

}
