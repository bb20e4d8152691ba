/*
 * Drives FIDO operations against a relying-party server. Each call builds an init message through
 * AppSDK2, posts it with the operation name, and runs the server's answer on the protocol client.
 * Unless only the policy is checked, it then posts the client's reply as FINISH_REG or
 * FINISH_AUTH. Any server answer may also carry a message for the client, a username noted in the
 * static activeUser, and session, profile or quick data copied into the returned
 * AuthenticationData. The Activity overloads wrap the activity in an ActivityProxy that is
 * finished after the call, and any non-SUCCESS status becomes an AppSDKException.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AdaptiveAppSDK2;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.Extension;
import com.dorrotro.android.client.appsdk.ExtensionList;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.appsdk_plus.management.ManageRegistrationController;
import com.dorrotro.android.client.appsdk_plus.management.TokenDeregistrationFragment;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FIDO operations with a relying-party server: each asks the server for its request, runs it on
 * the protocol's client through AppSDK2 and sends the client's answer back (see RestClient for
 * the exchange). Failures are AppSDKExceptions whose ResultType says why.
 */
public class AppSDKPlus implements IAppSDKPlus {
    private static final String TAG = AppSDKPlus.class.getSimpleName();
    private static final String EXTENSIONS = "extensions";

    /**
     * The user the server last named in an answer.
     */
    private static volatile String activeUser;

    private final AppSdkPlusConfig config;
    private final Context appContext;
    private final AppSDK2 appSDK2;
    private final IAppSDK client;
    private final RestClient restClient;
    /**
     * Null means this object has no extensions of its own; extensions() merges these with per-call
     * ones.
     */
    private IExtensionList extensions;
    private boolean sendDiscoveryInfo;

    private interface IWithProxy<T> {
        T run(ActivityProxy activityProxy);
    }

    /**
     * Construction fails for protocolType BOTH, because AppSDKFactory throws
     * IllegalArgumentException, and fails with NOT_INSTALLED when the UAF module is absent. The
     * client is created here but not initialised.
     */
    public AppSDKPlus(AppSdkPlusConfig config, Context context) {
        this.config = config;
        this.appContext = context.getApplicationContext();
        // The client is also kept directly so runServerMessage can init it before processing.
        this.client = AppSDKFactory.createInstance(config.protocolType, appContext);
        this.appSDK2 = new AdaptiveAppSDK2(appContext, config.protocolType).addAppSDK(client);
        this.restClient = RestClientFactory.getInstance().createRestClient(appContext, config.authType);
    }

    public static String getActiveUser() {
        return activeUser;
    }

    public AppSdkPlusConfig getAppSdkPlusConfig() {
        return config;
    }

    public void setSessionKeys(List<String> sessionKeys) {
        // Writes into the caller's config object, so anyone holding that config sees the new keys.
        config.sessionKeys = sessionKeys;
    }

    public void setExtensions(IExtensionList extensions) {
        this.extensions = extensions;
    }

    public void setSendDiscoveryInfo(boolean sendDiscoveryInfo) {
        this.sendDiscoveryInfo = sendDiscoveryInfo;
    }

    public String getDeviceId() {
        return appSDK2.getDeviceId();
    }

    // ---- registration, authentication, transaction and their checks ----

    public AuthenticationData register(Activity activity, SessionData session) {
        return register(activity, session, null);
    }

    public AuthenticationData register(Activity activity, SessionData session, HashMap<String, String> extras) {
        // The proxy made for the activity is finished once register returns or throws.
        return withProxy(activity, p -> register(p, session, extras));
    }

    @Override
    public AuthenticationData register(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras) {
        return run(activityProxy, AppSDK2.Operation.REG, session, extras, null, false);
    }

    public AuthenticationData checkRegPossible(Activity activity, SessionData session) {
        return checkRegPossible(activity, session, null);
    }

