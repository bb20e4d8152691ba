// Stand-in for Play services' FIDO2 authentication options (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

import java.util.List;
import java.util.Objects;

/**
 * Keeps only challenge, RP ID, timeout and allow list; the Play services class also carries
 * authentication extensions and a request id.
 */
public class PublicKeyCredentialRequestOptions {
    private final byte[] challenge;
    private final String rpId;
    private final Double timeoutSeconds;
    private final List<PublicKeyCredentialDescriptor> allowList;

    private PublicKeyCredentialRequestOptions(Builder b) {
        challenge = Objects.requireNonNull(b.challenge, "challenge");
        rpId = b.rpId;
        timeoutSeconds = b.timeoutSeconds;
        allowList = b.allowList;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public String getRpId() {
        return rpId;
    }

    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public List<PublicKeyCredentialDescriptor> getAllowList() {
        return allowList;
    }

    public static class Builder {
        private byte[] challenge;
        private String rpId;
        private Double timeoutSeconds;
        private List<PublicKeyCredentialDescriptor> allowList;

        public Builder setChallenge(byte[] challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setRpId(String rpId) {
            this.rpId = rpId;
            return this;
        }

        public Builder setTimeoutSeconds(Double timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder setAllowList(List<PublicKeyCredentialDescriptor> allowList) {
            this.allowList = allowList;
            return this;
        }

        public PublicKeyCredentialRequestOptions build() {
            return new PublicKeyCredentialRequestOptions(this);
        }
    }
}
