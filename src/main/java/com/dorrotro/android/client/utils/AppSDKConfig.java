/*
 * Parses the asset into a JsonObject on the first getInstance call and keeps it for the life of
 * the process; later calls ignore their context. Keys are looked up by enum name, so the JSON
 * field names must match the Key constants exactly, including case.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The SDK's settings, read once from the app's asset appsdk_config.json.
 */
public class AppSDKConfig {
    private static final String TAG = AppSDKConfig.class.getSimpleName();
    private static final String FILE = "appsdk_config.json";
    private static AppSDKConfig instance;

    public enum Key {
        /** Offer the newest UAF version the client supports. */
        multiProtocolSupport,
        /** Extensions added to every request: [{id, data, fail_if_unknown}]. */
        defaultExtensions,
        /** Pass the server's excluded FIDO2 credentials on to the authenticator. */
        fido2ExcludeCredentials,
        /** Open the OOB screen straight from a push notification. */
        startOnNotification,
        /** Milliseconds a screen waits for the user. */
        inactivityTimeout
    }

    private final JsonObject values;

    private AppSDKConfig(JsonObject values) {
        this.values = values;
    }

    public static synchronized AppSDKConfig getInstance(Context context) {
        if (instance == null) {
            // A missing or unreadable asset becomes an IllegalStateException and leaves instance
            // null, so the next call tries again. JSON that is not an object throws from
            // getAsJsonObject.
            try (Reader reader = new InputStreamReader(context.getAssets().open(FILE), Charsets.utf8Charset)) {
                instance = new AppSDKConfig(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + FILE, e);
            }
        }
        return instance;
    }

    /**
     * Returns null for a key the settings do not hold.
     */
    public JsonElement get(Key key) {
        return values.get(key.name());
    }
}
