/*
 * Matcher that approves every request without user interaction. Register and authenticate both
 * return SUCCESS with a UVT built by UVTHelper from the request's AAID and final challenge.
 * Settings always succeed, every user ID is accepted, and enrollment is reported as UNAVAILABLE.
 * The constructor ignores its arguments and keeps no state, so cancel has nothing to stop.
 */
package com.dorrotro.android.client.asm.silent;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.uaf.UVTHelper;

import java.util.ArrayList;

public class MyMatcher implements IMatcher {

    public MyMatcher(Context appContext, ProtocolType protocolType){

    }

    public void cancel() {
    }

    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        // Declares UVTMatcherInParams and UVTMatcherOutParams as the parameter types, which is
        // what authenticate and register build.
        return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class, MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
    }

    public boolean isUserIDValid(byte[] userID) {
        return true;
    }

    public EnrollState isUserEnrolled() {
        return EnrollState.UNAVAILABLE;
    }

    public IMatcher.MatcherOutParams authenticate(IMatcher.MatcherInParams matcherInParams) {
        // A fresh helper per call ties each UVT to this request's AAID and challenge, so nothing
        // carries over between requests.
        UVTHelper helper = new UVTHelper(matcherInParams.getAAID(), matcherInParams.getFinalChallenge());
        return new UVTMatcherOutParams(RESULT.SUCCESS, null, new ArrayList<>(), helper.createUVT());
    }

    public IMatcher.MatcherOutParams register(IMatcher.MatcherInParams matcherInParams) {
        // Built the same way as in authenticate, so registration gives the same result shape.
        UVTHelper helper = new UVTHelper(matcherInParams.getAAID(), matcherInParams.getFinalChallenge());
        return new UVTMatcherOutParams(RESULT.SUCCESS, null, new ArrayList<>(), helper.createUVT());
    }

    public MatcherSettingsOutParams settings(MatcherSettingsInParams matcherSettingsInParams) {
        return new MatcherSettingsOutParams(RESULT.SUCCESS);
    }
}
