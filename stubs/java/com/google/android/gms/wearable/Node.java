// Stand-in for Google Play services' Wearable Node: a device of the Wearable network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    /** Whether the node is connected directly, not through the cloud. */
    boolean isNearby();
}
