// Stand-in for Play services' FIDO2 registration options (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

import java.util.List;
import java.util.Objects;

public class PublicKeyCredentialCreationOptions {
    private final PublicKeyCredentialRpEntity rp;
    private final PublicKeyCredentialUserEntity user;
    private final byte[] challenge;
    private final List<PublicKeyCredentialParameters> parameters;
    private final Double timeoutSeconds;
    private final List<PublicKeyCredentialDescriptor> excludeList;
    private final AuthenticatorSelectionCriteria authenticatorSelection;
    private final AttestationConveyancePreference attestationConveyancePreference;

    private PublicKeyCredentialCreationOptions(Builder b) {
        rp = Objects.requireNonNull(b.rp, "rp");
        user = Objects.requireNonNull(b.user, "user");
        challenge = Objects.requireNonNull(b.challenge, "challenge");
        parameters = Objects.requireNonNull(b.parameters, "parameters");
        timeoutSeconds = b.timeoutSeconds;
        excludeList = b.excludeList;
        // Both are kept but have no getters here, unlike the real class, so AuthenticatorActivity
        // cannot read them: it serves platform and cross-platform requests alike and always
        // answers with "none" attestation.
        authenticatorSelection = b.authenticatorSelection;
        attestationConveyancePreference = b.attestationConveyancePreference;
    }

    public PublicKeyCredentialRpEntity getRp() {
        return rp;
    }

    public PublicKeyCredentialUserEntity getUser() {
        return user;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public List<PublicKeyCredentialParameters> getParameters() {
        return parameters;
    }

    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public List<PublicKeyCredentialDescriptor> getExcludeList() {
        return excludeList;
    }

    public static class Builder {
        private PublicKeyCredentialRpEntity rp;
        private PublicKeyCredentialUserEntity user;
        private byte[] challenge;
        private List<PublicKeyCredentialParameters> parameters;
        private Double timeoutSeconds;
        private List<PublicKeyCredentialDescriptor> excludeList;
        private AuthenticatorSelectionCriteria authenticatorSelection;
        private AttestationConveyancePreference attestationConveyancePreference;

        public Builder setRp(PublicKeyCredentialRpEntity rp) {
            this.rp = rp;
            return this;
        }

        public Builder setUser(PublicKeyCredentialUserEntity user) {
            this.user = user;
            return this;
        }

        public Builder setChallenge(byte[] challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setParameters(List<PublicKeyCredentialParameters> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder setTimeoutSeconds(Double timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder setExcludeList(List<PublicKeyCredentialDescriptor> excludeList) {
            this.excludeList = excludeList;
            return this;
        }

        public Builder setAuthenticatorSelection(AuthenticatorSelectionCriteria authenticatorSelection) {
            this.authenticatorSelection = authenticatorSelection;
            return this;
        }

        public Builder setAttestationConveyancePreference(AttestationConveyancePreference preference) {
            this.attestationConveyancePreference = preference;
            return this;
        }

        public PublicKeyCredentialCreationOptions build() {
            return new PublicKeyCredentialCreationOptions(this);
        }
    }
}
