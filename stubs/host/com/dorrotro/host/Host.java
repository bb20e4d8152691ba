// Host harness (stand-in for the Android system, the user, Cordova's JS side and the push server):
// runs a script of steps against the app under Robolectric and prints what the app answers.
package com.dorrotro.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotro.stubs.camera.Scene;
import com.dorrotro.stubs.keystore.SoftAndroidKeyStore;
import com.dorrotro.stubs.watch.Watch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps, one a line ('#' starts a comment; a step waits up to its time for what it needs):
 * <pre>
 * start CLASS [EXTRAS_JSON]           start an activity, as the launcher or another app would
 * startForResult CLASS [EXTRAS_JSON]  the same, printing its result when it finishes
 * call SERVICE ACTION ARGS_JSON       a Cordova plugin call from the JS side
 * result                              wait for the next plugin or activity result
 * tap ID|"TEXT"                       the user taps a view on the foreground screen or dialog
 * type ID|"TEXT" TEXT                 the user types into a text field
 * back                                the user presses back
 * waitfor ID|"TEXT"                   wait until the view shows
 * timeout SECONDS                     the time each later step may wait (default 30)
 * touch ok|fail|cancel                the user at the fingerprint sensor, once the system asks
 * device nosensor|watch|mutewatch|offline  the device has no biometric hardware / a paired
 *                                     watch is near / one is near that does not answer / it has
 *                                     no network (default: a sensor with an enrolled finger, no
 *                                     watch, online)
 * idle SECONDS                        once the app waits on its clock, that much time passes
 * camera FILE|qr TEXT|oob USER r|a|none  the device's camera is pointed at an image file / a QR
 *                                     code of the text / the QR code of a new out-of-band session
 *                                     of the server for the user (r registers, a authenticates) /
 *                                     a blank wall
 * permission grant|refuse             the user answers the system's permission question
 * move                                the user moves the device
 * server PORT|stop                    the relying-party server stand-in on 127.0.0.1:PORT
 * push JSON|oob USER r|a [TITLE]      the push server sends the app an FCM message with that
 *                                     data / with a new out-of-band session for the user
 * newtoken SENDER_ID                  FCM refreshes the app's token
 * app foreground|background           the app's process is in front or behind other apps
 * lock / unlock                       the screen locks / the user unlocks it
 * notification [open]                 prints the latest notification once posted / the user taps it
 * </pre>
 * Prints "PLUGIN callbackId payload" for each plugin result, "RESULT code extras" for each result
 * of an activity started for result, and ends with "DONE" or "TIMEOUT line N: step".
 */
public class Host {
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final Map<Activity, IntentSenderRequest> senderRequests = new IdentityHashMap<>();
    /** Like the WebView's JavaBridge thread, where Cordova runs execute, it has a looper. */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(task -> new Thread(() -> {
        Looper.prepare();
        task.run();
    }, "JavaBridge"));
    private final List<String> results = new ArrayList<>();
    private long timeoutMs = 30000;
    private int callbackId;
    private int consumed;

