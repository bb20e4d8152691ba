package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;

/**
 * Makes the REST clients that talk to the relying-party server.
 */
public class RestClientFactory {
    private static final RestClientFactory instance = new RestClientFactory();

    public static RestClientFactory getInstance() {
        return instance;
    }

    /**
     * @param authType the {@link AuthType} name whose session shape the server's answers follow;
     *                 null or an unknown name reads as JSON
     */
    public RestClient createRestClient(Context context, String authType) {
        AuthType type = AuthType.JSON;
        for (AuthType t : AuthType.values()) {
            if (t.name().equals(authType)) {
                type = t;
            }
        }
        return new RestClient(type);
    }
}
