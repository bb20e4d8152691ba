// Stand-in for Play services' FIDO2 authenticator attachment (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

/**
 * toString gives the constant name here, not the value as in Play services.
 */
public enum Attachment {
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");

    private final String value;

    Attachment(String value) {
        this.value = value;
    }

    public static Attachment fromString(String value) throws UnsupportedAttachmentException {
        for (Attachment attachment : values()) {
            if (attachment.value.equals(value)) {
                return attachment;
            }
        }
        throw new UnsupportedAttachmentException(value);
    }

    public static class UnsupportedAttachmentException extends Exception {
        public UnsupportedAttachmentException(String value) {
            super("Attachment " + value + " not supported");
        }
    }
}
