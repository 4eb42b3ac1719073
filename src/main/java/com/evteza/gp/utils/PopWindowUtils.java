/*
 * Holds one static flag that starts true until notFirstOnResume clears it; nothing here sets it
 * back.
 */
package com.evteza.gp.utils;

public class PopWindowUtils {

    private static boolean isFirstOnResume = true;

    public static void notFirstOnResume() {
        PopWindowUtils.isFirstOnResume = false;
    }

    public static boolean isFirstOnResume() {
        return isFirstOnResume;
    }

}
