package com.dorrotro.android.client.appsdk.uaf;

import android.content.Context;

import com.dorrotro.android.uaf.framework.UafClient;

/** The ASM of this app, as the UAF client reaches it. */
final class LocalAsm {
    private LocalAsm() {
    }

    static UafClient.Asm create(Context context) {
        throw new UnsupportedOperationException("TODO bind the ASM");
    }
}