    public AuthenticationData checkRegPossible(Activity activity, SessionData session, HashMap<String, String> extras) {
        return withProxy(activity, p -> checkRegPossible(p, session, extras));
    }

    /**
     * Answers the authenticators the client offers for the server's policy in additionalInfo. A
     * failed check carries them in the exception's additional data.
     */
    @Override
    public AuthenticationData checkRegPossible(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras) {
        // Follows the same flow as register, but run stops after the client processes the server's
        // request, so nothing is sent for FINISH_REG.
        return run(activityProxy, AppSDK2.Operation.REG, session, extras, null, true);
    }

    public AuthenticationData authenticate(Activity activity, SessionData session) {
        return authenticate(activity, session, null);
    }

    public AuthenticationData authenticate(Activity activity, SessionData session, HashMap<String, String> extras) {
        return withProxy(activity, p -> authenticate(p, session, extras));
    }

    public AuthenticationData authenticate(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras) {
        return run(activityProxy, AppSDK2.Operation.AUTH, session, extras, null, false);
    }

    public void checkAuthPossible(Activity activity, SessionData session) {
        checkAuthPossible(activity, session, null);
    }

    public void checkAuthPossible(Activity activity, SessionData session, HashMap<String, String> extras) {
        // The AuthenticationData is dropped; only a thrown AppSDKException signals that
        // authentication is not possible.
        withProxy(activity, p -> run(p, AppSDK2.Operation.AUTH, session, extras, null, true));
    }

    public void checkAuthPossible(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras) {
        run(activityProxy, AppSDK2.Operation.AUTH, session, extras, null, true);
    }

    /**
     * Asks the client alone, without the server, whether it holds a registration for the AppID.
     */
    public void checkAuthPossible(Activity activity, String appId, String appVersion) {
        withProxy(activity, p -> {
            checkAuthPossible(p, appId, appVersion);
            return null;
        });
    }

    public void checkAuthPossible(ActivityProxy activityProxy, String appId, String appVersion) {
        // Goes to the client through AppSDK2 with no server call. A non-SUCCESS result throws with
        // no subsystem or additional data.
        check(appSDK2.checkAuthPossible(activityProxy, appId, appVersion));
    }

    public AuthenticationData transact(Activity activity, SessionData session, String transaction, HashMap<String, String> extras) {
        return withProxy(activity, p -> transact(p, session, transaction, extras));
    }

    public AuthenticationData transact(ActivityProxy activityProxy, SessionData session, String transaction, HashMap<String, String> extras) {
        // The transaction text goes to the server with the init request; the rest proceeds as
        // authentication.
        return run(activityProxy, AppSDK2.Operation.TRANSACT, session, extras, transaction, false);
    }

    public void checkTransPossible(Activity activity, SessionData session, String transaction, HashMap<String, String> extras) {
        withProxy(activity, p -> run(p, AppSDK2.Operation.TRANSACT, session, extras, transaction, true));
    }

    public void checkTransPossible(ActivityProxy activityProxy, SessionData session, String transaction, HashMap<String, String> extras) {
        run(activityProxy, AppSDK2.Operation.TRANSACT, session, extras, transaction, true);
    }

