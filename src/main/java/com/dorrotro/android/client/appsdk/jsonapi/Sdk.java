/*
 * Serialised into the init message, listing the SDK version and each offered Protocol.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The SDK's version and the protocols it offers.
 */
public class Sdk {
    @Expose
    public String version;
    @Expose
    public List<Protocol> protocols;
}
