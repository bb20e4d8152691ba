/*
 * Connects JavaScript calls from a Cordova web view to the UAF and FIDO2 client SDK. execute maps
 * each action name to a handler. The handlers that call the SDK hand their work to runInAsyncTask.
 * It runs that work on a pool thread with the current activity and turns the returned object, or
 * the thrown exception, into a uniform result map sent through the callback context. Shared state
 * is two lazily built AppSDK2 instances and two plugin factories; the factories hold the
 * JavaScript contexts used for user selection and authenticator filtering, and returnFromCallback
 * feeds answers back into them.
 */
package com.dorrotro.pluginappsdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrotro.android.client.appsdk.AdaptiveAppSDK2;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.Extension;
import com.dorrotro.android.client.appsdk.ExtensionList;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UserSelectionUIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves every action, so the SDK slots and factory fields keep their state from
 * one JavaScript call to the next.
 */
public class PluginAppSDK extends CordovaPlugin {

    /**
     * Used as TAG for logger
     */
    public static final String TAG = "Plugin App SDK";

    /**
     * Created lazily by getAppSDKInstance and reused by every later call. This one serves UAF
     * requests; FIDO2 and BOTH requests share mAppSDKFIDO2.
     */
    private AppSDK2 mAppSDKUAF;
    private AppSDK2 mAppSDKFIDO2;

