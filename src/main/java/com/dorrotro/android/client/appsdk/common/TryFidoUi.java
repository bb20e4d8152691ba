/*
 * Runs a yes/no dialog on the proxy's activity through executeInActivity and returns the answer
 * that the buttons hand to the proxy's onResult.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.app.AlertDialog;

import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * Asks the user, in a dialog over the proxy's activity, whether to sign in with FIDO on this
 * device, for a registration the server has not seen used here.
 */
public class TryFidoUi {

    /**
     * Blocks the calling worker thread until the user answers: true to go on, false to cancel.
     */
    public boolean openUI(final ActivityProxy activityProxy) {
        // The value executeInActivity returns is cast to Boolean; a null would fail on unboxing
        // into the boolean result.
        return (Boolean) activityProxy.executeInActivity(activity -> show(activityProxy, activity));
    }

    // The dialog cannot be dismissed without an answer, so onResult runs exactly once.
    private static void show(final ActivityProxy activityProxy, final Activity activity) {
        // setCancelable(false) blocks back-button and outside-touch dismissal, which would
        // otherwise leave no answer.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.nnl_appsdk_try_fido_title)
                .setMessage(R.string.nnl_appsdk_try_fido_message)
                .setCancelable(false)
                .setPositiveButton(R.string.nnl_appsdk_try_fido_yes, (dialog, which) -> activityProxy.onResult(true))
                .setNegativeButton(R.string.nnl_appsdk_try_fido_no, (dialog, which) -> activityProxy.onResult(false))
                .show();
    }
}
