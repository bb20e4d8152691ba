/*
 * Names Android keystore key labels, each tied to a key algorithm and a storage kind, and decides
 * whether a label can be used on the current device. isSupported keeps one result per label in a
 * private SharedPreferences file and probes the device only on a miss; the file is reset when the
 * API level or algorithmVersion changes. Hardware and software labels probe through
 * checkKeySupport, which creates a temporary key and asks the keystore whether it sits in secure
 * hardware. checkKeySupport caches that answer in memory per key algorithm. Secure element labels
 * instead try to create a key directly.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyChain;
import android.security.keystore.KeyInfo;
import android.security.keystore.StrongBoxUnavailableException;

import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.Logger;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

public enum KsLabel {
    NNL_KS_SFT_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.EC), KSUtils.Storage.Software)),
    NNL_KS_SFT_RSA_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.RSA), KSUtils.Storage.Software)),
    NNL_KS_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.EC), KSUtils.Storage.Hardware)),
    NNL_KS_RSA_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.RSA), KSUtils.Storage.Hardware)),
    NNL_KS_SE_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.EC), KSUtils.Storage.SecureElement)),
    NNL_KS_SE_RSA_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.RSA), KSUtils.Storage.SecureElement)),
    NNL_KS_FIDO2(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.EC), KSUtils.Storage.Hardware)),
    NNL_KS_WATCH_UAF(Descriptor.withStorage(Descriptor.withAlg(new Descriptor(), KSUtils.Alg.EC), KSUtils.Storage.Software)),
    ;

    static private final String TAG = KsLabel.class.getSimpleName();

    /**
     * Keyed by key algorithm string, not by label, and kept for the life of the process. Labels
     * that share an algorithm, such as NNL_KS_SFT_UAF and NNL_KS_UAF for EC, therefore reuse one
     * probe result.
     */
    private static final Map<String, Boolean> supportCache = new HashMap<>();

    private final Descriptor descriptor;
    private final Tabulator tabulator = Tabulator.getInstance();

    private KsLabel(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    public KSUtils.Alg getAlg() {
        return Descriptor.algOf(descriptor);
    }

    public KSUtils.Storage getStorage() {
        return Descriptor.storageOf(descriptor);
    }

    /**
     * Check if label is supported on device
     *
     * @param context     context
     * @return            whether the label is supported; takes algorithm and storage into consideration.
     */
    public boolean isSupported(final Context context) {
        // Mode 0 is Context.MODE_PRIVATE, and the file is named after the enum's simple class
        // name.
        final SharedPreferences settings = context.getSharedPreferences(TAG, 0);

        // A new API level, after an OS update, or a new algorithmVersion clears every stored
        // result in this preferences file, so each label is probed again.
        if(!settings.contains("apiLevel") || settings.getInt("apiLevel", -1) != Build.VERSION.SDK_INT
                || settings.getInt("algorithmVersion", -1) != 1) {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.putInt("apiLevel", Build.VERSION.SDK_INT);
            editor.putInt("algorithmVersion", 1);
            editor.apply();
        }

        // Results are keyed by the constant name, which is what toString returns for this enum. A
        // stored true or false is returned without probing or starting the timer.
        if (settings.contains(this.toString())) {
            return settings.getBoolean(this.toString(), false);
        }

        tabulator.startTimer(TAG + ":Test support for " + this.toString());
        try {
            boolean result = false;
            switch (getStorage()) {
                case Software:
                    // A software label is offered only when the key algorithm has no secure
                    // hardware backing, except NNL_KS_WATCH_UAF, which is reported as supported
                    // regardless.
                    result = this.name().equals("NNL_KS_WATCH_UAF") || !checkKeySupport(context);
                    break;
                case Hardware:
                    result = checkKeySupport(context);
                    break;
                case SecureElement:
                    // Below API 28 no probe runs and the result stays false.
                    if(Build.VERSION.SDK_INT >= 28) {
                        try {
                            // The probe key is deleted right away. Any ProviderException,
                            // including StrongBoxUnavailableException, or no key leaves the
                            // result false.
                            String tempKey = KSUtils.generateKeyStoreKeyPair(context, this, KSUtils.AkMode.KS, null);
                            if (tempKey != null)
                                KSUtils.removeKey(tempKey);
                            result = tempKey != null;
                        } catch (ProviderException ex) {
                            if (ex instanceof StrongBoxUnavailableException) {
                                Logger.w(TAG, "StrongBox KeyMaster is not available", ex);
                            } else {
                                Logger.e(TAG, "Problem during key generation", ex);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Both true and false results are stored, so a failed probe is not repeated until the
            // file is reset.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(this.toString(), result);
            editor.apply();
            return result;
        }
        finally {
            // Stops the timer on every exit from the probe, including one caused by a thrown
            // exception.
            tabulator.endTimer(TAG + ":Test support for " + this.toString());
        }
    }

    /**
     * Searches the constants in a linear scan and returns null for an unknown name, where valueOf
     * would throw.
     */
    public static KsLabel byName(String name) {
        for(KsLabel label: KsLabel.values())
            if(label.name().equals(name))
                return label;
        return null;
    }

    /**
     * Reports whether a key of this label's algorithm is held in secure hardware, and keeps the
     * first answer for each algorithm in supportCache.
     */
    private boolean checkKeySupport(Context context) {
        String keyAlg = getAlg().getKeyAlg();

        if(supportCache.containsKey(keyAlg))
            return supportCache.get(keyAlg);

        boolean result = false;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 (M), KeyInfo is not available, so the answer comes from
            // KeyChain.isBoundKeyAlgorithm.
            result = KeyChain.isBoundKeyAlgorithm(keyAlg);
        }
        else {
            String tempKey = KSUtils.generateKeyStoreKeyPair(context, this, KSUtils.AkMode.KS, null);
            if (tempKey != null) {
                try {
                    final KeyStore keyStore = KeyStore.getInstance(KSUtils.ANDROID_KEY_STORE);
                    // The AndroidKeyStore must be loaded, here with null parameters, before its
                    // keys can be read.
                    keyStore.load(null);

                    final PrivateKey key = (PrivateKey) keyStore.getKey(tempKey, null);

                    final KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KSUtils.ANDROID_KEY_STORE);
                    final KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);

                    // True only when the key material sits in secure hardware. Any exception while
                    // reading the key or its KeyInfo is logged and leaves the result false.
                    result = keyInfo.isInsideSecureHardware();
                }
                catch (Exception e) {
                    Logger.e(TAG, "Could not retrieve temporary key from KeyStore", e);
                }
                // Removes the temporary key whether or not reading it succeeded.
                KSUtils.removeKey(tempKey);
            }
        }

        // Caches a false result as well, including one caused by failed key generation.
        supportCache.put(keyAlg, result);

        return result;
    }

    /**
     * Mutable holder that the withAlg and withStorage chain fills once in each constant's
     * constructor argument; after that it is only read.
     */
    static private class Descriptor {
        private KSUtils.Alg alg;
        private KSUtils.Storage storage;

        static KSUtils.Alg algOf(Descriptor descriptor) {
            return descriptor.alg;
        }

        static KSUtils.Storage storageOf(Descriptor descriptor) {
            return descriptor.storage;
        }

        static Descriptor withAlg(Descriptor descriptor, KSUtils.Alg value) {
            descriptor.alg = value;
            return descriptor;
        }

        static Descriptor withStorage(Descriptor descriptor, KSUtils.Storage value) {
            descriptor.storage = value;
            return descriptor;
        }
    }
}
