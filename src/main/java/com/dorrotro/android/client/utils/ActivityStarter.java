/*
 * A static map keyed by an int id links a blocking caller to the activity it started.
 * startActivityForResult registers a Request, puts its id in the intent, and checks a semaphore
 * every POLL_MS. Through that same intent the activity calls setActivity when created, reads
 * getIncomingData, calls resetTimeout on user input, and calls setResult when done, which releases
 * the waiting caller. A recreated activity with the same intent reaches the same Request.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts an activity from a worker thread and waits for its result. The request lives beside the
 * intent, so a recreated activity finds its state again: New until the activity calls
 * setActivity, Started while it works, Completed once it has set its result, and Inactive when
 * the user left it alone longer than the timeout.
 */
public final class ActivityStarter {
    private static final String TAG = ActivityStarter.class.getSimpleName();
    private static final String KEY_REQUEST = "ActivityStarter.request";
    /**
     * How often the waiting thread wakes to check the timeout, so timeouts are measured to about
     * 100 ms.
     */
    private static final long POLL_MS = 100;

    public enum State {
        New,
        Started,
        Completed,
        Inactive
    }

    private static class Request {
        final Object incomingData;
        /**
         * Starts with no permits, so tryAcquire fails until setResult releases one. The fields
         * below are volatile because the waiting thread reads them while the main thread writes
         * them.
         */
        final Semaphore done = new Semaphore(0);
        volatile State state = State.New;
        volatile long lastReset = SystemClock.elapsedRealtime();
        volatile Object result;
        /**
         * A weak reference, so the map does not hold a destroyed activity. It stays empty until
         * setActivity.
         */
        volatile WeakReference<Activity> activity = new WeakReference<>(null);

        Request(Object incomingData) {
            this.incomingData = incomingData;
        }
    }

    private static final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private ActivityStarter() {
    }

    /**
     * Starts the intent's activity through the proxy, passes it data, and blocks until the
     * activity sets its result. With a timeout above 0, an activity the user leaves alone that
     * long turns Inactive and is finished; it then reports its own timeout result, and after
     * another timeout without one the call returns null.
     */
    @SuppressWarnings("unchecked")
    public static <IN, OUT> OUT startActivityForResult(ActivityProxy proxy, Intent intent, IN data, int timeout) {
        Request request = new Request(data);
        // Ids start at 1, so 0, the default that getIntExtra returns, never names a real request.
        int id = nextId.getAndIncrement();
        requests.put(id, request);
        intent.putExtra(KEY_REQUEST, id);
        proxy.startActivity(intent);
        try {
            long inactiveSince = 0;
            while (!request.done.tryAcquire(POLL_MS, TimeUnit.MILLISECONDS)) {
                long now = SystemClock.elapsedRealtime();
                // With no timeout, the loop only waits for the result, however long it takes.
                if (timeout <= 0) {
                    continue;
                }
                // Only a Started request times out; a New one whose activity never called
                // setActivity keeps waiting with no deadline. Example with timeout 30000: no
                // resetTimeout for 30.1 s turns it Inactive and finishes the activity.
                if (request.state == State.Started && now - request.lastReset > timeout) {
                    Logger.i(TAG, "Request " + id + " is inactive");
                    request.state = State.Inactive;
                    inactiveSince = now;
                    Activity activity = request.activity.get();
                    if (activity != null) {
                        // finish must run on the activity's UI thread, not this waiting thread.
                        activity.runOnUiThread(activity::finish);
                    }
                } else if (request.state == State.Inactive && now - inactiveSince > timeout) {
                    request.state = State.Completed;
                    return null;
                }
            }
        } catch (InterruptedException e) {
            Logger.e(TAG, "Interrupted while waiting for the activity", e);
            return null;
        }
        // Unchecked cast: a result whose type is not OUT fails with ClassCastException only where
        // the caller uses it.
        return (OUT) request.result;
    }

    public static State getState(Intent intent) {
        Request request = requests.get(intent.getIntExtra(KEY_REQUEST, 0));
        // An intent with no known id reads as New.
        return request == null ? State.New : request.state;
    }

    /**
     * Binds the activity, first or recreated, to its request.
     */
    public static void setActivity(Activity activity, Intent intent) {
        int id = intent.getIntExtra(KEY_REQUEST, 0);
        Request request = requests.get(id);
        if (request == null) {
            // Started without startActivityForResult: keep its state all the same.
            request = new Request(null);
            id = nextId.getAndIncrement();
            requests.put(id, request);
            // The new id is written into this intent, so later calls with the same intent find the
            // request.
            intent.putExtra(KEY_REQUEST, id);
        }
        request.activity = new WeakReference<>(activity);
        // Only a New request becomes Started with a fresh clock. A recreated activity keeps
        // Started or Inactive, and its timeout keeps running.
        if (request.state == State.New) {
            request.state = State.Started;
            request.lastReset = SystemClock.elapsedRealtime();
        }
    }

    public static Object getIncomingData(Intent intent) {
        Request request = requests.get(intent.getIntExtra(KEY_REQUEST, 0));
        return request == null ? null : request.incomingData;
    }

    /**
     * The user is active: the timeout starts again.
     */
    public static void resetTimeout(Intent intent) {
        Request request = requests.get(intent.getIntExtra(KEY_REQUEST, 0));
        if (request != null) {
            request.lastReset = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Hands the result to the waiting caller, once.
     */
    public static void setResult(Intent intent, Object result) {
        Request request = requests.get(intent.getIntExtra(KEY_REQUEST, 0));
        // A result is dropped once the request is Completed, whether it is a second call or comes
        // after the caller gave up. An Inactive request still accepts one, which is how its
        // timeout result gets through.
        if (request == null || request.state == State.Completed) {
            return;
        }
        request.result = result;
        request.state = State.Completed;
        request.done.release();
    }
}
