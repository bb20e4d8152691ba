/*
 * Holds one sender and registration id pair for each push service, gcm and hms, either of which
 * may be null.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * Push notification ids: the server names its sender, the device answers with its registration.
 */
public class Notify {
    public static class NotificationID {
        @Expose
        public String senderID;
        @Expose
        public String id;
    }

    @Expose
    public NotificationID gcm;
    @Expose
    public NotificationID hms;
}
