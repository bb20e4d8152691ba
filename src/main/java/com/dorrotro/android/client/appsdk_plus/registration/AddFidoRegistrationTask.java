/*
 * Runs a FIDO registration in the background for one chosen authenticator method. It builds the
 * parameter map for sdk.register and makes sure that map carries an authenticator filter
 * describing the method. It then calls the SDK and reports the outcome to the controller, together
 * with the live data, and to the optional listener. The activity proxy is finished on every path.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;

import java.util.HashMap;

public class AddFidoRegistrationTask extends BaseTask<ActivityProxy> {
    private final FidoRegistrationController controller;
    private final IFidoRegistrationLiveData liveData;
    private final IAppSDKPlus sdk;
    private final FidoMethod method;
    private final HashMap<String, String> parameters;
    private final IFidoRegistrationListener listener;
    private final SessionData session;

    public AddFidoRegistrationTask(SessionData session, IAppSDKPlus sdk, FidoRegistrationController controller, IFidoRegistrationLiveData liveData, FidoMethod method, HashMap<String, String> parameters, IFidoRegistrationListener listener) {
        super();

        this.sdk = sdk;
        this.session = session;
        this.controller = controller;
        this.liveData = liveData;
        this.method = method;
        // Null parameters become an empty map, so the later size check and key loop need no null
        // check.
        this.parameters = parameters == null ? new HashMap<>() : parameters;
        this.listener = listener;
    }

    /**
     * Builds the filter extension object. A method with an AAID puts the AAID in the criteria and
     * uses the filter-chain id; a FIDO2 method adds its attachment and uses the webauthn filter
     * id. Both branches add to the same critArray, and the id set last wins. The data is stored as
     * a JSON string, with fail_if_unknown set to false.
     */
    private JsonObject buildAuthenticatorFilter() {
        JsonArray critArray = new JsonArray();
        JsonObject dataEntry = new JsonObject();
        JsonObject af = new JsonObject();

        if (method.mAaid != null) {
            critArray.add(method.mAaid);
            dataEntry.add("criteria", critArray);
            af.addProperty("id", "dorrotro.AuthenticatorFilterChain");
        }

        if (method.isFido2()) {
            critArray.add(method.mAuthenticatorAttachment);
            dataEntry.add("authenticatorAttachment", critArray);
            af.addProperty("id", "dorrotro.webauthnAuthenticatorFilter");
        }

        af.addProperty("data", dataEntry.toString());
        af.addProperty("fail_if_unknown", false);
        return af;
    }

    /**
     * Returns the map passed to register. With no parameters, the map holds only an "extensions"
     * entry containing the filter. Otherwise every parameter is copied. An existing "extensions"
     * JSON array is copied with each filter-chain entry replaced by the built filter, and the
     * built filter is appended if no such entry was found.
     */
    private HashMap<String,String> buildExtensions() {
        JsonArray extensions = new JsonArray();
        HashMap<String,String> result = new HashMap<>();

        if (parameters.size() == 0) {
            extensions.add(buildAuthenticatorFilter());
            result.put("extensions", extensions.toString());
            return result;
        }

        boolean hasAuthenticatorFilter = false;

        for (String k: parameters.keySet()) {
            if (k.equals("extensions")) {
                String extension = parameters.get("extensions");

                if (extension != null) {
                    // The extensions value must be a JSON array of objects that each carry an id.
                    // Anything else throws here, and doInBackground reports that as a generic
                    // FAILURE.
                    JsonArray obj = (JsonArray) JsonParser.parseString(extension);

                    for (int i = 0; i < obj.size(); ++i) {
                        String id = obj.get(i).getAsJsonObject().get("id").getAsString();

                        if (id != null && id.equals("dorrotro.AuthenticatorFilterChain")) {
                            obj.set(i, buildAuthenticatorFilter());
                            hasAuthenticatorFilter = true;
                        }

                        extensions.add(obj.get(i));
                    }

                    if (!hasAuthenticatorFilter) {
                        extensions.add(buildAuthenticatorFilter());
                        hasAuthenticatorFilter = true;
                    }
                }
                result.put(k, extensions.toString());
            } else {
                result.put(k, parameters.get(k));
            }
        }

        // This covers both a missing "extensions" key and a null "extensions" value. In the null
        // case it overwrites the "[]" stored a few lines above.
        if (!hasAuthenticatorFilter) {
            extensions.add(buildAuthenticatorFilter());
            result.put("extensions", extensions.toString());
        }

        return result;
    }

    @Override
    protected void doInBackground(ActivityProxy... params) {
        ActivityProxy activityProxy = params[0];

        try {
            // A missing activity is reported through the AppSDKException branch like any SDK
            // failure.
            if (params.length == 0 || !activityProxy.hasActivity())
                throw new AppSDKException(ResultType.FAILURE, "Activity does not provided");

            AuthenticationData result = sdk.register(activityProxy, session, buildExtensions());
            // Success goes to the controller first; after that the listener receives the returned
            // AuthenticationData.
            controller.onSuccess(activityProxy, liveData);

            if (listener != null)
                listener.onRegisterCompleted(result);
        } catch (AppSDKException e) {
            // On an SDK failure, the listener is notified through onDeregisterFailed with the
            // exception's result type. Any other exception is wrapped as FAILURE.
            controller.onError(activityProxy, liveData, e);

            if (listener != null)
                listener.onDeregisterFailed(e.getResultType());
        } catch (Exception e) {
            controller.onError(activityProxy, liveData, new AppSDKException(ResultType.FAILURE, e));

            if (listener != null)
                listener.onDeregisterFailed(ResultType.FAILURE);
        } finally {
            // The proxy is finished after success and after either kind of failure.
            activityProxy.finish();
        }
    }
}
