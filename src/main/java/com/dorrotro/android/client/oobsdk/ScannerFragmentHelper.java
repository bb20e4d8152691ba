/*
 * Puts a Google Play services check in front of the scanner. getScannerFragment throws before
 * making any fragment when the services are missing, and otherwise returns ScanQRFragment's
 * fragment with the listener for idle stop and restart.
 */
package com.dorrotro.android.client.oobsdk;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.oobsdk.vision.ScanQRFragment;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;

/**
 * Makes the QR scanner screen. The scanner reads codes through Google Play services' vision API.
 */
public final class ScannerFragmentHelper {
    /**
     * Private constructor: the class is used only through its static factory.
     */
    private ScannerFragmentHelper() {
    }

    /**
     * @param listener told when the scanner stops for lack of use and starts again
     * @throws AppSDKException NOT_INSTALLED when Google Play services are not available
     */
    public static Fragment getScannerFragment(Context context, IScannerStateChangeListener listener) {
        // Callers must catch AppSDKException here; this method never returns null.
        if (!MobileServicesAvailabilityChecker.isGMSAvailable(context)) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "The QR scanner needs Google Play services");
        }
        return ScanQRFragment.createScannerFragment(listener);
    }
}
