/*
 * Receives Firebase data messages: a non-empty registration_id is only cached in a static field,
 * while any other message with a message field goes to a new FCMHelper. textToDisplay is
 * overwritten on every message and later read as the notification title. A new token clears the
 * whole GCMPreferences file, so PushNotificationProcessor finds no stored registration and
 * registers again.
 */
package com.dorrotro.android.client.appsdk.fcmpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrotro.android.client.utils.Logger;

public class FCMMessageHandler extends FirebaseMessagingService
{

    private static final String TAG = "FCMMessageHandler";

    /**
     * The shared id lets a newer notification replace an older one and lets FCMHelper cancel it.
     */
    public final static int NOTIFICATION_ID = 1;

    /**
     * Read by PushNotificationProcessor as a fallback when fetching a token yields null.
     */
    private static String regId;
    private static String textToDisplay;

    public static String getRegId() {
        return regId;
    }
    public static String getTextToDisplay() {
        return textToDisplay;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String push_registration_id = remoteMessage.getData().get("registration_id");
        String message = remoteMessage.getData().get("message");
        textToDisplay = remoteMessage.getData().get("textToDisplay");

        if (push_registration_id != null && push_registration_id.length() != 0) {

            regId = push_registration_id;

        } else {

            if (message == null) {
                Logger.w(TAG, "Message field in extras is null.");

                return;
            }

            FCMHelper helper = new FCMHelper(this);
            helper.handlePushMessage(message);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        clearOldRegId(this.getApplicationContext()); // drop the cached GCM registration ID
    }

    private void clearOldRegId(Context context) {
        Logger.i(TAG, "Called clearOldRegId");
        SharedPreferences prefs = context.getSharedPreferences("GCMPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
        Logger.i(TAG, "Cleared all GCM preferences");
    }

}
