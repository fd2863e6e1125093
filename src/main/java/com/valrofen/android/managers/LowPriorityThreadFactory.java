/*
 * Creates threads named api-thread-1, api-thread-2 and so on, each at priority 2, which is one
 * above the minimum.
 */
package com.valrofen.android.managers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class LowPriorityThreadFactory implements ThreadFactory {
    /**
     * AtomicInteger keeps the numbers unique when several threads call newThread concurrently.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public LowPriorityThreadFactory() {
        namePrefix = "api-thread-";
    }

    public Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
        t.setPriority(Thread.MIN_PRIORITY + 1); // high = 10, low = 1, default = 5
        return t;
    }
}
