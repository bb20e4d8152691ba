// Stand-in for Play services' FIDO2 authentication response (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

public class AuthenticatorAssertionResponse {
    private final byte[] keyHandle;
    private final byte[] clientDataJSON;
    private final byte[] authenticatorData;
    private final byte[] signature;
    private final byte[] userHandle;

    public AuthenticatorAssertionResponse(byte[] keyHandle, byte[] clientDataJSON, byte[] authenticatorData,
                                          byte[] signature, byte[] userHandle) {
        this.keyHandle = keyHandle;
        this.clientDataJSON = clientDataJSON;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
        this.userHandle = userHandle;
    }

    public static AuthenticatorAssertionResponse deserializeFromBytes(byte[] serialized) {
        byte[][] f = Wire.read(serialized, 5);
        return new AuthenticatorAssertionResponse(f[0], f[1], f[2], f[3], f[4]);
    }

    public byte[] serializeToBytes() {
        // Encoded with Wire, not the SafeParcelable bytes the real class writes, so only this
        // stub's deserializeFromBytes reads them.
        return Wire.write(keyHandle, clientDataJSON, authenticatorData, signature, userHandle);
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public byte[] getClientDataJSON() {
        return clientDataJSON;
    }

    public byte[] getAuthenticatorData() {
        return authenticatorData;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getUserHandle() {
        return userHandle;
    }
}
