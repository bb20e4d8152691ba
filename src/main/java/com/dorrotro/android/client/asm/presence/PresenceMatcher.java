/*
 * Implements a presence matcher in which register and authenticate both run through runAction.
 * runAction shows ConfirmationActivity with a prompt and, on a successful outcome, builds a UVT
 * from the AAID and final challenge with UVTHelper. Input must be UVTMatcherInParams whose
 * activity proxy holds an activity. A request extension can replace the prompt or skip the screen
 * entirely. Enrollment always reports UNAVAILABLE, user IDs are never valid, settings returns null
 * and cancel does nothing.
 */
package com.dorrotro.android.client.asm.presence;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.uaf.UVTHelper;

import java.util.ArrayList;

public class PresenceMatcher implements IMatcher {
    private final static String TAG = "PresenceMatcher";

    public enum ACTION {
        REGISTER,
        AUTHENTICATE
    }

    private final Context context;

    /**
     * Only the context is kept, for string resources and AppSDKConfig lookups; the protocol type
     * is not stored.
     */
    public PresenceMatcher(Context context, ProtocolType type) {
        this.context = context;
    }

    /**
     * Shared body of register and authenticate; action only decides which default prompt is used
     * when no prompt extension is present.
     */
    private MatcherOutParams runAction(ACTION action, MatcherInParams inParams) {
        // A wrong parameter type is reported as an ERRORAUTH result with no UVT, while a missing
        // activity below throws instead.
        if (!(inParams instanceof UVTMatcherInParams)) {
            Logger.e(TAG, "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
        }

        if (!inParams.getCallerActivityProxy().hasActivity()) {
            throw new IllegalArgumentException("Caller Activity is required for openning Presence ASM UI");
        }

        Intent intent = inParams.getCallerActivityProxy().createIntent(ConfirmationActivity.class);

        String prompt = null;
        // Extensions are scanned in list order. A prompt extension's data is decoded as URL-safe
        // Base64 without padding or line wraps, and a later prompt replaces an earlier one. A
        // showTransaction extension whose data reads exactly "false" returns SUCCESS with a fresh
        // UVT and an empty extension list straight away. That path skips the screen, the timeout
        // and any extensions after it. Any other value is ignored.
        if (inParams.getExtensions() != null) {
            for (Extension ext : inParams.getExtensions()) {
                if (ext.id.equals("dorrotro.prompt")) {
                    prompt = new String(Base64.decode(ext.data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                }
                if (ext.id.equals("dorrotro.showTransaction")) {
                    String value = new String(ext.data);
                    if (value.equals("false")) {
                        //auto confirm
                        UVTHelper uvtHelper = new UVTHelper(inParams.getAAID(), inParams.getFinalChallenge());
                        byte[] UVT = uvtHelper.createUVT();
                        return new UVTMatcherOutParams(RESULT.SUCCESS, null, new ArrayList<>(), UVT);
                        
                    }
                }
            }
        }

        // Fallback order: register always takes the default registration string and ignores the
        // transaction text, while authenticate takes getTransText() and falls back to the default
        // authentication string only when that is null.
        if (prompt == null) {
            switch (action) {
                case REGISTER:
                    prompt = context.getResources().getString(R.string.nnl_asmsdk_uaf_reg_default_prompt);
                    break;
                case AUTHENTICATE:
                    prompt = inParams.getTransText();
                    if (prompt == null) {
                        prompt = context.getResources().getString(R.string.nnl_asmsdk_uaf_auth_default_prompt);
                    }
                    break;
            }
        }

        intent.putExtra(ConfirmationActivity.KEY_PROMPT_TEXT, prompt);

        // The inactivity timeout from AppSDKConfig is passed to the proxy. The value it returns is
        // cast to Outcome and mapped through RESULT.fromOutcome, so an outcome without a RESULT
        // counterpart becomes ERRORAUTH.
        int timeout = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.inactivityTimeout).getAsInt();
        RESULT result = RESULT.fromOutcome(
                (Outcome) inParams.getCallerActivityProxy().startActivityForResult(intent, inParams, timeout));

        byte[] UVT = null;
        // A UVT is created only for SUCCESS. CANCEL, TIMEOUT or any other result is returned with
        // a null UVT.
        if (result == RESULT.SUCCESS) {
            UVTHelper uvtHelper = new UVTHelper(inParams.getAAID(), inParams.getFinalChallenge());
            UVT = uvtHelper.createUVT();
        }

        return new UVTMatcherOutParams(result, null, new ArrayList<Extension>(), UVT);
    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams inParams) {
        return runAction(ACTION.AUTHENTICATE, inParams);
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        // The settings classes are null, which fits settings() returning null for this matcher.
        return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class, null, null);
    }

    @Override
    public EnrollState isUserEnrolled() {
        return EnrollState.UNAVAILABLE;
    }

    @Override
    public boolean isUserIDValid(byte[] userID) {
        return false;
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        return runAction(ACTION.REGISTER, inParams);
    }

    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams) {
        return null;
    }

    @Override
    public void cancel() {
    }
}
