/*
 * Bridges Cordova JavaScript actions to AppSDKPlus registration, authentication, transaction and
 * registration-management calls. execute checks that initialize has succeeded, then dispatches by
 * action name. Most handlers hand a lambda to runInAsyncTask, which runs it on a pool thread and
 * turns its JSONObject or exception into a {method, resultType, exception, result} reply sent with
 * keepCallback. initializeAppSDKPlus either replaces the single mAppSDK or appends to
 * mAppSDKArray, and later calls choose between them through args[0]. The QR session is shared by
 * getQRCodeForReg, waitForResult and cancelWait, and PUBLIC_CALLBACKS links manageRegistrations to
 * onActivityResult.
 */
package com.dorrotro.pluginappsdkplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AuthType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.QRCodeSession;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.extensions.ExtensionList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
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

public class PluginAppSDKPlus extends CordovaPlugin {
	/**
	 * Set in initialize and passed to startActivityForResult, so Cordova delivers the management
	 * activity's result to this instance's onActivityResult.
	 */
	private static PluginAppSDKPlus mPluginAppSDKPlus;
	public static final String TAG = "Plugin App SDKPlus";  // for logging

	/**
	 * Instance created by the positional form of initialize; getAppSDKPlusInstance returns it when
	 * args[0] is null.
	 */
	private AppSDKPlus mAppSDK = null;
	/**
	 * Instances created by the object form of initialize; JavaScript gets back a list index and
	 * passes it as args[0] to select one.
	 */
	private final List<AppSDKPlus> mAppSDKArray = new ArrayList<>();
	/**
	 * Becomes true after the first successful initialize; a failed initialize leaves it unchanged.
	 */
	boolean initialized = false;
	IAppSDK appSdk;

	private int duration;  // Toast duration
	
	/**
	 * Work unit for runInAsyncTask: a null return becomes a success reply with an empty result, a
	 * JSONObject becomes the reply's "result", and a thrown exception becomes an error reply.
	 */
	private interface IrunInAsyncTask {
		JSONObject run(Activity activity) throws JSONException;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Logger.v(TAG, "Init PluginAppSDKPlus");
		mPluginAppSDKPlus = this;
	}

