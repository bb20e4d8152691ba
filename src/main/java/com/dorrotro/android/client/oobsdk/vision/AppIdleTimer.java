/*
 * Wraps one delayed callback on the main looper. restart drops any pending timeout and schedules a
 * fresh one IDLE_TIMEOUT_MS ahead, and cancel drops it. The listener fires only after a full
 * timeout with no restart.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its listener, on the main thread, when the scanner has gone a while without being
 * restarted.
 */
class AppIdleTimer {
    /**
     * A minute, as long as the SDK's other screens wait for the user (appsdk_config.json's
     * inactivityTimeout default).
     */
    static final long IDLE_TIMEOUT_MS = 60000;

    interface EventListener {
        void onTimeout();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;

    AppIdleTimer(EventListener listener) {
        // One Runnable is kept, so removeCallbacks finds the one that was posted before.
        this.timeout = listener::onTimeout;
    }

    /**
     * Starts the wait again from now.
     */
    void restart() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, IDLE_TIMEOUT_MS);
    }

    void cancel() {
        handler.removeCallbacks(timeout);
    }
}
