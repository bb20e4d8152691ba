/*
 * Keeps a single shared instance that stores the SDK configuration JSON in the OOBPreferences
 * shared preferences and holds the listeners, the FIDO client and the server URLs. Configuration
 * comes in through setDefaultConfig, which seeds or replaces the stored JSON, and through
 * processConfig, which accepts a JSON object only if its version matches the stored one.
 * getCustomConfig reads the stored JSON back. Each OOB message is handed to a newly built
 * OOBRequestProcessor, asynchronously from the UI thread through processMessage or synchronously
 * on a worker thread through processOob. Both paths use the URLs set by setURLs at call time. None
 * of the fields are synchronized.
 */
package com.dorrotro.android.client.oobsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.RestClientFactory;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

/**
 * This class allows to pass the configuration information and an out-of-band data obtained from the service provider
 * to the SDK for processing.
 * <p>
 * The configuration should be a valid JSON object containing a "version" element.
 * <p>
 * <em>Thread safety</em>
 * <p>
 * The static method in this class is thread-safe, while the non-static methods are generally <b>not</b>.
 * </p>
 */
@SuppressWarnings("unused")
public class OobReceiver {
	/**
	 * Shared preferences file used by getCustomConfig, processConfig and setDefaultConfig.
	 */
	public static final String OOB_PREFS = "OOBPreferences";
	/**
	 * Key holding the whole configuration as one raw JSON string; a missing entry is read as "{}".
	 */
	public static final String NNL_SDK_CONFIG = "nnl_sdk_config";
	public static final String OOB_EXTRAS_OPTIONS = "options";
	/**
	 * Member compared between the stored and the incoming configuration; processConfig reports a
	 * configuration without it as incorrect.
	 */
	public static final String VERSION = "version";
	public static final String OOB_EXTRAS_REMOTE = "remote";
	/**
	 * Entry of the params map passed to RestClientFactory.createRestClient; when it is absent, or
	 * the map is null, null is passed instead.
	 */
	public static final String OOB_EXTRAS_REST_FACTORY_PARAM = "oob_rest_factory_param";

	/**
	 * Key for push message extra data
	 */
	public static final String APPLINK_DATA = "link_data";
	/**
	 * Key for message data
	 */
	public static final String PROCESS_MESSAGE = "process_message";
	/**
	 * Key for message type extra data
	 */
	public static final String MESSAGE_TYPE = "message_type";

	/**
	 * Hosted service completion callback interface.
	 */
	public interface ICompletionListener {
		/**
		 * Notification on operation completion invoked on the main UI thread.
		 *
		 * @param activity  calling activity
		 * @param result    operation result
		 * @param refID     reference ID
		 * @param operation current operation
		 */
		@UiThread
		@Deprecated
		default void onComplete(Activity activity, ResultType result, String refID, AppSDK2.Operation operation) {
			// The proxy variant forwards here by default, so an implementation that keeps that
			// default must override this method, or the posted call throws on the main thread.
			throw new UnsupportedOperationException();
		}

		/**
		 * Notification on operation completion. By default forwards the notification to the activity variant
		 * on the main UI thread.
		 *
		 * @param activityProxy activity to which the listener is attached to
		 * @param result        operation result
		 * @param refID         reference ID
		 * @param operation     current operation
		 */
		@WorkerThread
		default void onComplete(ActivityProxy activityProxy, ResultType result, String refID, AppSDK2.Operation operation) {
			// The activity is fetched on the worker thread before posting, so the main-thread call
			// receives the instance captured here.
			Activity activity = activityProxy.getWorkerActivity();
			ICompletionListener self = this;
			// Posting to the main looper runs the activity variant on the UI thread, after this
			// method has already returned.
			new Handler(Looper.getMainLooper()).post(() -> self.notifyOnMainThread(activity, result, refID, operation));
		}

		/**
		 * Reached only through the post above, so it always runs on the main thread.
		 */
		@UiThread
		private void notifyOnMainThread(Activity activity, ResultType result, String refID, AppSDK2.Operation operation) {
			onComplete(activity, result, refID, operation);
		}
	}

