/*
 * Each operation takes the caller's session and an optional map of extras. Those that may involve
 * the user also take an ActivityProxy. getRegistrations returns the server's list as a raw JSON
 * array, and deleteRegistration names its target by handle.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * The server-backed operations the registration screens run.
 */
public interface IAppSDKPlus {
    AuthenticationData checkRegPossible(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras);

    AuthenticationData register(ActivityProxy activityProxy, SessionData session, HashMap<String, String> extras);

    JSONArray getRegistrations(SessionData session, HashMap<String, String> extras);

    void deleteRegistration(ActivityProxy activityProxy, SessionData session, String handle, HashMap<String, String> extras);
}
