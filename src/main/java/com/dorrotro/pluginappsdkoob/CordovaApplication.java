/*
 * On app start, reads the protocol stored in the package-named shared preferences, builds an
 * AppSDK2 holding one SDK instance for that protocol, and registers it with the OobReceiver
 * singleton along with a start listener. When the SDK starts with an OOB message, the listener
 * parks the message in PluginAppSDKOOB, launches the app's own launch activity, and finishes the
 * activity the SDK passed in. Without a stored value the protocol is FIDO2.
 */
package com.dorrotro.pluginappsdkoob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.oobsdk.OobReceiver;

public class CordovaApplication extends Application
{
	
	@Override
	public void onCreate ()
	{
		ProtocolType protocolType = ProtocolType.FIDO2;
		// Same preferences file and key that PluginAppSDKOOB.storeProtocol writes, so a protocol
		// picked through setProtocol or initializeOOB still applies after a restart.
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		if (sharedPrefs.contains(PluginAppSDKOOB.PROTOCOL_KEY)) {
			String protocol = sharedPrefs.getString(PluginAppSDKOOB.PROTOCOL_KEY, "fido2");
			// Any stored value other than "uaf" in any case falls back to FIDO2; for example "UAF"
			// gives UAF, while "u2f" gives FIDO2.
			protocolType = "uaf".equalsIgnoreCase(protocol) ? ProtocolType.UAF : ProtocolType.FIDO2;
		}
		
		final OobReceiver oobReceiver = OobReceiver.instance();
		AppSDK2 appSDK2 =  new AppSDK2(getApplicationContext()).addAppSDK(AppSDKFactory.createInstance(protocolType, this));
		oobReceiver.setAppSDK2(appSDK2);

		// This listener stays in place until initializeOOB registers the plugin itself as start
		// listener.
		oobReceiver.setStartListener(new CordovaStartListener());
		
		super.onCreate();
	}
	
	private class CordovaStartListener implements OobReceiver.IStartListener
	{

		@Override
		public boolean onStart (Activity activity, OobReceiver.MessageType messageType, String oobPushMessage)
		{
			
			// Held here until JS calls setOobDataReceivedCallback, which replays it through
			// PluginAppSDKOOB.onStart and then clears it.
			PluginAppSDKOOB.mOobPushMessage = oobPushMessage;
			// start the Cordova activity and finish this module
			Intent launchIntent = CordovaApplication.this.getPackageManager().getLaunchIntentForPackage(CordovaApplication.this.getPackageName());
			startActivity(launchIntent);
			
			activity.finish();
			return false;
		}
		
	}
}
