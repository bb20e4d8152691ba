/*
 * Builds the protocolVersion text as the type's lower-case name, an underscore and a version; for
 * example, UAF with "1.0" gives "uaf_1.0".
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.ProtocolType;

import java.util.Collections;

/**
 * A protocol the SDK offers, named as messages name it: "uaf_1.0", "fido2_1.0".
 */
public class Protocol {
    @Expose
    public String protocolVersion;
    @Expose
    public DiscoveryInfo discoveryInfo;

    public Protocol(ProtocolType type, String version) {
        this.protocolVersion = type.name().toLowerCase() + "_" + version;
    }

    /**
     * From the client's discovery data: with multi-protocol support the newest version the
     * client supports, else its first.
     */
    public Protocol(boolean multiProtocolSupport, ProtocolType type, DiscoveryInfo discoveryInfo) {
        // Collections.max picks by Version's ordering. An empty list throws, either
        // NoSuchElementException from max or IndexOutOfBoundsException from get(0).
        this(type, (multiProtocolSupport ? Collections.max(discoveryInfo.supportedUAFVersions)
                : discoveryInfo.supportedUAFVersions.get(0)).toString());
        this.discoveryInfo = discoveryInfo;
    }
}
