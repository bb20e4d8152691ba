/*
 * Declares the key and crypto callbacks one kernel needs; an implementation serves one label, and
 * the key id that generateKey answers is what getPublicKey, sign and removeKey take later.
 */
package com.dorrotro.android.client.asm.core;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;

import java.util.Map;

/**
 * The keys and cryptography of a kernel. The native kernel calls these members back through JNI;
 * a method answers null when it fails.
 */
public interface ICryptoLayer {
    /** @return the KsLabel name the keys are made under */
    String getLabel();

    /** Makes a new key pair. @return its key id */
    byte[] generateKey();

    /** @return the public key in the label's UAF encoding */
    byte[] getPublicKey(byte[] keyId);

    /** @return the signature of data in the label's UAF encoding */
    byte[] sign(byte[] keyId, byte[] data);

    /**
     * Answers with a boolean, so unlike the other members it cannot report failure as null.
     */
    boolean removeKey(byte[] keyId);

    byte[] wrapObject(byte[] data);

    byte[] unwrapObject(byte[] data);

    byte[] hash(byte[] data);

    byte[] getRandom(int size);

    /**
     * Runs the matcher for a kernel that manages it (the MATCHER_IN_PARAMS of misc).
     * @return the user verification token, or null when the user was not verified
     */
    byte[] verifyUser(boolean register, Map<IAuthenticatorKernel.AKDataKeys, Object> misc);
}
