/*
 * isNotEmpty is false for a null challenge and for an empty one alike.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

/**
 * The challenge of a quick authentication, which the device makes itself.
 */
public class QuickAuthData {
    public String challenge;

    public boolean isNotEmpty() {
        return challenge != null && !challenge.isEmpty();
    }
}
