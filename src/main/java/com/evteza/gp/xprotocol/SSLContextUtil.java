/*
 * Builds a default TLS SSLContext on the first call, keeps it for later calls, and exposes the
 * platform's default host name verifier next to it.
 */
package com.evteza.gp.xprotocol;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** TLS for the app's requests: the system's trusted certificates and host name check. */
public class SSLContextUtil {

    /**
     * Read once when the class loads, so a later change to the default verifier is not picked up
     * here.
     */
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private static SSLContext sContext;

    /**
     * synchronized so concurrent first calls cannot build two contexts.
     */
    public static synchronized SSLContext getSSLContext() {
        if (sContext == null) {
            try {
                sContext = SSLContext.getInstance("TLS");
                // Null key and trust managers make init use the default providers, which is what
                // gives the system's trusted certificates.
                sContext.init(null, null, null);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
        return sContext;
    }
}
