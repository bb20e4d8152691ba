/*
 * Turns an incoming push message either into an opened OOBHandlerActivity or into a notification
 * that opens that activity when tapped. The constructor switches to the application context and
 * makes sure the OobReceiver singleton holds an AppSDK2 with a UAF instance. handlePushMessage
 * picks the path from the keyguard state, a config flag, the platform level and isAppInForeground.
 * On a locked device it both posts the notification and registers a receiver that opens the
 * activity after the user unlocks. showNotification takes its text from the host of the message's
 * first field when OobReceiver has no URLs set.
 */
package com.dorrotro.android.client.appsdk.fcmpush;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.AppSDKConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

class FCMHelper {
    final Context context;
    /**
     * Set when a locked device defers the activity; the receiver unregisters itself through this
     * field after starting it.
     */
    BroadcastReceiver unlockReceiver;

    FCMHelper(Context context) {
        this.context = context.getApplicationContext();

        // Fills the singleton only when it is empty, so later helpers reuse the AppSDK2 created
        // first.
        if (OobReceiver.instance().getAppSDK2() == null)
            OobReceiver.instance().setAppSDK2(new AppSDK2(this.context).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF, this.context)));
    }

    /**
     * The intent carries the raw message and the push message type; FLAG_ACTIVITY_SINGLE_TOP lets
     * an existing top instance receive it instead of a new one. Every path returns false.
     */
    boolean handlePushMessage(String message) {
        Intent intent = new Intent(context, OOBHandlerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("process_message", message);
        intent.putExtra("message_type", OobReceiver.MessageType.OOB_PUSH_NOTIFICATION);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input, the user sees the notification now, and the activity
        // opens on ACTION_USER_PRESENT.
        if (myKM.inKeyguardRestrictedInputMode()) {
            showNotification(intent, message);
            // Open the activity once the user unlocks the device
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            unlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent receivedIntent) {
                    String action = receivedIntent.getAction();
                    // On Android 10 and later the receiver returns early while the app is not in
                    // the foreground; it then stays registered and acts on a later unlock.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAppInForeground() == false)
                        return;
                    if (action.equals(Intent.ACTION_USER_PRESENT)) {
                        NotificationManager notificationManager = (NotificationManager) FCMHelper.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Removes the notification posted above, since the same intent now opens
                        // the activity directly.
                        notificationManager.cancel(FCMMessageHandler.NOTIFICATION_ID);
                        // NEW_TASK is needed to start an activity from a non-activity context;
                        // CLEAR_TOP removes activities above an existing instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FCMHelper.this.context.startActivity(intent);
                        // Unregistering after the first handled unlock keeps later unlocks from
                        // opening the activity again.
                        FCMHelper.this.context.unregisterReceiver(FCMHelper.this.unlockReceiver);
                    }
                }
            };

            context.registerReceiver(unlockReceiver, filter);

        } else {
            // Java binds && tighter than ||, so the activity opens directly when
            // startOnNotification is set and the platform is below Android 10, or whenever the app
            // is in the foreground; otherwise a notification is posted.
            if (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.startOnNotification).getAsBoolean() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q  || isAppInForeground() == true) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                showNotification(intent, message);
            }
        }
        return false;
    }

    private void showNotification(Intent intent, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new pending intent overwrite the
        // extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = FCMMessageHandler.getTextToDisplay();
        if (title == null || title.isEmpty())
            title = context.getString(R.string.nnl_appsdk_plus_notification_default_title);
        String text;
        if (OobReceiver.instance().areUrlsSet() == false)   // Get root domain to calculate message
        {
            String origin = null;
            text = null;
            String[] originSplit = null;
            String[] splitMsg = message.split("\\|");
            if (splitMsg != null && splitMsg.length > 2) {
                try {
                    origin = new URI(splitMsg[0]).getHost();
                    // A URI without a host part, such as urn:shop, gives no origin to show.
                    originSplit = origin == null ? null : origin.split("[.]");
                    if (originSplit != null && originSplit.length > 1)
                        text = originSplit[originSplit.length - 2] + "." + originSplit[originSplit.length - 1];
                } catch (URISyntaxException urise) {
                    // fall back to the default message below
                }
            }

            // A parse failure, fewer than three fields or a single-label host all fall back to the
            // default string.
            if (text == null) {
                text = context.getString(R.string.nnl_appsdk_plus_notification_message);
            }
        } else {
            text = context.getString(R.string.nnl_appsdk_plus_notification_message);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "channel_id")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(Color.TRANSPARENT);
            notificationBuilder.setSmallIcon(R.drawable.nnl_oobsdk_fido_icon_trans);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.nnl_oobsdk_fido_lock_screen_notification_icon_trans));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.nnl_oobsdk_fido_icon);
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the notification text, so it follows the origin shown; creating
            // the same channel id again updates its name.
            NotificationChannel channel = new NotificationChannel("channel_id", text,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Notification myNotification = notificationBuilder.build();
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed NOTIFICATION_ID makes each push replace the previous notification and lets the
        // unlock receiver cancel it.
        notificationManager.notify(FCMMessageHandler.NOTIFICATION_ID, myNotification);
    }

    /**
     * True only when a running process named like the package has IMPORTANCE_FOREGROUND; a null
     * process list counts as background.
     */
    final boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
