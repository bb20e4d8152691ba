/*
 * Persists, per AAID, a JSON list of registrations, the kernel's wrapped AK config and the
 * matcher's failure counters, all in one private SharedPreferences file. Registration changes read
 * the whole list, edit it and write it back under the instance lock. The anti-hammering callback
 * works on the same preferences: each failure raises a counter and may set a lock time. Reading
 * the lock state or the count clears those counters once the lockout or probation period has
 * passed.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * What the ASM keeps for one AAID: the key handles it registered, the kernel's wrapped state (AK
 * config) and the matcher's anti-hammering settings. Stored in the app's private preferences.
 */
public class AuthenticatorDatabase {
    private static final String REGISTRATIONS = "registrations";
    private static final String AK_CONFIG = "akConfig";
    private static final String FAILED_COUNT = "failedCount";
    private static final String LAST_FAILURE = "lastFailure";
    private static final String LOCKED_AT = "lockedAt";

    /**
     * One registration: key id and key handle are base64url without padding.
     */
    public static class Registration {
        public String appID;
        public String keyID;
        public String keyHandle;
        public String callerID;
        public long timeStamp;
    }

    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    public AuthenticatorDatabase(Context context, String aaid) {
        // Putting the AAID in the file name gives each authenticator its own preferences file, so
        // clear() on one leaves the others untouched.
        mPreferences = context.getSharedPreferences("asm_db_" + aaid, Context.MODE_PRIVATE);
    }

    public synchronized List<Registration> getRegistrations() {
        // When nothing is stored yet, the default "[]" parses to an empty list; if Gson yields
        // null anyway, the caller still gets an empty, mutable list.
        List<Registration> registrations = mGson.fromJson(mPreferences.getString(REGISTRATIONS, "[]"),
                new TypeToken<List<Registration>>() { }.getType());
        return registrations == null ? new ArrayList<>() : registrations;
    }

    public boolean hasRegistrations() {
        return !getRegistrations().isEmpty();
    }

    public synchronized void addRegistration(Registration registration) {
        // Read, append and write happen under the same lock as getRegistrations, so two adds on
        // this instance cannot drop each other's entry; duplicates are not checked.
        List<Registration> registrations = getRegistrations();
        registrations.add(registration);
        mPreferences.edit().putString(REGISTRATIONS, mGson.toJson(registrations)).apply();
    }

    public synchronized void removeRegistration(String keyID) {
        List<Registration> registrations = getRegistrations();
        // Walks backwards so that removing index i does not shift entries still to be visited;
        // every entry with that key id goes, and an unknown id still rewrites the unchanged list.
        for (int i = registrations.size() - 1; i >= 0; i--)
            if (registrations.get(i).keyID.equals(keyID))
                registrations.remove(i);
        mPreferences.edit().putString(REGISTRATIONS, mGson.toJson(registrations)).apply();
    }

    /**
     * @return the kernel's wrapped state, base64url without padding, or null before the first
     *         registration
     */
    public String getAKConfig() {
        return mPreferences.getString(AK_CONFIG, null);
    }

    public void setAKConfig(String akConfig) {
        mPreferences.edit().putString(AK_CONFIG, akConfig).apply();
    }

    /**
     * Forgets the registrations and the kernel's state, for instance when the wrapping key is gone.
     */
    public void clear() {
        // The anti-hammering counters are kept, so a running lockout survives clearing the
        // registrations.
        mPreferences.edit().remove(REGISTRATIONS).remove(AK_CONFIG).apply();
    }

    public IMatcher.IAntiHammeringCallback getAntiHammeringCallback() {
        return new AntiHammering();
    }

    /**
     * Failed attempts counted in the database. With a lockout period the matcher is locked for
     * that period once the attempts reach the maximum; with a probation period, failures older
     * than it are forgotten.
     */
    private class AntiHammering extends IMatcher.IAntiHammeringCallback {

        private long now() {
            // Falls back to the system clock whenever no time provider is set.
            return mTimeProvider != null ? mTimeProvider.getCurrentTime() : System.currentTimeMillis();
        }

        @Override
        public int getFailedCount() {
            // Example with a probation period of 60000: a failure stored at 1000 and a current
            // time of 62000 give 61000 > 60000, so the count is cleared and 0 returned. The count
            // is kept while a lockout runs, and the getLockedState() call may itself clear an
            // expired lock.
            if (mProbationPeriod > 0 && mPreferences.getInt(FAILED_COUNT, 0) > 0
                    && now() - mPreferences.getLong(LAST_FAILURE, 0) > mProbationPeriod && getLockedState() == 0)
                resetFailedCount();
            return mPreferences.getInt(FAILED_COUNT, 0);
        }

        /**
         * @return the milliseconds the matcher stays locked, 0 when it is not locked
         */
        @Override
        public long getLockedState() {
            long lockedAt = mPreferences.getLong(LOCKED_AT, 0);
            if (lockedAt == 0)
                return 0;
            // Example: locked at 10000 with a lockout period of 30000 and now 25000 leaves 15000
            // ms; from 40000 on, the lock and counters are cleared and 0 is returned.
            long left = lockedAt + mLockoutPeriod - now();
            if (left > 0)
                return left;
            resetFailedCount();
            return 0;
        }

        /**
         * @return true while attempts are left, false once the maximum is reached
         */
        @Override
        public boolean incrementFailedCount() {
            // getFailedCount() applies probation and lock expiry first, so a stale failure does
            // not count. Example with a maximum of 3: the third failure gives count 3 and returns
            // false, and with a lockout period it also stores the lock time.
            int count = getFailedCount() + 1;
            SharedPreferences.Editor editor = mPreferences.edit().putInt(FAILED_COUNT, count).putLong(LAST_FAILURE, now());
            boolean attemptsLeft = count < mMaxFalseAttempts;
            if (!attemptsLeft && mLockoutPeriod > 0)
                editor.putLong(LOCKED_AT, now());
            editor.apply();
            return attemptsLeft;
        }

        @Override
        public boolean resetFailedCount() {
            // commit() writes synchronously and its success becomes the result, so any read that
            // follows sees the cleared counters.
            return mPreferences.edit().remove(FAILED_COUNT).remove(LAST_FAILURE).remove(LOCKED_AT).commit();
        }
    }
}
