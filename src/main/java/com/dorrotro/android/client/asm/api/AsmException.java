package com.dorrotro.android.client.asm.api;

/**
 * A failed ASM operation, with the FIDO UAF ASM status code it answers with.
 */
public class AsmException extends Exception {
    public static final short STATUS_ERROR = 0x01;
    public static final short STATUS_ACCESS_DENIED = 0x02;
    public static final short STATUS_USER_CANCELLED = 0x03;
    public static final short STATUS_CANNOT_RENDER_TRANSACTION_CONTENT = 0x04;
    public static final short STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09;
    public static final short STATUS_USER_NOT_RESPONSIVE = 0x0e;
    public static final short STATUS_USER_LOCKOUT = 0x10;
    public static final short STATUS_USER_NOT_ENROLLED = 0x11;

    private final short mStatusCode;

    public AsmException(short statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public short getStatusCode() {
        return mStatusCode;
    }
}
