/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

/** Called on the main thread. */
public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

    void onFinish(int what);
}