	/**
	 * Types of supported messages for activity start notification
	 */
	public enum MessageType {
		OOB_PUSH_NOTIFICATION,
		OOB_QR_CODE,
		OOB_APPLINK
	}

	/**
	 * Hosted service start callback interface.
	 */
	public interface IStartListener {
		/**
		 * Operation start notification.
		 *
		 * @param activity     calling activity
		 * @param messageType  specified type of message
		 * @param processInput message data
		 * @return listener's decision on the start
		 */
		@UiThread
		boolean onStart(Activity activity, MessageType messageType, String processInput);
	}

	/**
	 * SDK configuration callback interface.
	 */
	public interface ConfigurationListener {
		/**
		 * Notification on successful config save operation.
		 */
		void configurationDidSave();

		/**
		 * Notification on incorrect configuration.
		 */
		void configurationWasIncorrect();
	}

	/**
	 * Stored FIDO client, returned unchanged by getAppSDK2.
	 */
	private AppSDK2 appSDK2 = null;
	/**
	 * Returned by getCompletionListener; processMessage uses its listener argument rather than
	 * this field.
	 */
	private ICompletionListener completionListener;
	private IStartListener startListener;
	private ConfigurationListener configurationListener;
	/**
	 * Both URLs stay null until setURLs is called, and setURLs keeps them either both set or both
	 * null.
	 */
	private String registrationUrl = null;
	private String authenticationUrl = null;

	/**
	 * Created lazily by instance() under a lock on the class object.
	 */
	private static OobReceiver sInstance;

	// Prevent outsiders to instantiate this class
	private OobReceiver() {
	}

