package com.dorrotro.android.client.asm.authui.pin;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

/**
 * The PIN authenticator: the user verifies with a PIN on PINActivity (PINMatcher), one AAID per
 * KeyStore label.
 */
public class PINAuthDescriptor extends IAuthenticatorDescriptor {
    public PINAuthDescriptor(Context context) {
        add("4e4e#40c0", "NNL_KS_UAF");
        add("4e4e#40c1", "NNL_KS_SFT_UAF");
        add("4e4e#40c2", "NNL_KS_RSA_UAF");
        add("4e4e#40c3", "NNL_KS_SFT_RSA_UAF");
        add("4e4e#40c4", "NNL_KS_SE_UAF");
        add("4e4e#40c5", "NNL_KS_SE_RSA_UAF");
    }

    private void add(String aaid, String label) {
        AAIDInfo aaidInfo = new AAIDInfo();
        aaidInfo.aaid = aaid;
        aaidInfo.label = label;
        mAAIDInfoList.put(aaidInfo.label, aaidInfo);
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return GenericAKSelector.class;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_pin_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_pin_icon;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return PINMatcher.class;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_pin_title;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification() {
        return EnumSet.of(UserVerification.USER_VERIFY_PASSCODE);
    }
}
