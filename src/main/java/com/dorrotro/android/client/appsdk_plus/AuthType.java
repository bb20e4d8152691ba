/*
 * The values that AppSdkPlusConfig.authType names. RestClient.readSession only tells JSON apart
 * from the rest.
 */
package com.dorrotro.android.client.appsdk_plus;

/**
 * Where the relying-party server puts the session in its answers: JSON keeps it in a
 * "sessionData" object, the OpenID Connect adapters (Ping, MITREid, OpenAM) give their tokens as
 * top-level fields.
 */
public enum AuthType {
    JSON,
    PING,
    MITREID,
    OPENAM
}
