package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dorrotro.android.client.utils.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/**
 * Android KeyStore helpers of the KeyStore kernels.
 */
public class KSUtils {
    private static final String TAG = "KSUtils";
    /** How long after the user's biometric match an FP key may be used: the kernel's command that follows. */
    static final int FP_AUTH_VALIDITY_SECONDS = 30;
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public enum Alg {
        EC(KeyProperties.KEY_ALGORITHM_EC),
        RSA(KeyProperties.KEY_ALGORITHM_RSA);

        private final String mKeyAlg;

        Alg(String keyAlg) {
            mKeyAlg = keyAlg;
        }

        public String getKeyAlg() {
            return mKeyAlg;
        }
    }

    public enum Storage {
        Software,
        Hardware,
        SecureElement
    }

    /**
     * KS: the key may be used once the matcher has verified the user; FP: the KeyStore itself
     * lets the key be used only shortly after the user's biometric matched.
     */
    public enum AkMode {
        KS,
        FP
    }

    /**
     * Makes a signing key pair in the Android KeyStore.
     *
     * @param alias the key's alias, or null for a new random one
     * @return the alias, or null when the KeyStore cannot make the key
     * @throws java.security.ProviderException when the KeyStore refuses the key's storage, for
     *         instance StrongBoxUnavailableException
     */
    public static String generateKeyStoreKeyPair(Context context, KsLabel label, AkMode mode, String alias) {
        if (alias == null)
            alias = label.name() + ":" + UUID.randomUUID();
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256);
        if (label.getAlg() == Alg.EC) {
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        } else {
            builder.setKeySize(2048).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
        }
        if (label.getStorage() == Storage.SecureElement && Build.VERSION.SDK_INT >= 28)
            builder.setIsStrongBoxBacked(true);
        if (mode == AkMode.FP)
            builder.setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(FP_AUTH_VALIDITY_SECONDS);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(label.getAlg().getKeyAlg(), ANDROID_KEY_STORE);
            generator.initialize(builder.build());
            generator.generateKeyPair();
            return alias;
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, "Cannot generate a key for " + label, e);
            return null;
        }
    }

    public static void removeKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (Exception e) {
            Logger.e(TAG, "Cannot remove key " + alias, e);
        }
    }
}