    /**
     * Init message to the server, the server's request to the client, and, unless only the
     * policy is checked, the client's answer back to the server, whose last word may ask the
     * client to drop a registration.
     */
    private AuthenticationData run(ActivityProxy activityProxy, AppSDK2.Operation operation, SessionData session,
                                   HashMap<String, String> extras, String transaction, boolean checkPolicy) {
        Logger.i(TAG, (checkPolicy ? "Checking " : "Running ") + operation + " with " + config.protocolType);
        // TRANSACT counts as authentication here: it uses the auth URL and finishes with
        // FINISH_AUTH.
        boolean reg = operation == AppSDK2.Operation.REG;
        String url = reg ? config.regServerURL : config.getAuthServerURL();
        // One RPData serves both the init message and the processing of the server's request, so
        // both see the same proxy and extensions.
        AppSDK2.RPData rpData = rpData(activityProxy, extras, checkPolicy);

        JsonObject request = request(operation.name(), session, extras);
        // A failed init throws before any network call is made.
        request.addProperty("message", check(appSDK2.initOperation(operation, rpData)).message);
        request.addProperty("checkPolicy", checkPolicy);
        // For REG and AUTH the transaction is null, which Gson stores as a JSON null.
        request.addProperty("transaction", transaction);
        JsonObject answer = restClient.post(url, request);

        // The answer must carry a message field, which AppSDK2 hands to the client.
        AppSDK2.ResponseData response = check(appSDK2.process(rpData, answer.get("message").getAsString()));
        AuthenticationData data = new AuthenticationData();
        // Set before the policy check returns, which is how checkRegPossible returns the client's
        // authenticators.
        data.additionalInfo = response.additionalData;
        if (checkPolicy) {
            return data;
        }

        request = request(reg ? "FINISH_REG" : "FINISH_AUTH", session, extras);
        request.addProperty("message", response.message);
        if (reg) {
            // Only registration adds regName, taken from generateRegName on the client's response.
            request.addProperty("regName", response.generateRegName());
        }
        answer = restClient.post(url, request);
        // Runs the final answer's own message, if any, before the user and session are read from
        // it.
        runServerMessage(activityProxy, answer);
        // Must come before the UserDataCache update below, which stores the credential under the
        // user this answer names.
        noteUser(answer);

        data.sessionData = new SessionData();
        // With keepSession the caller's entries go in first and the server's after, so on a shared
        // key the server's value is the later put.
        if (config.keepSession && session != null) {
            data.sessionData.putAll(session.getMap());
        }
        data.sessionData.putAll(restClient.readSession(answer, config.sessionKeys).getMap());
        if (answer.has("profileData")) {
            data.profileData = new HashMap<>();
            // Each value is read with getAsString, so profile values are expected to be JSON
            // primitives.
            for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject("profileData").entrySet()) {
                data.profileData.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (answer.has("quickData")) {
            try {
                // Converted from Gson to org.json through its text. A value that is not a JSON
                // object raises JSONException, which is reported as INVALID_SERVER_RESPONSE.
                data.quickData = new JSONObject(answer.get("quickData").toString());
            } catch (JSONException e) {
                throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, e);
            }
        }
        // Only FIDO2 registrations whose answer has a handle are cached, tagged platform or
        // cross-platform from the client's response.
        if (reg && config.protocolType == ProtocolType.FIDO2 && answer.has("handle")) {
            UserDataCache.getInstance(appContext).addFido2Credential(activeUser, answer.get("handle").getAsString(),
                    response.isPlatformAuthenticator ? "platform" : "cross-platform");
        }
        return data;
    }

    // ---- registrations on the server ----

    public JSONArray getRegistrations(Activity activity, SessionData session, HashMap<String, String> extras) {
        // No client runs for a listing, so the activity is not needed and the session overload is
        // called directly.
        return getRegistrations(session, extras);
    }

