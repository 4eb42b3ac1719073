/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs requests on its own threads and hands their callbacks to the main thread. */
public abstract class BasicQueue {

    private final ExecutorService executor;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> running = ConcurrentHashMap.newKeySet();

    protected BasicQueue(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    protected void submit(Request<?> request, Runnable work) {
        running.add(request);
        executor.execute(() -> {
            try {
                work.run();
            } finally {
                running.remove(request);
            }
        });
    }

    /** Runs the callback on the main thread unless the request was canceled by then. */
    protected void post(Request<?> request, Runnable callback) {
        mainHandler.post(() -> {
            if (!request.isCanceled()) {
                callback.run();
            }
        });
    }

    public void cancelBySign(Object sign) {
        for (Request<?> r : running) {
            if (r.hasSign(sign)) {
                r.cancel();
            }
        }
    }

    public void cancelAll() {
        for (Request<?> r : running) {
            r.cancel();
        }
    }

    public void stop() {
        cancelAll();
        executor.shutdownNow();
    }
}
