/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.error;

/** A 5xx answer. */
public class ServerError extends Exception {
    public ServerError(String message) {
        super(message);
    }
}
