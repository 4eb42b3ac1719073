/*
 * Hands each job to one cached thread pool, shared app-wide through a single instance made when
 * the class loads.
 */
package com.evteza.gp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background jobs on a shared pool of threads.
 */
public class TemporaryThreadManager {

    private static final TemporaryThreadManager sInstance = new TemporaryThreadManager();

    /**
     * A cached pool reuses idle threads and makes a new one when none is free, so a job never
     * waits in a queue.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static TemporaryThreadManager get() {
        return sInstance;
    }

    public void start(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
