/*
 * Describes an authenticator that performs no user verification. It registers six AAID entries,
 * keyed by label, in its own map, and returns the classes used for its selector and matcher along
 * with resource ids for its title, description and icon. The constructor is the only place the map
 * is filled.
 */
package com.dorrotro.android.client.asm.silent;

import android.content.Context;

import com.dorrotro.android.client.asm.akselector.generic.GenericAKSelector;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class MyAuthenticatorDescriptor extends IAuthenticatorDescriptor {

    /**
     * Keys are the labels, so two entries with the same label would keep only the later one. Six
     * entries exceed the initial capacity of 3, so the HashMap grows as they are added.
     */
    private final Map<String, IAuthenticatorDescriptor.AAIDInfo> aaidInfoMap = new HashMap<>(3);

    public MyAuthenticatorDescriptor(Context appContext){

        // Each entry needs a new AAIDInfo, because the map keeps the reference. Reusing one object
        // would leave every key pointing at the last aaid and label written.
        IAuthenticatorDescriptor.AAIDInfo aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#4090";
        aaidInfo.label = "NNL_KS_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

        aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#4091";
        aaidInfo.label = "NNL_KS_SFT_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

        aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#4092";
        aaidInfo.label = "NNL_KS_RSA_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

        aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#40a5";
        aaidInfo.label = "NNL_KS_SFT_RSA_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

        aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#403f";
        aaidInfo.label = "NNL_KS_SE_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

        aaidInfo = new IAuthenticatorDescriptor.AAIDInfo();
        aaidInfo.aaid = "4e4e#4040";
        aaidInfo.label = "NNL_KS_SE_RSA_UAF";
        aaidInfoMap.put(aaidInfo.label, aaidInfo);

    }

    /**
     * Returns the live field rather than a copy, so changes a caller makes show up in this
     * descriptor.
     */
    public Map<String, AAIDInfo> getAAIDInfo() {
        return aaidInfoMap;
    }


    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return GenericAKSelector.class;
    }

    public int getDescription() {
        return R.string.nnl_asm_silent_description;
    }

    public int getIcon() {
        return R.drawable.nnl_asm_silent_launcher_icon;
    }

    public Class<? extends IMatcher> getMatcherClass() {
        return MyMatcher.class;
    }

    public int getTitle() {
        return R.string.nnl_asm_silent_title;
    }

    /**
     * USER_VERIFY_NONE matches MyMatcher, which succeeds without asking the user anything.
     */
    public EnumSet<UserVerification> getUserVerification() {
        return EnumSet.of(UserVerification.USER_VERIFY_NONE);
    }

}
