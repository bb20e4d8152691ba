/*
 * Bundles the fields a protocol client reads for one request, with an optional caller activity
 * proxy whose finishing is gated by the finished flag.
 */
package com.dorrotro.android.client.appsdk;

import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.Map;

/**
 * One request to a protocol's FIDO client.
 */
public class FidoIn {
    /**
     * What the client is asked to do: DISCOVER, CHECK_POLICY, UAF_OPERATION for UAF, or a
     * Message.OperationID name for FIDO2.
     */
    public String uafIntent;
    public String fidoRequest;
    public Map<String, String> channelBindings;
    public boolean checkPolicyOnly;
    public String origin;
    public boolean remote;
    public IExtensionList extensions;
    public String userDisplayName;
    public String userName;
    public boolean regUsedOnThisDevice;

    private ActivityProxy callerActivityProxy;

    /**
     * A proxy set here belongs to the caller, as in AppSDK2.RPData, so this object never finishes
     * it.
     */
    private boolean finished = true;

    public FidoIn setCallerActivityProxy(ActivityProxy callerActivityProxy) {
        this.callerActivityProxy = callerActivityProxy;
        // Setting a proxy marks it finished, so finishActivity leaves a caller's proxy open.
        this.finished = true;
        return this;
    }

    public ActivityProxy getCallerActivityProxy() {
        return callerActivityProxy;
    }

    /**
     * Finishes the proxy only when this object owns it.
     */
    public void finishActivity() {
        // Also returns when no proxy is set, and sets the flag after finishing so that a second
        // call does nothing.
        if (finished || callerActivityProxy == null) {
            return;
        }
        callerActivityProxy.finish();
        finished = true;
    }
}
