// Stand-in for Google Play services' GoogleApiAvailability (play-services-base needs Play services on the device): a phone whose Play services are up to date.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Answers as a phone with current Google Play services does: available. ConnectionResult is the
 * real one (play-services-basement).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, whatever the device holds; the real class checks the
        // installed Play services and can return codes such as SERVICE_MISSING.
        return ConnectionResult.SUCCESS;
    }

    /** Missing, updating, disabled or invalid services the user can fix from the Play store. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /** The dialog telling the user what is wrong with Play services; null for a success. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + new ConnectionResult(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
