/*
 * Shows short toasts in two ways: plain text or resource messages through the application context,
 * or custom views centered vertically. Only the custom-view toasts are stored in the static toast
 * field, so dimissToast can cancel the latest of those but not the plain ones. The debug variants
 * show only when Global.isDev() returns true.
 */
package com.evteza.gp.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evteza.gp.Global;
import com.evteza.gp.XApp;

public class ToastUtil {

    // Toast显示样式
    public static final int TAOST_STYLE_SUCCESS = 1;
    public static final int TAOST_STYLE_WARNING = 0;
    public static final int TAOST_STYLE_FAIL = -1;

    /**
     * The last custom-view toast shown; volatile so that a write from ToastShow is visible to
     * dimissToast on another thread.
     */
    private volatile static Toast toast;

    public static void toastMsg(String msg) {
        // The application context lets callers toast without an Activity; this toast is not
        // stored.
        Toast.makeText(XApp.self(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastMsg(int resId) {
        Toast.makeText(XApp.self(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastDebug(String msg) {
        if (Global.isDev()) {
            Toast.makeText(XApp.self(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toastDebug(int resId) {
        if (Global.isDev()) {
            Toast.makeText(XApp.self(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 展示自定义布局的toast
     * @param context
     * @param parent 布局的父容器
     * @param lay 布局id
     */
    public static void ToastShow(Context context,ViewGroup parent,int lay) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent only lends its layout parameters: the inflated root, not attached to it, is
        // the toast view.
        View content = inflater.inflate(lay, parent, false);
        // Creates a fresh toast on each call, centered vertically with no offset; it replaces the
        // stored one without cancelling the earlier toast.
        Toast newToast = new Toast(context);
        newToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        newToast.setDuration(Toast.LENGTH_SHORT);
        newToast.setView(content);
        newToast.show();
        toast = newToast;
    }

    public static void ToastShow(Context context, View content) {
        Toast newToast = new Toast(context);
        newToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        newToast.setDuration(Toast.LENGTH_SHORT);
        newToast.setView(content);
        newToast.show();
        toast = newToast;
    }


    /**
     * Synchronized, and clears the field after cancelling, so a second call does nothing.
     */
    public static synchronized void dimissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }


}
