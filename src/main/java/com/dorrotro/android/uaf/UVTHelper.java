/*
 * createUVT joins the AAID's UTF-8 bytes and the challenge bytes, with no separator or length
 * field between them.
 */
package com.dorrotro.android.uaf;

import com.dorrotro.android.client.utils.Charsets;

/**
 * Builds the user verification token a matcher hands to the KeyStore kernel: the AAID followed by
 * the final challenge hash it was verified for. The kernel accepts a token only for its own AAID
 * and the command's FinalChallengeHash.
 */
public class UVTHelper {
    private final String mAAID;
    private final byte[] mFinalChallenge;

    public UVTHelper(String aaid, byte[] finalChallenge) {
        // Nulls become empty, so missing inputs give a shorter token rather than an exception. The
        // challenge array is kept as given, not copied.
        mAAID = aaid == null ? "" : aaid;
        mFinalChallenge = finalChallenge == null ? new byte[0] : finalChallenge;
    }

    public byte[] createUVT() {
        byte[] aaid = mAAID.getBytes(Charsets.utf8Charset);
        // For a 9-character ASCII AAID and a 32-byte hash, the token is 41 bytes, with the hash
        // starting at offset 9.
        byte[] uvt = new byte[aaid.length + mFinalChallenge.length];
        System.arraycopy(aaid, 0, uvt, 0, aaid.length);
        System.arraycopy(mFinalChallenge, 0, uvt, aaid.length, mFinalChallenge.length);
        return uvt;
    }
}
