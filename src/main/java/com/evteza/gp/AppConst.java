package com.evteza.gp;

/**
 * The app's server. The address is a setting: the system property gp.server points it elsewhere
 * (runs and tests point it at this machine).
 */
public class AppConst {

    public static final String[] SERVER_LIST_HTTPS = {
            System.getProperty("gp.server", "https://api.vendor.example/gp")
    };
}
