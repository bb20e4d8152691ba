// Stand-in for Google Play services' Wearable API (play-services-wearable needs Play services at run time): the clients of the stand-in watch.
package com.google.android.gms.wearable;

import android.content.Context;

/**
 * The Wearable data layer's clients. Their nodes and messages reach the paired stand-in watch
 * (com.dorrotro.stubs.watch.Watch), whichever context asks.
 */
public final class Wearable {
    private static final NodeClient sNodeClient = new NodeClient();
    /**
     * All callers share these clients, whereas Play services makes a new client on each call.
     */
    private static final MessageClient sMessageClient = new MessageClient();

    private Wearable() {
    }

    public static NodeClient getNodeClient(Context context) {
        return sNodeClient;
    }

    public static MessageClient getMessageClient(Context context) {
        return sMessageClient;
    }
}
