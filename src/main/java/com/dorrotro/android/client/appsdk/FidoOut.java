/*
 * Holds a client's result: fidoStatus says whether it succeeded, and the other fields carry the
 * response and extra data, which callers read as they need.
 */
package com.dorrotro.android.client.appsdk;

/**
 * A protocol client's answer to one {@link FidoIn}.
 */
public class FidoOut {
    public ResultType fidoStatus;
    public String fidoResponse;
    /**
     * JSON with data the client returns beside the response, such as a policy check's
     * authenticators.
     */
    public String responseParams;
    /**
     * The UAF discovery data, for DISCOVER.
     */
    public String discoveryData;
    public String modality;
    public boolean isPlatformAuthenticator;
    public AppSDKException.SubSystem subSystem;
}
