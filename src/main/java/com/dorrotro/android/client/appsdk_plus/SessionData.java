package com.dorrotro.android.client.appsdk_plus;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's session with the relying-party server as named values, such as a session key or
 * the tokens of an OpenID Connect adapter.
 */
public class SessionData {
    private final HashMap<String, String> map = new HashMap<>();

    public Map<String, String> getMap() {
        return map;
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public void putAll(Map<String, String> values) {
        map.putAll(values);
    }
}
