/*
 * Each constant carries the UAF error code it reports. Outcomes with no code of their own share
 * 0xFF, so a code cannot be mapped back to a single constant.
 */
package com.dorrotro.android.client.utils;

/**
 * The outcome of a client operation, with its error code from the FIDO UAF client API
 * (ErrorCode: NO_ERROR 0x00 ... USER_NOT_ENROLLED 0x11, UNKNOWN 0xFF).
 */
public enum Outcome {
    SUCCESS(0x00),
    WAIT_USER_ACTION(0x01),
    INSECURE_TRANSPORT(0x02),
    CANCELED(0x03),
    NOT_COMPATIBLE(0x04),
    NO_MATCH(0x05),
    PROTOCOL_ERROR(0x06),
    APP_NOT_FOUND(0x07),
    KEY_DISAPPEARED_PERMANENTLY(0x09),
    ACCESS_DENIED(0x0C),
    INVALID_TRANSACTION_CONTENT(0x0D),
    USER_NOT_RESPONSIVE(0x0E),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(0x0F),
    USER_LOCKOUT(0x10),
    USER_NOT_ENROLLED(0x11),
    SYSTEM_CANCELED(0x12),
    /**
     * FAILURE and the five constants after it all report 0xFF, so callers that must tell them
     * apart compare the constant, not the code.
     */
    FAILURE(0xFF),
    NOT_INSTALLED(0xFF),
    ALREADY_INITIALIZED(0xFF),
    CHANGE_AUTHENTICATOR(0xFF),
    MISMATCH(0xFF),
    FALLBACK(0xFF);

    private final short mUafErrorCode;

    Outcome(int uafErrorCode) {
        mUafErrorCode = (short) uafErrorCode;
    }

    public short getUafErrorCode() {
        return mUafErrorCode;
    }
}
