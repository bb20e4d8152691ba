/*
 * Holds the ids for a quick authentication and makes its challenge locally.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * What an app knows for a quick authentication without the server's first message: the AppID
 * and the registered authenticator and key.
 */
public class QuickData {
    public String appID;
    public String aaid;
    public String keyID;
    public QuickAuthData quickAuthData = new QuickAuthData();

    public void generateChallenge() {
        // 32 random bytes encode to 43 URL-safe Base64 characters, since padding and line breaks
        // are dropped.
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        quickAuthData.challenge = Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
