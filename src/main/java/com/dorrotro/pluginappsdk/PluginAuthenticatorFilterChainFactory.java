package com.dorrotro.pluginappsdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.service.DefaultAuthenticatorFilterChainFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginAuthenticatorFilterChainFactory extends DefaultAuthenticatorFilterChainFactory {
    public static final String TAG = "Plugin App SDK";
    /**
     * Static, so the list is shared by every instance. Chain order follows the order of addFilter
     * calls, and adding a name twice adds that filter twice.
     */
    private static final List<DefaultFilterName> mFilters = new ArrayList<>();
    /**
     * Insertion order is kept, so apps are asked in the order they were first registered.
     * Registering the same appContext again replaces its callback but keeps its original place.
     */
    private LinkedHashMap<String, CallbackContext> mAppContexts;
    final PluginUIAuthenticatorFilter mPluginUIAuthenticatorFilter = new PluginUIAuthenticatorFilter();

    private enum DefaultFilterName {
        disallowedForAuth,
        duplicate,
        titleBased,
        disallowedForReg,
        criteria,
        retry,
        SelectAndRemember,
        UIFilter
    }

    /***
    * Add the context of the app that called the plugin to the internal map.
    * @param callbackContext the callbackContext received from the HybridApp
    *@param appContext HybridApp context
    * **/
    void addJSAppContext(CallbackContext callbackContext, String appContext) {
        // A context without a callback id or without an app name is ignored.
        if ((callbackContext.getCallbackId() == null) || (appContext == null)) {
            return;
        }
        if (mAppContexts == null)
            mAppContexts = new LinkedHashMap<>();

        mAppContexts.put(appContext, callbackContext);
    }

    /**
     * Clears the map containing the App Contexts.
     */
    void removeJSAppContext() {
        if (mAppContexts != null)
            mAppContexts.clear();
    }

    /**
     * Add the filter to the plugin
     *@param filterName the filter Name like SelectAndRembember, disallowedForAuth ...
     * @return True means that the filter was added, False otherwise
     **/
    public boolean addFilter(String filterName) {
        boolean filterStatus = false;
        try {
            // valueOf is case-sensitive, so the name must match a constant exactly, e.g.
            // "SelectAndRemember". A null name throws NullPointerException, which is caught below.
            DefaultFilterName defaultFilterName = DefaultFilterName.valueOf(filterName);
            mFilters.add(defaultFilterName);
            filterStatus = true;
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "unknown default filter name");
            filterStatus = false;
        } catch (NullPointerException e) {
            Logger.e(TAG, "default filter name should not be null");
            filterStatus = false;
        }
        return filterStatus;
    }

    /**
     * Clear the filters.
     */
    void removeFilters(){
        mFilters.clear();
    }

    @Override
    public List<IAuthenticatorFilter> createFilterChain(final String argsStr) {
        List<IAuthenticatorFilter> filterList = new ArrayList<>();
        JsonObject argsJson;
        // A null argument becomes an empty object, so every add* helper receives a non-null
        // JsonObject.
        if (argsStr != null)
            argsJson = JsonParser.parseString(argsStr).getAsJsonObject();
        else
            argsJson = new JsonObject();
        for (final DefaultFilterName defaultName : mFilters) {
            switch (defaultName) {
                case disallowedForAuth:
                    addDisallowedAuthenticatorFilterAuth(filterList, argsJson);
                    break;
                case duplicate:
                    addDuplicateAuthenticatorFilter(filterList, argsJson);
                    break;
                case titleBased:
                    addTitleBasedAuthenticatorFilter(filterList, argsJson);
                    break;
                case disallowedForReg:
                    addDisallowedAuthenticatorFilterReg(filterList, argsJson);
                    break;
                case criteria:
                    addCriteriaAuthenticatorFilter(filterList, argsJson);
                    break;
                case retry:
                    addRetryAuthenticatorFilter(filterList, argsJson);
                    break;
                case SelectAndRemember:
                    addSelectAndRemember(filterList, argsJson);
                    break;
                case UIFilter:
                    addUIAuthenticatorFilter(filterList, argsJson);
            }
        }
        // The plugin UI filter always runs last, so apps only see the list already narrowed by the
        // configured filters.
        filterList.add(mPluginUIAuthenticatorFilter);
        return filterList;
    }

    /** This filter is appended to the end of the filter chain.
     *  If more than one authenticator is available and this is not a policy check,
     *  it handles the UI by sending the available authenticators to the App
     *  and waiting for the user choice.
     * **/
    public class PluginUIAuthenticatorFilter implements IAuthenticatorFilter {

        private final Lock mCallbackContextLock = new ReentrantLock();
        private final Condition mLockCondition = mCallbackContextLock.newCondition();
        private String mFilterResult;
        private JSONObject mCallbackContextLocks;

        @Override
        public AuthenticatorFilterOutParams process(AuthenticatorFilterInParams authenticatorFilterInParams) {
            JSONObject sendData = new JSONObject();
            AuthenticatorFilterOutParams outParams = new AuthenticatorFilterOutParams();
            List<List<AuthenticatorInfo>> authenticatorsLists = authenticatorFilterInParams.authenticators;
            // With zero or one authenticator group, on a policy check, or with no app registered,
            // the list passes through unchanged and no app is contacted.
            if (authenticatorsLists.size() <= 1 || authenticatorFilterInParams.checkPolicy
                    || mAppContexts == null || mAppContexts.isEmpty()) {
                outParams.mAuthenticators = authenticatorsLists;
                outParams.mRetryOnCancel = false;
                return outParams;
            } else {
                // The map is rebuilt on each call and holds only this round's tokens.
                mCallbackContextLocks = new JSONObject();
                try {
                    // Each app's accepted list becomes the input for the next app, so the choice
                    // narrows app by app. A cancel from any app ends the loop at once.
                    for (String appContextKey : mAppContexts.keySet()) {
                        CallbackContext appContext = mAppContexts.get(appContextKey);
                        sendData.put("appContext", appContextKey);
                        JSONObject inParams = new JSONObject();
                        serializeInParams(inParams, authenticatorFilterInParams);
                        sendData.put("AuthenticatorFilterInParams", inParams.toString());
                        // A random token lets setCallbackResult match the App's answer to this
                        // wait.
                        String callbackContext = UUID.randomUUID().toString();
                            sendData.put("callbackContext", callbackContext);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, sendData);
                            // Keeps the JS callback open so later requests can reuse it.
                            result.setKeepCallback(true);
                            // The lock is held from before sending until await releases it. A
                            // reply that arrives early therefore blocks in setCallbackResult until
                            // this thread is waiting, and its signal is not lost.
                            mCallbackContextLock.lock();
                            mCallbackContextLocks.put(callbackContext, mLockCondition);
                            try {
                                if (appContext != null)
                                    appContext.sendPluginResult(result);
                                Logger.i(TAG, "waiting for callbackContext: " + callbackContext);
                                // Blocks until setCallbackResult takes this wait's token and
                                // signals the App's answer; any other wakeup waits again.
                                while (mCallbackContextLocks.has(callbackContext))
                                    mLockCondition.await();
                                // setCallbackResult stores mFilterResult before it signals.
                                // Clearing it afterwards keeps one App's answer from being read
                                // again for the next App.
                                deserializeOutParams(mFilterResult, outParams);
                                mFilterResult = null;
                                if (!outParams.mOperationCanceled) {
                                    authenticatorFilterInParams.authenticators = outParams.mAuthenticators;
                                } else {
                                    return outParams;
                                }
                            }
                            catch (InterruptedException e) {
                                // When interrupted, the answer is not read and the operation is
                                // cancelled; the interrupt stays set for the caller.
                                Logger.e(TAG, "callbackContext lock interrupted ", e);
                                Thread.currentThread().interrupt();
                                outParams.mOperationCanceled = true;
                                return outParams;
                            }
                            finally {
                                mCallbackContextLock.unlock();
                            }
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "Problem in process ", e);
                }
                // Holds the answer of the last App that replied.
                return outParams;
            }

        }

        /**
         * Sets the App's mFilterResult and notifies the waiting process.
         * @param callbackContext used to identify the thread that waits within an App context
         * @param data contains the user's selected authenticators from the App
         * @return True if the setting is successful, False otherwise
         */
        boolean setCallbackResult(String callbackContext, JSONArray data) {
            try {
                // The App's reply object is expected at index 2 and must carry
                // "AuthenticatorFilterOutParams". That value is stored as a string for
                // deserializeOutParams.
                Object filterResult = data.get(2);
                if ((!filterResult.equals(JSONObject.NULL) || filterResult instanceof JSONObject) && data.getJSONObject(2).has("AuthenticatorFilterOutParams")) {
                    mFilterResult = data.getJSONObject(2).get("AuthenticatorFilterOutParams").toString();
                }
                else {
                    Logger.e(TAG, "Invalid parameter");
                    return false;
                }

                // getString throws JSONException for an unknown token, so the caller gets false.
                if (mCallbackContextLocks.getString(callbackContext).equals(JSONObject.NULL))
                    return false;
                // Condition.signal requires holding the lock it was created from. The token is
                // taken, so the wait ends and a second reply to it is refused.
                mCallbackContextLock.lock();
                try {
                    ((Condition)mCallbackContextLocks.remove(callbackContext)).signal();
                    Logger.i(TAG, "Signaling callbackContext: "+callbackContext);
                }
                finally {
                    mCallbackContextLock.unlock();
                }
                return true;
            } catch (JSONException e) {
                Logger.e(TAG, "Problem in setCallbackResult ", e);
                return false;
            }
        }

        void serializeInParams(JSONObject jsonObject, AuthenticatorFilterInParams inParams) {
            try {
                JSONArray stringArray = new JSONArray();
                jsonObject.put("operationtype", inParams.operationType);
                jsonObject.put("checkPolicy", inParams.checkPolicy);
                // A null or empty list omits the "disallowedAAIDs" key entirely.
                if ((inParams.disallowedAAIDs != null) && !(inParams.disallowedAAIDs.isEmpty())) {
                    int i=0;
                    for (String aaid:inParams.disallowedAAIDs){
                        stringArray.put(i, aaid);
                        i++;
                    }
                    jsonObject.put("disallowedAAIDs", stringArray);
                }

                // Each group is sent as one array of its authenticators, so [[A,B],[C]] is sent
                // as [[A,B],[C]].
                if ((inParams.authenticators!=null) && !(inParams.authenticators.isEmpty())){
                    JSONArray listArray = new JSONArray();
                    for (List<AuthenticatorInfo> authenticatorsList:inParams.authenticators) {
                        JSONArray infoArray = new JSONArray();
                        for (AuthenticatorInfo authenticatorInfo: authenticatorsList) {
                            String authenticatorInfoJson = new Gson().toJson(authenticatorInfo, AuthenticatorInfo.class);
                            infoArray.put(new JSONObject(authenticatorInfoJson));
                        }
                        listArray.put(infoArray);
                        jsonObject.put("authenticators", listArray);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Invalid Json Object in serializeInParams ", e);
            }
        }

        void deserializeOutParams(String inputString, AuthenticatorFilterOutParams outParam) {
            try {
                JSONObject resultObject = new JSONObject(inputString);
                // The list is reset first so entries from a previous answer never remain. A JSON
                // error fails the operation, so no partial list is used.
                outParam.mAuthenticators = new ArrayList<>();
                // Both flags must be JSON booleans; any other type fails the cast.
                outParam.mRetryOnCancel = (boolean) resultObject.get("retryOnCancel");
                outParam.mOperationCanceled = (boolean) resultObject.get("operationCanceled");
                // A cancelled result leaves mAuthenticators as an empty list.
                if (outParam.mOperationCanceled)
                    return;
                JSONArray resultArray = resultObject.getJSONArray("acceptedAuthenticators");

                for (int i=0; i<resultArray.length(); i++) {
                    List<AuthenticatorInfo> authenticatorsList = new ArrayList<>();
                    for (int j=0; j<resultArray.getJSONArray(i).length(); j++) {
                        // Each entry is read as a string and parsed by Gson into an
                        // AuthenticatorInfo.
                        String res = resultArray.getJSONArray(i).getString(j);
                        AuthenticatorInfo authenticatorInfoInst = new Gson().fromJson(res, AuthenticatorInfo.class);
                        authenticatorsList.add(authenticatorInfoInst);
                    }
                    outParam.mAuthenticators.add(authenticatorsList);
                }
            }
            catch (JSONException e) {
                Logger.e(TAG, "Invalid Json Object in deserializeOutParams ", e);
                throw new AppSDKException(ResultType.FAILURE, "The app's answer is not valid", e);
            }
        }
    }
}
