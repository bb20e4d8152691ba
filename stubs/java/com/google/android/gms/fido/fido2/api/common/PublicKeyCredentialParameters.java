// Stand-in for Play services' FIDO2 credential parameters (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

import java.util.Arrays;

public class PublicKeyCredentialParameters {
    /** COSE algorithm ids Play services knows: ES256/384/512, EdDSA, PS256/384/512, RS256/384/512, RS1. */
    private static final int[] KNOWN_ALGORITHMS = {-7, -35, -36, -8, -37, -38, -39, -257, -258, -259, -65535};

    private final String type;
    private final int algorithm;

    /**
     * @throws IllegalArgumentException for a type other than public-key or an unknown algorithm
     */
    public PublicKeyCredentialParameters(String type, int algorithm) {
        if (!"public-key".equals(type)) {
            throw new IllegalArgumentException("Credential type " + type + " not supported");
        }
        if (Arrays.stream(KNOWN_ALGORITHMS).noneMatch(known -> known == algorithm)) {
            throw new IllegalArgumentException("Algorithm " + algorithm + " not supported");
        }
        this.type = type;
        this.algorithm = algorithm;
    }

    public int getAlgorithmIdAsInteger() {
        return algorithm;
    }
}
