package com.dorrotro.android.client.asm.akselector.generic;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;

/**
 * Puts an authenticator on the KeyStore kernel: one KsUafAuthenticatorKernel over a
 * KsUafCryptoLayer for the AAID's label.
 */
public class GenericAKSelector implements IAKSelector {
    private IAuthenticatorKernel mKernel;

    /**
     * For subclasses that check the device first and call init only when it fits.
     */
    protected GenericAKSelector() {
    }

    public GenericAKSelector(Context context, ProtocolType protocolType, IAuthenticatorDescriptor descriptor,
                             IMatcher matcher, IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        init(context, protocolType, descriptor, matcher, KSUtils.AkMode.KS, aaidInfo);
    }

    protected void init(Context context, ProtocolType protocolType, IAuthenticatorDescriptor descriptor,
                        IMatcher matcher, KSUtils.AkMode akMode, IAuthenticatorDescriptor.AAIDInfo aaidInfo) {
        mKernel = new KsUafAuthenticatorKernel(new KsUafCryptoLayer(context, matcher, akMode, aaidInfo), descriptor);
    }

    @Override
    public IAuthenticatorKernel getAuthenticatorKernel() {
        return mKernel;
    }
}
