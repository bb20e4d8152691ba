// Stand-in for Play services' FIDO2 authenticator selection criteria (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

public class AuthenticatorSelectionCriteria {
    /**
     * No getter reads this, unlike the real getAttachment.
     */
    private final Attachment attachment;

    private AuthenticatorSelectionCriteria(Attachment attachment) {
        this.attachment = attachment;
    }

    public static class Builder {
        private Attachment attachment;

        public Builder setAttachment(Attachment attachment) {
            this.attachment = attachment;
            return this;
        }

        public AuthenticatorSelectionCriteria build() {
            return new AuthenticatorSelectionCriteria(attachment);
        }
    }
}
