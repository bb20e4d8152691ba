/*
 * Lets code outside an activity run commands on an activity's main thread and block until each
 * command reports a result. Each proxy registers itself in a static map under its hashCode. That
 * hash travels as an intent extra or in saved state, so that onActivityCreate() in the started
 * activity can find the proxy and observe its LiveData. executeInActivity() posts a command and
 * waits on the semaphore; the command runs in the activity and calls onResult(), which stores the
 * result, clears the LiveData and releases the waiting caller. On a real finish,
 * onActivityDestroy() unregisters the proxy and frees any caller that is still waiting.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

@SuppressWarnings({"unused"})
public class ActivityProxy {
    private static final String TAG = "ActivityProxy";
    private static final String AP_HASHCODE = "AP_HASHCODE";
    // Shared by all proxies and guarded by the class lock; an entry stays until its activity
    // really finishes.
    private static final HashMap<Integer, ActivityProxy> proxies = new HashMap<>();
    private final MutableLiveData<IActivityCommand> commandLiveData = new MutableLiveData<>();
    // Starts with no permits; each onResult() and each finishing destroy adds one, and each
    // executeInActivity() takes one.
    private final Semaphore resultSemaphore = new Semaphore(0, true);
    private final boolean fromActivity;
    private final Context appContext;
    private final String callingPackage;
    private final ComponentName callingActivity;
    private final Uri referrerUri;
    private final String refAppPackage;
    private Intent intent;
    // Hands a command's result from onResult() to the waiting caller, which clears it after
    // reading.
    private Object result;
    private boolean finished = false;

    // Wraps an activity that already exists, takes its caller and referrer details, and registers
    // itself.
    private ActivityProxy(Activity activity) {
        fromActivity = true;
        appContext = activity.getApplicationContext();
        callingPackage = activity.getCallingPackage();
        callingActivity = activity.getCallingActivity();
        intent = activity.getIntent();
        referrerUri = fetchReferrer(activity);
        refAppPackage = readRefAppPackage(activity);
        registerProxy();
    }

    // With startWorkerActivity false the proxy is not registered, no activity is started, and
    // executeInActivity() always throws.
    private ActivityProxy(Context appContext, boolean startWorkerActivity) {
        this.fromActivity = startWorkerActivity;
        this.appContext = appContext.getApplicationContext();
        callingPackage = null;
        callingActivity = null;
        intent = null;
        if (startWorkerActivity) {
            referrerUri = buildAppUri(appContext);
            refAppPackage = readAppPackage(appContext);
            registerProxy();
        } else {
            referrerUri = null;
            refAppPackage = null;
        }
    }

    // The worker activity is started with this proxy's hash, and commands reach it only after that
    // activity has looked up the proxy and started observing.
    public static ActivityProxy createFromActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is required");
        }

        Logger.i(TAG, String.format("ActivityProxy starts new Worker Activity. Was created from: %s", activity.getClass().getName()));
        ActivityProxy activityProxy = new ActivityProxy(activity);
        Intent intent = new Intent(activity, WorkerActivity.class);
        intent.putExtra(AP_HASHCODE, activityProxy.hashCode());
        activity.startActivity(intent);
        return activityProxy;
    }

    // An application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
    // the worker from it; the launch intent is kept as this proxy's intent.
    public static ActivityProxy createFromAppContext(Context appContext, boolean startWorkerActivity) {
        if (appContext == null) {
            throw new IllegalArgumentException("Context is required");
        }
        ActivityProxy activityProxy = new ActivityProxy(appContext, startWorkerActivity);
        if (startWorkerActivity) {
            Intent intent = new Intent(appContext, WorkerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AP_HASHCODE, activityProxy.hashCode());
            appContext.startActivity(intent);
            activityProxy.intent = intent;
            Logger.i(TAG, "ActivityProxy starts new Worker Activity. Was created from the context");
        }

        return activityProxy;
    }

    // Gives null instead of throwing for an activity of any other class.
    public static ActivityProxy find(Activity activity) {
        try {
            return ((WorkerActivity) activity).getActivityProxy();
        } catch (ClassCastException e) {
            return null;
        }
    }

    // Three cases. If the intent carries a hash, that hash must be registered; otherwise the
    // activity is finished and null is returned. If there is no intent hash, a hash in saved state
    // must be registered; otherwise null is returned without finishing. With neither, the activity
    // is wrapped in a new proxy. The observer is tied to the activity's lifecycle, so commands run
    // on the main thread only while the activity is started.
    public static ActivityProxy onActivityCreate(AppCompatActivity activity, Bundle savedState) {
        // 0 means that no hash was passed.
        int proxyHash = activity.getIntent().getIntExtra(AP_HASHCODE, 0);
        ActivityProxy activityProxy = null;
        if (proxyHash != 0) {
            synchronized (ActivityProxy.class) {
                activityProxy = proxies.get(proxyHash);
            }

            // Activity Proxy is not present in the hashmap, need to finish
            if (activityProxy == null) {
                Logger.i(TAG, "Activity Proxy is not present in the hashmap. Finish Worker Activity.");
                activity.finish();
                return null;
            }
        } else {
            if (savedState != null) {
                proxyHash = savedState.getInt(AP_HASHCODE, 0);
                synchronized (ActivityProxy.class) {
                    activityProxy = proxies.get(proxyHash);
                }

                if (activityProxy == null) {
                    Logger.i(TAG, "Activity Proxy is not present in the hashmap.");
                    return null;
                }
            }
        }

        if (activityProxy == null) {
            activityProxy = new ActivityProxy(activity);
        }

        Logger.i(TAG, String.format("ActivityProxy will use Activity: %s", activity.getClass().getName()));
        activityProxy.getLiveData().observe(activity, command -> executeCommand(activity, command));
        return activityProxy;
    }

    // A null value is what onResult() posts to clear the LiveData, and it is skipped. A new
    // observer after recreation receives the last value, so clearing it keeps a completed command
    // from running twice.
    private static void executeCommand(AppCompatActivity activity, IActivityCommand command) {
        if (command != null) {
            command.executeInActivity(activity);
        }
    }

    // The intent is built with the worker activity as its context.
    public Intent createIntent(final Class<?> clazz) {
        return (Intent) executeInActivity((Activity activity) -> buildIntentFor(clazz, activity));
    }

    // Must not be called on the main thread, because it blocks there while the command also needs
    // that thread. Each command must call onResult() exactly once, or the caller waits until the
    // activity finishes. Holding the lock makes calls one at a time.
    public Object executeInActivity(IActivityCommand command) {
        synchronized (this) {
            if (finished) {
                throw new IllegalStateException("Activity is finished");
            }

            if (!fromActivity) {
                throw new IllegalStateException("Activity Proxy was not converted from Activity");
            }

            // postValue() hands the command to the main thread, where the observer runs it.
            commandLiveData.postValue(command);
            // An interrupt does not end the wait, since the command still runs and releases a
            // permit; the thread's interrupt status is set again on return.
            resultSemaphore.acquireUninterruptibly();
            Object activityResult = this.result;
            this.result = null;
            return activityResult;
        }
    }

    // executeInActivity() takes the same monitor again, which Java allows on the thread that
    // already holds it. A proxy without an activity skips the call.
    public void finish() {
        synchronized (this) {
            if (!finished && fromActivity) {
                executeInActivity((Activity activity) -> finishActivity(activity));
            }
        }
    }

    public Context getApplicationContext() {
        return appContext;
    }

    public ComponentName getCallingActivity() {
        return callingActivity;
    }

    public String getCallingPackage() {
        return callingPackage;
    }

    public Intent getIntent() {
        return intent;
    }

    public MutableLiveData<IActivityCommand> getLiveData() {
        return commandLiveData;
    }

    public String getRefAppPackage() {
        return refAppPackage;
    }

    public Uri getReferrer() {
        return referrerUri;
    }

    // The command returns, as its result, the activity it runs in.
    public Activity getWorkerActivity() {
        return (Activity) executeInActivity((Activity activity) -> onResult(activity));
    }

    public boolean hasActivity() {
        return fromActivity;
    }

    public void onActivityDestroy(AppCompatActivity activity) {
        // Only a real finish unregisters the proxy. A configuration change keeps it registered so
        // that the recreated activity finds it. A command posted but never run no longer will, so
        // its waiting caller is released with a null result.
        if (activity.isFinishing()) {
            finished = true;
            synchronized (ActivityProxy.class) {
                proxies.remove(hashCode());
            }
            resultSemaphore.release();
        }
    }

    // Stores the hash so that onActivityCreate() can find this proxy again from saved state after
    // the activity is recreated.
    public void onActivitySaveSate(Bundle saveTo) {
        saveTo.putInt(AP_HASHCODE, hashCode());
    }

    // Must run once per command. Posting null clears the command so that it is not delivered
    // again, and the release wakes the caller blocked in executeInActivity().
    public void onResult(Object result) {
        this.result = result;
        commandLiveData.postValue(null);
        resultSemaphore.release();
    }

    public void setIntentClass(Intent intent, Class<?> clazz) {
        executeInActivity((Activity activity) -> setIntentClassAndResult(intent, clazz, activity));
    }

    // Without an activity, the intent is started from the application context, which needs
    // FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP is added as well. Otherwise the worker starts the
    // intent and the caller blocks until it has done so.
    public void startActivity(Intent intent) {
        if (!fromActivity) {
            // apply flag to allow to start activity from context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);
        } else {
            executeInActivity((Activity activity) -> startActivityAndFinish(intent, activity));
        }
    }

    public <IN, OUT> OUT startActivityForResult(Intent intent, IN data, int flags) {
        return ActivityStarter.startActivityForResult(this, intent, data, flags);
    }

    private void buildIntentFor(Class clazz, Activity activity) {
        Intent intent = new Intent(activity, clazz);
        onResult(intent);
    }

    private Uri buildAppUri(Context context) {
        return new Uri.Builder()
                .scheme("android-app")
                .authority(context.getPackageName())
                .build();
    }

    // Activity.getReferrer() exists only from API 22, so earlier versions give no referrer.
    private Uri fetchReferrer(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return activity.getReferrer();
        }

        return null;
    }

    private void finishActivity(Activity activity) {
        activity.finish();
        // Zero resources turn off the closing transition animation.
        activity.overridePendingTransition(0, 0);
        onResult(null);
    }

    private void setIntentClassAndResult(Intent intent, Class clazz, Activity activity) {
        intent.setClass(activity, clazz);
        onResult(intent);
    }

    private void startActivityAndFinish(Intent intent, Activity activity) {
        activity.startActivity(intent);
        onResult(null);
    }

    private void registerProxy() {
        synchronized (ActivityProxy.class) {
            proxies.put(hashCode(), this);
        }
    }

    // Reads a private field of Activity through reflection; any failure, such as a missing field,
    // denied access or a non-String value, is logged and gives null.
    private String readRefAppPackage(Activity activity) {
        String refAppPackage = null;
        try {
            Field refAppPackageField = Activity.class.getDeclaredField("mReferrer");
            refAppPackageField.setAccessible(true);
            refAppPackage = (String) refAppPackageField.get(activity);
        } catch (Exception e) {
            Logger.i(TAG, "Failed to get refAppPackage");
        }

        return refAppPackage;
    }

    // For a proxy built from a context, the referring package is the app's own package.
    private String readAppPackage(Context context) {
        return context.getPackageName();
    }

    public interface IActivityCommand {
        void executeInActivity(Activity activity);
    }
}
