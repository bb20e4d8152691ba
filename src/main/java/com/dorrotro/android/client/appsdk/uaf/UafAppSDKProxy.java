/*
 * Adapts the local UAF client to IAppSDK. init first runs the base class's setup, then builds a
 * UafClient that hands its messages to this app's ASM. Every operation calls assertState before
 * touching the client, so init must have returned SUCCESS first. Registration and authenticator
 * queries go through UafClient with the caller's proxy.
 */
package com.dorrotro.android.client.appsdk.uaf;

import android.content.Context;

import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.Asm;
import com.dorrotro.android.uaf.framework.UafClient;

import java.util.List;
import java.util.Set;

/**
 * The UAF protocol client of AppSDK2: the local UAF client over this app's ASM.
 */
public class UafAppSDKProxy extends AppSdkBase {
    private final String logTag = UafAppSDKProxy.class.getSimpleName();
    private final Tabulator tabulator = Tabulator.getInstance();
    private UafClient client;

    /**
     * Only LOCAL_CLIENT is served, as for FIDO2.
     */
    public UafAppSDKProxy(final IAppSDK.ClientLocation clientLocation) throws ClassNotFoundException {
        if (clientLocation != IAppSDK.ClientLocation.LOCAL_CLIENT) {
            // Thrown as ClassNotFoundException so that, through AppSDKFactory's reflection, an
            // unsupported location ends as NOT_INSTALLED.
            throw new ClassNotFoundException("Unsupported location:" + clientLocation);
        }
        this.mClientLocation = clientLocation;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.UAF;
    }

    @Override
    public ResultType init(final Context context) {
        final ResultType result = super.init(context);
        if (result == ResultType.SUCCESS) {
            // A failed base init skips creating the client and setting isInitialized, and its
            // result is returned as is.
            client = new UafClient(mContext, Asm.getInstance(mContext)::process);
            isInitialized = true;
            Logger.i(logTag, "Using Local client.");
        }
        return result;
    }

    @Override
    public FidoOut process(final FidoIn in) {
        // The timer ends in finally, so a failed request is still timed.
        tabulator.startTimer(logTag + ":process");
        try {
            assertState();
            return client.process(in);
        } finally {
            tabulator.endTimer(logTag + ":process");
        }
    }

    /**
     * SUCCESS when an authenticator holds a key for the AppID, else NO_MATCH.
     */
    @Override
    public ResultType checkAuthPossible(final ActivityProxy proxy, final String appId, final String appVersion) {
        assertState();
        List<AuthenticatorInfo> authenticators = client.getInfo(proxy);
        // Any authenticator with at least one key for the AppID gives SUCCESS. No authenticators,
        // or only empty key sets, give NO_MATCH.
        for (Set<String> keys : client.registrations(proxy, authenticators, appId).values()) {
            if (!keys.isEmpty()) {
                return ResultType.SUCCESS;
            }
        }
        return ResultType.NO_MATCH;
    }

    @Override
    public void autoSetSignature(final ActivityProxy proxy, final String appId, final String appVersion, final String[] extraIdList) {
        assertState();
        // Records the AppID and extra ids as trusted facets in the UAF client.
        client.setTrustedFacets(appId, extraIdList);
    }

    /**
     * True when the ASM has an authenticator built into this device.
     */
    @Override
    public boolean hasPlatformAuthenticator(final ActivityProxy proxy) {
        assertState();
        for (AuthenticatorInfo info : client.getInfo(proxy)) {
            // Tests the lowest attachment-hint bit. One authenticator with it set is enough, and
            // an empty list gives false.
            if ((info.attachmentHint & 0x01) != 0) {
                return true;
            }
        }
        return false;
    }
}
