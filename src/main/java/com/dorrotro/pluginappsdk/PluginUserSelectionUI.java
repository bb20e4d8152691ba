package com.dorrotro.pluginappsdk;

import android.content.Context;

import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.UserSelectionUI;
import com.dorrotro.android.client.utils.UserSelectionUIFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUserSelectionUI extends UserSelectionUI {

    /**
     * Static, so every instance shares one lock and one condition.
     */
    private static final Lock mCallbackContextLock = new ReentrantLock();
    private static final Condition mLockCondition = mCallbackContextLock.newCondition();
    public static final String TAG = "Plugin App SDK";
    private int mSelectedIndex;
    /**
     * Keyed by app context name; adding the same name again replaces its callback.
     */
    private JSONObject mAppContexts;
    private JSONObject mCallbackContextLocks;
    public CordovaPlugin mPlugin;
    /**
     * Initializes the PluginUserSelectionUI class with the receiver Cordova plugin.
     * @param cordovaPlugin receiver for the user selection result
     */
    void initialize(CordovaPlugin cordovaPlugin) {
        mPlugin = cordovaPlugin;
    }
    /**
     * Adds the callback context and its associated app context to the mAppContexts map.
     * @param callbackContext the Cordova plugin callback context.
     * @param appContext the app context associated with the callback context.
     * @throws JSONException if there's an issue with JSON operations.
     */
    void addJSAppContext(CallbackContext callbackContext, String appContext) throws JSONException {
        if ((callbackContext.getCallbackId() == null) || (appContext == null)) {
            return;
        }
        if (mAppContexts == null)
            mAppContexts = new JSONObject();

            mAppContexts.put(appContext, callbackContext);
    }
    /**
     * Opens the user selection UI with the provided list of users.
     * @param context the context in which the UI is opened.
     * @param listNames the list of user names to be displayed.
     * @param isLocked a flag indicating whether the UI should be displayed when the device is locked.
     * @return the index of the selected user.
     */
    @Override
    public int openUI(Context context, ArrayList<String> listNames, boolean isLocked) {
        // Each registered app is asked in turn, and each reply overwrites mSelectedIndex. The
        // result is therefore the last app's choice, or -1 (cancelled) when no app chose.
        mSelectedIndex = -1;
        if (mAppContexts == null)
            return mSelectedIndex;
        try {
            JSONArray namesArray = new JSONArray(listNames);
            JSONObject sendData = new JSONObject();
            sendData.put("users", namesArray);
            mCallbackContextLocks = new JSONObject();
            Iterator<String> appContextKeys = mAppContexts.keys();
            while (appContextKeys.hasNext()) {
                String appContextKey = appContextKeys.next();
                CallbackContext appContext = (CallbackContext) (mAppContexts.get(appContextKey));
                sendData.put("appContext", appContextKey);
                String callbackContext = UUID.randomUUID().toString();
                    sendData.put("callbackContext", callbackContext);
                    // The lock is taken before sending so a fast reply cannot signal before await
                    // releases the lock.
                    mCallbackContextLock.lock();
                    mCallbackContextLocks.put(callbackContext, mLockCondition);
                    try {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, sendData);
                        result.setKeepCallback(true);
                        appContext.sendPluginResult(result);
                        Logger.i(TAG, "waiting for callbackContext: " + callbackContext);
                        // Blocks until setCallbackResult takes this wait's token and signals the
                        // App's selection; any other wakeup waits again.
                        while (mCallbackContextLocks.has(callbackContext))
                            mLockCondition.await();
                    } catch (InterruptedException e) {
                        // Interrupted: no choice was made, so the selection is cancelled and the
                        // interrupt stays set for the caller.
                        Logger.e(TAG, "Problem in OpenUI", e);
                        Thread.currentThread().interrupt();
                        return -1;
                    } finally {
                        mCallbackContextLock.unlock();
                    }

            }
        } catch (JSONException e) {
            Logger.e(TAG, "Problem in OpenUI ", e);
        }
        return mSelectedIndex;
    }
    /**
     * Sets the selection result based on the provided callback context and data.
     * @param callbackContext the Cordova plugin callback context.
     * @param data the JSON data containing the selection result.
     * @return true if the selection result is successfully set, false otherwise.
     * @throws JSONException if there's an issue with JSON operations.
     */
    public boolean setCallbackResult(String callbackContext, JSONArray data) throws JSONException {
            // The reply object is expected at index 2 with a "selectedIndex" entry. The index is
            // stored without checking its range.
            Object selectedIndex = data.get(2);
            if ((!selectedIndex.equals(JSONObject.NULL) || selectedIndex instanceof JSONObject) && data.getJSONObject(2).has("selectedIndex")) {
                mSelectedIndex = data.getJSONObject(2).getInt("selectedIndex");
            }
            else {
                Logger.e(TAG, "Invalid parameter");
                return false;
            }
            // An unknown token makes getString throw JSONException, which propagates to the
            // caller.
            if (mCallbackContextLocks.getString(callbackContext).equals(JSONObject.NULL))
                return false;
            // The token is taken, so the wait ends and a second reply to it is refused.
            mCallbackContextLock.lock();
            try {
                ((Condition)mCallbackContextLocks.remove(callbackContext)).signal();
                Logger.i(TAG, "signaling callbackContext: "+callbackContext);
            } finally {
                mCallbackContextLock.unlock();
            }
            return true;
    }

    public static class PluginUserSelectionUIFactory extends UserSelectionUIFactory {
        /**
         * The same instance is always returned, so contexts added through
         * getUserSelectionUIInstance are seen by the UI the framework creates.
         */
        private final PluginUserSelectionUI mPluginUserSelectionInstance = new PluginUserSelectionUI();

        @Override
        public UserSelectionUI createUserSelectionUIInstance() {
            return mPluginUserSelectionInstance;
        }

        public PluginUserSelectionUI getUserSelectionUIInstance() {
            return mPluginUserSelectionInstance;
        }
    }
}
