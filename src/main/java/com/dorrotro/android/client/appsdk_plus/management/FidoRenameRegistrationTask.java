/*
 * Renames one registration on a background task. It reads the handle from the request, passes it
 * with the new RegData to updateRegistration, then reports the result to the UI holder. Success
 * triggers a list reload through the controller. A JSON or SDK error is reported with a result
 * type and message, and is sent to OperationResultListener as a RENAME_REG failure.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.OperationResultListener;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FidoRenameRegistrationTask extends BaseTask<ActivityProxy> {

    private final AppSDKPlus sdk;
    private final SessionData session;
    private final HashMap<String, String> options;
    private final JSONObject request;
    private final RegData regData;
    private final IManageRegistrationsLiveData liveData;
    private final ManageRegistrationController controller;

    public FidoRenameRegistrationTask(AppSDKPlus sdk, SessionData session,
                                      HashMap<String, String> options,
                                      JSONObject request,
                                      RegData regData,
                                      IManageRegistrationsLiveData liveData,
                                      ManageRegistrationController controller) {
        this.sdk = sdk;
        this.session = session;
        this.options = options;
        this.request = request;
        this.regData = regData;
        this.liveData = liveData;
        this.controller = controller;
    }

    @Override
    protected void doInBackground(ActivityProxy... params) {
        ActivityProxy callerActivityProxy = params[0];
        try {
            // A missing "handle" key throws JSONException before the SDK is called.
            String handle = request.getString("handle");
            sdk.updateRegistration(callerActivityProxy, session, handle, regData, options);
            // The error message is null on success.
            liveData.onRenameCompleted(ResultType.SUCCESS, null);
            // The refresh runs only after a successful rename and reloads the list into the same
            // liveData.
            controller.onRefresh(liveData);
        } catch (JSONException e) {
            // A malformed request is not an SDK error, so it is reported as FAILURE with a generic
            // localized string.
            liveData.onRenameCompleted(ResultType.FAILURE, callerActivityProxy.getApplicationContext().getResources().getString(R.string.nnl_result_something_went_wrong));
            // A new AppSDKException carries FAILURE to the listener, because the JSONException
            // itself is not passed on.
            OperationResultListener.getInstance(callerActivityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, new AppSDKException(ResultType.FAILURE), options);
        } catch (AppSDKException e) {
            // The UI and the listener get the SDK's own result type; the UI its localized message.
            liveData.onRenameCompleted(e.getResultType(), e.getResultType().getErrorMessage(callerActivityProxy.getApplicationContext()));
            OperationResultListener.getInstance(callerActivityProxy.getApplicationContext()).onFailure(OperationResultListener.ListenerOperationType.RENAME_REG, e, options);
        } finally {
            // The proxy is finished whether the rename succeeded or failed.
            callerActivityProxy.finish();
        }
    }
}
