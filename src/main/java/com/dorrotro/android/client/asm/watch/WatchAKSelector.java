/*
 * Chooses the kernel for the watch authenticator, which exists only if a nearby connected watch is
 * found while the selector is being constructed. If none is found, getNearbyNode throws
 * AuthenticatorException, the catch logs a warning, and the kernel field stays null. The check
 * runs once, so a watch that connects later is not picked up by this instance.
 */
package com.dorrotro.android.client.asm.watch;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.watch.communication.WatchConnect;
import com.dorrotro.android.client.utils.Logger;

public class WatchAKSelector implements IAKSelector {
    private static final String logTag = "WatchAKSelector";

    /**
     * Stays null unless the constructor found a nearby watch, and getAuthenticatorKernel hands
     * that null back to the caller.
     */
    private IAuthenticatorKernel authenticatorKernel = null;

    public WatchAKSelector(Context appContext, ProtocolType protocolType, IAuthenticatorDescriptor ad, IMatcher matcher, IAuthenticatorDescriptor.AAIDInfo info){

        try {
            // Only the exception matters here; the returned node id is discarded.
            WatchConnect.getInstance(appContext).getNearbyNode();
            Logger.i(logTag, "Watch is connected initializing authenticator");

            // The crypto layer runs in KS mode with the given matcher and AAID info, and the watch
            // kernel is built on top of it.
            ICryptoLayer layer = new KsUafCryptoLayer(appContext, matcher, KSUtils.AkMode.KS, info);
            authenticatorKernel = new WatchAuthenticatorKernel(appContext, layer, ad);
        }
        catch (AuthenticatorException e) {
            Logger.w(logTag,"Watch is not connected or out of range authenticator will not be initialized");
        }
    }

    public IAuthenticatorKernel getAuthenticatorKernel() {
        return authenticatorKernel;
    }

}
