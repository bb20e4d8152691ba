/*
 * Loads the registration list in the background and hands it to the UI holder. getRegistrations
 * runs with the session and options given at construction. The resulting array, or null on an SDK
 * error, is delivered through setMethods.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;

public class GetFidoRegistrationTask extends BaseTask<Void> {

    private static final String TAG = "GetFidoRegistrationTask";

    private final AppSDKPlus sdk;
    private final SessionData session;
    private final HashMap<String, String> options;
    private final IManageRegistrationsLiveData liveData;

    GetFidoRegistrationTask(AppSDKPlus sdk, SessionData session,
                            HashMap<String, String> options,
                            IManageRegistrationsLiveData liveData) {
        this.sdk = sdk;
        this.session = session;
        this.options = options;
        this.liveData = liveData;
    }

    @Override
    protected void doInBackground(Void... params) {
        try {
            JSONArray methods = sdk.getRegistrations(session, options);
            // An empty array still counts as a successful load and is passed on unchanged.
            liveData.setMethods(methods);
        } catch (AppSDKException e) {
            // A null list tells observers that no list could be had, and drops the previous one.
            Logger.e(TAG, "Problem getting registration list", e);
            liveData.setMethods(null);
        }
    }
}
