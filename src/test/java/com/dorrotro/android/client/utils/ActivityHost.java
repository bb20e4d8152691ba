/*
 * Drives activities the way the system would while an SDK call blocks a worker thread. start puts
 * the call on its own thread, and await and result poll, calling step between polls. step idles
 * the main looper and launches every activity the app asked for. It links each launched activity
 * to any startIntentSenderForResult request whose intent matches, and tears down finished
 * activities after passing their result back. The four collections are touched only from the test
 * thread, and each ActivityHost owns its own, so one host never sees another host's activities.
 */
package com.dorrotro.android.client.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

/**
 * Plays the Android system under Robolectric for SDK calls that block a worker thread on
 * activities (ActivityProxy, ActivityStarter). The call runs on a background thread while the test
 * thread, the main thread, turns the main looper, starts each activity the app starts, destroys
 * each one that finishes and hands its result to the activity that started it through
 * startIntentSenderForResult.
 * <pre>
 *   Future&lt;R&gt; call = host.start(() -&gt; sdk.process(rpData, message));
 *   host.await(ConfirmationActivity.class).findViewById(id).performClick();
 *   host.answer(DialogInterface.BUTTON_POSITIVE);
 *   R result = host.result(call);
 * </pre>
 */
public final class ActivityHost {
    /** A free TCP port on 127.0.0.1, for the server stand-in. */
    public static int freePort() throws java.io.IOException {
        // Binding port 0 lets the OS pick a free loopback port; the socket closes when the block
        // ends, so the server can bind that port next.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Upper bound for every await; once it passes, the loop fails with an AssertionError.
     */
    private static final long TIMEOUT_MS = 20_000;
    /**
     * Controllers of activities that step launched and has not yet seen finishing, in launch
     * order, which await(Class) searches from first to last.
     */
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    /**
     * Last IntentSenderRequest recorded per activity, keyed by identity; a request is queued again
     * only when the activity holds a different request object.
     */
    private final Map<Activity, IntentSenderRequest> seenRequests = new IdentityHashMap<>();
    /**
     * Requests made but not yet matched to a launched activity; each entry holds the requesting
     * activity at index 0 and its request at index 1.
     */
    private final List<Object[]> openRequests = new ArrayList<>(); // {requester, request}
    /**
     * Maps each launched activity to the open entry whose requester gets its result when it
     * finishes.
     */
    private final Map<Activity, Object[]> resultTo = new IdentityHashMap<>();

    /**
     * The call runs on a fresh thread, and FutureTask keeps its value or exception for result.
     * Nothing here turns the looper, so callers must go on to await or result.
     */
    public <T> Future<T> start(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "sdk-call").start();
        return task;
    }

    /** Turns the system until the call ends; its exception is rethrown. */
    public <T> T result(Future<T> call) throws Exception {
        // Polling isDone, rather than blocking in get, keeps the main looper turning, which the
        // call may itself be waiting on.
        await(() -> call.isDone() ? call : null);
        try {
            return call.get();
        } catch (ExecutionException e) {
            // Unwraps the call's own Exception; an Error stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Turns the system until the probe gives non-null. */
    public <T> T await(Supplier<T> probe) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // The probe is checked before the deadline, so a value that shows up on the last pass is
        // still returned. Between passes, step drives the system and the 2 ms sleep gives the
        // worker thread time to move.
        for (T value = probe.get(); ; value = probe.get()) {
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Nothing came within " + TIMEOUT_MS + " ms");
            }
            step();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running (not finishing) activity of that class, once the app has started it. */
    public <A extends Activity> A await(Class<A> type) {
        return await(() -> {
            for (ActivityController<? extends Activity> controller : live) {
                // Finishing activities are skipped so a screen that is closing is not handed back;
                // the first match in launch order wins.
                if (type.isInstance(controller.get()) && !controller.get().isFinishing()) {
                    return type.cast(controller.get());
                }
            }
            return null;
        });
    }

    /** The user presses a button (DialogInterface.BUTTON_*) of the next dialog shown. */
    public void answer(int button) {
        AlertDialog dialog = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog counts, so a dialog dismissed by an earlier answer is not
            // picked again.
            return latest != null && latest.isShowing() ? latest : null;
        });
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the click dismisses the dialog through the looper
    }

    private void step() {
        // Idling first runs the work the app posted, which is where it starts or finishes
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Robolectric turns the looper inside each lifecycle step too, so requests are looked
            // for before each start.
            for (ActivityController<? extends Activity> controller : live) {
                IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
                // put returns the previous request. A different object, or none, means this
                // request is new; the same object means it was queued on an earlier pass.
                if (request != null && seenRequests.put(controller.get(), request) != request) {
                    openRequests.add(new Object[]{controller.get(), request});
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
            for (Object[] open : openRequests) {
                Intent sent = shadowOf(((RoboIntentSender) ((IntentSenderRequest) open[1]).intentSender).getPendingIntent()).getSavedIntent();
                // filterEquals compares action, data, type, class, package and categories but not
                // extras, so the match is by target; the first open request that matches is taken.
                if (sent.filterEquals(intent)) {
                    resultTo.put(controller.get(), open);
                    openRequests.remove(open);
                    // The break is needed because the entry was just removed from openRequests,
                    // and continuing the loop would throw ConcurrentModificationException.
                    break;
                }
            }
            // The controller is added before setup, so a request this activity makes during its
            // own lifecycle is found by the next scan.
            live.add(controller);
            controller.setup();
        }
        // Iterates over a copy because finished controllers are removed from live inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                live.remove(controller);
                Object[] requester = resultTo.remove(activity);
                if (requester != null) {
                    // The result reaches the requester, with the requestCode it passed, before the
                    // finished activity is torn down.
                    shadowOf((Activity) requester[0]).callOnActivityResult(((IntentSenderRequest) requester[1]).requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                controller.pause().stop().destroy();
            }
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The started intent has to name its component explicitly; a class missing from the
            // test classpath fails the test with an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
