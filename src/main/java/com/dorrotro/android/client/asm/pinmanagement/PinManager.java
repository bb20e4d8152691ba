/*
 * Holds the identity of each request through chained setters, builds a scope string from it on
 * every call, and hands PIN storage to PinDatabase, while the failure count and lock state live in
 * the anti-hammering callback. The constructor pushes the PinConfig limits into that callback
 * once. The setters must run before enroll, verify or changePin, because each of these reads them
 * through scope() at the time of the call.
 */
package com.dorrotro.android.client.asm.pinmanagement;

import android.content.Context;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;

/**
 * Enrolls, verifies and changes the PIN of one PIN authenticator (AAID). A global enrollment has
 * one PIN for every app on the AAID; otherwise each caller and AppID has its own. Failed
 * verifications are counted by the ASM's anti-hammering callback: at the limit the user is locked
 * out, for the lockout period when the PinConfig has one, else for good: the PIN is erased.
 */
public class PinManager {
    private static final String TAG = PinManager.class.getSimpleName();

    public enum VerifyStatus {
        SUCCESS,
        /** Wrong PIN, attempts are left. */
        MISMATCH,
        /** Too many failed attempts. */
        PIN_LOCKOUT,
        /** There is no PIN to verify: it was erased, or never enrolled. */
        PIN_ERASED
    }

    private final String mAAID;
    private final PinDatabase mDatabase;
    private final PinDatabase.PinConfig mConfig;
    private final IMatcher.IAntiHammeringCallback mAntiHammering;
    private String mCallerId;
    private String mAppId;
    private String mKeyId;
    /**
     * Global by default: until setGlobalEnrollment(false) is called, the caller and AppID do not
     * affect the scope.
     */
    private boolean mGlobalEnrollment = true;

    public PinManager(String aaid, Context context, IMatcher.IAntiHammeringCallback antiHammeringCallback) throws AsmException {
        if (aaid == null || antiHammeringCallback == null)
            throw new AsmException(AsmException.STATUS_ERROR, "A PIN needs its AAID and anti-hammering callback");
        mAAID = aaid;
        mDatabase = new PinDatabase(context);
        mConfig = mDatabase.getPinConfig();
        // Keeps the object that setLockoutPeriod returns as the callback from then on.
        mAntiHammering = antiHammeringCallback.setMaxFalseAttempts(mConfig.maxFalseAttempts)
                .setLockoutPeriod(mConfig.lockoutPeriod);
    }

    public PinManager setCallerId(String callerId) {
        mCallerId = callerId;
        return this;
    }

    public PinManager setAppId(String appId) {
        mAppId = appId;
        return this;
    }

    /**
     * The key the PIN unlocks, when the request names one; only logged.
     */
    public PinManager setKeyId(String keyId) {
        mKeyId = keyId;
        return this;
    }

    public PinManager setGlobalEnrollment(boolean globalEnrollment) {
        mGlobalEnrollment = globalEnrollment;
        return this;
    }

    private String scope() {
        // AAID "X" with caller "c" and AppID "a" gives "X|c|a"; a caller or AppID that was never
        // set appears as "null" in the string.
        return mGlobalEnrollment ? mAAID : mAAID + "|" + mCallerId + "|" + mAppId;
    }

    public PinDatabase.PinConfig getPinConfig() {
        return mConfig;
    }

    /**
     * @return the digits of the enrolled PIN, 0 when there is none
     */
    public int getPinLength() {
        return mDatabase.getPinLength(scope());
    }

    /**
     * Stores a new PIN; its failure count starts again.
     */
    public void enroll(String pin) throws AsmException {
        if (pin == null || pin.isEmpty() || !mDatabase.setPin(scope(), pin))
            throw new AsmException(AsmException.STATUS_ERROR, "The PIN could not be stored");
        // Reset only after the PIN is stored, so a failed enrollment leaves the old count.
        mAntiHammering.resetFailedCount();
    }

    public VerifyStatus verify(String pin) {
        Logger.d(TAG, "Verifying the PIN of " + mAAID + (mKeyId != null ? " for key " + mKeyId : ""));
        // Checked first, so a scope whose PIN was erased answers PIN_ERASED even while the
        // callback still reports a lock.
        if (!mDatabase.hasPin(scope()))
            return VerifyStatus.PIN_ERASED;
        // Checked before the PIN, so during a lockout even the right PIN answers PIN_LOCKOUT and
        // the count does not change.
        if (mAntiHammering.getLockedState() > 0)
            return VerifyStatus.PIN_LOCKOUT;
        if (mDatabase.checkPin(scope(), pin)) {
            mAntiHammering.resetFailedCount();
            return VerifyStatus.SUCCESS;
        }
        // True from the callback means attempts are left; false means this failure reached the
        // limit.
        if (mAntiHammering.incrementFailedCount())
            return VerifyStatus.MISMATCH;
        // With the default PinConfig, lockoutPeriod is 0, so the failure that reaches the limit
        // erases the PIN and the next verify answers PIN_ERASED.
        if (mConfig.lockoutPeriod == 0) {
            Logger.w(TAG, "Too many failed attempts: the PIN of " + mAAID + " is erased");
            mDatabase.erase(scope());
        }
        return VerifyStatus.PIN_LOCKOUT;
    }

    /**
     * Replaces the PIN after verifying the current one.
     */
    public VerifyStatus changePin(String currentPin, String newPin) {
        VerifyStatus status = verify(currentPin);
        // A failure to store the new PIN is reported as MISMATCH even though the current PIN
        // matched; any other status from verify is passed through unchanged, and the new PIN is
        // not checked for reuse here.
        if (status == VerifyStatus.SUCCESS && !mDatabase.setPin(scope(), newPin)) {
            Logger.e(TAG, "The new PIN could not be stored");
            return VerifyStatus.MISMATCH;
        }
        return status;
    }

    /**
     * @return whether the PIN is the current PIN or one enrolled before
     */
    public boolean hasPinBeenUsed(String pin) {
        return mDatabase.wasUsed(scope(), pin);
    }
}
