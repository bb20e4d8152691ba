/*
 * Deletes the local registration that belongs to one FIDO method. It fetches the current
 * registrations from the SDK, picks the handle that matches the method, deletes that registration
 * and reports the outcome to the controller. The listener hears only about SDK exceptions, and the
 * activity proxy is finished in the finally block.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteFidoRegistrationTask extends BaseTask<ActivityProxy> {
    private static final String logTag = DeleteFidoRegistrationTask.class.getSimpleName();

    private final IAppSDKPlus sdk;
    private final FidoMethod method;
    private final FidoRegistrationController controller;
    private final IFidoRegistrationLiveData liveData;
    private final IFidoRegistrationListener listener;
    private final SessionData session;

    DeleteFidoRegistrationTask(IAppSDKPlus sdk, SessionData session, FidoMethod method, FidoRegistrationController controller, IFidoRegistrationLiveData liveData, IFidoRegistrationListener listener) {
        this.sdk = sdk;
        this.session = session;
        this.method = method;
        this.controller = controller;
        this.liveData = liveData;
        this.listener = listener;
    }

    /**
     * For a FIDO2 method, the handle must equal the method's credential id. For other methods, the
     * handle is decoded as URL-safe Base64 without padding into UTF-8 text, and that text must
     * contain the method's AAID. The first match wins; entries without a handle are logged and
     * skipped; null is returned when nothing matches.
     */
    private String findHandle(JSONArray registrations) {
        for (int i = 0; i < registrations.length(); ++i) {
            try {
                String handle = registrations.getJSONObject(i).getString("handle");

                if (method.isFido2()) {
                    if (handle.equals(method.mFido2CredentialId))
                        return handle;
                } else {
                    String decoded = new String(Base64.decode(handle, Base64.URL_SAFE | Base64.NO_PADDING), Charsets.utf8Charset);
                    if (decoded.contains(method.mAaid))
                        return handle;
                }
            } catch (JSONException e) {
                Logger.w(logTag, e.getMessage(), e);
            }
        }

        return null;
    }

    @Override
    protected void doInBackground(ActivityProxy... params) {
        ActivityProxy activityProxy = params[0];

        try {
            // The registration list is fetched fresh on each run rather than kept from an earlier
            // refresh.
            String handle = findHandle(sdk.getRegistrations(session, null));

            // When no handle matches, the controller gets a FAILURE and the listener is not
            // called. The finally block still finishes the proxy.
            if (handle == null) {
                controller.onError(params[0], liveData, new AppSDKException(ResultType.FAILURE, "Problem during fetch the handle"));
                return;
            }

            // After a successful delete, only the controller is told; the listener is not.
            sdk.deleteRegistration(params[0], session, handle, null);
            controller.onSuccess(activityProxy, liveData);
        } catch (AppSDKException e) {
            controller.onError(params[0], liveData, e);

            if (listener != null)
                listener.onDeregisterFailed(e.getResultType());
        } finally {
            activityProxy.finish();
        }
    }
}
