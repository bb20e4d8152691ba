/*
 * Turns the JSON text of an intent request into public fields in a single pass of deserialize.
 * String fields that are missing or JSON null become null rather than an empty string. The lists,
 * maps and nested objects stay null when the request lacks them. protocolType stays UAF unless the
 * request asks for FIDO2.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.dorrotro.android.client.appsdk.ProtocolType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the intent API (extra "passportsdkparams"): a JSON object whose keys are the
 * fields below; "method" names a {@link Method}, "protocolType" is "uaf" or "fido2".
 */
public class AppSdkPlusJson {

    /**
     * PassportSDKIntentActivity dispatches on the ordinal: keep the order.
     */
    public enum Method {
        REG,
        AUTH,
        TRANSACT,
        CHECK_REG,
        CHECK_AUTH,
        CHECK_TRANSACT,
        DELETE_REG,
        UPDATE_REG,
        CLEAR_LOCAL_REG,
        HAS_PLATFORM_AUTHENTICATOR
    }

    /**
     * Null when the request names no method or one not listed.
     */
    public Method method;
    public String regServerURL;
    public String authServerURL;
    public String serverAdapter;
    public ProtocolType protocolType = ProtocolType.UAF;
    public List<String> sessionKeys;
    public boolean sendDiscoveryInfo;
    public SessionData sessionData;
    public HashMap<String, String> extras;
    public String transactionID;
    public String appIDUrl;
    public String policy;
    public String aaid;
    public JSONObject jsonRegAuthrInfo;
    public RegData regData;

    public static AppSdkPlusJson deserialize(String params) throws JSONException {
        JSONObject json = new JSONObject(params);
        AppSdkPlusJson result = new AppSdkPlusJson();
        // The match is exact and case-sensitive. A missing "method" yields "", and a value such as
        // "reg" matches nothing, so in both cases method stays null.
        for (Method m : Method.values()) {
            if (m.name().equals(json.optString("method"))) {
                result.method = m;
            }
        }
        result.regServerURL = optString(json, "regServerURL");
        result.authServerURL = optString(json, "authServerURL");
        result.serverAdapter = optString(json, "serverAdapter");
        // Any other value, a missing one included, keeps the UAF default, for example "uaf", "U2F"
        // or "".
        if ("fido2".equalsIgnoreCase(json.optString("protocolType"))) {
            result.protocolType = ProtocolType.FIDO2;
        }
        // A missing or non-array "sessionKeys" leaves the list null, which downstream means all
        // keys. A JSONException from reading an element ends the whole parse.
        JSONArray keys = json.optJSONArray("sessionKeys");
        if (keys != null) {
            result.sessionKeys = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                result.sessionKeys.add(keys.getString(i));
            }
        }
        // Absent or unreadable values give false.
        result.sendDiscoveryInfo = json.optBoolean("sendDiscoveryInfo");
        // The plain map is copied into a SessionData. An absent or non-object "sessionData" leaves
        // the field null.
        HashMap<String, String> session = toMap(json.optJSONObject("sessionData"));
        if (session != null) {
            result.sessionData = new SessionData();
            result.sessionData.putAll(session);
        }
        result.extras = toMap(json.optJSONObject("extras"));
        result.transactionID = optString(json, "transactionID");
        result.appIDUrl = optString(json, "appIDUrl");
        result.policy = optString(json, "policy");
        result.aaid = optString(json, "aaid");
        // Kept as the raw JSONObject, and null when absent or not an object.
        result.jsonRegAuthrInfo = json.optJSONObject("jsonRegAuthrInfo");
        JSONObject regData = json.optJSONObject("regData");
        if (regData != null) {
            result.regData = new RegData();
            // Only authenticatorName is taken from "regData", and any other key there is ignored.
            result.regData.authenticatorName = optString(regData, "authenticatorName");
        }
        return result;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so {"aaid":null} gives null
        // instead of optString's "" or "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    private static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSONException from reading a value propagates out of deserialize.
            map.put(key, json.getString(key));
        }
        return map;
    }
}
