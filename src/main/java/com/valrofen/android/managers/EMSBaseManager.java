package com.valrofen.android.managers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the managers' work on shared low-priority background threads and hands results back to the
 * main thread.
 */
public abstract class EMSBaseManager {

    private static final ExecutorService executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());

    protected void executeAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the caller returns.
     */
    protected void executeOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
