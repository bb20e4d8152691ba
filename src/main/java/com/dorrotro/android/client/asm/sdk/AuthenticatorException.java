/*
 * Wraps an authenticator failure in one StatusCode whose short value is what the ASM reports;
 * AUTHENTICATOR_DISCONNECTED, for example, gives 0x0b.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * A failure of an authenticator, with the ASM status code it is reported under.
 */
public class AuthenticatorException extends Exception {

    public enum StatusCode {
        ERROR((short) 0x01),
        AUTHENTICATOR_DISCONNECTED((short) 0x0b);

        private final short mAsmStatus;

        StatusCode(short asmStatus) {
            mAsmStatus = asmStatus;
        }

        public short getAsmStatus() {
            return mAsmStatus;
        }
    }

    private final StatusCode mStatusCode;

    public AuthenticatorException(StatusCode statusCode) {
        // The message is only the constant's name, such as "ERROR", with no further detail.
        super(statusCode.name());
        mStatusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }
}