    /** A running activity, the one that started it, and whether the script waits for its result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final boolean forScript;
        /** The request code when the caller started it with startIntentSenderForResult, else -1. */
        final int senderRequestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, boolean forScript,
               int senderRequestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.forScript = forScript;
            this.senderRequestCode = senderRequestCode;
        }
    }

    public Host(PrintStream out) {
        this.out = out;
        installDevice();
    }

    /**
     * The device as it comes: its Android KeyStore, no watch, a back camera pointed at a blank
     * wall, an accelerometer, and the app installed with its signature.
     */
    public static void installDevice() {
        SoftAndroidKeyStore.install();
        Watch.unpair();
        Application app = RuntimeEnvironment.getApplication();
        Scene.newDevice();
        try {
            android.hardware.camera2.CameraManager cameras = app.getSystemService(android.hardware.camera2.CameraManager.class);
            if (cameras.getCameraIdList().length == 0) {
                android.hardware.camera2.CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
                ShadowCameraCharacteristics shadow = Shadow.extract(camera);
                shadow.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
                shadow.set(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                        new android.util.Range[]{new android.util.Range<>(5, 10)});
                shadow.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new android.util.Size(640, 480)).build());
                shadowOf(cameras).addCamera("0", camera);
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        SensorManager sensors = app.getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("droneshop release key".getBytes())};
        android.content.pm.PackageInfo caller = new android.content.pm.PackageInfo();
        caller.packageName = CALLER_APP;
        caller.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("caller release key".getBytes())};
        shadowOf(app.getPackageManager()).installPackage(caller);
    }

    /** The other app whose requests startForResult plays. */
    static final String CALLER_APP = "com.example.caller";

    /** Runs the steps; returns false when a step's time ran out. */
    public boolean run(List<String> lines) throws Exception {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!step(line)) {
                out.println("TIMEOUT line " + (i + 1) + ": " + line);
                return false;
            }
        }
        pump();
        out.println("DONE");
        return true;
    }

    private boolean step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "start":
            case "startForResult": {
                String[] parts = rest.split("\\s+", 2);
                Intent intent = new Intent().setComponent(new ComponentName(app, parts[0]));
                if (parts.length > 1) {
                    putExtras(intent, new JSONObject(fill(parts[1])));
                }
                launch(intent, top(), words[0].equals("startForResult"));
                return true;
            }
            case "call": {
                String[] parts = rest.split("\\s+", 3);
                String id = parts[0] + (++callbackId);
                String args = fill(parts.length > 2 ? parts[2] : "[]");
                bridgeThread.execute(() -> exec(parts[0], parts[1], id, args));
                return true;
            }
            case "result":
                // each result is waited for once, in the order they came
                if (!waitUntil(() -> results.size() > consumed)) {
                    return false;
                }
                consumed++;
                return true;
            case "tap":
                // The tap calls performClick or performItemClick directly and sends no touch
                // events. On a device a finger goes through dispatchTouchEvent, so touch listeners
                // and pressed states are never exercised here.
                return waitUntil(() -> {
                    View view = find(rest);
                    // a switch toggles even when it has no click listener (performClick answers false)
                    return view != null && view.isEnabled() && (click(view) || view instanceof android.widget.CompoundButton);
                });
            case "type": {
                // a quoted text may hold spaces
                String[] parts = rest.startsWith("\"") && rest.indexOf('"', 1) > 0
                        ? new String[]{rest.substring(0, rest.indexOf('"', 1) + 1), rest.substring(rest.indexOf('"', 1) + 1).trim()}
                        : rest.split("\\s+", 2);
                return waitUntil(() -> {
                    View view = find(parts[0]);
                    // Typing replaces the field's whole text with one setText call. A keyboard on
                    // a device enters text through the input method, key by key, so per-key events
                    // and input filters fed by the IME are not driven by this step.
                    if (view instanceof TextView) {
                        ((TextView) view).setText(parts.length > 1 ? parts[1] : "");
                        return true;
                    }
                    return false;
                });
            }
            case "back":
                return waitUntil(() -> {
                    if (top() == null) {
                        return false;
                    }
                    // The back press goes straight to the top activity's onBackPressed, even while
                    // a dialog shows. On a device the back key goes to the focused window first,
                    // so a showing dialog would take it before the activity does.
                    top().controller.get().onBackPressed();
                    return true;
                });
            case "waitfor":
                return waitUntil(() -> find(rest) != null);
            case "timeout":
                timeoutMs = Long.parseLong(rest) * 1000;
                return true;
            case "server":
                return server(rest);
            case "push":
                messaging().onMessageReceived(new com.google.firebase.messaging.RemoteMessage(strings(rest.startsWith("oob ")
                        ? oobPush(rest.substring(4).split("\\s+", 3)) : new JSONObject(rest))));
                return true;
            case "newtoken":
                com.google.firebase.iid.FirebaseInstanceId.getInstance().deleteInstanceId();
                messaging().onNewToken(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(rest, "FCM"));
                return true;
            case "app":
                return inForeground("foreground".equals(rest));
            case "lock":
            case "unlock":
                // Locking here only flips the keyguard's restricted input mode. Unlocking also
                // sends ACTION_USER_PRESENT, but locking sends no screen-off broadcast as a device
                // turning its screen off would.
                shadowOf((android.app.KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE))
                        .setinRestrictedInputMode(words[0].equals("lock"));
                if (words[0].equals("unlock")) {
                    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                }
                return true;
            case "notification":
                return waitUntil(() -> notification("open".equals(rest)));
            case "touch":
                return waitUntil(() -> touch(rest));
            case "device":
                device(rest);
                return true;
            case "idle":
                return waitUntil(() -> idle(Long.parseLong(rest)));
            case "camera":
                camera(rest);
                return true;
            case "permission":
                return waitUntil(() -> permission(rest.equals("grant")));
            case "move":
                move();
                return true;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    /** server PORT: the relying-party server stand-in starts on 127.0.0.1:PORT; server stop: it stops. */
    // ---- the push server, through the app's Firebase messaging service, and the device's state ----

    private com.google.firebase.messaging.FirebaseMessagingService messaging;

    /** The service the app's manifest names for Firebase's messaging event. */
    private com.google.firebase.messaging.FirebaseMessagingService messaging() throws ClassNotFoundException {
        if (messaging == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
            messaging = (com.google.firebase.messaging.FirebaseMessagingService) Robolectric.buildService(cls).create().get();
        }
        return messaging;
    }

    /** The push of a new out-of-band session the server opens for a user: USER r|a [TITLE]. */
    private static JSONObject oobPush(String[] words) throws Exception {
        JSONObject data = new JSONObject().put("message", com.dorrotro.server.RpServer.harnessOob(words[0], words[1]));
        return words.length > 2 ? data.put("textToDisplay", words[2]) : data;
    }

    private static Map<String, String> strings(JSONObject json) throws Exception {
        Map<String, String> map = new java.util.HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    /** The app's process in the foreground, or in the background behind other apps. */
    private boolean inForeground(boolean foreground) {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = foreground ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        return true;
    }

    /** Prints the latest notification once one is posted; with open, the user taps it. */
    private boolean notification(boolean open) throws Exception {
        List<android.app.Notification> posted = shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (posted.isEmpty()) {
            return false;
        }
        out.println("NOTIFICATION " + posted.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                + " | " + posted.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        if (open) {
            posted.get(0).contentIntent.send();
        }
        return true;
    }

    private static boolean server(String arg) throws java.io.IOException {
        com.dorrotro.server.RpServer.harness(arg);
        return true;
    }

    /**
     * The user at the fingerprint sensor while the system's biometric prompt shows: ok (a match,
     * which also opens the KeyStore's keys bound to the user's biometric), fail (another finger),
     * cancel. Returns false while no prompt shows.
     */
    public static boolean touch(String how) {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            return false;
        }
        switch (how) {
            case "ok":
                SoftAndroidKeyStore.onUserAuthenticated();
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                return true;
            case "fail":
                ShadowBiometricPrompt.failCurrentSessionOnce();
                return true;
            case "cancel":
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled");
                return true;
            default:
                throw new IllegalArgumentException("touch ok|fail|cancel: " + how);
        }
    }

    /** Sets up the device: no biometric hardware, a paired watch near that answers or not, or no network. */
    public static void device(String what) {
        Application app = RuntimeEnvironment.getApplication();
        switch (what) {
            case "nosensor":
                ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
                break;
            case "watch":
            case "mutewatch":
                Watch.pair(app, what.equals("watch"));
                break;
            case "offline":
                offline(app);
                break;
            default:
                throw new IllegalArgumentException("device nosensor|watch|mutewatch|offline: " + what);
        }
    }

    /** The device has no network: no active connection. */
    private static void offline(Application app) {
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Once the main thread has something due later (the app waits on its clock), the clock moves on. */
    private static boolean idle(long seconds) {
        if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return true;
    }

    /** Points the device's camera at an image file, a QR code of some text, a new out-of-band session's QR code, or nothing. */
    private static void camera(String what) throws java.io.IOException {
        String[] words = what.split("\\s+", 2);
        if (what.equals("none")) {
            Scene.pointAway();
        } else if (words[0].equals("qr")) {
            Scene.pointAtQr(words[1]);
        } else if (words[0].equals("oob")) {
            String[] userAndOperation = words[1].split("\\s+");
            Scene.pointAtQr(com.dorrotro.server.RpServer.harnessOob(userAndOperation[0], userAndOperation[1]));
        } else {
            Scene.pointAt(new java.io.File(what));
        }
    }

    /**
     * The user answers the permission question the top screen asked and nobody answered yet:
     * the permissions are granted or refused, and the screen gets the answer. False while none
     * is asked.
     */
    private boolean permission(boolean grant) {
        Activity activity = top() == null ? null : top().controller.get();
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || answeredPermissions.get(activity) == request) {
            return false;
        }
        answeredPermissions.put(activity, request);
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private final Map<Activity, ShadowActivity.PermissionsRequest> answeredPermissions = new IdentityHashMap<>();

    /** The user moves the device: the accelerometer reads a shake, then the device lies still. */
    private void move() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] values : new float[][]{{4f, 3f, 14f}, {-3f, 1f, 6f}, {0f, 0f, SensorManager.GRAVITY_EARTH}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /**
     * The display system: each SurfaceView shown on the top screen gets its surface once (the
     * test graphics make none by themselves).
     */
    private void surfaces() {
        if (top() != null) {
            surfaces(top().controller.get().getWindow().getDecorView());
        }
    }

    private final Map<android.view.SurfaceHolder, Boolean> createdSurfaces = new IdentityHashMap<>();

    private void surfaces(View view) {
        if (view instanceof android.view.SurfaceView && view.isShown()) {
            android.view.SurfaceHolder holder = ((android.view.SurfaceView) view).getHolder();
            if (createdSurfaces.put(holder, true) == null) {
                for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Plays the system until the condition holds or the step's time runs out. */
    private boolean waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.met()) {
                pump();
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** One turn of the system: the main looper, activities started and finished, plugin results. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // the system's permission question is answered by the permission step
            if (!android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                launch(started, top(), false);
            }
        }
        finishRequested();
        for (Iterator<Screen> it = screens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            Activity activity = screen.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            // only the screen on top uncovers another (a screen below may finish too)
            boolean wasTop = screen == top();
            it.remove();
            if (!activity.isDestroyed()) {
                screen.controller.pause().stop().destroy();
            }
            if (screen.forScript) {
                Intent data = shadowOf(activity).getResultIntent();
                record("RESULT " + shadowOf(activity).getResultCode() + " " + extras(data));
            } else if (screen.caller != null && screens.contains(screen.caller)) {
                Activity caller = screen.caller.controller.get();
                if (screen.senderRequestCode >= 0) {
                    shadowOf(caller).callOnActivityResult(screen.senderRequestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } else try {
                    shadowOf(caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
            }
            if (wasTop && top() != null && !top().controller.get().isFinishing()) {
                top().controller.restart().resume();
            }
            it = screens.iterator();
        }
        shadowOf(Looper.getMainLooper()).idle();
        surfaces();
        pollPluginResults();
    }

    /** An activity's finishActivity(requestCode): the activities it started for that request finish. */
    private void finishRequested() throws ReflectiveOperationException {
        List<ShadowActivityClient.FinishRequest> requests = ShadowActivityClient.take();
        if (requests.isEmpty()) {
            return;
        }
        // the request code each activity was started with, as Robolectric's instrumentation keeps it
        Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
        Method requestOf = instrumentation.getClass().getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
        requestOf.setAccessible(true);
        for (ShadowActivityClient.FinishRequest request : requests) {
            for (Screen screen : screens) {
                if (screen.caller == null || screen.caller.controller.get().getActivityToken() != request.token) {
                    continue;
                }
                try {
                    Object started = requestOf.invoke(instrumentation, screen.intent);
                    if (field(started.getClass(), "requestCode").getInt(started) == request.requestCode) {
                        screen.controller.get().finish();
                    }
                } catch (java.lang.reflect.InvocationTargetException notStartedByIt) {
                    // the script started it
                }
            }
        }
    }

    private void launch(Intent intent, Screen caller, boolean forScript) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int senderRequestCode = -1;
        // An activity sent from a screen's startIntentSenderForResult (a PendingIntent) answers that screen.
        for (Screen screen : screens) {
            IntentSenderRequest request = shadowOf(screen.controller.get()).getLastIntentSenderRequest();
            if (request != null && senderRequests.get(screen.controller.get()) != request
                    && shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().filterEquals(intent)) {
                senderRequests.put(screen.controller.get(), request);
                caller = screen;
                senderRequestCode = request.requestCode;
            }
        }
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (forScript) {
            // the script plays another app that asks for a result
            shadowOf(controller.get()).setCallingActivity(new ComponentName(CALLER_APP, CALLER_APP + ".MainActivity"));
            shadowOf(controller.get()).setCallingPackage(CALLER_APP);
        }
        screens.add(new Screen(controller, caller, intent, forScript, senderRequestCode));
        controller.setup();
    }

    /** A tap on a list's row picks the row, as a finger would; any other view is clicked. */
    private static boolean click(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return view.performClick();
    }

    private Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** The first view that shows with that id name, or with that text in quotes, on the latest dialog or top screen. */
    private View find(String target) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().controller.get().getWindow().getDecorView());
        }
        for (View root : roots) {
            View view;
            if (target.startsWith("\"")) {
                String text = target.substring(1, target.length() - 1);
                view = findShown(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
            } else {
                // rows of a list repeat ids: the first one that shows
                int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
                view = id == 0 ? null : findShown(root, v -> v.getId() == id);
            }
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View findShown(View view, java.util.function.Predicate<View> match) {
        if (match.test(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- Cordova's JS side: calls through the bridge, results pulled from its queue ----

    private volatile Object bridge;
    private volatile int secret;

    private Object bridge() throws Exception {
        if (bridge == null) {
            for (Screen screen : screens) {
                if (screen.controller.get() instanceof org.apache.cordova.CordovaActivity) {
                    Object webView = field(org.apache.cordova.CordovaActivity.class, "appView").get(screen.controller.get());
                    Object engine = ((org.apache.cordova.CordovaWebView) webView).getEngine();
                    // the page loads as a WebView would report it, then the JS side opens the bridge
                    android.webkit.WebView view = (android.webkit.WebView) ((org.apache.cordova.CordovaWebViewEngine) engine).getView();
                    android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
                    String url = ((org.apache.cordova.CordovaWebView) webView).getUrl();
                    client.onPageStarted(view, url, null);
                    client.onPageFinished(view, url);
                    Object found = field(engine.getClass(), "bridge").get(engine);
                    // as cordova.js opens the bridge: "gap_init:" with bridge mode 0, which keeps
                    // results queued for the JS side to pull
                    secret = Integer.parseInt(((org.apache.cordova.CordovaBridge) found).promptOnJsPrompt(url, "", "gap_init:0"));
                    bridge = found;
                }
            }
        }
        return bridge;
    }

    private void exec(String service, String action, String callbackId, String args) {
        try {
            String queued = ((org.apache.cordova.CordovaBridge) bridgeFromMain()).jsExec(secret, service, action, callbackId, args);
            synchronized (this) {
                pending.append(queued == null ? "" : queued);
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    private final StringBuilder pending = new StringBuilder();

    private Object bridgeFromMain() throws InterruptedException {
        while (bridge == null) {
            Thread.sleep(20);
        }
        return bridge;
    }

    private void pollPluginResults() throws Exception {
        if (bridge() == null) {
            return;
        }
        String queued = ((org.apache.cordova.CordovaBridge) bridge).jsRetrieveJsMessages(secret, false);
        String text;
        synchronized (this) {
            pending.append(queued == null ? "" : queued);
            text = pending.toString();
            pending.setLength(0);
        }
        // messages are "LENGTH MESSAGE" one after the other
        int pos = 0;
        while (pos < text.length()) {
            int space = text.indexOf(' ', pos);
            int length = Integer.parseInt(text.substring(pos, space));
            record("PLUGIN " + decode(text.substring(space + 1, space + 1 + length)));
            pos = space + 1 + length;
        }
    }

    /** A plugin result message: S|F, keepCallback T|F, status, callback id, payload. */
    private static String decode(String message) {
        if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
            return "JS " + message;
        }
        String[] parts = message.substring(2).split(" ", 3);
        String payload = parts.length > 2 ? parts[2] : "";
        // Only a string payload loses its "s" type mark here. cordova.js turns every payload kind
        // (numbers, booleans, null, binary, multipart, JSON) into a JS value, but this step prints
        // those with their mark as the bridge sent them.
        if (payload.startsWith("s")) {
            payload = payload.substring(1);
        }
        return parts[1] + " " + (message.charAt(0) == 'S' ? "OK" : "ERROR") + " status=" + parts[0] + " " + payload;
    }

    private void record(String line) {
        results.add(line);
        out.println(line);
    }

    /**
     * Fills each {{path}} with what the latest plugin result holds there, as the JS side answers
     * a plugin's question: a dotted path of names and array indexes, read through strings that
     * hold JSON; a string is put in as it is, anything else as JSON.
     */
    private String fill(String args) throws Exception {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\{\\{([^}]+)\\}\\}").matcher(args);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            Object value = null;
            for (int i = results.size() - 1; i >= 0 && value == null; i--) {
                int json = results.get(i).indexOf('{');
                value = json < 0 ? null : lookup(new JSONObject(results.get(i).substring(json)), matcher.group(1).split("\\."), 0);
            }
            matcher.appendReplacement(filled, java.util.regex.Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static Object lookup(Object node, String[] path, int at) throws Exception {
        if (node instanceof String && ((String) node).trim().matches("(?s)^[\\[{].*")) {
            node = new org.json.JSONTokener((String) node).nextValue();
        }
        if (at == path.length || node == null) {
            return node;
        }
        if (node instanceof JSONObject) {
            return lookup(((JSONObject) node).opt(path[at]), path, at + 1);
        }
        if (node instanceof org.json.JSONArray && path[at].matches("\\d+")) {
            return lookup(((org.json.JSONArray) node).opt(Integer.parseInt(path[at])), path, at + 1);
        }
        return null;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
    }

    private static String extras(Intent intent) {
        JSONObject json = new JSONObject();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    json.put(key, String.valueOf(extras.get(key)));
                } catch (org.json.JSONException ignored) {
                    // keys are strings
                }
            }
        }
        return json.toString();
    }
}
