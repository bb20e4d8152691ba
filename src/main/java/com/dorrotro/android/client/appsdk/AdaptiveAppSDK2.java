/*
 * Works out which authentication protocols, UAF, FIDO2 or both, to list in an outgoing message's
 * SDK protocol list, based on the protocol type fixed at construction. getProtocols either builds
 * on the protocols the base class adds through an existing proxy or starts from an empty list. It
 * then calls the two add helpers, which each add a protocol only when its support is present on
 * the device.
 */
package com.dorrotro.android.client.appsdk;

import android.content.Context;
import android.os.Build;

import com.dorrotro.android.client.appsdk.common.Fido2Helper;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;

/**
 * AdaptiveAppSDK2 is a class that extends AppSDK2.
 * It adds the ability to support UAF and/or FIDO2 based on the protocol type provided.
 */
public class AdaptiveAppSDK2 extends AppSDK2 {

    /**
     * Log tag used when the UAF module cannot be found.
     */
    private final String tag = AdaptiveAppSDK2.class.getSimpleName();

    /**
     * Requested protocol mode; it is only read, never changed, after construction.
     */
    private final ProtocolType protocolType;

    public AdaptiveAppSDK2(final Context context, final ProtocolType protocolType) {
        super(context);
        this.protocolType = protocolType;
    }

    @Override
    protected void getProtocols(final Message message, final RPData rpData) {
        message.oobData = rpData.OOBData;
        ProtocolType protocolType = this.protocolType;
        if (mProxy != null) {
            super.getProtocols(message, rpData);
            // When a proxy exists and the mode is not BOTH, the base class's list is used as it
            // stands.
            if (!protocolType.equals(ProtocolType.BOTH)) {
                return;
            }
            // In BOTH mode, add only the protocol the proxy does not already cover: a UAF proxy
            // gets FIDO2 added, and any other proxy type gets UAF added.
            protocolType = mProxy.getProtocolType().equals(ProtocolType.UAF)
                    ? ProtocolType.FIDO2
                    : ProtocolType.UAF;
        } else {
            // With no proxy, start from an empty list so the switch below can add to it.
            message.sdk.protocols = new ArrayList<>();
        }
        switch (protocolType) {
            case UAF:
                addUafProtocol(message);
                break;
            case FIDO2:
                addFido2Protocol(message);
                break;
            case BOTH:
                addUafProtocol(message);
                addFido2Protocol(message);
                break;
        }
    }

    private void addUafProtocol(final Message message) {
        try {
            // Checks whether the UAF module class can be loaded; if it cannot, UAF is left out and
            // the error is only logged.
            Class.forName("com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy");
            message.sdk.protocols.add(new Protocol(ProtocolType.UAF, "1.0"));
        }
        catch (ClassNotFoundException e) {
            Logger.i(tag, "appsdk_uaf dependency not found", e);
        }
    }

    private void addFido2Protocol(final Message message) {
        // FIDO2 is added only if its module is available and the device runs Android N (API 24) or
        // later.
        if (Fido2Helper.isFido2ModuleAvailable(mAppContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message.sdk.protocols.add(new Protocol(ProtocolType.FIDO2, "1.0"));
        }
    }
}
