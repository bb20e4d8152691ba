/*
 * Shows a camera preview that scans QR codes and is driven by the fragment lifecycle: onAttach
 * caches the activity, onCreateView builds the binding, idle timer and motion detector, and
 * onResume checks the camera permission before starting the detector. An idle timeout stops the
 * preview and signals switchOff, and the next detected motion restarts it and signals switchOn.
 * Each detected code is first offered to OobReceiver as configuration; text that is not JSON is
 * sent to OOBHandlerActivity as an OOB message. onPause stops and deletes everything that
 * startScanning set up.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorrotro.android.client.oobsdk.IScannerStateChangeListener;
import com.dorrotro.android.client.oobsdk.OOBHandlerActivity;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.oobsdk.vision.databinding.QrCaptureBinding;
import com.dorrotro.android.client.utils.Logger;

@SuppressWarnings("unused")
public final class ScanQRFragment extends Fragment implements QRTracker.QRUpdateListener {
	private static final String TAG = "ScanQRFragment";

	// Permissions
	static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA };

	/**
	 * Shows the Play services resolution dialog, with request code 9001, when barcode detection
	 * cannot run on this device.
	 */
	public static void checkGoogleApiAvailability(Activity activity) {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS){
			Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 9001);
			// No dialog is given for an error the user cannot resolve.
			if (dialog != null) {
				dialog.show();
			}
		}

	}

	public static Fragment createScannerFragment(IScannerStateChangeListener listener) {
		return new ScanQRFragment().setStateChangeListener(listener);
	}

	private QrCaptureBinding binding;
	private IScannerStateChangeListener stateChangeListener = null;
	private AppIdleTimer idleTimer = null;
	private MotionDetector motionDetector = null;
	private Activity activity = null;
	/**
	 * Starts true; the idle timeout clears it, and motion sets it again, calling switchOn only on
	 * that false-to-true change.
	 */
	private boolean scanning = true;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Cache activity reference
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                                   ViewGroup container,
	                                   Bundle savedInstanceState) {
		Activity a = activity;
		// With no container or no attached activity no view is created, and the binding, timer and
		// detector are not built.
		if (container != null && a != null) {
			binding = QrCaptureBinding.inflate(inflater, container, false);

			idleTimer = new AppIdleTimer(new AppIdleTimer.EventListener() {
				@Override
				public void onTimeout() {
					IScannerStateChangeListener scl = stateChangeListener;
					if (scl != null) {
						scl.switchOff();
					}

					scanning = false;
					binding.preview.stop();
				}
			});

			motionDetector = new MotionDetector(a.getApplicationContext(), new MotionDetector.EventListener() {
				@Override
				public void onMotionDetected() {
					if (!scanning) {
						scanning = true;
						IScannerStateChangeListener scl = stateChangeListener;
						if (scl != null) {
							scl.switchOn();
						}
					}
					// Runs on every motion, even while already scanning, so continued movement
					// keeps pushing the idle timeout back.
					binding.preview.start();
					idleTimer.restart();
				}
			});

			return binding.getRoot();
		} else {
			return null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Clear activity reference
		activity = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tears down everything startScanning set up; onResume builds a new detector, so the
		// preview can be deleted here.
		motionDetector.stop();
		idleTimer.cancel();
		binding.preview.stop();
		binding.preview.delete();
	}

	@Override
	public void onQRDetected(Barcode barcode) {
		// A code whose text is a JSON object is consumed as configuration, for example
		// {"version":"3"}; any other text is launched as an OOB message.
		if (!OobReceiver.instance().processConfig(getContext(), barcode.displayValue)) {
			Intent intent = new Intent(activity.getApplicationContext(), OOBHandlerActivity.class);
			// With SINGLE_TOP, a handler activity already at the top of its task receives the
			// intent through onNewIntent instead of being started again.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(OobReceiver.PROCESS_MESSAGE, barcode.displayValue);
			intent.putExtra(OobReceiver.MESSAGE_TYPE, OobReceiver.MessageType.OOB_QR_CODE);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The grant results are empty when the permission request was interrupted, so that case
		// counts as not granted.
		if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			// Permission was granted - start camera source
			startScanning();
		} else {
			Logger.d(TAG, "Camera permission is not granted");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get current activity
		Activity a = activity;

		// Check the camera permission is granted
		int cameraPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA);

		if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
			// We have the camera permission - start camera source
			startScanning();
		} else {
			// We do not have the camera permission - request the permission
			Logger.w(TAG, "Camera permission is not granted. Requesting permission");

			// The permission is requested right away unless a rationale should be shown; in that
			// case the request waits for a tap on the top layout.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.CAMERA)) {
				requestPermissions(CAMERA_PERMISSIONS, 0);
			} else {
				binding.topLayout.setOnClickListener(new PermissionRequestClickListener(this));  // Prompt the user to grant permission on click
			}

		}
	}

	public ScanQRFragment setStateChangeListener(IScannerStateChangeListener stateChangeListener) {
		this.stateChangeListener = stateChangeListener;
		return this;
	}

	/**
	 * Returns silently when the fragment is detached. Otherwise it builds a detector limited to QR
	 * codes, whose MultiProcessor creates a tracker per barcode through QRTrackerFactory, so each
	 * new code reaches onQRDetected. The idle timer and motion detector start only after the
	 * preview is running.
	 */
	private void startScanning() {

		Activity a = activity;
		if (a == null) {
			return;
		}

		BarcodeDetector d = new BarcodeDetector.Builder(a)
				.setBarcodeFormats(Barcode.QR_CODE)
				.build();
		QRTrackerFactory factory = new QRTrackerFactory(this);
		MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(factory).build();
		d.setProcessor(processor);
		binding.preview.create(d);
		binding.preview.start();
		idleTimer.restart();
		motionDetector.start();
	}
}
