// Stand-in for Play services' FIDO2 client (play-services-fido): requests go to the software authenticator in AuthenticatorActivity.
package com.google.android.gms.fido.fido2;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Fido2ApiClient {
    private final Activity activity;

    public Fido2ApiClient(Activity activity) {
        this.activity = activity;
    }

    /** The PendingIntent opens the authenticator's screen; its result carries the response. */
    public Task<PendingIntent> getRegisterPendingIntent(PublicKeyCredentialCreationOptions options) {
        // Completes at once in this stub; the real client's task completes later, after a call to
        // Play services.
        return Tasks.forResult(AuthenticatorActivity.pendingIntent(activity, options));
    }

    public Task<PendingIntent> getSignPendingIntent(PublicKeyCredentialRequestOptions options) {
        return Tasks.forResult(AuthenticatorActivity.pendingIntent(activity, options));
    }

    /** As on a phone, the platform authenticator verifies users only with a secure screen lock set. */
    public Task<Boolean> isUserVerifyingPlatformAuthenticatorAvailable() {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        return Tasks.forResult(keyguard != null && keyguard.isDeviceSecure());
    }
}
