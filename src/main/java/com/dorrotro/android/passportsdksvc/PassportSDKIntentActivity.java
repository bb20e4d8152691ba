/*
 * Runs one passport SDK request carried in an incoming Intent and returns its outcome as the
 * Activity result. onCreate registers the Activity with ActivityTracker under a new id, opens a
 * request in IntentQueue, and runs PassportAPIProcessorTask on the IntentQueue executor. The task
 * deserializes the JSON parameters, calls the matching AppSDKPlus operation, and packs any
 * session, profile or additional data plus the ResultType into a JSON reply. onPostExecute closes
 * the IntentQueue request and passes the reply Intent to ActivityTracker by id, not through an
 * Activity reference, which is why the id is saved and restored across recreation.
 */
package com.dorrotro.android.passportsdksvc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusJson;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ActivityTracker;
import com.dorrotro.android.client.utils.IntentQueue;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;

import org.json.JSONObject;

public class PassportSDKIntentActivity extends Activity {
    /**
     * Key names shared by the incoming Intent extra and the JSON reply; PASSPORT_SDK_PARAMS names
     * the extra that holds the request JSON.
     */
    public static final String INFO_LIST = "infoList";
    public static final String PASSPORT_SDK_PARAMS = "passportsdkparams";
    public static final String UAF_PROTOCOL_MESSAGE = "uafProtocolMessage";
    public static final String ADDITIONAL_DATA = "additionalData";
    public static final String SESSION_DATA = "sessionData";
    public static final String RESULT_TYPE = "ResultType";
    public static final String PROFILE_DATA = "profileData";
    private static final String LOG_TAG = PassportSDKIntentActivity.class.getSimpleName();
    /**
     * Key under which ActivityTracker knows this instance; a new one is generated on first
     * creation and the saved one is restored on recreation.
     */
    private int activityId;


    /**
     * Task run asynchronously to process the Intent received by this Activity.
     */
    private static class PassportAPIProcessorTask extends AsyncTask<ActivityProxy, Void, String> {
        /**
         * The task refers back to the Activity only through this id when delivering its result.
         */
        private final int activityId;

        PassportAPIProcessorTask(int activityId) {
            Logger.i(LOG_TAG, "PassportAPIProcessorTask: PassportAPIProcessorTask");
            this.activityId = activityId;
        }

