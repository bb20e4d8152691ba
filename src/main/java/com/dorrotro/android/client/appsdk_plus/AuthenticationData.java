/*
 * A plain result holder whose public fields stay null until an operation fills them.
 * additionalInfo is a Gson JsonObject, while quickData is an org.json JSONObject.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * What an operation gives back: the session and profile the server answered with, the client's
 * additional data (for a policy check, the authenticators it offers) and, after a UAF
 * registration, the data for a quick authentication (appID, aaid, keyID).
 */
public class AuthenticationData {
    public SessionData sessionData;
    public Map<String, String> profileData;
    public JsonObject additionalInfo;
    public JSONObject quickData;
}
