/*
 * Handles a click by making the scanner fragment request the camera permission again, with the
 * same request code 0 that onResume uses.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.view.View;

class PermissionRequestClickListener implements View.OnClickListener {
	final ScanQRFragment fragment;
	PermissionRequestClickListener(ScanQRFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		fragment.requestPermissions(ScanQRFragment.CAMERA_PERMISSIONS, 0);
	}
}
