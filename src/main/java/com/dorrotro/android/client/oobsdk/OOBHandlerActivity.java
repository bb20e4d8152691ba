/*
 * Reads the data and its type from the intent; PROCESS_MESSAGE takes precedence over APPLINK_DATA,
 * and the screen finishes at once when neither is present. When the app has set a start listener,
 * it sees the data first. If there is no listener, or it agrees, OobReceiver runs the data with
 * this screen's activity proxy and an OutcomeListener that wraps the app's completion listener.
 * onNewIntent runs the same path again for each new intent.
 */
package com.dorrotro.android.client.oobsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.WorkerActivity;
import com.dorrotro.android.common.databinding.NnlDialogProgressBinding;

import java.io.Serializable;

/**
 * Runs out-of-band data from a scanned QR code, a push message or an app link: the extra
 * {@link OobReceiver#PROCESS_MESSAGE} (or {@link OobReceiver#APPLINK_DATA}) with its
 * {@link OobReceiver#MESSAGE_TYPE}. The app's start listener decides whether it runs here; it
 * then runs with the server while the screen shows progress, and the outcome shows as a toast
 * and goes to the app's completion listener. The screen is the run's activity and closes at the
 * end.
 */
public class OOBHandlerActivity extends WorkerActivity {
    private static final String TAG = "OOBHandlerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(NnlDialogProgressBinding.inflate(getLayoutInflater()).getRoot());
        // a recreated screen already runs its data
        if (savedInstanceState == null && getActivityProxy() != null) {
            // When WorkerActivity gives no activity proxy, the intent is left unhandled.
            handle(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent; each new intent starts its own run.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // With no MESSAGE_TYPE extra the type is null, and that null reaches the start listener.
        OobReceiver.MessageType messageType = messageType(intent.getSerializableExtra(OobReceiver.MESSAGE_TYPE));
        String message = intent.getStringExtra(OobReceiver.PROCESS_MESSAGE);
        // When both extras are set, PROCESS_MESSAGE wins. App-link data always reports
        // OOB_APPLINK, whatever MESSAGE_TYPE said.
        if (message == null && intent.getStringExtra(OobReceiver.APPLINK_DATA) != null) {
            message = intent.getStringExtra(OobReceiver.APPLINK_DATA);
            messageType = OobReceiver.MessageType.OOB_APPLINK;
        }
        if (message == null) {
            Logger.w(TAG, "No OOB data to process");
            finish();
            return;
        }

        OobReceiver oobReceiver = OobReceiver.instance();
        OobReceiver.IStartListener startListener = oobReceiver.getStartListener();
        // A false answer hands the data to the app: nothing runs, and this method does not finish
        // the screen.
        if (startListener != null && !startListener.onStart(this, messageType, message)) {
            Logger.i(TAG, "The app took the OOB data over");
            return;
        }
        // The app's completion listener is read now and kept in the wrapper, so a later change on
        // OobReceiver does not reach this run.
        oobReceiver.processMessage(getActivityProxy(), message, new OutcomeListener(oobReceiver.getCompletionListener()));
    }

    /** The type as the intent carries it: the enum, or its name from another app. */
    private static OobReceiver.MessageType messageType(Serializable extra) {
        if (extra instanceof String) {
            // valueOf throws IllegalArgumentException for a name that is not a MessageType
            // constant. A null extra falls through the cast and comes back as null.
            return OobReceiver.MessageType.valueOf((String) extra);
        }
        return (OobReceiver.MessageType) extra;
    }

    /**
     * Shows the outcome and passes it on to the app's completion listener.
     */
    private static class OutcomeListener implements OobReceiver.ICompletionListener {
        private final OobReceiver.ICompletionListener appListener;

        OutcomeListener(OobReceiver.ICompletionListener appListener) {
            this.appListener = appListener;
        }

        @Override
        public void onComplete(ActivityProxy activityProxy, ResultType result, String refID, AppSDK2.Operation operation) {
            Context context = activityProxy.getApplicationContext();
            // The toast is posted to the main looper because onComplete may run on any thread. The
            // app listener is then called right away on that same thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, result.getMessage(context), Toast.LENGTH_LONG).show());
            if (appListener != null) {
                appListener.onComplete(activityProxy, result, refID, operation);
            }
        }
    }
}
