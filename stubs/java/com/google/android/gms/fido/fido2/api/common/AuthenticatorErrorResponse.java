// Stand-in for Play services' FIDO2 error response (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

import java.nio.charset.StandardCharsets;

public class AuthenticatorErrorResponse {
    private final ErrorCode errorCode;
    private final String errorMessage;

    public AuthenticatorErrorResponse(ErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static AuthenticatorErrorResponse deserializeFromBytes(byte[] serialized) {
        byte[][] f = Wire.read(serialized, 2);
        return new AuthenticatorErrorResponse(ErrorCode.valueOf(new String(f[0], StandardCharsets.UTF_8)),
                f[1] == null ? null : new String(f[1], StandardCharsets.UTF_8));
    }

    public byte[] serializeToBytes() {
        // Keeps the code by enum name through Wire; the real class writes a SafeParcelable with a
        // numeric code.
        return Wire.write(errorCode.name().getBytes(StandardCharsets.UTF_8),
                errorMessage == null ? null : errorMessage.getBytes(StandardCharsets.UTF_8));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
