package com.dorrotro.android.client.asm.authui.pin;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;
import com.dorrotro.android.client.asm.pinmanagement.PinManager;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

/**
 * The PIN authenticator's matcher: the user verifies on PINActivity. Registering creates the PIN
 * first when there is none; settings change it.
 */
public class PINMatcher implements IMatcher {
    private static final String TAG = "PINMatcher";

    /**
     * What PINActivity does, passed as the ordinal of its "ACTION" extra; NONE, its default, is
     * no job and fails.
     */
    public enum ACTION {
        /** Create the PIN and confirm it. */
        ENROLL,
        /** Verify the PIN to authenticate. */
        IDENTIFY,
        /** Verify the PIN to register. */
        REGISTER,
        /** Change the PIN. */
        MANAGE,
        NONE
    }

    private final Context context;

    public PINMatcher(Context context, ProtocolType type) {
        this.context = context;
    }

    private MatcherOutParams runAction(boolean register, MatcherInParams inParams) {
        if (!(inParams instanceof UVTMatcherInParams)) {
            Logger.e(TAG, "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
        }
        ACTION action = ACTION.IDENTIFY;
        if (register) {
            try {
                boolean enrolled = new PinManager(inParams.getAAID(), context, inParams.getAntiHammeringCallback())
                        .setCallerId(inParams.getCallerId())
                        .setAppId(inParams.getAppId())
                        .getPinLength() > 0;
                action = enrolled ? ACTION.REGISTER : ACTION.ENROLL;
            } catch (AsmException e) {
                Logger.e(TAG, "No PIN for these params", e);
                return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
            }
        }

        String prompt = null;
        if (inParams.getExtensions() != null) {
            for (Extension ext : inParams.getExtensions()) {
                if (ext.id.equals("dorrotro.prompt"))
                    prompt = new String(Base64.decode(ext.data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            }
        }
        Object result = start(inParams.getCallerActivityProxy(), action, prompt, inParams);
        return result instanceof MatcherOutParams ? (MatcherOutParams) result
                : new UVTMatcherOutParams(RESULT.TIMEOUT, null, null, null);
    }

    /**
     * Opens PINActivity for the action and waits for its answer; null when the user left it alone
     * past the inactivity timeout.
     */
    private Object start(ActivityProxy proxy, ACTION action, String prompt, Object params) {
        if (proxy == null || !proxy.hasActivity())
            throw new IllegalArgumentException("Caller Activity is required for opening the PIN UI");
        Intent intent = proxy.createIntent(PINActivity.class);
        intent.putExtra("ACTION", action.ordinal());
        intent.putExtra(PINActivity.KEY_PROMPT_TEXT, prompt);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        intent.putExtra(PINActivity.KEY_SHOW_WHEN_LOCKED, keyguard != null && keyguard.isKeyguardLocked());
        int timeout = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.inactivityTimeout).getAsInt();
        return proxy.startActivityForResult(intent, params, timeout);
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        return runAction(true, inParams);
    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams inParams) {
        return runAction(false, inParams);
    }

    /**
     * Changes the PIN: the current one, then the new one twice; there must be one.
     */
    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams) {
        try {
            if (new PinManager(inParams.getAAID(), context, inParams.getAntiHammeringCallback()).getPinLength() == 0)
                return new MatcherSettingsOutParams(RESULT.USER_NOT_ENROLLED);
        } catch (AsmException e) {
            Logger.e(TAG, "No PIN for these params", e);
            return new MatcherSettingsOutParams(RESULT.ERRORAUTH);
        }
        Object result = start(inParams.getCallerActivityProxy(), ACTION.MANAGE, null, inParams);
        return result instanceof MatcherSettingsOutParams ? (MatcherSettingsOutParams) result
                : new MatcherSettingsOutParams(RESULT.TIMEOUT);
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
        return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class,
                MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
    }

    @Override
    public EnrollState isUserEnrolled() {
        return new PinDatabase(context).hasAnyPin() ? EnrollState.ENROLLED : EnrollState.NOT_ENROLLED;
    }

    @Override
    public boolean isUserIDValid(byte[] userID) {
        return false;
    }

    @Override
    public void cancel() {
    }
}
