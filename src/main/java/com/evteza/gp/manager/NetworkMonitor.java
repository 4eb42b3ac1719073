package com.evteza.gp.manager;

import com.evteza.gp.net.APN;

public class NetworkMonitor {

    /** Told by SystemEventManager when the phone's network changes. */
    public interface ConnectivityChangeListener {
        void onDisconnected(APN connectedToAPN);

        void onConnected(APN connectedToAPN);

        void onConnectivityChanged(APN oldAPN, APN newAPN);
    }
}
