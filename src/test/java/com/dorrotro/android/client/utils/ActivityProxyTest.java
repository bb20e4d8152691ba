/*
 * Checks two things about ActivityProxy.createIntent. A caller whose thread is already interrupted
 * still gets its result, and a caller that is still waiting is released with null once the proxy's
 * activity finishes and is destroyed. The first test lets ActivityHost launch the proxy's
 * activity; the second builds that activity itself.
 */
package com.dorrotro.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A worker thread's command in the proxy's activity: interrupted, and when the activity goes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProxyTest {
    private final ActivityProxy proxy = ActivityProxy.createFromAppContext(RuntimeEnvironment.getApplication(), true);

    @Test
    public void anInterruptedCallerStillGetsItsCommandsResult() throws Exception {
        ActivityHost host = new ActivityHost();
        Future<Intent> call = host.start(() -> {
            // Setting the flag before the call means any interruptible wait inside createIntent
            // sees it at once.
            Thread.currentThread().interrupt();
            return proxy.createIntent(WorkerActivity.class);
        });
        assertEquals(WorkerActivity.class.getName(), host.result(call).getComponent().getClassName());
    }

    @Test
    public void finishingTheActivityReleasesAWaitingCaller() throws Exception {
        // created but never started, so the posted command does not run
        ActivityController<WorkerActivity> worker = Robolectric.buildActivity(WorkerActivity.class, proxy.getIntent()).create();
        Future<Intent> call = new ActivityHost().start(() -> proxy.createIntent(WorkerActivity.class));
        // Polls up to 500 rounds of 10 ms, about five seconds, until the proxy's LiveData holds a
        // value, so the call is known to be waiting before the activity goes.
        for (int i = 0; i < 500 && proxy.getLiveData().getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        worker.get().finish();
        worker.destroy();
        // null is the outcome expected when the activity ends before running the command.
        assertNull(call.get(5, TimeUnit.SECONDS));
    }
}
