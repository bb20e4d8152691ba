/*
 * Obtains an FCM registration id for a sender id and returns the one cached in GCMPreferences when
 * it was stored under the same app version code and ANDROID_ID. Otherwise getRegId checks Google
 * Play Services, starts register on a new thread and waits up to 20 seconds on a semaphore. The
 * worker asks Firebase for a token, falls back to FCMMessageHandler's cached id and retries with
 * doubling delays. It posts its first result through a main-looper Handler, whose callback sets
 * mRegId and releases the semaphore, and stores a non-null id in the preferences. A static
 * AtomicBoolean lets only one registration run at a time.
 */
package com.dorrotro.android.client.appsdk.fcmpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushNotificationProcessor {
    public static final String GCM_PREF = "GCMPreferences";
    public static final String PUSH_MSG = "push_msg";

    /**
     * Static, so it spans all instances: claimed by getRegId before registering, and cleared when
     * register ends or Play Services are unavailable.
     */
    private static final AtomicBoolean registering = new AtomicBoolean(false);
    private final Context context;
    /**
     * Zero permits; onRegIdReceived releases one per registration.
     */
    private final Semaphore regIdSemaphore = new Semaphore(0, true); // Used to threads synchronization
    protected String mRegId = null;

    public PushNotificationProcessor(Context aContext) {
        context = aContext;
    }

    /**
     * register blocks on the network and sleeps, so it runs on its own thread while the caller
     * waits on the semaphore.
     */
    private void registerAsync(final String senderId) {
        Runnable runnable = () -> register(senderId);
        new Thread(runnable).start();
    }

    private void register(String senderId) {
        registering.set(true);

        if (senderId != null) {

            int sleepTime = 100;
            String regId = null;
            boolean regIdReported = false;
            boolean retry;

            do {
                try {
                    regId = FirebaseInstanceId.getInstance().getToken(senderId,"FCM");
                } catch (IOException | IllegalArgumentException e) {
                    Logger.e("PushNotificationProcessor", "Error while register the GoogleCloudMessaging ", e);
                }

                retry = false;
                if (regId == null) {
                    regId = FCMMessageHandler.getRegId();
                    if (regId == null) {
                        // Delays double before each retry, 200, 400, 800, 1600 and 3200 ms, so at
                        // most five retries follow the first attempt, with about 6.2 seconds of
                        // sleep in total.
                        sleepTime *= 2;
                        if (sleepTime <= 3200) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                Logger.e("PushNotificationProcessor", "Error while sleep the Thread ", e);
                            }
                            retry = true;
                        }
                    }
                }

                // Hand the result of the first attempt to the waiting caller
                if (!regIdReported) {
                    Message message = regIdHandler.obtainMessage();
                    message.obj = this;
                    Bundle bundle = new Bundle();
                    bundle.putString("reg_id", regId);
                    message.setData(bundle);
                    regIdHandler.sendMessage(message);
                    regIdReported = true;
                }
            } while (retry);

            // Preference entries: the registration id maps to the app version code, the sender id
            // maps to the registration id, and "AndroidID" holds the device ID; getRegId checks
            // all three.
            if (regId != null) {
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                int appVersion = getAppVersionCode();
                Logger.i("PushNotificationProcessor", "Sender ID : " + senderId);
                Logger.i("PushNotificationProcessor", "Android ID : " + android_id);
                Logger.i("PushNotificationProcessor", "App Version : " + appVersion);
                Logger.i("PushNotificationProcessor", "Reg ID received");
                SharedPreferences prefs = this.context.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                preferencesEditor.putInt(regId, appVersion);
                preferencesEditor.putString(senderId, regId);
                preferencesEditor.putString("AndroidID", android_id);
                preferencesEditor.apply();
            }
        }

        registering.set(false);
    }

    /**
     * Returns the stored id only when the sender id has one, its version entry equals the current
     * version code and the stored ANDROID_ID matches; a missing version entry reads as
     * Integer.MIN_VALUE and fails the check.
     */
    public String getRegId(String senderId) {
        String regId = null;
        SharedPreferences prefs = this.context.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE);
        regId = prefs.getString(senderId, "");

        if (regId.isEmpty()) {
            Logger.w("PushNotificationProcessor", "Registration not found.");
            regId = null;
        } else {

            int currentVersion = getAppVersionCode();
            int registeredVersion = prefs.getInt(regId, Integer.MIN_VALUE);

            if (registeredVersion != currentVersion) {
                Logger.w("PushNotificationProcessor", "App version changed.");
                regId = null;
            } else {
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String android_id_reg = prefs.getString("AndroidID", "");
                if (android_id_reg.equals(android_id) == false) {
                    Logger.w("PushNotificationProcessor", "Android version has changed.");
                    regId = null;
                }
            }

        }


        // Holds the cached result or null; when a registration runs, onRegIdReceived overwrites it
        // before a successful wait ends.
        mRegId = regId;

        // Claimed here, not only by the registration thread, so that a second caller arriving
        // before that thread runs does not start another registration.
        if (regId == null && registering.compareAndSet(false, true)) {

            GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = gApiAvailability.isGooglePlayServicesAvailable(context);
            boolean validPlayServices;
            if (resultCode == ConnectionResult.SUCCESS) {
                validPlayServices = true;
            } else {
                validPlayServices = false;
                // Play Services errors are logged only when the user can resolve them; in every
                // failure case getRegId returns null without registering.
                if (gApiAvailability.isUserResolvableError(resultCode)) {
                    Logger.w("PushNotificationProcessor", "isGooglePlayServicesAvailable error " + resultCode);
                }
            }
            if (validPlayServices) {

                // A permit left by a result that came after an earlier wait timed out belongs to
                // that registration, not to this one.
                regIdSemaphore.drainPermits();
                this.registerAsync(senderId);

                // An interrupted wait falls through and returns the current value
                boolean tryAcquireReturn = true;
                try {
                    // Returns false after 20 seconds without a release, and getRegId then returns
                    // null; the registration thread keeps running, and the next call drains its
                    // late permit.
                    tryAcquireReturn = regIdSemaphore.tryAcquire(20000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Logger.e("PushNotificationProcessor", "Failed to try acquire a semaphore ", e);
                }

                // Verify that the process has succeeded
                if (tryAcquireReturn == false) {
                    Logger.e("PushNotificationProcessor", "QR Code scanning timed out");
                    return null;
                }

            } else {
                registering.set(false);
                Logger.w("PushNotificationProcessor", "No valid Google Play Services APK found.");
            }

        }

        return mRegId;
    }

    /**
     * Static handler on the main looper; the processor instance travels in Message.obj, so one
     * handler serves every instance.
     */
    @SuppressWarnings("SameReturnValue")
    private static final Handler regIdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            Bundle messageData = inputMessage.getData();
            String regId = messageData.getString("reg_id");
            Logger.i("PushNotificationProcessor", "Registration ID " + (regId != null ? "received" : "not received"));

            Object thisCallerObject = inputMessage.obj;
            if (thisCallerObject != null) {
                PushNotificationProcessor thisCaller = (PushNotificationProcessor) thisCallerObject;
                thisCaller.onRegIdReceived(regId);
            }
        }
    };

    /**
     * Called on the main thread by regIdHandler; mRegId is written before the release, so the
     * waiting getRegId reads the new value.
     */
    public void onRegIdReceived(String regId) {
        mRegId = regId;
        regIdSemaphore.release();
    }


    /**
     * A missing entry for the app's own package is treated as fatal and rethrown unchecked.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
