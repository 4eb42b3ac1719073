/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.error;

/** A 4xx answer. */
public class ClientError extends Exception {
    public ClientError(String message) {
        super(message);
    }
}
