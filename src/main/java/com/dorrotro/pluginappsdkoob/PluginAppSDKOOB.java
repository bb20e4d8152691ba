/*
 * Cordova plugin that links JS actions to the OOB SDK: execute routes each action name to a
 * method, and most methods answer with a kept callback carrying a JSON object built by
 * resultConverter. setProtocol and initializeOOB put an AppSDK2 for the chosen protocol on the
 * OobReceiver singleton and persist the protocol; initializeOOB also sets the default config,
 * reads the endpoints and registers this plugin as configuration and start listener.
 * createScannerFragment hands a scanner fragment to ScanQRCode and starts ScanQRCodeFragment. The
 * SDK callbacks then post to the main thread, write nnlConfig.json, close that activity and notify
 * the callbacks JS registered earlier. getNNLConfig and resetNNLConfig read or delete that file.
 */
package com.dorrotro.pluginappsdkoob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.oobsdk.IScannerStateChangeListener;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.oobsdk.OobReceiver.MessageType;
import com.dorrotro.android.client.oobsdk.ScannerFragmentHelper;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginAppSDKOOB extends CordovaPlugin implements OobReceiver.ConfigurationListener, OobReceiver.IStartListener
{
	
	/**
	 * Used both to start the scanner activity and to close it again through finishActivity in
	 * configurationDidSave and onStart.
	 */
	static final int SCAN_ACTIVITY_REQ_CODE = 1;
	/**
	 * Lives in the app's internal files directory; updateConfig writes it, getConfig reads it and
	 * resetConfig deletes it.
	 */
	final static String CONFIG_FILE_NAME = "nnlConfig.json";
	/**
	 * CordovaApplication.onCreate reads this key from the same package-named preferences file.
	 */
	public static final String PROTOCOL_KEY = "protocol";
  public static final String TAG = PluginAppSDKOOB.class.getSimpleName();
	/**
	 * Stored without any reply; configurationDidSave and configurationWasIncorrect send on it
	 * later with keepCallback, so it can fire many times.
	 */
	private CallbackContext mConfigurationCallback;
	private CallbackContext mOobDataReceivedCallback;
	/**
	 * Static so CordovaApplication's start listener can park a message here; it is consumed once
	 * JS registers its data callback.
	 */
	static String mOobPushMessage;
	
	@Override
	public void initialize (CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		Logger.v (TAG, "Init PluginAppSDKOOB");
	}

	@Override
	public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		Logger.v (TAG, "PluginAppSDKOOB received: " + action);
		
		// Known actions return true to tell Cordova they were handled; an unknown name returns
		// false, which Cordova reports back to JS as an invalid action.
		switch (action)
		{
			case "setConfigurationCallback":
				mConfigurationCallback = callbackContext;
				
				return true;
				
			case "setProtocol":
				setProtocol(args.getString(0), callbackContext);
				return true;
				
			case "closeApp":
				closeApp();
				return true;
				
			case "initializeOOB":
				// args[0] is the default config string and args[1] the protocol name; a missing
				// argument makes getString throw a JSONException, which leaves execute.
				initializeOOB(args.getString(0), args.getString(1), callbackContext);
				return true;
								
			case "createScannerFragment":
				createScannerFragment(callbackContext);
				return true;
				
			case "getNNLConfig":
				getConfig(callbackContext, CONFIG_FILE_NAME);
				return true;
								
			case "resetNNLConfig":
				resetConfig(callbackContext, CONFIG_FILE_NAME);
				return true;
				
			case "setOobDataReceivedCallback":
				mOobDataReceivedCallback = callbackContext;
				// Replays a message parked by CordovaApplication; the activity is null because
				// that listener already finished it, and clearing the field keeps the message from
				// being delivered twice.
				if (mOobPushMessage != null) {
					onStart(null, MessageType.OOB_PUSH_NOTIFICATION, mOobPushMessage);
					mOobPushMessage = null;
				}
				
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * finishAffinity closes the task's activities, then System.exit ends the whole process.
	 */
	private void closeApp() {
		Activity activity = this.cordova.getActivity();
		activity.finishAffinity();
		// exit the app completely
		System.exit(0);
	}
	
	/**
	 * Matching ignores case; any other name throws, which setProtocol and initializeOOB catch and
	 * report as FAILURE.
	 */
	private ProtocolType stringToProtocolType(String protocol)
	{
		if ("fido2".equalsIgnoreCase(protocol))
			return ProtocolType.FIDO2;
		else if ("uaf".equalsIgnoreCase(protocol))
			return ProtocolType.UAF;
		else
			throw new IllegalArgumentException("Unexpected protocol " + protocol);
	}
	
	
	/**
	 * Stores the raw string, so "UAF" stays "UAF"; CordovaApplication compares it ignoring case,
	 * and apply writes in the background.
	 */
	private void storeProtocol (String protocol)
	{
		Activity activity = this.cordova.getActivity();
		Context context = activity.getApplicationContext();
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		sharedPrefs.edit().putString(PROTOCOL_KEY, protocol).apply();
	}
	
	private void setProtocol(String protocol, final CallbackContext callback) {
		
		try {
			// The name is parsed before storeProtocol runs, so an unknown protocol leaves the
			// stored preference unchanged and JS gets ERROR with the exception text.
			initOobReceiver(protocol);

			JSONObject callbackResult = resultConverter("setProtocol", ResultType.SUCCESS, null);
			Logger.i(TAG, ResultType.SUCCESS.toString());
			returnPluginResult(callback, PluginResult.Status.OK, callbackResult);
		} catch (Exception e) {
			Logger.e(TAG, "Exception in setOOBProtocolType: ", e);
			JSONObject callbackResult = resultConverter("setProtocol", ResultType.FAILURE, e.toString());
			returnPluginResult(callback, PluginResult.Status.ERROR, callbackResult);
		}
	}

	/**
	 * A missing file (FileNotFoundException is an IOException) and content that isn't JSON both
	 * end in the error reply; unlike most actions it answers with a plain string, not a
	 * resultConverter object.
	 */
	private void getConfig (final CallbackContext callback, String configFileName)
	{
		String result = null;
		JSONObject config = null;
		Context ctx = this.cordova.getActivity().getApplicationContext();
		String fileName = ctx.getFilesDir().getAbsolutePath() + "/" + configFileName;
		
		File configFile = new File(fileName);
		FileInputStream configInputStream = null;
		try
		{
			configInputStream = new FileInputStream(configFile);
			result = convertStreamToString(configInputStream);
			config = new JSONObject(result);
		}
		catch (IOException e)
		{
			Logger.e(TAG, "Error while loading file " + fileName);
		}
		catch (JSONException e)
		{
			Logger.e(TAG, "Config file content is not in JSON format", e);
		}
		finally
		{
			if (configInputStream != null) {
				try {
					configInputStream.close();
				} catch (IOException e) {
					Logger.e(TAG, "Error while closing configuration file", e);
				}
			}
		}
		if (config != null) {
			callback.success(config.toString());
		}
		else {
			callback.error("no config info found in the native app");
		}	
	}

	/**
	 * A file that does not exist counts as success; only a failed delete reports ERROR.
	 */
	private void resetConfig (final CallbackContext callback, String configFileName)
	{
		Context ctx = this.cordova.getActivity().getApplicationContext();
		String fileName = ctx.getFilesDir().getAbsolutePath() + "/" + configFileName;
		
		File configFile = new File(fileName);
		if (configFile.exists())
		{
			boolean result = configFile.delete();
			if (result == false)
			{
				Logger.e(TAG, "Unable to delete file " + configFileName);
				JSONObject callbackResult = resultConverter("resetConfig", ResultType.FAILURE, null);
				returnPluginResult(callback, PluginResult.Status.ERROR, callbackResult);
				return;
			}
		}
		
		JSONObject callbackResult = resultConverter("resetConfig", ResultType.SUCCESS, null);		
		returnPluginResult(callback, PluginResult.Status.OK, callbackResult);
	}

	/**
	 * Each line is re-joined with "\n" and a trailing newline is added, which does not affect JSON
	 * parsing.
	 */
	private String convertStreamToString (final InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader (new InputStreamReader(is, Charsets.utf8Charset));
		StringBuilder sb = new StringBuilder();
		
		String line;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Each call puts a new AppSDK2 on the singleton in place of the previous one; the protocol is
	 * stored only after parsing and SDK creation succeed.
	 */
	private OobReceiver initOobReceiver(String protocol) {
		final OobReceiver oobReceiver = OobReceiver.instance();
		AppSDK2 appSDK2 =  new AppSDK2(this.cordova.getActivity().getApplicationContext())
				.addAppSDK(AppSDKFactory.createInstance(stringToProtocolType(protocol), this.cordova.getActivity().getApplicationContext()));
		oobReceiver.setAppSDK2(appSDK2);
		
		storeProtocol(protocol);
		
		return oobReceiver;
	}
	
	private void initializeOOB (final String defaultConfig, final String oobProtocol, final CallbackContext callback)
	{
		try {
			final OobReceiver oobReceiver = initOobReceiver(oobProtocol);
			
			oobReceiver.setDefaultConfig(this.cordova.getContext(), defaultConfig);
			JsonObject customConfig = oobReceiver.getCustomConfig(this.cordova.getContext());
			
			// Gson's get returns null for an absent key, so a custom config without "reg_endpoint"
			// or "auth_endpoint" throws here and is reported as FAILURE.
			String reg_endpoint = customConfig.get("reg_endpoint").getAsString();
			String auth_endpoint = customConfig.get("auth_endpoint").getAsString();
			oobReceiver.setURLs(reg_endpoint, auth_endpoint);
			
			// From here on this plugin replaces CordovaApplication's start listener.
			oobReceiver.setConfigurationListener(this);
			oobReceiver.setStartListener(this);
			
			JSONObject callbackResult = resultConverter("initializeOOB", ResultType.SUCCESS, null);
			Logger.i(TAG, ResultType.SUCCESS.toString());
			returnPluginResult(callback, PluginResult.Status.OK, callbackResult);
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Problem in initializeOOB: ", e);
			JSONObject callbackResult = resultConverter("initializeOOB", ResultType.FAILURE, e.toString());
			returnPluginResult(callback, PluginResult.Status.ERROR, callbackResult);
		}
	}
	
	private void createScannerFragment (final CallbackContext callback)
	{
		// Runs on the UI thread; only an exception sends a reply here, and success is reported
		// later through the configuration or data callbacks.
		cordova.getActivity().runOnUiThread(() -> {
			try {
				IScannerStateChangeListener l = new IScannerStateChangeListener() {
					@Override
					public void switchOn() {}
					
					@Override
					public void switchOff() {
						// Finishes the Cordova host activity when the scanner reports it switched
						// off.
						PluginAppSDKOOB.this.cordova.getActivity().finish();
					}
				};
				
				Fragment scannerFragment = ScannerFragmentHelper.getScannerFragment(PluginAppSDKOOB.this.cordova.getContext(), l);
				// Keeps the fragment instance when its activity is recreated, for example on
				// rotation.
				scannerFragment.setRetainInstance(true);
				// Static hand-off, read back by ScanQRCodeFragment when it adds the fragment to
				// its layout.
				ScanQRCode.setScanCodeFragment(scannerFragment);
				Logger.i(TAG, "Success at createScannerFragment, creating new Intent");

				Context context = cordova.getActivity().getApplicationContext();
				Intent intent = new Intent(context, ScanQRCodeFragment.class);
				// Passing this plugin sends the activity result back to it; the request code
				// matches the later finishActivity calls.
				cordova.startActivityForResult(PluginAppSDKOOB.this, intent, SCAN_ACTIVITY_REQ_CODE);
			}
			catch (Exception e) 
			{
				Logger.e(TAG, "Problem in createScannerFragment: ", e);
				JSONObject callbackResult = resultConverter("createScannerFragment", ResultType.FAILURE, e.toString());
				returnPluginResult(callback, PluginResult.Status.ERROR, callbackResult);
			}
		});
	}

	private void returnPluginResult (final CallbackContext callback, PluginResult.Status status, String msg)
	{
		PluginResult res = new PluginResult(status, msg);
		// Keeping the callback lets the same JS callback receive further results; with a null
		// callback the result is dropped.
		res.setKeepCallback(true);
		if (callback != null)
			callback.sendPluginResult(res);
	}
	
	private void returnPluginResult (final CallbackContext callback, PluginResult.Status status, JSONObject jsonObj)
	{
		PluginResult res = new PluginResult(status, jsonObj);
		res.setKeepCallback(true);
		if (callback != null)
			callback.sendPluginResult(res);
	}
	
	/**
	 * Always puts four keys; for example ("resetConfig", SUCCESS, null) gives method
	 * "resetConfig", resultType SUCCESS's text, exception "" and result "".
	 */
	private JSONObject resultConverter (String methodName, ResultType resultType, String exceptionString)
	{
		JSONObject pluginOutput = new JSONObject();

		try
		{
			pluginOutput.put("method", methodName);
			pluginOutput.put("resultType", resultType.toString());
			if (exceptionString == null) {
				pluginOutput.put("exception", "");
			} else {
				pluginOutput.put("exception", exceptionString);
			}
			pluginOutput.put("result", "");
		} catch (JSONException e) {
			Logger.e (TAG, "Problem in " + methodName, e);
		}
		Logger.i(TAG, pluginOutput.toString());		

		return pluginOutput;
	}

	@Override public void configurationDidSave ()
	{
		// Writes the config file before closing the scanner and notifying JS, so a following
		// getNNLConfig sees the new data. JS is told only once it set its configuration callback.
		new Handler(Looper.getMainLooper()).post(() -> {
			// The singleton's custom config is written to the file and also sent as a string to
			// JS.
			OobReceiver oobReceiver = OobReceiver.instance();
			JsonObject customConfig = oobReceiver.getCustomConfig(cordova.getContext());
			updateConfig(customConfig);
			cordova.getActivity().finishActivity(SCAN_ACTIVITY_REQ_CODE);
			
			PluginResult res = new PluginResult(PluginResult.Status.OK, customConfig.toString());
			res.setKeepCallback(true);
			if (mConfigurationCallback != null)
				mConfigurationCallback.sendPluginResult(res);
		});
	}
	
	@Override public void configurationWasIncorrect ()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			// Error result with no message, for JS once it set its configuration callback.
			PluginResult res = new PluginResult(PluginResult.Status.ERROR, (String)null);
			res.setKeepCallback(true);
			if (mConfigurationCallback != null)
				mConfigurationCallback.sendPluginResult(res);
		});
	}
	
	/**
	 * FileOutputStream truncates, so the file is replaced whole; errors are only logged, so
	 * configurationDidSave still closes the scanner and notifies JS.
	 */
	private void updateConfig (JsonObject config)
	{
		final File filesDir = this.cordova.getContext().getFilesDir();
		try (FileOutputStream fos = new FileOutputStream(filesDir.getAbsolutePath()
				+ "/" + CONFIG_FILE_NAME);
			 OutputStreamWriter writer = new OutputStreamWriter(fos,
					 Charsets.utf8Charset))
		{
			Logger.i(TAG, "Importing config data");
			writer.write(config.toString());
			Logger.i(TAG, "Config data imported");
		}
		catch (FileNotFoundException e)
		{
			Logger.e(TAG, "External preferences file not found", e);
		}
		catch (IOException e)
		{
			Logger.e(TAG, "External preferences file could not be imported", e);
		}
	}


	@Override
	public boolean onStart (Activity activity, MessageType messageType, String oobPushMessage)
	{
		// With no data callback registered yet, nothing is sent or stored here.
		if (mOobDataReceivedCallback != null) {
			new Handler(Looper.getMainLooper()).post(() -> {
				List<PluginResult> results = new ArrayList<PluginResult>();
				results.add(new PluginResult(PluginResult.Status.OK, oobPushMessage));
				// A multipart result: first the message, then true when it arrived as a push
				// notification and false for any other MessageType.
				results.add(new PluginResult(PluginResult.Status.OK, MessageType.OOB_PUSH_NOTIFICATION.equals(messageType)));
				PluginResult res = new PluginResult(PluginResult.Status.OK, results);
				
				res.setKeepCallback(true);
				mOobDataReceivedCallback.sendPluginResult(res);
				// Closes the scanner activity if it is open; the SDK's activity is finished too,
				// except when replayed from execute with null.
				cordova.getActivity().finishActivity(SCAN_ACTIVITY_REQ_CODE);
				if (activity != null) {
					activity.finish();
				}
			});	
		}
		return false;
	}

}
