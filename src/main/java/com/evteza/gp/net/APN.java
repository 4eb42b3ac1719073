package com.evteza.gp.net;

/** The kind of network the phone is on. */
public enum APN {
    UN_DETECT, NO_NETWORK, WIFI, MOBILE
}
