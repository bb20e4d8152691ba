// Stand-in for Google Play services' FIDO entry point (play-services-fido), which needs Play services on a phone.
package com.google.android.gms.fido;

import android.app.Activity;

import com.google.android.gms.fido.fido2.Fido2ApiClient;

public final class Fido {
    /** The activity result extras that carry a serialized response or AuthenticatorErrorResponse. */
    public static final String FIDO2_KEY_RESPONSE_EXTRA = "FIDO2_RESPONSE_EXTRA";
    public static final String FIDO2_KEY_ERROR_EXTRA = "FIDO2_ERROR_EXTRA";

    private Fido() {
    }

    public static Fido2ApiClient getFido2ApiClient(Activity activity) {
        // Unlike the real one, this client never reaches Play services.
        return new Fido2ApiClient(activity);
    }
}
