// Stand-in for Google Play services' Wearable MessageEvent: a message a node sent.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