	/**
	 * Get instance of SDK that have thread safe access to single configuration
	 *
	 * @return SDK instance
	 */
	public static OobReceiver instance() {
		// The first check skips the lock once the instance exists; the second check, inside the
		// lock, stops two threads that both saw null from creating two instances.
		if (sInstance == null) {
			synchronized (OobReceiver.class) {
				if (sInstance == null) {
					sInstance = new OobReceiver();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Check whether both registrationUrl and authenticationUrl are configured.
	 *
	 * @return true if it is
	 * @see #setURLs(String, String)
	 */
	public boolean areUrlsSet() {
		return registrationUrl != null && authenticationUrl != null;
	}

	/**
	 * Gets FIDO client instance.
	 *
	 * @return instance of the FIDO client or null if it wasn't previously set with the
	 * {@link #setAppSDK2(AppSDK2)} call
	 * @see #setAppSDK2(AppSDK2)
	 */
	public AppSDK2 getAppSDK2() {
		return appSDK2;
	}

	/**
	 * Get operation completion callback.
	 *
	 * @return callback or null if it wasn't previously set with the {@link #setCompletionListener(ICompletionListener)} call
	 * @see #setCompletionListener(ICompletionListener)
	 */
	public ICompletionListener getCompletionListener() {
		return completionListener;
	}

	/**
	 * Reads saved configuration.
	 *
	 * @param context usally ActivityContext
	 * @return saved configuration, or an empty object if none is saved
	 */
	public JsonObject getCustomConfig(Context context) {
		// Goes through the application context, so the same preferences file is read whatever
		// context the caller passes.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);
		String config = prefs.getString(NNL_SDK_CONFIG, "{}");
		// When nothing is stored, the default "{}" parses to an empty object; a stored value that
		// is not a JSON object makes getAsJsonObject throw.
		return JsonParser.parseString(config).getAsJsonObject();
	}

	/**
	 * Get operation start callback.
	 *
	 * @return callback or null if it wasn't previously set with the {@link #setStartListener(IStartListener)} call
	 * @see #setStartListener(IStartListener)
	 */
	public IStartListener getStartListener() {
		return startListener;
	}

	/**
	 * Parse in and try save json config
	 *
	 * @return true if json correct
	 */
	public boolean processConfig(Context context, String in) {
		JsonObject msg;
		try {
			// Returns false only when the input is not a JSON object, for example a plain
			// invitation string; the QR scanner uses that false to treat the text as an OOB
			// message instead.
			msg = JsonParser.parseString(in).getAsJsonObject();
		} catch (JsonSyntaxException | IllegalStateException e) {
			return false;
		}
		try {
			if (!msg.has(VERSION)) {
				// A configuration without a version falls through to the catch below and is
				// reported as incorrect.
				throw new Exception();
			}
			SharedPreferences prefs = context.getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);
			String saved = prefs.getString(NNL_SDK_CONFIG, "{}");
			JsonObject savedMsg = JsonParser.parseString(saved).getAsJsonObject();
			// The version check applies only when a stored configuration has a version: with "2"
			// stored, an incoming "2" is saved, while an incoming "3" is reported as incorrect and
			// nothing is written.
			if (savedMsg.has(VERSION)) {
				String savedVersion = savedMsg.get(VERSION).getAsString();
				if (!savedVersion.equals(msg.get(VERSION).getAsString())) {
					throw new Exception();
				}
			}
			// apply writes to disk asynchronously, but later reads in this process see the new
			// string at once.
			prefs.edit().putString(NNL_SDK_CONFIG, in).apply();
			if (configurationListener != null) {
				configurationListener.configurationDidSave();
			}
		} catch (Exception e) {
			// Any failure in this block ends here, including a version element that cannot be read
			// as a string.
			if (configurationListener != null) {
				configurationListener.configurationWasIncorrect();
			}
		}
		// True means the input was taken as a configuration attempt, whether it was saved or
		// reported as incorrect.
		return true;
	}

	/**
	 * Processes out-of-band data obtained from a service provider.
	 *
	 * @param activityProxy activity to which the listener is attached to
	 * @param obocRequest   service provider data containing out-of-band invitation
	 * @see #setCompletionListener(ICompletionListener)
	 */
	@UiThread
	public void processMessage(ActivityProxy activityProxy, String obocRequest, ICompletionListener listener) {
		// Passes null params, so the REST client factory gets no extra parameter.
		processMessage(activityProxy, obocRequest, listener, null);
	}

	/**
	 * Sets the FIDO client instance.
	 *
	 * @param appSDK2 FIDO client
	 */
	public void setAppSDK2(AppSDK2 appSDK2) {
		this.appSDK2 = appSDK2;
	}

	/**
	 * Set completion callback interface implementation.
	 *
	 * @param completionListener completion callback
	 * @return instance of {@code this} object
	 */
	public OobReceiver setCompletionListener(ICompletionListener completionListener) {
		this.completionListener = completionListener;
		return this;
	}

	/**
	 * Set configuration callback interface implementation.
	 *
	 * @param configurationListener configuration callback
	 */
	public void setConfigurationListener(ConfigurationListener configurationListener) {
		this.configurationListener = configurationListener;
	}

	/**
	 * Save default configuration if there is no existing version of it. Configuration should be in json format
	 *
	 * @param context usually ActivityContext
	 * @param config  json to be saved as default config
	 */
	public void setDefaultConfig(Context context, String config) {
		SharedPreferences prefs = context.getSharedPreferences(OOB_PREFS, Context.MODE_PRIVATE);
		String saved = prefs.getString(NNL_SDK_CONFIG, "{}");
		JsonObject savedMsg = JsonParser.parseString(saved).getAsJsonObject();
		JsonObject defaultMsg = JsonParser.parseString(config).getAsJsonObject();
		// Writes the default when nothing is stored or when the stored version element differs
		// from the default's, compared as JSON elements; for example, stored version 1 with
		// default version 2 replaces the stored configuration.
		if (savedMsg.size() <= 0 || !savedMsg.get(VERSION).equals(defaultMsg.get(VERSION))) {
			prefs.edit().putString(NNL_SDK_CONFIG, config).apply();
		}
	}

	/**
	 * Set operation start callback interface implementation.
	 *
	 * @param onListener start callback
	 * @return instance of {@code this} object
	 */
	public OobReceiver setStartListener(IStartListener onListener) {
		this.startListener = onListener;
		return this;
	}

	/**
	 * Sets the FIDO server URLs.
	 *
	 * @param registrationUrl    registration URL
	 * @param authenticationUrl  authentication URL
	 * @see #processMessage(ActivityProxy, String, ICompletionListener)
	 * @see #processMessage(ActivityProxy, String, ICompletionListener, HashMap)
	 */
	public void setURLs(String registrationUrl, String authenticationUrl) {
		// Rejects one URL without the other; passing two nulls clears both and makes areUrlsSet
		// return false.
		if (((registrationUrl == null) && (authenticationUrl != null)) ||
				((registrationUrl != null) && (authenticationUrl == null))) {
			throw new IllegalArgumentException("Registration and authentication URLs should be both provided or both not provided");
		}

		this.registrationUrl = registrationUrl;
		this.authenticationUrl = authenticationUrl;
	}

	/**
	 * Processes out-of-band data obtained from a service provider.
	 * <p>
	 * The {@code params} argument can contain the following keys:
	 * <ul>
	 * <li>{@link #OOB_EXTRAS_OPTIONS}</li>
	 * <li>{@link #OOB_EXTRAS_REMOTE}</li>
	 * <li>{@link #OOB_EXTRAS_REST_FACTORY_PARAM}</li>
	 * </ul>
	 *
	 * @param activityProxy activity to which the listener is attached to
	 * @param obocRequest   service provider data containing out-of-band invitation
	 * @param params		dynamical SDK behaviour parameters
	 * @see #setCompletionListener(ICompletionListener)
	 * @see #setURLs(String, String)
	 * @see #processMessage(ActivityProxy, String, ICompletionListener)
	 */
	@UiThread
	public void processMessage(ActivityProxy activityProxy, String obocRequest, ICompletionListener listener, HashMap<String, String> params) {
		// Each call builds its own processor, so no request state is shared between messages; its
		// REST client comes from the application context plus the optional factory parameter, and
		// the receiver's current URLs are handed to it.
		OOBRequestProcessor requestProcessor = new OOBRequestProcessor();
		requestProcessor.setRestClient(RestClientFactory.getInstance().createRestClient(
				activityProxy.getApplicationContext(), (params == null) ? null : params.get(OobReceiver.OOB_EXTRAS_REST_FACTORY_PARAM)))
				.setURLs(registrationUrl, authenticationUrl);
		// Processing and reporting continue inside the processor through the listener argument;
		// this method returns no result.
		requestProcessor.processMessage(activityProxy, obocRequest, listener, params);
	}

	/**
	 * Processes out-of-band data obtained from a service provider.
	 * <p>
	 * The {@code params} argument can contain the following keys:
	 * <ul>
	 * <li>{@link #OOB_EXTRAS_OPTIONS}</li>
	 * <li>{@link #OOB_EXTRAS_REMOTE}</li>
	 * <li>{@link #OOB_EXTRAS_REST_FACTORY_PARAM}</li>
	 * </ul>
	 *
	 * @param ap          activity proxy providing the application context
	 * @param msg         service provider data containing out-of-band invitation
	 * @param params dynamical SDK behaviour parameters
	 * @return authentication data
	 * @see #setURLs(String, String)
	 * @see #processMessage(ActivityProxy, String, ICompletionListener)
	 */
	@WorkerThread
	public AuthenticationData processOob(ActivityProxy ap, String msg, HashMap<String, String> params) {
		OOBRequestProcessor requestProcessor = new OOBRequestProcessor();
		requestProcessor.setRestClient(RestClientFactory.getInstance().createRestClient(
				ap.getApplicationContext(), (params == null) ? null : params.get(OobReceiver.OOB_EXTRAS_REST_FACTORY_PARAM)))
				.setURLs(registrationUrl, authenticationUrl);
		// Parsing and processing both run on the calling thread, and the processor's result is
		// returned directly.
		return requestProcessor.processOobData(ap, requestProcessor.parseOobData(msg), params);
	}
}
