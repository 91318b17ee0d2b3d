/*
 * Runs work on a cached thread pool that creates threads as needed and reuses idle ones; all
 * callers share one pool through getLogicHelper.
 */
package com.calmevel.kouqiang.network.koalahttp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests and other slow work off the main thread.
 */
public class ExecuteHelper {

    private static final ExecuteHelper logicHelper = new ExecuteHelper();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecuteHelper getLogicHelper() {
        return logicHelper;
    }

    public void executeOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
