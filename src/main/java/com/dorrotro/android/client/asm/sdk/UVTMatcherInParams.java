/*
 * Adds nothing to MatcherInParams; its type alone is what FpMatcher checks before prompting, so
 * any other params type fails there with ERRORAUTH.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * Parameters for a matcher that answers with a user verification token (UVT).
 */
public class UVTMatcherInParams extends IMatcher.MatcherInParams {

    public UVTMatcherInParams(final String customUI,
                              final String transText,
                              final byte[] finalChallenge,
                              final IMatcher.IAntiHammeringCallback antiHammeringCallback,
                              final String AAID,
                              final Boolean hasRegistrations,
                              final ActivityProxy activityProxy) {
        // The AAID and final challenge passed here are what FpMatcher builds the token from on
        // success.
        super(customUI, transText, finalChallenge, antiHammeringCallback, AAID, hasRegistrations, activityProxy);
    }
}