    /**
     * The user's registrations of this protocol: objects with handle, authenticatorName,
     * description, createdTimeStamp and lastUsedTimeStamp (epoch milliseconds as text).
     */
    @Override
    public JSONArray getRegistrations(SessionData session, HashMap<String, String> extras) {
        JsonObject answer = restClient.post(config.regServerURL, request("LIST_REG", session, extras));
        noteUser(answer);
        try {
            // Without a registrations field the empty text is parsed, which is not a JSON array,
            // so the call fails with INVALID_SERVER_RESPONSE.
            return new JSONArray(answer.has("registrations") ? answer.get("registrations").toString() : "");
        } catch (JSONException e) {
            throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, e);
        }
    }

    public void deleteRegistration(Activity activity, SessionData session, String handle, HashMap<String, String> extras) {
        withProxy(activity, p -> {
            deleteRegistration(p, session, handle, extras);
            return null;
        });
    }

    /**
     * The server drops the registration and answers the deregistration the client runs.
     */
    @Override
    public void deleteRegistration(ActivityProxy activityProxy, SessionData session, String handle, HashMap<String, String> extras) {
        JsonObject request = request("DELETE_REG", session, extras);
        request.addProperty("handle", handle);
        // The client runs the server's deregistration message before the local cache is touched.
        runServerMessage(activityProxy, restClient.post(config.regServerURL, request));
        if (config.protocolType == ProtocolType.FIDO2) {
            // activeUser is not refreshed from this answer, so the entry removed is the one under
            // whichever user an earlier answer named.
            UserDataCache.getInstance(appContext).removeFido2Credential(activeUser, handle);
        }
    }

    /**
     * Deletes all of the user's registrations of this protocol.
     */
    public void deleteAllRegistrations(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras) {
        // Differs from deleteRegistration only in sending no handle; the cache call passes null in
        // its place.
        runServerMessage(activityProxy, restClient.post(config.regServerURL, request("DELETE_REG", session, extras)));
        if (config.protocolType == ProtocolType.FIDO2) {
            UserDataCache.getInstance(appContext).removeFido2Credential(activeUser, null);
        }
    }

    public void updateRegistration(ActivityProxy activityProxy, SessionData session, String handle, RegData regData, HashMap<String, String> extras) {
        JsonObject request = request("UPDATE_REG", session, extras);
        request.addProperty("handle", handle);
        JsonObject reg = new JsonObject();
        reg.addProperty("authenticatorName", regData.authenticatorName);
        request.add("regData", reg);
        // Sends only authenticatorName; the answer is ignored and no client message runs.
        restClient.post(config.regServerURL, request);
    }

    /**
     * The registrations screen for the session's user.
     */
    public Fragment manageRegistrations(Activity activity, SessionData session) {
        // Built from the config and session; no server call happens here.
        return new TokenDeregistrationFragment().setController(
                new ManageRegistrationController(config, session, null).setApplicationContext(appContext));
    }

    /**
     * Opens a registration by QR code: another device scanning it registers for the session's
     * user.
     */
    public QRCodeSession getQRCodeForReg(SessionData session, HashMap<String, String> extras) {
        JsonObject answer = restClient.post(config.regServerURL, request("QR_REG", session, extras));
        // The answer must carry both qrContent and qrSession.
        return new QRCodeSession(restClient, config.regServerURL, answer.get("qrContent").getAsString(),
                answer.get("qrSession").getAsString());
    }

    // ---- the client alone ----

    public void clearLocalRegistrations(Activity activity, String appId) {
        withProxy(activity, p -> {
            clearLocalRegistrations(p, appId, null);
            return null;
        });
    }

    /**
     * Drops the client's registrations for the AppID, only those of the authenticator when aaid
     * is given.
     */
    public void clearLocalRegistrations(ActivityProxy activityProxy, String appId, String aaid) {
        // Runs on the client alone, with no server call and no change to the FIDO2 credential
        // cache.
        appSDK2.clearLocalRegistrations(activityProxy, appId, aaid);
    }

    /**
     * The UAF client's discovery data; null for FIDO2.
     */
    public JSONObject discover(Activity activity) {
        // Uses the activity directly, without the proxy wrapper the other Activity overloads make.
        return appSDK2.discover(activity);
    }

    public boolean hasPlatformAuthenticator(ActivityProxy activityProxy) {
        return appSDK2.hasPlatformAuthenticator(activityProxy);
    }

    // ---- helpers ----

    private <T> T withProxy(Activity activity, IWithProxy<T> work) {
        // finally finishes the proxy even when work throws, so the proxy never outlives the call.
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(activity);
        try {
            return work.run(activityProxy);
        } finally {
            activityProxy.finish();
        }
    }

    private AppSDK2.RPData rpData(ActivityProxy activityProxy, HashMap<String, String> extras, boolean checkPolicy) {
        AppSDK2.RPData rpData = new AppSDK2.RPData()
                .setCallerActivityProxy(activityProxy)
                .setRemote(config.remote)
                .setCheckPolicy(checkPolicy)
                .setSendDiscoveryInfo(sendDiscoveryInfo);
        // Extensions are computed per call, so the extras of one call do not change this object's
        // list.
        rpData.extensions = extensions(extras);
        return rpData;
    }

    /**
     * The extensions set on this object, then those of the extras' "extensions" (a JSON array of
     * {id, data, fail_if_unknown}), a later one replacing an earlier one of the same id.
     */
    private IExtensionList extensions(HashMap<String, String> extras) {
        // Without an extensions extra the field itself is returned, not a copy.
        String fromExtras = extras == null ? null : extras.get(EXTENSIONS);
        if (fromExtras == null) {
            return extensions;
        }
        ExtensionList result = new ExtensionList();
        if (extensions != null) {
            for (IExtension e : extensions.getExtensions()) {
                // Extensions not of class Extension carry no fail flag, so they are copied with
                // false.
                result.addExtension(e.getId(), e.getData(), e instanceof Extension && ((Extension) e).fail_if_unknown);
            }
        }
        // For example, if this object holds [a, c] and the extra lists a and b, a moves to the end
        // with the extra's data, giving [c, a, b]. An extra that is not a JSON array throws
        // IllegalStateException from getAsJsonArray.
        for (Extension e : new ExtensionList(JsonParser.parseString(fromExtras).getAsJsonArray()).getExtensions()) {
            result.addExtension(e.id, e.data, e.fail_if_unknown);
        }
        return result;
    }

    /**
     * A request to the server: operation, protocol, the session as the config's keys name it and
     * the extras other than the extensions, which go to the client.
     */
    private JsonObject request(String operation, SessionData session, HashMap<String, String> extras) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        // Always uses version "1.0", giving "uaf_1.0" or "fido2_1.0".
        request.addProperty("protocol", new Protocol(config.protocolType, "1.0").protocolVersion);
        request.add("session", restClient.writeSession(session, config.sessionKeys));
        if (extras != null) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> e : extras.entrySet()) {
                // The extensions extra is left out because it reaches the client through rpData,
                // not the server. An empty extras map still sends an empty object.
                if (!e.getKey().equals(EXTENSIONS)) {
                    json.addProperty(e.getKey(), e.getValue());
                }
            }
            request.add("extras", json);
        }
        return request;
    }

    /**
     * Runs the message the server's answer carries, if any, on the client.
     */
    private void runServerMessage(ActivityProxy activityProxy, JsonObject answer) {
        // Answers without a message leave the client untouched.
        if (answer.has("message")) {
            // AppSDK2.process does not init the client, and no init message may have run before
            client.init(appContext);
            // Uses only this object's own extensions and never checks policy, since there are no
            // extras here.
            check(appSDK2.process(rpData(activityProxy, null, false), answer.get("message").getAsString()));
        }
    }

    private static void noteUser(JsonObject answer) {
        // Answers without a username leave activeUser as it was.
        if (answer.has("username")) {
            activeUser = answer.get("username").getAsString();
        }
    }

    private static AppSDK2.ResponseData check(AppSDK2.ResponseData response) {
        if (response.status != ResultType.SUCCESS) {
            // Subsystem and additional data are carried over so callers can see which client
            // failed and, for policy checks, the offered authenticators.
            throw new AppSDKException(response.status).setSubSystem(response.subSystem)
                    .setAdditionalData(response.additionalData);
        }
        return response;
    }

    private static void check(ResultType resultType) {
        if (resultType != ResultType.SUCCESS) {
            throw new AppSDKException(resultType);
        }
    }
}
