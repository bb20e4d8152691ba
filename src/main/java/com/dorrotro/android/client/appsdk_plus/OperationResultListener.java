/*
 * A process-wide singleton, created lazily, that the registration screens call when a background
 * delete or rename fails. getInstance is synchronized on the class, so concurrent first calls
 * still create a single instance.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

/**
 * Reports the failures of the registration screens' background operations.
 */
public class OperationResultListener {
    private static final String TAG = OperationResultListener.class.getSimpleName();
    private static OperationResultListener instance;

    public enum ListenerOperationType {
        DELETE_REG,
        RENAME_REG
    }

    private OperationResultListener() {
    }

    public static synchronized OperationResultListener getInstance(Context context) {
        if (instance == null) {
            instance = new OperationResultListener();
        }
        return instance;
    }

    public void onFailure(ListenerOperationType operation, AppSDKException e, HashMap<String, String> options) {
        // Logs the operation name and the exception's result type, along with the exception
        // itself.
        Logger.e(TAG, operation + " failed: " + e.getResultType(), e);
    }
}