	/**
	 * Returns true for every known action even when its work is still running, because answers
	 * arrive later through callbackContext; only an unknown action returns false.
	 */
	@Override
		public boolean execute(final String action, JSONArray args,
				CallbackContext callbackContext) throws JSONException {
			// this is where the main action happens for each action

			duration = Toast.LENGTH_SHORT;

			Logger.v(TAG, "PluginAppSDKPlus received: " + action
					+ " , plugin initialized = " + initialized);

			// if not initialized and action is not initialize, return error
			if (!initialized && !action.equals("initialize")) {
				// return "Plugin not initialized" message and fail
				returnPluginResult(callbackContext, PluginResult.Status.ERROR, "Plugin not initialized");
				// This error is a plain string, not the method/resultType object that other
				// results carry. The action was answered, so Cordova adds no error of its own.
				return true;
			}

			// Catches only what a handler throws before it hands off to a thread, for example a
			// missing args[1] in clearLocalRegistrations; failures inside async tasks are answered
			// by runInAsyncTask.
			try {
				switch(action) {
					case "showToast":
						showToast(args, callbackContext);
						break;
					case "initialize":
						initializeAppSDKPlus(action, args, callbackContext);
						break;
					case "setSessionKeys":
						setSessionKeys(action, args, callbackContext);
						break;
					case "checkRegPossible":
						checkRegPossible(action, args, callbackContext);
						break;
					case "doRegister":
						doRegister(action, args, callbackContext);
						break;
					case "checkAuthPossible":
						checkAuthPossible(action, args, callbackContext);
						break;
					case "checkAuthPossibleLocal":
						checkAuthPossibleLocal(action, args, callbackContext);
						break;
					case "authenticate":
						authenticate(action, args, callbackContext);
						break;
					case "checkTransPossible":
						checkTransPossible(action, args, callbackContext);
						break;
					case "transact":
						transact(action, args, callbackContext);
						break;
					case "setExtensions":
						setExtensions(action, args, callbackContext);
						break;
					case "manageRegistrations":
						manageRegistrations(action, args, callbackContext);
						break;
					case "getRegistrations":
						getRegistrations(action, args, callbackContext);
						break;
					case "deleteRegistration":
						deleteRegistration(action, args, callbackContext);
						break;
					case "clearLocalRegistrations":
						clearLocalRegistrations(action, args, callbackContext);
						break;
					case "getDeviceId":
						getDeviceId(action, args, callbackContext);
						break;
					case "getQRCodeForReg":
						getQRCodeForReg(action, args, callbackContext);
						break;
					case "waitForResult":
						waitForResult(action, callbackContext);
						break;
					case "cancelWait":
						cancelWait(action, callbackContext);
						break;
					case "discover":
						discover(action, args, callbackContext);
						break;
					default:
						// Returning false lets Cordova answer the call with its own invalid-action
						// error.
						return false;
				}
			}
			catch(Exception e) {
				returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(action, ResultType.FAILURE, e.toString()));
			}
			return true;
		}

	/**
	 * Uses THREAD_POOL_EXECUTOR rather than the serial executor, so a blocking call such as
	 * waitForResult does not hold back later actions like cancelWait. The activity is read once
	 * when the task is submitted and handed to the work function.
	 */
	private void runInAsyncTask(final String method,
			final CallbackContext callbackContext,
			final IrunInAsyncTask function) {

		Logger.i(TAG, "Performing " + method);

		new AsyncTask<Activity, Void, Void>() {
			@Override
			protected Void doInBackground(Activity... params) {
				try {
					// run the function
					JSONObject result = function.run(params[0]);

					Logger.i(TAG, ResultType.SUCCESS.toString());
					if (result == null) {
						// A null result yields "result": "" instead of an object.
						returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS));
					}
					else {
						returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS, "", result));
					}
				}
				catch (AppSDKException e) {
					Logger.e(TAG, "Problem in " + method, e);
					// AppSDKException carries its own ResultType, which is passed on so JavaScript
					// sees the SDK's specific outcome rather than a generic FAILURE.
					returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, e.getResultType(), e.toString()));
				}
				catch(Exception e) {
					Logger.e(TAG, "Problem in " + method, e);
					returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, e.toString()));
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cordova.getActivity());

	}

	/**
	 * Accepts two argument forms. Object form: args[0] is an object with protocol, regServerURL,
	 * authServerURL, useRemoteClient and serverAdapter; the new instance is appended to
	 * mAppSDKArray and its index returned. Positional form: args[0..3] are those strings in that
	 * order, the protocol stays UAF, and the instance replaces mAppSDK with an empty result
	 * object.
	 */
	private void initializeAppSDKPlus(String method, JSONArray args, final CallbackContext callbackContext) {
		// 0 means the object form, 1 the positional form; it picks where the new instance is
		// stored.
		int api = 0;
		try {

			String regServerURL, authServerURL, useRemoteClient, serverAdapter;
			ProtocolType protocolType = ProtocolType.UAF;
			// args.get(0) throws on an empty array, which lands in the catch below as a FAILURE
			// reply.
			if(!JSONObject.NULL.equals(args.get(0)) && (args.get(0) instanceof JSONObject)) {
				JSONObject jsonObject = args.getJSONObject(0);
				protocolType = protocolTypeConverter(jsonObject.getString("protocol"));
				// JSONObject.get throws when a key is absent, so in the object form every key must
				// exist, though its value may be null.
				regServerURL = getAsString(jsonObject.get("regServerURL"));
				authServerURL = getAsString(jsonObject.get("authServerURL"));
				useRemoteClient = getAsString(jsonObject.get("useRemoteClient"));
				serverAdapter = getAsString(jsonObject.get("serverAdapter"));
			} else {
				api = 1;
				// getAsString keeps only strings and integers, so a boolean true for
				// useRemoteClient becomes null and remote mode stays off.
				regServerURL = getAsString(args.get(0));
				authServerURL = getAsString(args.get(1));
				useRemoteClient = getAsString(args.get(2));
				serverAdapter = getAsString(args.get(3));
			}

			// Only regServerURL is required; a null authServerURL is passed to the config
			// unchanged.
			if(regServerURL == null) {
				returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, "Undefined/null parameter received."));
				return;
			}

			Context applicationContext = cordova.getActivity().getApplicationContext();

			// Create the AppSdkPlusSession via the AppSdkPlusConfig
			String authSessionJsonSource = "JSON";
			List<String> authSessionKeys = null;

                      
      // Maps the adapter name to 0..3 with exact, case-sensitive matches; anything else leaves -1.
      int serverAdapterENUM = -1; //start from invalid
      if (serverAdapter != null) {
      	switch(serverAdapter) {
          case "OIDC_PING":
              serverAdapterENUM = 0;
              break;
          case "OIDC_MITREid":
              serverAdapterENUM = 1;
              break;
          case "OIDC_OpenAM":
              serverAdapterENUM = 2;
              break;
          case "JSON_NNL":
              serverAdapterENUM = 3;
              break;
      	}
      }

			// Each OIDC adapter sets the token field names that become the instance's session keys
			// and the AuthType name used as the session JSON source; value 3 matches no branch and
			// keeps the defaults.
			if (serverAdapterENUM == 0) {
				authSessionKeys = Arrays.asList("id_token", "state");
				authSessionJsonSource = AuthType.PING.name();
			} else if (serverAdapterENUM == 1) {
				authSessionKeys = Arrays.asList("id_token", "state", "sessionKey");
				authSessionJsonSource = AuthType.MITREID.name();
			} else if (serverAdapterENUM == 2) {
				authSessionKeys = Arrays.asList("id_token", "access_token", "iPlanetDirectoryPro");
				authSessionJsonSource = AuthType.OPENAM.name();
			}

			// A separate IAppSDK for the same protocol is created and initialized here and kept in
			// appSdk.
			appSdk = AppSDKFactory.createInstance(protocolType, cordova.getActivity().getApplicationContext());
			appSdk.init(cordova.getActivity().getApplicationContext());

			AppSdkPlusConfig config = new AppSdkPlusConfig(regServerURL, authServerURL, authSessionJsonSource, true);

			// Only the exact string "true" enables remote mode; "TRUE" gives false.
			config.setRemote("true".equals(useRemoteClient));
			config.setProtocolType(protocolType);

			AppSDKPlus appSDKPlus = new AppSDKPlus(config, applicationContext);
			appSDKPlus.setSessionKeys(authSessionKeys);

			// Stays empty in the positional form, so the reply's "result" is {}.
			JSONObject idx = new JSONObject();
			if (api == 1) {
				mAppSDK = appSDKPlus;
			} else {
				mAppSDKArray.add(appSDKPlus);
				// JavaScript passes this number back as args[0] to address this instance in later
				// calls.
				idx.put("index", mAppSDKArray.indexOf(appSDKPlus));
			}

			initialized = true;
			Logger.i(TAG, ResultType.SUCCESS.toString());
			returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS, "", idx));
		}
		catch(Exception e) {
			Logger.e(TAG, "Problem in " + method, e);
			returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, e.toString()));
		}
	}

	/**
	 * A non-null args[0] must be an integer index into mAppSDKArray; a non-numeric value throws
	 * JSONException and an out-of-range one throws IndexOutOfBoundsException, both reported as
	 * errors by the caller. A null args[0] selects mAppSDK, which is null if only the object form
	 * was used, so the following call fails.
	 */
	private AppSDKPlus getAppSDKPlusInstance(JSONArray args) throws JSONException {
		if(!JSONObject.NULL.equals(args.get(0))) {
			return mAppSDKArray.get(args.getInt(0));
		} else {
			return mAppSDK;
		}
	}

	/**
	 * Runs on the calling thread and replaces the instance's session keys with the strings in
	 * args[1], in order.
	 */
	private void setSessionKeys(final String method, final JSONArray args, final CallbackContext callbackContext) {
		try {
			JSONArray sessionKeys = args.getJSONArray(1);
			Logger.i(TAG, method + " received: " + sessionKeys);
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < sessionKeys.length(); i++) {
				Logger.i(TAG, method + " extracting: " + sessionKeys.getString(i));
				keys.add(sessionKeys.getString(i));
			}
			AppSDKPlus appSDKPlus = getAppSDKPlusInstance(args);
			appSDKPlus.setSessionKeys(keys);

			returnPluginResult(callbackContext, PluginResult.Status.OK, resultConverter(method, ResultType.SUCCESS));
		}
		catch(Exception e) {
			Logger.e(TAG, "Problem in " + method, e);
			returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, e.toString()));
		}
	}

	/**
	 * Reads args[0] instance, args[1] session or null, and optional args[2] operator extras;
	 * succeeds with no result data, and a refusal arrives as an exception.
	 */
	private void checkRegPossible(final String method, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			// The length check lets JavaScript omit args[2]; both an absent and a null value
			// select the overload without extras.
			if (args.length() > 2 && !JSONObject.NULL.equals(args.get(2))) {
				HashMap<String, String> operatorExtras = extrasConverter(args.getJSONObject(2));
				getAppSDKPlusInstance(args).checkRegPossible(activity, session, operatorExtras);
			}
			else {
				getAppSDKPlusInstance(args).checkRegPossible(activity, session);
			}

			return null;
		});
	}

	/**
	 * Same argument layout and extras handling as checkRegPossible, for authentication.
	 */
	private void checkAuthPossible(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			if (args.length() > 2 && !JSONObject.NULL.equals(args.get(2))) {
				HashMap<String, String> operatorExtras = extrasConverter(args.getJSONObject(2));
				getAppSDKPlusInstance(args).checkAuthPossible(activity, session, operatorExtras);
			}
			else {
				getAppSDKPlusInstance(args).checkAuthPossible(activity, session);
			}

			return null;
		});
	}

	/**
	 * Passes args[1] and args[2] as sessionKey and username; a value that is neither a string nor
	 * an integer reaches the SDK as null.
	 */
	private void checkAuthPossibleLocal(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			String sessionKey = getAsString(args.get(1));
			String username = getAsString(args.get(2));

			getAppSDKPlusInstance(args).checkAuthPossible(activity, sessionKey, username);

			return null;
		});
	}

	/**
	 * Unlike the checks above, one overload is always called and missing extras are passed as
	 * null; args[2] is the transaction comment.
	 */
	private void checkTransPossible(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			String txComment = getAsString(args.get(2));

			HashMap<String, String> operatorExtras = null;
			if (args.length() > 3 && !JSONObject.NULL.equals(args.get(3))) {
				operatorExtras = extrasConverter(args.getJSONObject(3));
			}

			getAppSDKPlusInstance(args).checkTransPossible(activity, session, txComment, operatorExtras);

			return null;
		});
	}

	/**
	 * Same argument layout as checkRegPossible; the returned AuthenticationData is converted into
	 * the reply's "result".
	 */
	private void doRegister(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			AuthenticationData authenticationData;
			if (args.length() > 2 && !JSONObject.NULL.equals(args.get(2))) {
				HashMap<String, String> operatorExtras = extrasConverter(args.getJSONObject(2));
				authenticationData = getAppSDKPlusInstance(args).register(activity, session, operatorExtras);
			}
			else {
				authenticationData = getAppSDKPlusInstance(args).register(activity, session);
			}
			// Kept in the static resultData so the latest register, authenticate or transact
			// result outlives the task. Each task answers with its own result, as tasks run at once.
			resultData = authenticationData;

			return authenticationDataJSONConverter(authenticationData);
		});
	}

	/**
	 * Same argument layout and overload choice as doRegister, for authentication.
	 */
	private void authenticate(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			AuthenticationData authenticationData;
			if (args.length() > 2 && !JSONObject.NULL.equals(args.get(2))) {
				HashMap<String, String> operatorExtras = extrasConverter(args.getJSONObject(2));
				authenticationData = getAppSDKPlusInstance(args).authenticate(activity, session, operatorExtras);
			}
			else {
				authenticationData = getAppSDKPlusInstance(args).authenticate(activity, session);
			}
			resultData = authenticationData;

			return authenticationDataJSONConverter(authenticationData);
		});
	}

	/**
	 * Same argument layout as checkTransPossible; the transaction's AuthenticationData becomes the
	 * reply's "result".
	 */
	private void transact(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			String txComment = getAsString(args.get(2));

			HashMap<String, String> operatorExtras = null;
			if (args.length() > 3 && !JSONObject.NULL.equals(args.get(3))) {
				operatorExtras = extrasConverter(args.getJSONObject(3));
			}
			AuthenticationData authenticationData = getAppSDKPlusInstance(args).transact(activity, session, txComment, operatorExtras);
			resultData = authenticationData;

			return authenticationDataJSONConverter(authenticationData);
		});
	}

	/**
	 * The callback is saved in PUBLIC_CALLBACKS and answered by onActivityResult when the
	 * management activity returns; a second call before then overwrites it, so only the latest
	 * callback gets that answer.
	 */
	private void manageRegistrations(final String method, final JSONArray args, final CallbackContext callbackContext) {
		// here: a special case because we need to display a fragment, thus send the order to UI thread

		PUBLIC_CALLBACKS = callbackContext;

		cordova.getActivity().runOnUiThread(()->
		{
			try {
				SessionData session = null;
				if (!JSONObject.NULL.equals(args.get(1))) {
					session = sessionDataConverter(args.getJSONObject(1));
				}

				Fragment managementFragment = getAppSDKPlusInstance(args).manageRegistrations(cordova.getActivity(), session);
				// Keeps the fragment instance across configuration changes of the activity that
				// hosts it.
				managementFragment.setRetainInstance(true);
				// The fragment is handed over through a static setter because an Intent cannot
				// carry it to ManagementActivity.
				Management.setManagementFragment(managementFragment);
				Logger.i(TAG, "Success at " + method + ", creating new Intent");
				Context applicationContext = cordova.getActivity().getApplicationContext();
				Intent myIntent = new Intent(applicationContext, ManagementActivity.class);
				// Request code 1 is what onActivityResult checks to answer manageRegistrations.
				cordova.startActivityForResult(mPluginAppSDKPlus, myIntent, 1);
			} catch(Exception e) {
				Logger.e(TAG, "Problem in " + method, e);
				returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, e.toString()));
			}
		});
	}

	/**
	 * args[2] must be present, though it may be null, because it is read without a length check;
	 * the registrations array is wrapped under "registrations".
	 */
	private void getRegistrations(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			HashMap<String, String> operatorExtras = null;
			if (!JSONObject.NULL.equals(args.get(2))) {
				operatorExtras = extrasConverter(args.getJSONObject(2));
			}
			JSONArray regData = getAppSDKPlusInstance(args).getRegistrations(activity, session, operatorExtras);
			JSONObject jsonRegData = new JSONObject();
			jsonRegData.put("registrations", regData);

			return jsonRegData;
		});
	}


	/**
	 * args[2] is the app ID and args[3] the extras; both positions must exist because they are
	 * read without a length check.
	 */
	private void deleteRegistration(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			String appID = getAsString(args.get(2));

			HashMap<String, String> operatorExtras = null;
			if (!JSONObject.NULL.equals(args.get(3))) {
				operatorExtras = extrasConverter(args.getJSONObject(3));
			}
			getAppSDKPlusInstance(args).deleteRegistration(activity, session, appID, operatorExtras);

			return null;
		});
	}

	/**
	 * The app ID is checked on the calling thread, so a null or non-string value is refused before
	 * any task starts.
	 */
	private void clearLocalRegistrations(final String method, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

		String appID = getAsString(args.get(1));

		if (appID == null) {
			returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter(method, ResultType.FAILURE, "Undefined/null parameter received."));
			return;
		}

		runInAsyncTask(method, callbackContext, (activity) -> {

			getAppSDKPlusInstance(args).clearLocalRegistrations(activity, appID);

			return null;
		});
	}

	/**
	 * Replies with {"deviceID": ...} in the result.
	 */
	private void getDeviceId(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			JSONObject result = new JSONObject();
			result.put("deviceID", getAppSDKPlusInstance(args).getDeviceId());

			return result;
		});
	}

	/**
	 * Encodes the session's bitmap as PNG, for which the quality value 100 is ignored, and returns
	 * it as a data URL under "qrImage".
	 */
	private void getQRCodeForReg(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			JSONObject response = new JSONObject();

			SessionData session = null;
			if (!JSONObject.NULL.equals(args.get(1))) {
				session = sessionDataConverter(args.getJSONObject(1));
			}

			// Replaced only once the new session exists, so a waitForResult or cancelWait running
			// while the request is in flight still finds the earlier session.
			QRCodeSession qrCodeSession = getAppSDKPlusInstance(args).getQRCodeForReg(session, null);
			mQRCodeSession = qrCodeSession;

			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			Bitmap bitmap = qrCodeSession.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);

			byte[] imageBytes = imageStream.toByteArray();
			String imageBase64 = "data:image/png;base64, " + Base64.encodeToString(imageBytes, Base64.NO_WRAP);

			response.put("qrImage", imageBase64);

			return response;
		});
	}

	/**
	 * Blocks a pool thread until the session from the latest getQRCodeForReg finishes; before any
	 * such call mQRCodeSession is null and the reply is a FAILURE. Pending notifications produce
	 * no callback.
	 */
	private void waitForResult(final String method, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			mQRCodeSession.waitForResult(new QRCodeSession.IOnQRPendingListener() {
				@Override
				public void onPending(JsonObject additionalInfo) {
					// TODO what to do here?
				}
			});

			return null;
		});
	}

	/**
	 * Runs on a different pool thread, so it can act while waitForResult is still blocked on the
	 * same session.
	 */
	private void cancelWait(final String method, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			mQRCodeSession.cancelWait();

			return null;
		});
	}

	/**
	 * Whatever discover returns becomes the reply's "result"; null gives an empty result.
	 */
	private void discover(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			AppSDKPlus appSDKPlus = getAppSDKPlusInstance(args);
			return appSDKPlus.discover(activity);
		});
	}

	/**
	 * args[1] is a JSON array converted into an ExtensionList before being set on the selected
	 * instance.
	 */
	private void setExtensions(final String method, final JSONArray args, final CallbackContext callbackContext) {

		runInAsyncTask(method, callbackContext, (activity) -> {

			AppSDKPlus appSDKPlus = getAppSDKPlusInstance(args);
			appSDKPlus.setExtensions(extensionListConverter(args.getJSONArray(1)));

			return null;
		});
	}

	/**
	 * Answers manageRegistrations with SUCCESS for request code 1 whatever resultCode the activity
	 * set.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// request code 1 is the management activity started by manageRegistrations
		if (requestCode == 1) {
			returnPluginResult(PUBLIC_CALLBACKS, PluginResult.Status.OK, resultConverter("manageRegistrations", ResultType.SUCCESS));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends a plugin result to the given callback, if any.
	 * keepCallback keeps the callback alive so it can be triggered multiple times
	 * @param callbackContext
	 * @param status
	 * @param result
	 */
	private void returnPluginResult(final CallbackContext callbackContext, PluginResult.Status status, String result) {

		// setup the result but it does not trigger a callback yet
		PluginResult pluginResult = new PluginResult(status, result);
		// callback stays alive
		pluginResult.setKeepCallback(true);

		// if there is a saved Callback from JS, then call it
		if (callbackContext != null) {
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Sends a plugin result to the given callback, if any.
	 * keepCallback keeps the callback alive so it can be triggered multiple times
	 * @param callbackContext
	 * @param status
	 * @param result
	 */
	private void returnPluginResult(final CallbackContext callbackContext, PluginResult.Status status, JSONObject result) {

		// setup the result but it does not trigger a callback yet
		PluginResult pluginResult = new PluginResult(status, result);
		// callback stays alive
		pluginResult.setKeepCallback(true);

		// if there is a saved Callback from JS, then call it
		if (callbackContext != null) {
			callbackContext.sendPluginResult(pluginResult);
		}
	}

	/**
	 * Builds the common reply shape with empty exception and result; a JSONException is only
	 * logged, so the reply may miss later keys.
	 */
	private JSONObject resultConverter(String method, ResultType type)
	{
		JSONObject reply = new JSONObject();
		try {
			reply.put("method", method);
			reply.put("resultType", type.toString());
			reply.put("exception", "");
			reply.put("result", "");
		}
		catch(JSONException e) {
			Logger.e(TAG, "Problem in " + method, e);
		}

		Logger.i(TAG, reply.toString());
		return reply;
	}

	/**
	 * Same shape as the two-argument form, with the exception text filled in.
	 */
	private JSONObject resultConverter(String method, ResultType type, String exception)
	{
		JSONObject reply = new JSONObject();
		try {
			reply.put("method", method);
			reply.put("resultType", type.toString());
			reply.put("exception", exception);
			reply.put("result", "");
		}
		catch(JSONException e) {
			Logger.e(TAG, "Problem in " + method, e);
		}

		Logger.i(TAG, reply.toString());
		return reply;
	}

	private JSONObject resultConverter(String method, ResultType type, String exception, JSONObject result)
	{
		JSONObject reply = new JSONObject();
		try {
			reply.put("method", method);
			reply.put("resultType", type.toString());
			reply.put("exception", exception);
			reply.put("result", result);
		}
		catch(JSONException e) {
			Logger.e(TAG, "Problem in " + method, e);
		}

		// the result may carry session tokens, so it is not logged
		Logger.i(TAG, "method: " + method + ", resultType: " + type);
		return reply;
	}

	/**
	 * Copies each key with its string value; on a JSONException the loop stops and the entries
	 * copied so far are returned.
	 */
	private HashMap<String, String> extrasConverter(JSONObject extrasObject)
	{
		HashMap<String, String> extrasMap = new HashMap<>();

		try {
			Logger.i(TAG, "extrasConverter, received: " + extrasObject.toString());

			Iterator<String> keys = extrasObject.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				String value = extrasObject.getString(key);
				extrasMap.put(key, value);
			}
		}
		catch(JSONException e) {
			Logger.e(TAG, "Problem in extrasConverter", e);
		}

		return extrasMap;
	}

	/**
	 * Returns null for an empty object, so {} from JavaScript acts like a null session; the
	 * SessionData is created only once a key is found.
	 */
	private SessionData sessionDataConverter(JSONObject sessionData)
	{
		SessionData sessionDataValue = null;

    try {
      Iterator<String> entries = sessionData.keys();
      while(entries.hasNext())
      {
          String key = entries.next();
         
          if(sessionDataValue == null) {
            sessionDataValue = new SessionData();
          }
          sessionDataValue.put(key, sessionData.getString(key));
      }
    } catch(JSONException e) {
    	Logger.e(TAG, "Problem in sessionDataConverter", e);
    }

		return sessionDataValue;
	}

	/**
	 * Gson reads the array untyped, so JSON objects become maps and numbers become doubles inside
	 * the list.
	 */
	private ExtensionList extensionListConverter(JSONArray extensionListJsonArray)
	{
		ArrayList extensions = new Gson().fromJson(extensionListJsonArray.toString(), ArrayList.class);
		return new ExtensionList(extensions);
	}

	/**
	 * Adds sessionData, profileData, additionalInfo and quickData only for fields that are
	 * non-null, so a reply may have none of them. additionalInfo is reparsed from its string form
	 * into an org.json object.
	 */
	private JSONObject authenticationDataJSONConverter(AuthenticationData resultData)
	{
		JSONObject resultDataJSONObject = new JSONObject();
		JSONObject sessionDataJSONObject = new JSONObject();
		try {
			//Session data
			if(resultData.sessionData != null) {
				Map<String,String> sessionDataMap = resultData.sessionData.getMap();
				for(String key: sessionDataMap.keySet()) {
					sessionDataJSONObject.put(key, sessionDataMap.get(key));
				}
				resultDataJSONObject.put("sessionData", sessionDataJSONObject);
			}
			//Profile data
			if(resultData.profileData != null) {
				Map<String,String> profileDataMap = resultData.profileData;
				JSONObject profileDataJSONObject = new JSONObject();
				for(String key: profileDataMap.keySet()) {
					profileDataJSONObject.put(key, profileDataMap.get(key));
				}
				resultDataJSONObject.put("profileData", profileDataJSONObject);
			}
			//Additional info
			if(resultData.additionalInfo != null) {
				resultDataJSONObject.put("additionalInfo", new JSONObject(resultData.additionalInfo.toString()));
			}
			// Quick data
			if (resultData.quickData != null) {
				resultDataJSONObject.put("quickData", resultData.quickData);
			}

		} catch(JSONException e) {
			Logger.e(TAG, "Problem in authenticationDataJSONConverter", e);
		}
		return resultDataJSONObject;
	}

	/**
	 * Matching is case-sensitive and any other value, including "FIDO2", falls back to UAF.
	 */
	private ProtocolType protocolTypeConverter(String protocol)
	{
		switch(protocol) {
			case "fido2":
				return ProtocolType.FIDO2;
			case "uaf":
			default:
				return ProtocolType.UAF;
		}
	}

	/**
	 * Runs on the calling thread; the text comes from args[0].
	 */
	private void showToast(JSONArray args, CallbackContext callbackContext) {
		try {
			Context applicationContext = cordova.getActivity().getApplicationContext();
			// Each execute call resets duration to Toast.LENGTH_SHORT. Success sends
			// no callback result, and only a missing text argument is reported.
			Toast.makeText(applicationContext, args.getString(0), duration).show();
		} catch(JSONException e) {
			returnPluginResult(callbackContext, PluginResult.Status.ERROR, resultConverter("showToast", ResultType.FAILURE, e.toString()));
		}
	}

	/**
	 * Converts strings and integers only; for example 42 becomes "42", while a double, boolean or
	 * JSONObject.NULL gives null.
	 */
	private String getAsString(Object object) {
		if(object instanceof String || object instanceof Integer) {
			return object.toString();
		}
		return null;
	}

	// Properties ----
	// the most recently used callback function (public)
	private CallbackContext PUBLIC_CALLBACKS = null;

	/**
	 * Shared by getQRCodeForReg, waitForResult and cancelWait, which run on pool threads. The
	 * latter two act on the session from the most recent successful getQRCodeForReg.
	 */
	private static volatile QRCodeSession mQRCodeSession;
	// the most recent successful results (for later use)
	static AuthenticationData resultData;

}
