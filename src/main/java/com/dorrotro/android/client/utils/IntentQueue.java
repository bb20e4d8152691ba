/*
 * Runs requests one at a time on a single worker thread, in the order they are handed in. Callers
 * bracket each request with startRequest and finishRequest, so hasPendingRequests can tell whether
 * any is still open.
 */
package com.dorrotro.android.client.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the requests that other apps send one after the other, and counts those not yet answered.
 */
public final class IntentQueue {
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The count is atomic, so starts and finishes on different threads add up correctly. Each
     * startRequest needs exactly one finishRequest.
     */
    private static final AtomicInteger pending = new AtomicInteger();

    private IntentQueue() {
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static void startRequest() {
        pending.incrementAndGet();
    }

    public static void finishRequest() {
        pending.decrementAndGet();
    }

    public static boolean hasPendingRequests() {
        return pending.get() > 0;
    }
}
