/*
 * Reports FIDO2 as available only when both classes load; a missing class of either kind gives
 * false instead of an exception. Passing false to forName checks that a class is present without
 * running its static initialisers.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;

/**
 * Tells whether the FIDO2 module can serve requests: its client and the Play services FIDO2 API it
 * calls are both in the app.
 */
public final class Fido2Helper {
    private Fido2Helper() {
    }

    public static boolean isFido2ModuleAvailable(Context context) {
        try {
            Class.forName("com.dorrotro.android.client.appsdk.fido2.Fido2AppSDKProxy", false, context.getClassLoader());
            Class.forName("com.google.android.gms.fido.Fido", false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
