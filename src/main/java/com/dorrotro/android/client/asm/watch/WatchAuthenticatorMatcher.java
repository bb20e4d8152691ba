package com.dorrotro.android.client.asm.watch;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;

/**
 * Matcher paired with the watch kernel.
 */
public class WatchAuthenticatorMatcher implements IMatcher {

    public WatchAuthenticatorMatcher(Context appContext, ProtocolType protocolType){
    }

    @Override
    public void cancel() {
        // TODO : just a placeholder for now
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        // TODO : just a placeholder for now
        return null;
    }

    @Override
    public boolean isUserIDValid(byte[] userId) {
        // TODO : just a placeholder for now
        return true;
    }

    @Override
    public EnrollState isUserEnrolled() {
        // Always reported as ENROLLED, whatever the state of the watch.
        return EnrollState.ENROLLED;
    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams authenticationRecord) {
        // TODO : just a placeholder for now
        return null;
    }

    @Override
    public MatcherOutParams register(MatcherInParams authenticationRecord) {
        // TODO : just a placeholder for now
        return null;
    }

    /**
     * Every settings request gets ERRORAUTH.
     */
    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams params) {
        // Settings are not supported by this matcher
        return new MatcherSettingsOutParams(IMatcher.RESULT.ERRORAUTH);
    }
}
