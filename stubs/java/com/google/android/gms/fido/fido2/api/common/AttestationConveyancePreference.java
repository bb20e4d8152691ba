// Stand-in for Play services' FIDO2 attestation conveyance preference (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

/**
 * toString gives the constant name here; Play services' gives the value, such as "none".
 */
public enum AttestationConveyancePreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct");

    private final String value;

    AttestationConveyancePreference(String value) {
        this.value = value;
    }

    public static AttestationConveyancePreference fromString(String value)
            throws UnsupportedAttestationConveyancePreferenceException {
        for (AttestationConveyancePreference preference : values()) {
            if (preference.value.equals(value)) {
                return preference;
            }
        }
        throw new UnsupportedAttestationConveyancePreferenceException(value);
    }

    public static class UnsupportedAttestationConveyancePreferenceException extends Exception {
        public UnsupportedAttestationConveyancePreferenceException(String value) {
            super("Attestation conveyance preference " + value + " not supported");
        }
    }
}
