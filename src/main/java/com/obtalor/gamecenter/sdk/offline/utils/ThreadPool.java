/*
 * Shares one cached thread pool across all callers; it creates threads on demand and reuses idle
 * ones.
 */
package com.obtalor.gamecenter.sdk.offline.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static ExecutorService getThreadPool() {
        return threadPool;
    }
}
