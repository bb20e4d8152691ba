/*
 * Stores PIN hashes per scope string in private SharedPreferences, under three keys made from the
 * scope; scope "A", for example, uses "A.hash", "A.length" and "A.history". Each hash is a new
 * random salt plus a PBKDF2-HMAC-SHA1 result, stored together as "salt:hash" in Base64. A check
 * rehashes the candidate with the stored salt and compares the whole strings. Writes use commit,
 * so they are done before the method returns.
 */
package com.dorrotro.android.client.asm.pinmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dorrotro.android.client.utils.Logger;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The PINs of the PIN authenticator, one per scope (see PinManager), kept in the app's private
 * preferences as a random salt and a PBKDF2 hash, never in plain. The PINs a scope had before are
 * kept the same way, so a PIN change can refuse one used before.
 */
public class PinDatabase {
    private static final String TAG = PinDatabase.class.getSimpleName();
    private static final String PREFERENCES = "nnl_asm_pin";
    private static final String HASH = ".hash";
    private static final String LENGTH = ".length";
    private static final String HISTORY = ".history";
    /**
     * These sizes fix the stored form: 16 salt bytes are 24 Base64 characters and 256 hash bits
     * (32 bytes) are 44, so a stored value is 69 characters including the colon.
     */
    private static final int SALT_BYTES = 16;
    private static final int ITERATIONS = 10000;
    private static final int HASH_BITS = 256;
    private static final int B64 = Base64.NO_WRAP;

    /**
     * The rules a PIN and its verification follow.
     */
    public static class PinConfig {
        /** The most equal digits in a row a new PIN may have. */
        public int maxRepeatDigits = 2;
        /** The most ascending or descending digits in a row a new PIN may have. */
        public int maxSequentialDigits = 3;
        /** Failed verifications before the user is locked out. */
        public int maxFalseAttempts = 10;
        /**
         * Milliseconds the PIN stays locked once the failures reach maxFalseAttempts; 0: it is
         * not locked for a while but erased.
         */
        public long lockoutPeriod = 0;
    }

    private final SharedPreferences mPreferences;

    public PinDatabase(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public PinConfig getPinConfig() {
        // Returns a new object with the defaults on every call, so changing the returned object
        // changes nothing that is stored.
        return new PinConfig();
    }

    public boolean hasPin(String scope) {
        return mPreferences.contains(scope + HASH);
    }

    /**
     * @return whether any scope has a PIN
     */
    public boolean hasAnyPin() {
        // Any key ending in ".hash" counts, whatever its scope.
        for (String key : mPreferences.getAll().keySet())
            if (key.endsWith(HASH))
                return true;
        return false;
    }

    /**
     * @return the digits of the scope's PIN, 0 when it has none
     */
    public int getPinLength(String scope) {
        return mPreferences.getInt(scope + LENGTH, 0);
    }

    /**
     * Stores a new PIN for the scope; the one it replaces joins the scope's earlier PINs.
     *
     * @return false when it could not be stored
     */
    public boolean setPin(String scope, String pin) {
        // Copied into a new set because the set SharedPreferences returns must not be modified.
        Set<String> history = new HashSet<>(mPreferences.getStringSet(scope + HISTORY, new HashSet<>()));
        String current = mPreferences.getString(scope + HASH, null);
        // The replaced hash keeps its own salt, so wasUsed can still check a PIN against it.
        if (current != null)
            history.add(current);
        String hash = hash(pin, null);
        // Nothing is written when hashing fails; otherwise the hash, length and history go into
        // one edit, and the commit result is the answer.
        return hash != null && mPreferences.edit().putString(scope + HASH, hash).putInt(scope + LENGTH, pin.length())
                .putStringSet(scope + HISTORY, history).commit();
    }

    public boolean checkPin(String scope, String pin) {
        // A scope with no PIN gives null here, and matches answers false for that.
        return matches(mPreferences.getString(scope + HASH, null), pin);
    }

    /**
     * @return whether the PIN is the scope's PIN or one it had before
     */
    public boolean wasUsed(String scope, String pin) {
        // Checks the current PIN first, then each earlier one; every check is a full PBKDF2 run,
        // so the time grows with the size of the history.
        if (checkPin(scope, pin))
            return true;
        for (String hash : mPreferences.getStringSet(scope + HISTORY, new HashSet<>()))
            if (matches(hash, pin))
                return true;
        return false;
    }

    /**
     * Forgets the scope's PIN and the ones it had before.
     */
    public void erase(String scope) {
        // Removes all three keys, so hasPin and hasAnyPin stop seeing the scope and getPinLength
        // answers 0.
        mPreferences.edit().remove(scope + HASH).remove(scope + LENGTH).remove(scope + HISTORY).commit();
    }

    private static boolean matches(String stored, String pin) {
        if (stored == null || pin == null)
            return false;
        // The salt is everything before the first colon; standard Base64 never contains a colon,
        // so the split is unambiguous.
        byte[] salt = Base64.decode(stored.substring(0, stored.indexOf(':')), B64);
        String hash = hash(pin, salt);
        // Compares the full "salt:hash" strings with MessageDigest.isEqual, whose running time
        // does not depend on where they first differ.
        return hash != null && MessageDigest.isEqual(stored.getBytes(), hash.getBytes());
    }

    /**
     * @return "salt:hash", both Base64, with a new random salt when salt is null
     */
    private static String hash(String pin, byte[] salt) {
        if (salt == null) {
            salt = new byte[SALT_BYTES];
            // A new salt on each call, so setting the same PIN twice stores two different strings.
            new SecureRandom().nextBytes(salt);
        }
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, B64) + ":" + Base64.encodeToString(hash, B64);
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, "Cannot hash the PIN", e);
            return null;
        } finally {
            // Clears the spec's copy of the PIN characters whether hashing succeeded or threw.
            spec.clearPassword();
        }
    }
}