        @Override
        protected String doInBackground(ActivityProxy... activityProxy) {
            String result = "";
            Logger.i(LOG_TAG, "PassportAPIProcessorTask: doInBackground");
            ActivityProxy act = activityProxy[0];
            AuthenticationData ad;

            // Attempt to grab parameters from Intent
            JSONObject jAdditionalOutput = new JSONObject();
            // Status starts as SUCCESS and changes only in the default branch or a catch block; it
            // goes into the reply either way, under RESULT_TYPE.
            ResultType status = ResultType.SUCCESS;
            Intent intent = act.getIntent();
            try {
                String params = intent.getStringExtra(PASSPORT_SDK_PARAMS);

                // The parameters may carry session data and keys, so only their size is logged
                Logger.i(LOG_TAG, String.format("Incoming passport JSON length: %d",
                        params == null ? 0 : params.length()));

                // Any exception here other than AppSDKException is caught below and reported as
                // FAILURE.
                AppSdkPlusJson deser = AppSdkPlusJson.deserialize(params);

                // A missing method is thrown as an AppSDKException so that it is reported as
                // PROTOCOL_ERROR rather than FAILURE.
                if (deser.method == null)
                    throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Unsupported method name provided");

                // The passport Intent always runs against the remote server:
                AppSDKPlus asdkp = new AppSDKPlus(new AppSdkPlusConfig(
                        deser.regServerURL,
                        deser.authServerURL,
                        deser.serverAdapter,
                        true).setRemote(true).setProtocolType(deser.protocolType),
                        act.getApplicationContext());
                // Session keys are passed to the SDK only when the request carries them.
                if (deser.sessionKeys != null) {
                    asdkp.setSessionKeys(deser.sessionKeys);
                }
                asdkp.setSendDiscoveryInfo(deser.sendDiscoveryInfo);

                // Dispatch uses the enum constant's position, so reordering the method enum's
                // constants changes which SDK call each request reaches; ordinals above 9 fall to
                // the default PROTOCOL_ERROR.
                switch (deser.method.ordinal()) {
                    case 0:
                        ad = asdkp.register(act, deser.sessionData, deser.extras);
                        // When ad or its session data is absent, the reply carries only the
                        // ResultType.
                        if (ad != null && ad.sessionData != null)
                            jAdditionalOutput.put(SESSION_DATA, new JSONObject(ad.sessionData.getMap()));
                        break;
                    case 1:
                        ad = asdkp.authenticate(act, deser.sessionData, deser.extras);
                        jAdditionalOutput.put(SESSION_DATA, new JSONObject(ad.sessionData.getMap()));
                        if (ad.profileData != null) {
                            jAdditionalOutput.put(PROFILE_DATA, new JSONObject(ad.profileData));
                        }
                        break;
                    case 2:
                        ad = asdkp.transact(act, deser.sessionData, deser.transactionID, deser.extras);
                        jAdditionalOutput.put(SESSION_DATA, new JSONObject(ad.sessionData.getMap()));
                        if (ad.profileData != null) {
                            jAdditionalOutput.put(PROFILE_DATA, new JSONObject(ad.profileData));
                        }
                        break;
                    case 3:
                        ad = asdkp.checkRegPossible(act, deser.sessionData, deser.extras);
                        if (ad != null && ad.additionalInfo != null)
                            jAdditionalOutput.put(ADDITIONAL_DATA, ad.additionalInfo);
                        break;
                    case 4:
                        // With an app ID URL, the check runs against that URL and policy instead
                        // of the session data and extras.
                        if (deser.appIDUrl == null) {
                            // For cases 4 to 8 the SDK return values are discarded, and the caller
                            // learns only the ResultType.
                            asdkp.checkAuthPossible(act, deser.sessionData, deser.extras);
                        } else {
                            asdkp.checkAuthPossible(act, deser.appIDUrl, deser.policy);
                        }
                        break;
                    case 5:
                        asdkp.checkTransPossible(act, deser.sessionData, deser.transactionID, deser.extras);
                        break;
                    case 6:
                        asdkp.deleteRegistration(act, deser.sessionData,
                                     deser.jsonRegAuthrInfo.getString("handle"), deser.extras);
                        break;
                    case 7:
                        asdkp.updateRegistration(act, deser.sessionData,
                                     deser.jsonRegAuthrInfo.getString("handle"), deser.regData, deser.extras);
                        break;
                    case 8:
                        asdkp.clearLocalRegistrations(act, deser.appIDUrl, deser.aaid);
                        break;
                    case 9:
                        // The boolean result is stored under ADDITIONAL_DATA, the same key that
                        // case 3 uses for its info.
                        jAdditionalOutput.put(ADDITIONAL_DATA, asdkp.hasPlatformAuthenticator(act));
                        break;
                    default:
                        status = ResultType.PROTOCOL_ERROR;
                }
            } catch (AppSDKException ex) {
                Logger.e(LOG_TAG, "Problem during passport message processing", ex);
                // The SDK's own ResultType is forwarded, so the caller sees the specific reason
                // for the failure.
                status = ex.getResultType();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, "Problem parsing passport message", ex);
                status = ResultType.FAILURE;
            }
            // Runs whether or not the request failed, so the reply carries a ResultType unless the
            // encoding itself throws.
            try {
                // Format assembled output into a JSON message for the UAF Client:
                JSONObject jsonObjectOutput = new JSONObject();
                jAdditionalOutput.put(RESULT_TYPE, status.toString());

                // The inner object is stored as a string, not as a nested object, so the reader
                // must parse uafProtocolMessage a second time; a failed request with no other
                // output gives an inner object that holds only the ResultType key.
                jsonObjectOutput.put(UAF_PROTOCOL_MESSAGE, jAdditionalOutput.toString());
                jsonObjectOutput.put(ADDITIONAL_DATA, "");

                result = jsonObjectOutput.toString();
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception during PassportAPIProcessorTask JSON encoding", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String msgStr) {
            super.onPostExecute(msgStr);
            Logger.i(LOG_TAG, "PassportAPIProcessorTask: onPostExecute");

            // Closes the request that onCreate opened with IntentQueue.startRequest; this runs on
            // the main thread after doInBackground returns.
            IntentQueue.finishRequest();

            Intent intent = new Intent();
            intent.putExtra("message", msgStr);
            intent.putExtra("componentName", "com.dorrotro.android.passport2");
            // errorCode is always the success code, and the operation's actual outcome travels
            // only in the ResultType inside message.
            intent.putExtra("errorCode", Outcome.SUCCESS.getUafErrorCode());
            intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");

            ActivityTracker.SetResultUpdater updater = new ActivityTracker.SetResultUpdater(Activity.RESULT_OK, intent);
            // The result goes to the tracker by id rather than being set on an Activity reference
            // held by the task.
            ActivityTracker.getActivityTracker().updateActivity(activityId, updater);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // The application was newly created (i.e. not recreated after it was destroyed by the OS),
            // so need to start processing this Intent:

            activityId = ActivityTracker.getActivityTracker().generateActivityId();
            // The instance is registered before the task starts, so the id is known to the tracker
            // before onPostExecute reports to it.
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);

            IntentQueue.startRequest();

            // create the AsyncTask object.
            PassportAPIProcessorTask processorTask = new PassportAPIProcessorTask(activityId);

            // Start AsyncTask on the IntentQueue executor to wrap this request
            processorTask.executeOnExecutor(IntentQueue.getExecutor(), ActivityProxy.createFromActivity(this));
        } else {
            // On recreation no new task is started; the instance only re-registers under the saved
            // id that the earlier task will report to.
            activityId = savedInstanceState.getInt("activityId");
            ActivityTracker.getActivityTracker().onCreateActivity(activityId, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Tells the tracker that the instance behind activityId is gone; the id itself survives
        // through onSaveInstanceState when the system recreates the Activity.
        ActivityTracker.getActivityTracker().onDestroyActivity(activityId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the activity Id so upon recreating the processing can be
        // continued from this point.
        outState.putInt("activityId", activityId);
    }


    /**
     * Because super is not called, a back press does not finish the Activity while the request
     * runs.
     */
    @Override
    public void onBackPressed() {
        // prevent the back button from canceling the Intent operation.
    }


}
