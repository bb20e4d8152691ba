package com.dorrotro.android.client.asm.akselector.fps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.descriptor.fps.FpAuthDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

/**
 * When a check fails, the constructor returns without calling init and leaves the selector
 * uninitialized.
 */
public class FpAkSelector extends GenericAKSelector implements ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = "FpAkSelector";

  public FpAkSelector(Context baseContext, ProtocolType protocolType, IAuthenticatorDescriptor authDesc, IMatcher matcher, IAuthenticatorDescriptor.AAIDInfo aaidInfoEntry) {
    super();

    //Check if SDK version is M and higher to avoid crashes
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Logger.w(TAG, "Android version should be Marshmallow or above, disabling the ASM");
      return;
    }

    //System version > Android 9.0 & App uses BiometricPrompt
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && FpAuthDescriptor.useBiometric(baseContext)) {
      BiometricManager biometricManager = baseContext.getSystemService(BiometricManager.class);

      if (biometricManager == null) {
        Logger.w(TAG, "BiometricManager not supported on the system, disabling the ASM");
        return;
      }

      int checkBiometricRC;
      // canAuthenticate with an authenticator type exists only from R; earlier versions use the
      // no-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        checkBiometricRC = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
      } else {
        checkBiometricRC = biometricManager.canAuthenticate();
      }

      // Only hardware and security-update errors disable the authenticator. Every other code,
      // including success and no enrolled biometrics, falls through to init.
      switch (checkBiometricRC) {
        // No biometric features available on this device.
        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
          Logger.w(TAG, "Biometric hardware not detected, disabling the ASM");
          return;

        //The strong sensor is not usable until a security update, disable the ASM
        case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
          Logger.w(TAG, "The sensor's strength can currently only meet BIOMETRIC_WEAK");
          return;
      }
    } else {  // fingerprint hardware check
      PackageManager packageManager = baseContext.getPackageManager();
      if (!packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
        Logger.w(TAG, "Fingerprint hardware not detected, disabling the ASM");
        return;
      }
    }

    init(baseContext, protocolType, authDesc, matcher, KSUtils.AkMode.FP, aaidInfoEntry);
  }

  /**
   *
   * @param requestCode The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
   * @param permissions The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions
   *     which is either {@link PackageManager#PERMISSION_GRANTED}
   *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
   * @see ActivityCompat.OnRequestPermissionsResultCallback
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only request code 0 is handled, and only the first grant result is checked. The outcome is
    // only logged. An interrupted request has no results and counts as not granted.
    if (requestCode == 0) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Logger.d(TAG, "FPS permission granted, performing authentication");
        return;
      }
    }
    Logger.d(TAG, "FPS permission not granted");
  }
}
