// Stand-in for Play services' FIDO2 registration response (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

public class AuthenticatorAttestationResponse {
    private final byte[] keyHandle;
    private final byte[] clientDataJSON;
    private final byte[] attestationObject;

    public AuthenticatorAttestationResponse(byte[] keyHandle, byte[] clientDataJSON, byte[] attestationObject) {
        this.keyHandle = keyHandle;
        this.clientDataJSON = clientDataJSON;
        this.attestationObject = attestationObject;
    }

    public static AuthenticatorAttestationResponse deserializeFromBytes(byte[] serialized) {
        byte[][] f = Wire.read(serialized, 3);
        return new AuthenticatorAttestationResponse(f[0], f[1], f[2]);
    }

    public byte[] serializeToBytes() {
        // Wire bytes, not the real class's SafeParcelable form; read them back only with this
        // stub's deserializeFromBytes.
        return Wire.write(keyHandle, clientDataJSON, attestationObject);
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public byte[] getClientDataJSON() {
        return clientDataJSON;
    }

    public byte[] getAttestationObject() {
        return attestationObject;
    }
}
