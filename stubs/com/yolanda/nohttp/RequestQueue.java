/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

public class RequestQueue extends BasicQueue {

    RequestQueue(int threads) {
        super(threads);
    }

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        submit(request, () -> {
            post(request, () -> listener.onStart(what));
            long start = System.currentTimeMillis();
            try {
                T result = request.execute();
                post(request, () -> listener.onSucceed(what, new Response<>(result)));
            } catch (Exception e) {
                long millis = System.currentTimeMillis() - start;
                post(request, () -> listener.onFailed(what, request.url(), null, e, request.responseCode, millis));
            }
            post(request, () -> listener.onFinish(what));
        });
    }
}
