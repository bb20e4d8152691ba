/*
 * Holds discovery fields for Gson. Protocol reads supportedUAFVersions to pick the version it
 * names, and availableAuthenticators stays raw JSON.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.Version;

import java.util.List;

/**
 * The UAF client's discovery data (FIDO UAF Application API, DiscoveryData).
 */
public class DiscoveryInfo {
    @Expose
    public List<Version> supportedUAFVersions;
    @Expose
    public String clientVendor;
    @Expose
    public Version clientVersion;
    @Expose
    public JsonArray availableAuthenticators;
}
