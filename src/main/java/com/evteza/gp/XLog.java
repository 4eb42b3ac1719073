/*
 * Logs debug text at warning level, prefixing each message with a shared counter that increments
 * on every call.
 */
package com.evteza.gp;

import android.util.Log;

public class XLog
{
    static int idx=0;
    public static void d(String msg){
        Log.w("LIGHTS",String.valueOf(idx++) + ":" + msg);
    }

    public static void d(String tag,String msg){
        Log.w(tag,String.valueOf(idx++) + ":" + msg);
    }
}
