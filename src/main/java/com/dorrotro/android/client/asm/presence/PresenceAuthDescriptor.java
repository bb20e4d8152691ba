/*
 * Builds the descriptor for a presence-only authenticator. The constructor fills the inherited
 * mAAIDInfoList with six AAIDInfo entries, each keyed by its label. The overrides tell the
 * framework to use GenericAKSelector as the selector class and PresenceMatcher as the matcher
 * class, and supply title, description and icon resources. They also set a custom transaction UI
 * and presence as the only user-verification method.
 */
package com.dorrotro.android.client.asm.presence;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

public class PresenceAuthDescriptor extends IAuthenticatorDescriptor {
    public PresenceAuthDescriptor(Context context) {
        {
            // Each braced block builds one AAIDInfo, sets its aaid and label, and stores it under
            // the label. The braces scope the local aaidInfo so every block can reuse the name.
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#400d";
            aaidInfo.label = "NNL_KS_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }
        {
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#4017";
            aaidInfo.label = "NNL_KS_SFT_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }

        {
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#401b";
            aaidInfo.label = "NNL_KS_RSA_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }
        {
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#40a4";
            aaidInfo.label = "NNL_KS_SFT_RSA_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }

        {
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#4030";
            aaidInfo.label = "NNL_KS_SE_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }
        {
            AAIDInfo aaidInfo = new AAIDInfo();
            aaidInfo.aaid = "4e4e#4032";
            aaidInfo.label = "NNL_KS_SE_RSA_UAF";
            mAAIDInfoList.put(aaidInfo.label, aaidInfo);
        }
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        // Classes rather than instances are returned here and in getMatcherClass, so no selector
        // or matcher object is created by this descriptor.
        return GenericAKSelector.class;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_presence_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_presence_icon;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return PresenceMatcher.class;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_presence_title;
    }

    @Override
    public TransactionUI getTransactionUIType() {
        // Custom fits PresenceMatcher, which opens its own ConfirmationActivity with the prompt
        // instead of a standard transaction screen.
        return TransactionUI.Custom;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification() {
        // A one-element set: presence is the only verification this authenticator declares.
        return EnumSet.of(UserVerification.USER_VERIFY_PRESENCE);
    }
}
