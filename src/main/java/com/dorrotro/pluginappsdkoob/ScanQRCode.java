/*
 * Static holder that passes the scanner fragment from PluginAppSDKOOB.createScannerFragment to the
 * ScanQRCodeFragment activity it starts; each set replaces the previous fragment.
 */
package com.dorrotro.pluginappsdkoob;

import androidx.fragment.app.Fragment;

import com.dorrotro.android.client.utils.Logger;

public final class ScanQRCode
{
	public final static String TAG = "ScanQRCode";
	private static Fragment mFragment;
	
	public static Fragment getScanCodeFragment()
	{
		Logger.i(TAG, "Getting mFragment ...");
		return mFragment;
	}
	
	public static void setScanCodeFragment(final Fragment apFragment)
	{
		Logger.i(TAG, "Setting mFragment ...");
		mFragment = apFragment;
		Logger.i(TAG, "mFragment has been set");
	}
}
