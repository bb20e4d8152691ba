/*
 * Asks the SDK which FIDO methods the user can register and publishes them as a FidoMethod list
 * through the live data. The list is read from the "authenticators" array in the additional info,
 * which can come from either a successful result or an AppSDKException, so both paths share
 * parseMethods. When neither path yields that info, or any other exception occurs, null is
 * published after the proxy has been finished.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.UserDataCache;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FidoRefreshRegistrationsTask extends BaseTask<ActivityProxy> {
    private static final String logTag = FidoRefreshRegistrationsTask.class.getSimpleName();

    private final IFidoRegistrationLiveData liveData;
    private final IAppSDKPlus sdk;
    private final HashMap<String, String> parameters;
    private final SessionData session;

    public FidoRefreshRegistrationsTask(SessionData session, IAppSDKPlus sdk, IFidoRegistrationLiveData liveData, HashMap<String, String> params) {
        this.sdk = sdk;
        this.session = session;
        this.liveData = liveData;
        // Null params become an empty map before they are handed to checkRegPossible.
        this.parameters = params == null ? new HashMap<>() : params;
    }

    /**
     * Returns null when there is no "authenticators" array; otherwise it returns one FidoMethod
     * per entry, in array order. Entries with authenticatorAttachment are FIDO2 methods and can be
     * registered, except a platform entry when the active user already has a cached platform
     * credential. In that case the credential's handle is kept and registration is turned off.
     * Other entries must carry aaid, icon and isAllowed.
     */
    private List<FidoMethod> parseMethods(Context context, JsonObject fidoAuthenticatorsInfo) {
        if (!fidoAuthenticatorsInfo.has("authenticators"))
            return null;

        JsonArray jsonAuthenticators = fidoAuthenticatorsInfo.getAsJsonArray("authenticators");

        List<FidoMethod> availableMethods = new ArrayList<>();
        for (JsonElement a : jsonAuthenticators) {
            FidoMethod fidoMethod = new FidoMethod();

            // Every entry must have a description; a missing one throws, and that is caught in
            // doInBackground.
            fidoMethod.mTitle = a.getAsJsonObject().get("description").getAsString();

            if (a.getAsJsonObject().has("authenticatorAttachment")) {
                fidoMethod.mAuthenticatorAttachment = a.getAsJsonObject().get("authenticatorAttachment").getAsString();
                fidoMethod.mIsRegPossible = true;

                //Only the first cached platform FIDO2 credential is taken into account.
                if (fidoMethod.mAuthenticatorAttachment.equals("platform")) {
                    // The cached credentials are those stored for the currently active user.
                    Iterable<UserDataCache.Fido2Credential> fido2Tokens = UserDataCache.getInstance(context).getUserData(AppSDKPlus.getActiveUser()).fido2CredentialIds;

                    for (UserDataCache.Fido2Credential fidoToken : fido2Tokens) {
                        if (fidoToken.authenticatorAttachment.equals("platform")) {
                            fidoMethod.mFido2CredentialId = fidoToken.handle;
                            fidoMethod.mIsRegPossible = false;
                            break;
                        }
                    }
                }
            } else {
                fidoMethod.mAaid = a.getAsJsonObject().get("aaid").getAsString();
                fidoMethod.mIcon = a.getAsJsonObject().get("icon").getAsString();
                fidoMethod.mIsRegPossible = a.getAsJsonObject().get("isAllowed").getAsBoolean();
            }

            availableMethods.add(fidoMethod);
        }

        return availableMethods;
    }

    @Override
    protected void doInBackground(ActivityProxy... params) {
        ActivityProxy activityProxy = params[0];

        try {
            AuthenticationData result = sdk.checkRegPossible(params[0], session, parameters);

            if (result != null && result.additionalInfo != null) {
                // Gson turns additionalInfo into a JSON tree so that it can follow the same
                // parsing path as the exception's additional data.
                JsonObject jsonAdditionalInfo = new Gson().toJsonTree(result.additionalInfo).getAsJsonObject();
                List<FidoMethod> methods = parseMethods(activityProxy.getApplicationContext(), jsonAdditionalInfo);
                liveData.setMethods(methods);
                return;
            }
        } catch (AppSDKException e) {
            JsonObject jsonAdditionalInfo = e.getAdditionalData();
            if (jsonAdditionalInfo != null) {
                List<FidoMethod> methods = parseMethods(activityProxy.getApplicationContext(), jsonAdditionalInfo);
                liveData.setMethods(methods);
                return;
            }
        } catch (Exception e) {
            Logger.w(logTag, "Failed to get available Fido methods list", e);
        } finally {
            // finally runs before the null publish below, so the proxy is always finished first;
            // on the early returns, it runs after the list has been set.
            activityProxy.finish();
        }

        // Reached when the result or its additional info is null, when the exception has no
        // additional data, or after any other exception; observers then receive null.
        liveData.setMethods(null);
    }
}
