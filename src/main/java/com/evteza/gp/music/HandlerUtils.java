/*
 * Hands out Android Handlers: one shared Handler on the main looper, created lazily, and new
 * Handlers each backed by a freshly started worker thread.
 */
package com.evteza.gp.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

public final class HandlerUtils {

    private static volatile Handler mMainHandler = null;

    /**
     * Double-checked locking on the volatile field makes concurrent first calls build only one
     * Handler.
     */
    public static Handler getMainHandler(){
        if(mMainHandler == null){
            synchronized (HandlerUtils.class){
                if(mMainHandler == null){
                    mMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mMainHandler;
    }

    /**
     * 获取Handler，用默认的线程名称
     */
    public static Handler getHandler(){
        return getHandler(null);
    }
    /**
     * 获取Handler，可以输入线程名称
     */
    public static Handler getHandler(String tagName){
        tagName = TextUtils.isEmpty(tagName)?"default-thread":tagName;
        HandlerThread mWorkThread = new HandlerThread(tagName);
        mWorkThread.start();
        Looper looper = mWorkThread.getLooper();
        if (looper != null){
            return new Handler(looper);
        }
        return null;
    }

}
