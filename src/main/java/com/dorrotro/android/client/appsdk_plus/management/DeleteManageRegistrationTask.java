/*
 * Deletes registrations on a background task and reports the outcome to the UI holder. When the
 * request has a "handle", it deletes that one registration through the given SDK. Otherwise
 * deleteAll runs once for UAF and once for FIDO2. Success reports SUCCESS and asks the controller
 * to reload the list. Failure reports a result type and message and notifies
 * OperationResultListener, and the proxy is finished in every case.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteManageRegistrationTask extends BaseTask<ActivityProxy> {

    private final AppSDKPlus sdk;
    private final SessionData session;
    private final HashMap<String, String> options;
    private final JSONObject request;
    private final IManageRegistrationsLiveData liveData;
    private final ManageRegistrationController controller;

    DeleteManageRegistrationTask(AppSDKPlus sdk, SessionData session,
                                 HashMap<String, String> options,
                                 JSONObject request,
                                 IManageRegistrationsLiveData liveData,
                                 ManageRegistrationController controller) {
        this.sdk = sdk;
        this.session = session;
        this.options = options;
        this.liveData = liveData;
        this.request = request;
        this.controller = controller;
    }

    /**
     * The call succeeds if either protocol deletes without error; only when both throw is the last
     * exception, the FIDO2 one, rethrown. For example, UAF failing and FIDO2 succeeding returns
     * normally.
     */
    private void deleteAll(ActivityProxy callerActivityProxy) throws AppSDKException {
        AppSdkPlusConfig config = new AppSdkPlusConfig(sdk.getAppSdkPlusConfig());
        ProtocolType[] pTypes = new ProtocolType[]{ProtocolType.UAF, ProtocolType.FIDO2};
        boolean success = false;
        AppSDKException lastException = null;
        for (ProtocolType pType : pTypes) {
            config.protocolType = pType;
            // This local sdk shadows the field; each pass builds one for the protocol just set on
            // config.
            AppSDKPlus sdk = new AppSDKPlus(config, callerActivityProxy.getApplicationContext());
            try {
                sdk.deleteAllRegistrations(callerActivityProxy, session, options);
                success = true;
            } catch (AppSDKException e) {
                lastException = e;
            }
        }
        if (!success) {
            throw lastException;
        }
    }

    @Override
    protected void doInBackground(ActivityProxy... params) {
        // Only the first argument is read.
        ActivityProxy callerActivityProxy = params[0];
        try {
            // A null request, or one without "handle", means delete all. getString can throw
            // JSONException, which the generic handler below catches.
            if (request != null && request.has("handle")) {
                String handle = request.getString("handle");
                // Delete one
                if (!handle.isEmpty()) {
                    sdk.deleteRegistration(callerActivityProxy, session, handle, options);
                }
            } else {
                // Delete all
                deleteAll(callerActivityProxy);
            }
            // This runs only if no exception was thrown; the refresh reloads the list into the
            // same liveData.
            liveData.onRemoveCompleted(ResultType.SUCCESS, null);
            controller.onRefresh(liveData);
        } catch (AppSDKException e) {
            // SDK errors keep their own result type, and the message is localized from it.
            liveData.onRemoveCompleted(e.getResultType(), e.getResultType().getErrorMessage(callerActivityProxy.getApplicationContext()));
            OperationResultListener.getInstance(callerActivityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.DELETE_REG, e, options);
        } catch (Exception e) {
            // Any other exception, such as a JSONException, is reported as FAILURE with a generic
            // string. It is wrapped so the listener still receives an AppSDKException.
            liveData.onRemoveCompleted(ResultType.FAILURE, callerActivityProxy.getApplicationContext().getResources().getString(R.string.nnl_result_something_went_wrong));
            AppSDKException ex = new AppSDKException(ResultType.FAILURE, e );
            OperationResultListener.getInstance(callerActivityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.DELETE_REG, ex, options);
        } finally {
            // finish runs after success and failure alike.
            callerActivityProxy.finish();
        }
    }
}
