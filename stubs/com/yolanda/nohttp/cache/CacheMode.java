/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.cache;

/** DEFAULT: plain HTTP, no cache of its own. */
public enum CacheMode {
    DEFAULT
}
