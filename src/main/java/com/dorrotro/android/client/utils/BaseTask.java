/*
 * Subclasses put the work in doInBackground. Both entry points pass it the same varargs array and
 * return nothing, so any result must travel through the subclass.
 */
package com.dorrotro.android.client.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work that must not run on the main thread: execute runs it on a background thread,
 * executeOnThisThread on the caller's.
 */
public abstract class BaseTask<P> {
    /**
     * Every task shares one cached pool, which makes a new thread whenever none is idle, so
     * execute never waits for a free thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    @SuppressWarnings("unchecked")
    protected abstract void doInBackground(P... params);

    @SafeVarargs
    public final void execute(P... params) {
        executor.execute(() -> doInBackground(params));
    }

    @SafeVarargs
    public final void executeOnThisThread(P... params) {
        doInBackground(params);
    }
}
