/*
 * A singleton that passes system events on. Low memory clears the Universal Image Loader memory
 * cache, but only once the loader is initialised; SD card changes are only logged. The first
 * listener registration reads the network once and registers a connectivity receiver; later
 * registrations only add the listener, and the receiver stays registered after listeners are
 * removed. On each broadcast the receiver compares the cached APN with a fresh reading and tells
 * every listener when the kind of network changed.
 */
package com.evteza.gp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.net.APN;
import com.evteza.gp.net.NetworkUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes system events on: low memory empties the image memory cache, and each change of the
 * network is told to the registered listeners.
 */
public class SystemEventManager {

    private static SystemEventManager sInstance;

    private final CopyOnWriteArrayList<NetworkMonitor.ConnectivityChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * This flag is set inside the synchronized register method, so the receiver is registered only
     * once.
     */
    private boolean mReceiving = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The old value must be read before refreshNetwork(), because that call replaces the
            // cached NetInfo.
            APN oldApn = NetworkUtil.getNetInfo().apn;
            APN newApn = NetworkUtil.refreshNetwork().apn;
            // When the kind of network is unchanged, for example Wi-Fi before and after, nothing
            // is sent.
            if (oldApn == newApn) {
                return;
            }
            for (NetworkMonitor.ConnectivityChangeListener l : mListeners) {
                // Examples: WIFI to NO_NETWORK calls onDisconnected(WIFI), UN_DETECT to MOBILE
                // calls onConnected(MOBILE), and WIFI to MOBILE calls onConnectivityChanged(WIFI,
                // MOBILE).
                if (newApn == APN.NO_NETWORK) {
                    l.onDisconnected(oldApn);
                } else if (oldApn == APN.NO_NETWORK || oldApn == APN.UN_DETECT) {
                    l.onConnected(newApn);
                } else {
                    l.onConnectivityChanged(oldApn, newApn);
                }
            }
        }
    };

    public static synchronized SystemEventManager getInstance() {
        if (sInstance == null) {
            sInstance = new SystemEventManager();
        }
        return sInstance;
    }

    public void onLowMemory() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    public void onSdCardStateChanged(boolean mounted) {
        XLog.d("SystemEvent", "sd card mounted: " + mounted);
    }

    public synchronized void registerNetWorkListener(NetworkMonitor.ConnectivityChangeListener listener) {
        // addIfAbsent keeps a listener from being registered, and so notified, twice.
        mListeners.addIfAbsent(listener);
        if (!mReceiving) {
            NetworkUtil.refreshNetwork();
            XApp.self().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mReceiving = true;
        }
    }

    public synchronized void unregisterNetWorkListener(NetworkMonitor.ConnectivityChangeListener listener) {
        mListeners.remove(listener);
    }
}