    /**
     * Holds the user-selection UI that setUserSelectionCallback registers and that
     * returnFromCallback answers. It is built once with the plugin and never replaced.
     */
    private final PluginUserSelectionUI.PluginUserSelectionUIFactory mUserSelectorFactory = new PluginUserSelectionUI.PluginUserSelectionUIFactory();
    /**
     * Holds the JavaScript filter context and the named default filters. returnFromCallback also
     * reaches its mPluginUIAuthenticatorFilter field directly to deliver answers.
     */
    private final PluginAuthenticatorFilterChainFactory mPluginAuthenticatorFilterChainFactory = new PluginAuthenticatorFilterChainFactory();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Logger.v(TAG, "Init PluginAppSDK");
    }

    /**
     * Returning false tells Cordova the action name is unknown. Any other action returns true at
     * once. Async handlers send their result later on callbackContext, and an exception from a
     * synchronous handler becomes a FAILURE result here.
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {
            switch (action) {
                case "getInitMessage":
                    getInitMessage(action, args, callbackContext);
                    break;
                case "process":
                    process(action, args, callbackContext);
                    break;
                case "setUserSelectionCallback":
                    setUserSelectionCallback(action, args, callbackContext);
                    break;
                case "returnFromCallback":
                    returnFromCallback(action, args, callbackContext);
                    break;
                case "addAuthenticatorsFilter":
                    addAuthenticatorsFilter(action, args, callbackContext);
                    break;
                case "addDefaultFilter":
                    addDefaultFilter(action, args, callbackContext);
                    break;
                case "removeAuthenticatorsFilters":
                    removeAuthenticatorsFilters(action, callbackContext);
                    break;
                case "checkAuthPossibleLocal":
                    checkAuthPossibleLocal(action, args, callbackContext);
                    break;
                case "getDeviceId":
                    getDeviceId(action, callbackContext);
                    break;
                case "setDeviceId":
                    setDeviceId(action, args, callbackContext);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(action, ResultType.FAILURE, e.toString(), null));
        }

        return true;
    }

    /**
     * Builds a message with a fresh AdaptiveAppSDK2 rather than a cached instance. Args index 1
     * holds the RP data, index 2 the operation and index 3 the protocol list. Missing indexes
     * throw JSONException, which runInAsyncTask reports as FAILURE.
     */
    private void getInitMessage(final String method, final JSONArray data, final CallbackContext callbackContext) {
        this.runInAsyncTask(method, callbackContext, new IrunInAsyncTask() {
            @Override
            public JSONObject run(final Activity currentActivity) throws JSONException {
                AppSDK2.Operation operation = null;

                if (!JSONObject.NULL.equals(data.get(2))) {
                    String operationStr = data.getString(2);
                    operation = convertOperation(operationStr);
                }

                // A JSON null and an unrecognised name both end here. For example "DEREG" maps to
                // DELETE_REG and passes, while "dereg" becomes null and fails.
                if (operation == null) {
                    throw new AppSDKException(ResultType.FAILURE, "The operation is not valid.");
                }

                AppSDK2.RPData rpData = new AppSDK2.RPData();
                convertJsRpData(rpData, data);
                rpData.setCallerActivity(currentActivity);
                rpData.remote = false;

                // A null protocol list keeps BOTH. A list such as ["fido2"] narrows it to FIDO2.
                ProtocolType types = ProtocolType.BOTH;

                if (!JSONObject.NULL.equals(data.get(3))) {
                    JSONArray protocolArray = data.getJSONArray(3);
                    types = convertProtocols(protocolArray, callbackContext);
                }

                Message message = new AdaptiveAppSDK2(currentActivity, types).getMessage(operation, rpData);

                // Only fields marked with Gson's Expose annotation reach the JSON. The text is
                // then Base64 encoded with the URL-safe alphabet and no line breaks, so it fits in
                // one string.
                String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message, Message.class);
                String b64Json = new String(Base64.encode(json.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);

                JSONObject result = new JSONObject();

                result.put("message", b64Json);

                return result;
            }
        });
    }

    /**
     * Leaves rpData untouched when index 1 is JSON null. Otherwise each absent key falls back to
     * false or an empty string, so a bare {} gives checkPolicy false and an empty origin, oobData
     * and display name.
     */
    private void convertJsRpData(AppSDK2.RPData rpData, JSONArray data) throws JSONException {
        if (!JSONObject.NULL.equals(data.get(1))) {
            final JSONObject jsRpData = data.getJSONObject(1);
            rpData.extensions = getExtensionsList(jsRpData);
            rpData.checkPolicy = jsRpData.has("checkPolicy") && jsRpData.getBoolean("checkPolicy");
            rpData.origin = jsRpData.has("origin") ? jsRpData.getString("origin") : "";
            rpData.OOBData = jsRpData.has("oobData") ? jsRpData.getString("oobData") : "";
            rpData.userDisplayName = jsRpData.has("userDisplayName") ? jsRpData.getString("userDisplayName") : "";
        }
    }

    /**
     * An absent "extensions" key gives an empty list. Each entry must carry "id" and "data", or
     * getString throws and the whole action fails. "fail_if_unknown" defaults to false, so
     * [{"id":"a","data":"b"}] gives one extension with the flag off.
     */
    private ExtensionList getExtensionsList(JSONObject jsRpData) throws JSONException {
        ExtensionList exList;
        if (!jsRpData.has("extensions")) {
            exList = new ExtensionList();
        } else {
            List<Extension> exListList = new ArrayList<>();
            JSONArray jsExList = jsRpData.getJSONArray("extensions");
            for (int i = 0; i < jsExList.length(); i++) {
                JSONObject jsEx = jsExList.getJSONObject(i);
                Extension ex = new Extension();
                ex.data = jsEx.getString("data");
                ex.id = jsEx.getString("id");
                ex.fail_if_unknown = jsEx.has("fail_if_unknown") && jsEx.getBoolean("fail_if_unknown");
                exListList.add(ex);
            }
            exList = new ExtensionList(exListList);
        }
        return exList;
    }

    /**
     * Index 3 selects the protocol and index 4 the optional AAID. Unlike getInitMessage, a null
     * protocol here means UAF and never BOTH.
     */
    private void process(final String method, final JSONArray data, final CallbackContext callbackContext) {
        this.runInAsyncTask(method, callbackContext, new IrunInAsyncTask() {
            @Override
            public JSONObject run(final Activity currentActivity) throws JSONException {
                ProtocolType type = ProtocolType.UAF;
                if (!JSONObject.NULL.equals(data.get(3)))
                    type = protocolTypeConverter(data.getString(3));

                String aaid = null;
                if (!JSONObject.NULL.equals(data.get(4)))
                    aaid = data.getString(4);

                // All four channel-binding keys are present with null values. convertJsRpData does
                // not touch channelBindings, so calling it afterwards keeps them.
                Map<String, String> channelBindings = new HashMap<>();
                channelBindings.put("serverEndPoint", null);
                channelBindings.put("tlsServerCertificate", null);
                channelBindings.put("cid_pubkey", null);
                channelBindings.put("tlsUnique", null);

                AppSDK2.RPData rpData = new AppSDK2.RPData();
                rpData.channelBindings = channelBindings;
                rpData.setCallerActivity(currentActivity);
                convertJsRpData(rpData, data);

                AppSDK2.ResponseData response = getAppSDKInstance(type, currentActivity).process(rpData, aaid);
                // A non-success response is rethrown so runInAsyncTask can report its result type.
                // Of the extra details, only subSystem reaches the JavaScript error payload.
                if (!response.status.equals(ResultType.SUCCESS)) {
                    throw new AppSDKException(response.status, response.message).
                            setAdditionalData(response.additionalData).
                            setSubSystem(response.subSystem);
                } else {
                    JSONObject result = new JSONObject();
                    result.put("message", response.message);
                    result.put("isPlatformAuthenticator", response.isPlatformAuthenticator);
                    result.put("modality", response.modality);

                    // device and additionalData go through Gson and are parsed back, so they nest
                    // as JSON objects rather than as quoted strings.
                    if (response.device != null) {
                        String deviceString = new Gson().toJson(response.device);
                        result.put("device", new JSONObject(deviceString));
                    }

                    if (response.additionalData != null) {
                        String additionalDataString = new Gson().toJson(response.additionalData);
                        result.put("additionalInfo", new JSONObject(additionalDataString));
                    }

                    return result;
                }
            }
        });
    }

    /**
     * One AppSDK2 per protocol, created on first use and bound to the activity of that first call.
     * Any type other than UAF, BOTH included, uses the FIDO2 slot. Synchronized, as actions run on
     * pool threads at once and each slot must be created only once.
     */
    private synchronized AppSDK2 getAppSDKInstance(ProtocolType type, Activity activity) {
        AppSDK2 appSdkInstance;

        if (type == ProtocolType.UAF) {
            if (mAppSDKUAF == null) {
                mAppSDKUAF = new AppSDK2(activity);
                IAppSDK appSDK = AppSDKFactory.createInstance(type, activity);
                appSDK.init(activity);
                mAppSDKUAF.addAppSDK(appSDK);
            }
            appSdkInstance = mAppSDKUAF;
        } else {
            if (mAppSDKFIDO2 == null) {
                mAppSDKFIDO2 = new AppSDK2(activity);
                IAppSDK appSDK = AppSDKFactory.createInstance(type, activity);
                appSDK.init(activity);
                mAppSDKFIDO2.addAppSDK(appSDK);
            }
            appSdkInstance = mAppSDKFIDO2;
        }
        return appSdkInstance;
    }

    /**
     * The match is exact and case-sensitive. Two JavaScript names differ from the enum: "TRANS"
     * maps to TRANSACT and "DEREG" to DELETE_REG. Anything else returns null.
     */
    private AppSDK2.Operation convertOperation(String strOperation) {
        AppSDK2.Operation operation;

        switch (strOperation) {
            case "REG":
                operation = AppSDK2.Operation.REG;
                break;
            case "TRANS":
                operation = AppSDK2.Operation.TRANSACT;
                break;
            case "DEREG":
                operation = AppSDK2.Operation.DELETE_REG;
                break;
            case "AUTH":
                operation = AppSDK2.Operation.AUTH;
                break;
            case "OOB_AUTH":
                operation = AppSDK2.Operation.OOB_AUTH;
                break;
            case "OOB_REG":
                operation = AppSDK2.Operation.OOB_REG;
                break;
            default:
                operation = null;
        }
        return operation;
    }

    /**
     * Only a one-element list narrows the type. ["fido2"] gives FIDO2, while any other single
     * string, such as ["uaf"] or ["x"], gives UAF. An empty list or two entries keep BOTH.
     */
    private ProtocolType convertProtocols(JSONArray protocolArray, final CallbackContext callbackContext) {
        ProtocolType type = ProtocolType.BOTH;

        try {
            if (protocolArray.length() == 1) {
                if (protocolArray.getString(0).equals("fido2")) {
                    type = ProtocolType.FIDO2;
                } else {
                    type = ProtocolType.UAF;
                }
            }
        } catch (JSONException e) {
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, "Problem while converting the protocols array.");
        }
        return type;
    }

    /**
     * The unit of work for runInAsyncTask. Returning null reports a bare success, and a returned
     * object is placed under "result". Throwing AppSDKException chooses a specific result type.
     * Because run declares only JSONException, AppSDKException must be unchecked.
     */
    private interface IrunInAsyncTask {
        JSONObject run(Activity currentActivity) throws JSONException;
    }

    /**
     * The thread pool executor lets several actions run at the same time instead of queuing one
     * behind another. That overlap is why getAppSDKInstance is synchronized. The activity is read
     * on the calling thread and handed to the task as its only parameter.
     */
    private void runInAsyncTask(final String method, final CallbackContext callbackContext, final IrunInAsyncTask function) {
        Logger.i(TAG, "Performing " + method);
        AsyncTask<Activity, Void, Void> asyncTask = new AsyncTask<Activity, Void, Void>() {
            @Override
            protected Void doInBackground(Activity... params) {
                try {

                    Activity currentActivity = params[0];

                    JSONObject result = function.run(currentActivity);

                    Logger.i(TAG, ResultType.SUCCESS.toString());
                    // Both branches send an empty "exception"; only the "result" field differs. It
                    // is "" for null and the object otherwise.
                    if (null == result) {
                        returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS, null, null));
                    } else {
                        returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS, "", result));
                    }
                } catch (AppSDKException e) {
                    Logger.e(TAG, "Problem in " + method, e);

                    JSONObject errData = null;

                    if (e.getSubSystem() != null) {
                        errData = new JSONObject();
                        try {
                            errData.put("subSystem", e.getSubSystem());
                        } catch (JSONException jsonError) {
                            Logger.e(TAG, "Failed to set subSystem", jsonError);
                        }
                    }

                    returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, e.getResultType(), e.toString(), errData));
                } catch (Exception e) {
                    Logger.e(TAG, "Problem in " + method, e);
                    returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, e.toString(), null));
                }
                return null;
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.cordova.getActivity());
    }

    /**
     * setKeepCallback keeps the JavaScript callback registered, so one callbackContext can receive
     * several results. A null context makes the call do nothing.
     */
    private void returnPluginResult(final CallbackContext callbackContext, PluginResult.Status status, String message) {

        PluginResult pluginResult = new PluginResult(status, message);
        pluginResult.setKeepCallback(true); // Keep callback
        if (callbackContext != null) {
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    private void returnPluginResult(final CallbackContext callbackContext, PluginResult.Status status, JSONObject jsonObjectResult) {

        PluginResult pluginResult = new PluginResult(status, jsonObjectResult);
        pluginResult.setKeepCallback(true); // Keep callback
        if (callbackContext != null) {
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Every result has the same four keys: method, resultType, exception and result. A null
     * message or result becomes "". A successful getDeviceId, for example, carries "exception":""
     * and "result":{"deviceID":...}.
     */
    private JSONObject resultConverter(String method, ResultType resultType, String errMessage, JSONObject result) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("method", method);
            resultObj.put("resultType", resultType.toString());
            resultObj.put("exception", null == errMessage ? "" : errMessage);
            resultObj.put("result", null == result ? "" : result);
        } catch (JSONException e) {
            Logger.e(TAG, "Problem in " + method, e);
        }
        Logger.i(TAG, resultObj.toString());
        return resultObj;
    }

    /**
     * Sends nothing on success. The callbackContext is kept by the user-selection UI for later
     * questions. Then the plugin factory is installed as the global UserSelectionUIFactory. A
     * missing index 1 makes get throw, which the catch reports as FAILURE.
     */
    private void setUserSelectionCallback(final String method, final JSONArray data, final CallbackContext callbackContext) {
        try {
            if (JSONObject.NULL.equals(data.get(1))) {
                Logger.i(TAG, "Invalid parameter");
                this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
                return;
            }
            String functionName = data.getString(1);
            mUserSelectorFactory.getUserSelectionUIInstance().initialize(this);
            mUserSelectorFactory.getUserSelectionUIInstance().addJSAppContext(callbackContext, functionName);
            UserSelectionUIFactory.setInstance(mUserSelectorFactory);

        } catch (Exception e) {
            Logger.e(TAG, "Problem in " + method);
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
        }
    }

    /**
     * Index 1 is the callbackContext the question carried (a string or an integer) and index 2
     * the answer. The whole args array goes to both the user-selection UI and the UI filter, so
     * each one gets the same reply.
     */
    private void returnFromCallback(final String method, final JSONArray data, final CallbackContext callbackContext) {
        try {
            String callbackContextId = getAsString(data.get(1));
            if (callbackContextId == null || JSONObject.NULL.equals(data.get(2))) {
                Logger.e(TAG, "Invalid parameter");
                this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
                return;
            }
            mUserSelectorFactory.getUserSelectionUIInstance().setCallbackResult(callbackContextId, data);
            mPluginAuthenticatorFilterChainFactory.mPluginUIAuthenticatorFilter.setCallbackResult(callbackContextId, data);
            // The acknowledgement goes to this call's own context, not to the stored context that
            // asked the question.
            this.returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS));
        } catch (JSONException e) {
            Logger.e(TAG, "Problem in " + method, e);
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
        }
    }

    /**
     * isNull is true both for a JSON null and for a missing index, so either gives FAILURE without
     * an exception. On success nothing is sent and the stored context serves the filter.
     */
    private void addAuthenticatorsFilter(final String method, final JSONArray data, final CallbackContext callbackContext) {
        try {
            String functionName = data.isNull(1) ? null : data.getString(1);
            if (functionName == null) {
                Logger.e(TAG, "Invalid parameter");
                this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
                return;
            }
            mPluginAuthenticatorFilterChainFactory.addJSAppContext(callbackContext, functionName);
            AuthenticatorFilterChainFactory.setInstance(mPluginAuthenticatorFilterChainFactory);

        } catch (JSONException e) {
            Logger.e(TAG, "Problem in " + method, e);
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
        }
    }

    private void addDefaultFilter(final String method, final JSONArray data, final CallbackContext callbackContext) {
        try {
            if (JSONObject.NULL.equals(data.get(1))) {
                Logger.i(TAG, "Invalid parameter");
                this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
                return;
            }
            // The global filter chain factory is installed after the attempt to add the named
            // filter.
            String filterName = data.getString(1);
            if (!mPluginAuthenticatorFilterChainFactory.addFilter(filterName)) {
                this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
            }
            AuthenticatorFilterChainFactory.setInstance(mPluginAuthenticatorFilterChainFactory);
        } catch (JSONException e) {
            Logger.e(TAG, "Problem in " + method, e);
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
        }

    }

    /**
     * Clears the JavaScript filter context and the named filters, then detaches the global chain
     * factory by setting it to null. Nothing is sent on success.
     */
    private void removeAuthenticatorsFilters(final String method, final CallbackContext callbackContext) {
        try {
            mPluginAuthenticatorFilterChainFactory.removeJSAppContext();
            mPluginAuthenticatorFilterChainFactory.removeFilters();
            AuthenticatorFilterChainFactory.setInstance(null);
        } catch (Exception e) {
            Logger.e(TAG, "Problem in " + method, e);
            this.returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE));
        }

    }

    /**
     * Only String and Integer are accepted, so 7 gives "7". Values such as 7.5, a Long or JSON
     * null give null.
     */
    private String getAsString(Object value) {
        if (value instanceof String || value instanceof Integer)
            return value.toString();
        return null;
    }

    /**
     * Index 1 is the URL and index 2 the user. Either may arrive as null through getAsString. Any
     * result other than SUCCESS is reported with that result type.
     */
    private void checkAuthPossibleLocal(final String method, final JSONArray data, final CallbackContext callbackContext) {
        this.runInAsyncTask(method, callbackContext, new IrunInAsyncTask() {
            @Override
            public JSONObject run(final Activity currentActivity) throws JSONException {
                String url = getAsString(data.get(1));
                String user = getAsString(data.get(2));

                ResultType rt = getAppSDKInstance(ProtocolType.UAF, currentActivity).checkAuthPossible(currentActivity, url, user);
                if (rt != ResultType.SUCCESS) throw new AppSDKException(rt);
                return null;
            }
        });
    }

    /**
     * Always uses the UAF instance. The ID is returned under "deviceID".
     */
    private void getDeviceId(final String method, final CallbackContext callbackContext) {
        this.runInAsyncTask(method, callbackContext, new IrunInAsyncTask() {
            @Override
            public JSONObject run(final Activity currentActivity) throws JSONException {
                JSONObject result = new JSONObject();
                result.put("deviceID", getAppSDKInstance(ProtocolType.UAF, currentActivity).getDeviceId());
                return result;
            }
        });
    }

    /**
     * A null or missing index 1 fails with FAILURE before the SDK is touched.
     */
    private void setDeviceId(final String method, final JSONArray data, final CallbackContext callbackContext) {
        this.runInAsyncTask(method, callbackContext, new IrunInAsyncTask() {
            @Override
            public JSONObject run(final Activity currentActivity) throws JSONException {
                String deviceId = data.isNull(1) ? null : data.getString(1);
                if (deviceId == null) {
                    throw new AppSDKException(ResultType.FAILURE);
                }
                getAppSDKInstance(ProtocolType.UAF, currentActivity).setDeviceId(deviceId);
                return null;
            }
        });
    }

    /**
     * Only the exact "fido2" selects FIDO2. "FIDO2", "both" and every other string fall back to
     * UAF.
     */
    private ProtocolType protocolTypeConverter(String type) {
        switch (type) {
            case "fido2":
                return ProtocolType.FIDO2;
            default:
                return ProtocolType.UAF;
        }
    }

    /**
     * Used by the synchronous handlers. It gives the same four-key shape with "exception" and
     * "result" both empty.
     */
    private JSONObject resultConverter(String method, ResultType resultType) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("method", method);
            resultObj.put("resultType", resultType.toString());
            resultObj.put("exception", "");
            resultObj.put("result", "");
        } catch (JSONException e) {
            Logger.e(TAG, "Problem in " + method, e);
        }
        Logger.i(TAG, resultObj.toString());
        return resultObj;
    }

}
