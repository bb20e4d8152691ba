/*
 * Runs a BiometricPrompt and turns its outcome into a matcher result, adding a user verification
 * token on success. register and authenticate share verify and differ only in the prompt text.
 * verify blocks its thread on a latch until a prompt callback or the Cancel button releases it.
 * The current CancellationSignal is kept in a field so that cancel(), called from another thread,
 * can end the prompt in progress.
 */
package com.dorrotro.android.client.asm.descriptor.fps;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.dorrotro.android.client.asm.authui.fps.R;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.UVTHelper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Verifies the user with the system's biometric prompt. A match is also what lets the KeyStore
 * use the authenticator's keys, which are bound to the user's biometric, right after it.
 */
public class FpMatcher implements IMatcher {
    private static final String TAG = "FpMatcher";

    private final Context mContext;
    /**
     * Volatile because cancel() reads it from a thread other than the one verify sets it on; null
     * until the first verify.
     */
    private volatile CancellationSignal mCancel;

    public FpMatcher(Context context, ProtocolType protocolType) {
        mContext = context;
    }

    /**
     * Must not run on the main thread: every prompt callback is dispatched to the main executor,
     * and the latch await below would keep them from ever running.
     */
    private MatcherOutParams verify(MatcherInParams inParams, int promptId) {
        if (!(inParams instanceof UVTMatcherInParams)) {
            Logger.e(TAG, "Invalid input params, expected UVTMatcherInParams");
            // Any other params type fails at once with ERRORAUTH and no token, before a prompt is
            // shown.
            return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
        }
        // A one-element array because the callbacks below may only capture effectively final
        // locals; it starts at ERRORAUTH and the latch is released exactly once by whichever
        // outcome comes first.
        RESULT[] result = {RESULT.ERRORAUTH};
        CountDownLatch done = new CountDownLatch(1);
        BiometricPrompt prompt = new BiometricPrompt.Builder(mContext)
                .setTitle(mContext.getString(R.string.nnl_asm_fps_title))
                .setDescription(mContext.getString(promptId))
                .setNegativeButton(mContext.getString(android.R.string.cancel), mContext.getMainExecutor(), (dialog, which) -> {
                    result[0] = RESULT.CANCEL;
                    done.countDown();
                })
                .build();
        // A new signal for each call, so cancel() always targets the latest prompt.
        mCancel = new CancellationSignal();
        prompt.authenticate(mCancel, mContext.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
                result[0] = RESULT.SUCCESS;
                done.countDown();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Logger.i(TAG, "Biometric error " + errorCode + ": " + errString);
                // Maps the error through resultOf; for example, BIOMETRIC_ERROR_LOCKOUT after too
                // many tries gives USER_LOCKOUT.
                result[0] = resultOf(errorCode);
                done.countDown();
            }

            // Does not count the latch down, so verify keeps waiting for a later success, error or
            // Cancel tap.
            @Override
            public void onAuthenticationFailed() {
                // The prompt stays: the user may try again.
                Logger.i(TAG, "Fingerprint not recognized");
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Ends the prompt and restores the interrupt flag that the exception cleared, so the
            // caller still sees the interrupt.
            mCancel.cancel();
            Thread.currentThread().interrupt();
            return new UVTMatcherOutParams(RESULT.SYSTEM_CANCELED, null, null, null);
        }
        // Only SUCCESS gets a token, built from the request's AAID and final challenge; a tap on
        // Cancel, for example, leaves CANCEL with a null token.
        byte[] uvt = result[0] == RESULT.SUCCESS
                ? new UVTHelper(inParams.getAAID(), inParams.getFinalChallenge()).createUVT() : null;
        // The user ID is always null, and the extension list is empty rather than null.
        return new UVTMatcherOutParams(result[0], null, new ArrayList<Extension>(), uvt);
    }

    /**
     * The matcher's answer for a BiometricPrompt error.
     */
    static RESULT resultOf(int errorCode) {
        // Both lockout codes become USER_LOCKOUT; any code not listed, such as
        // BIOMETRIC_ERROR_HW_UNAVAILABLE, becomes ERRORAUTH.
        switch (errorCode) {
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                return RESULT.CANCEL;
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                return RESULT.SYSTEM_CANCELED;
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                return RESULT.TIMEOUT;
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                return RESULT.USER_LOCKOUT;
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                return RESULT.USER_NOT_ENROLLED;
            default:
                return RESULT.ERRORAUTH;
        }
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        return verify(inParams, R.string.nnl_asmsdk_uaf_reg_default_prompt);
    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams inParams) {
        return verify(inParams, R.string.nnl_asmsdk_uaf_auth_default_prompt);
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        // Names the same UVT in and out types that verify checks for and returns; the other two
        // slots are left null.
        return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class, null, null);
    }

    /**
     * Enrolled when the device can verify a biometric now, not enrolled when no finger is.
     */
    @Override
    public EnrollState isUserEnrolled() {
        BiometricManager manager = mContext.getSystemService(BiometricManager.class);
        // A missing BiometricManager is treated as having no hardware, which falls through to
        // UNAVAILABLE below.
        int status = manager == null ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE : manager.canAuthenticate();
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return EnrollState.ENROLLED;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return EnrollState.NOT_ENROLLED;
            default:
                // Any other status, such as no hardware or hardware that is unavailable right now,
                // is UNAVAILABLE rather than NOT_ENROLLED.
                return EnrollState.UNAVAILABLE;
        }
    }

    @Override
    public boolean isUserIDValid(byte[] userID) {
        return false;
    }

    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams) {
        return null;
    }

    @Override
    public void cancel() {
        // Read into a local once, so the null check and the cancel act on the same signal even if
        // verify replaces it in between.
        CancellationSignal cancel = mCancel;
        if (cancel != null) {
            cancel.cancel();
        }
    }
}
