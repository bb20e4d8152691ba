/*
 * Describes the watch authenticator. It has a single AAID entry, uses WatchAKSelector and
 * WatchAuthenticatorMatcher, verifies presence, and declares a custom transaction UI and an
 * AK-managed matcher. Unlike MyAuthenticatorDescriptor, it stores its entry in the inherited
 * mAAIDInfoList rather than a map of its own.
 */
package com.dorrotro.android.client.asm.watch;

import android.content.Context;

import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

public class WatchAuthenticatorDescriptor extends IAuthenticatorDescriptor {

    /**
     * Constructs an instance of {@link WatchAuthenticatorDescriptor} and initializes {@link AAIDInfo} entries.
     */
    public WatchAuthenticatorDescriptor(Context appContext){
        AAIDInfo aaidInfo = new AAIDInfo();
        aaidInfo.aaid = "4e4e#40b0";
        aaidInfo.label = "NNL_KS_WATCH_UAF";
        // The entry is keyed by label, as in the other descriptor, so lookups use
        // "NNL_KS_WATCH_UAF" rather than the aaid.
        mAAIDInfoList.put(aaidInfo.label, aaidInfo);
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        // The selector leaves its kernel null when no watch is nearby at construction.
        return WatchAKSelector.class;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_watch_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_watch_launcher_icon;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return WatchAuthenticatorMatcher.class;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_watch_title;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification() {
        // Presence, not NONE as in the silent descriptor.
        return EnumSet.of(UserVerification.USER_VERIFY_PRESENCE);
    }

    @Override
    public TransactionUI getTransactionUIType() {
        return TransactionUI.Custom;
    }

    @Override
    public boolean isAKManagedMatcher() {
        return true;
    }

}
