/*
 * A snapshot of the phone's network; it starts as UN_DETECT with empty operator details.
 */
package com.evteza.gp.net;

public class NetInfo {
    public APN apn = APN.UN_DETECT;
    public boolean isWap = false;
    public String networkOperator = "";
    public int networkType = 0;
}
