/*
 * Extends the base result with a token field that the constructor sets and getUVT returns
 * unchanged.
 */
package com.dorrotro.android.client.asm.sdk;

import java.util.List;

/**
 * A matcher's answer carrying the user verification token the kernel checks.
 */
public class UVTMatcherOutParams extends IMatcher.MatcherOutParams {
    /**
     * Null when the matcher did not verify the user, as FpMatcher passes it.
     */
    private final byte[] mUVT;

    public UVTMatcherOutParams(IMatcher.RESULT matchResult, byte[] userID, List<IMatcher.Extension> exts, byte[] uvt) {
        super(matchResult, userID, exts);
        mUVT = uvt;
    }

    public byte[] getUVT() {
        return mUVT;
    }
}
