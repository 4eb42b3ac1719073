/*
 * Keeps the last-read network as a volatile NetInfo. getNetInfo returns that snapshot without
 * reading the network again. refreshNetwork builds a new snapshot from ConnectivityManager and
 * swaps it in whole, so readers never see a half-filled object. isNetworkActive asks the system
 * directly and leaves the snapshot alone.
 */
package com.evteza.gp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import com.evteza.gp.XApp;

/**
 * The phone's network as last read; refreshNetwork() reads it again.
 */
public class NetworkUtil {

    private static volatile NetInfo sNetInfo = new NetInfo();

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) XApp.self().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkActive() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static NetInfo getNetInfo() {
        return sNetInfo;
    }

    public static NetInfo refreshNetwork() {
        NetInfo ni = new NetInfo();
        NetworkInfo info = activeNetwork();
        // No active network, or one that is not connected, counts as NO_NETWORK.
        if (info == null || !info.isConnected()) {
            ni.apn = APN.NO_NETWORK;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            ni.apn = APN.WIFI;
        } else {
            // Any connected type other than Wi-Fi counts as mobile. Only this branch fills in the
            // proxy, operator and subtype, so Wi-Fi keeps the defaults.
            ni.apn = APN.MOBILE;
            // isWap is true whenever a default proxy host is set.
            ni.isWap = Proxy.getDefaultHost() != null;
            TelephonyManager tm = (TelephonyManager) XApp.self().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ni.networkOperator = tm.getNetworkOperator();
            }
            ni.networkType = info.getSubtype();
        }
        sNetInfo = ni;
        return ni;
    }
}
