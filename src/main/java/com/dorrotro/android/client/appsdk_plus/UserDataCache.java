package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device remembers per user between runs: the FIDO2 credentials registered from it,
 * each with its authenticator attachment ("platform" or "cross-platform"). Kept as JSON in the
 * app's preferences.
 */
public class UserDataCache {
    private static final String PREFS = "nnl_appsdk_plus_user_data";
    private static UserDataCache instance;

    private final SharedPreferences prefs;

    public static class Fido2Credential {
        public String handle;
        public String authenticatorAttachment;

        public Fido2Credential(String handle, String authenticatorAttachment) {
            this.handle = handle;
            this.authenticatorAttachment = authenticatorAttachment;
        }
    }

    public static class UserData {
        public List<Fido2Credential> fido2CredentialIds = new ArrayList<>();
    }

    private UserDataCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UserDataCache getInstance(Context context) {
        if (instance == null) {
            instance = new UserDataCache(context);
        }
        return instance;
    }

    /**
     * An unknown or null user has no data.
     */
    public synchronized UserData getUserData(String user) {
        String json = user == null ? null : prefs.getString(user, null);
        return json == null ? new UserData() : new Gson().fromJson(json, UserData.class);
    }

    public synchronized void addFido2Credential(String user, String handle, String authenticatorAttachment) {
        UserData data = getUserData(user);
        data.fido2CredentialIds.add(new Fido2Credential(handle, authenticatorAttachment));
        save(user, data);
    }

    /**
     * A null handle removes all of the user's credentials.
     */
    public synchronized void removeFido2Credential(String user, String handle) {
        UserData data = getUserData(user);
        data.fido2CredentialIds.removeIf(c -> handle == null || handle.equals(c.handle));
        save(user, data);
    }

    private void save(String user, UserData data) {
        if (user != null) {
            prefs.edit().putString(user, new Gson().toJson(data)).apply();
        }
    }
}
