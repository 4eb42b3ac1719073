/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.error;

/** The host's name does not resolve. */
public class UnKnownHostError extends Exception {
    public UnKnownHostError(String message) {
        super(message);
    }
}
