// Stand-in for the Android KeyStore (secure hardware): a JCA provider named "AndroidKeyStore" that keeps software keys in memory.
package com.dorrotro.stubs.keystore;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys are made by the platform's software providers and kept by alias for the process. It has
 * no StrongBox: a key asking for one fails with StrongBoxUnavailableException, as on most
 * devices. KeyInfo reports the keys outside secure hardware unless setSecureHardware(true).
 */
public final class SoftAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * The real Android KeyStore keeps its keys across restarts of the process. This map starts
     * empty in each process.
     */
    private static final Map<String, Entry> sEntries = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile boolean sSecureHardware = false;
    /** SystemClock.elapsedRealtime() of the user's last biometric match, -1 before one. */
    private static volatile long sAuthenticatedAt = -1;

    private static final class Entry {
        final Key key;
        final PublicKey publicKey;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(Key key, PublicKey publicKey, KeyGenParameterSpec spec) {
            this.key = key;
            this.publicKey = publicKey;
            this.spec = spec;
        }
    }

    public SoftAndroidKeyStore() {
        super(NAME, "1.0", "Software stand-in for the Android KeyStore");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyFactory.EC", KeyInfoFactory.class.getName());
        put("KeyFactory.RSA", KeyInfoFactory.class.getName());
    }

    /**
     * Adds the provider last, as Android does, replacing one left by another class loader.
     */
    public static synchronized void install() {
        sAuthenticatedAt = -1;
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == SoftAndroidKeyStore.class)
            return;
        if (installed != null)
            Security.removeProvider(NAME);
        Security.addProvider(new SoftAndroidKeyStore());
    }

    /**
     * Whether KeyInfo reports new probes as inside secure hardware, as a device with a
     * hardware-backed KeyStore does.
     */
    public static void setSecureHardware(boolean secureHardware) {
        sSecureHardware = secureHardware;
    }

    /**
     * The biometric sensor matched the user: as the device's auth token, it opens the keys bound
     * to user authentication for their validity duration.
     */
    public static void onUserAuthenticated() {
        sAuthenticatedAt = SystemClock.elapsedRealtime();
    }

    private static boolean usable(KeyGenParameterSpec spec) {
        if (!spec.isUserAuthenticationRequired())
            return true;
        long validityMs = spec.getUserAuthenticationValidityDurationSeconds() * 1000L;
        return sAuthenticatedAt >= 0 && SystemClock.elapsedRealtime() - sAuthenticatedAt <= validityMs;
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        return (KeyGenParameterSpec) params;
    }

    /**
     * The certificate the KeyStore keeps with a key pair, reduced to its public key.
     */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey mKey;

        KeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }

        /**
         * getEncoded gives the public key's own encoding, not the DER certificate that Android's
         * KeyStore returns for a generated key. verify always throws, even though Android's
         * self-signed certificate can be verified.
         */
        @Override
        public byte[] getEncoded() {
            return mKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Stand-in certificates carry no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws InvalidKeyException {
            verify(key);
        }

        @Override
        public String toString() {
            return "KeyCertificate(" + mKey.getAlgorithm() + ")";
        }

        @Override
        public PublicKey getPublicKey() {
            return mKey;
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        /**
         * Android's getKey returns a key handle whatever the authentication state and fails later,
         * at Cipher or Signature init, with UserNotAuthenticatedException. This stub throws
         * UnrecoverableKeyException here whenever usable says no.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            Entry entry = sEntries.get(alias);
            if (entry != null && !usable(entry.spec))
                throw new UnrecoverableKeyException("User not authenticated for " + alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = sEntries.get(alias);
            return entry == null || entry.publicKey == null ? null : new KeyCertificate(entry.publicKey);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = sEntries.get(alias);
            return entry == null ? null : entry.created;
        }

        /**
         * Android's KeyStore imports keys through setEntry or setKeyEntry with a KeyProtection.
         * Here every import fails.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Importing keys is not supported by the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Importing keys is not supported by the stand-in");
        }

        /**
         * Android keeps trusted certificate entries. Here none can be set, so
         * engineIsCertificateEntry is always false.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Importing certificates is not supported by the stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sEntries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (sEntries) {
                return Collections.enumeration(new ArrayList<>(sEntries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return sEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (sEntries) {
                for (Map.Entry<String, Entry> entry : sEntries.entrySet())
                    if (cert != null && cert.getPublicKey().equals(entry.getValue().publicKey))
                        return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android KeyStore is not stored to a stream");
        }

        /**
         * The stream is ignored, while Android's KeyStore throws IllegalArgumentException for a
         * non-null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    private abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String mAlgorithm;
        private KeyGenParameterSpec mSpec;

        PairGenerator(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("The Android KeyStore takes a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mSpec = spec(params);
        }

        abstract AlgorithmParameterSpec softwareParams(KeyGenParameterSpec spec);

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null)
                throw new IllegalStateException("Not initialized");
            if (mSpec.isStrongBoxBacked())
                throw new StrongBoxUnavailableException("The stand-in KeyStore has no StrongBox");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(mAlgorithm);
                generator.initialize(softwareParams(mSpec));
                // The private key is an ordinary software key whose getEncoded gives its bytes.
                // Android's KeyStore private keys give null there.
                KeyPair pair = generator.generateKeyPair();
                sEntries.put(mSpec.getKeystoreAlias(), new Entry(pair.getPrivate(), pair.getPublic(), mSpec));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.ProviderException(e);
            }
        }
    }

    public static final class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super(KeyProperties.KEY_ALGORITHM_EC);
        }

        @Override
        AlgorithmParameterSpec softwareParams(KeyGenParameterSpec spec) {
            AlgorithmParameterSpec params = spec.getAlgorithmParameterSpec();
            return params != null ? params : new ECGenParameterSpec("secp256r1");
        }
    }

    public static final class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super(KeyProperties.KEY_ALGORITHM_RSA);
        }

        @Override
        AlgorithmParameterSpec softwareParams(KeyGenParameterSpec spec) {
            return new RSAKeyGenParameterSpec(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, RSAKeyGenParameterSpec.F4);
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;
        private SecureRandom mRandom = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("The Android KeyStore takes a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mSpec = spec(params);
            if (random != null)
                mRandom = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null)
                throw new IllegalStateException("Not initialized");
            if (mSpec.isStrongBoxBacked())
                throw new StrongBoxUnavailableException("The stand-in KeyStore has no StrongBox");
            // With no key size this makes 256-bit AES keys, where Android's KeyStore KeyGenerator
            // defaults to 128 bits.
            byte[] bytes = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 256) / 8];
            mRandom.nextBytes(bytes);
            // A SecretKeySpec returns its raw bytes from getEncoded. Android's KeyStore secret
            // keys return null.
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
            sEntries.put(mSpec.getKeystoreAlias(), new Entry(key, null, mSpec));
            return key;
        }
    }

    /**
     * Answers KeyInfo for a key of this KeyStore.
     */
    public static final class KeyInfoFactory extends KeyFactorySpi {
        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Only KeyInfo is supported");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Only KeyInfo is supported");
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Only KeyInfo is answered. Android's factory also gives X509EncodedKeySpec and the
            // algorithm's public key spec for its public keys.
            if (!KeyInfo.class.equals(keySpec))
                throw new InvalidKeySpecException("Only KeyInfo is supported");
            synchronized (sEntries) {
                for (Map.Entry<String, Entry> found : sEntries.entrySet()) {
                    Entry entry = found.getValue();
                    if (entry.key != key)
                        continue;
                    KeyGenParameterSpec spec = entry.spec;
                    // The security level is read from the global flag at query time, so
                    // setSecureHardware also changes what KeyInfo reports for keys made earlier.
                    // On Android it is fixed when the key is made.
                    boolean secure = sSecureHardware;
                    return (T) new KeyInfo(found.getKey(), secure, KeyProperties.ORIGIN_GENERATED,
                            spec.getKeySize(), spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                            spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
                            spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                            spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), secure && spec.isUserAuthenticationRequired(),
                            spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                            spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                            spec.isUserConfirmationRequired(),
                            secure ? KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT : KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new InvalidKeySpecException("Not a key of this KeyStore");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Only KeyInfo is supported");
        }
    }
}
