/*
 * Declares the fingerprint authenticator to the ASM. The constructor fills the inherited
 * label-keyed map with six AAID and label pairs, and the getters hand the ASM the selector and
 * matcher classes it instantiates, plus the title, description and icon resources it shows.
 * Fingerprint is the only user verification method it reports.
 */
package com.dorrotro.android.client.asm.descriptor.fps;

import android.content.Context;
import android.os.Build;

import com.dorrotro.android.client.asm.akselector.fps.FpAkSelector;
import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.authui.fps.R;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IMatcher;

import java.util.EnumSet;

/**
 * Descriptor for the fingerprint authenticator: one AAID per KeyStore label, keys bound to the
 * user's biometric (FpAkSelector runs the kernel in FP mode), FpMatcher asking for the finger.
 */
public class FpAuthDescriptor extends IAuthenticatorDescriptor {
    public FpAuthDescriptor(Context context) {
        // The inherited map is a LinkedHashMap, so the AAIDs are iterated in the order they are
        // added here.
        add("4e4e#4005", "NNL_KS_UAF");
        add("4e4e#4015", "NNL_KS_SFT_UAF");
        add("4e4e#4019", "NNL_KS_RSA_UAF");
        add("4e4e#40a3", "NNL_KS_SFT_RSA_UAF");
        add("4e4e#402f", "NNL_KS_SE_UAF");
        add("4e4e#4031", "NNL_KS_SE_RSA_UAF");
    }

    private void add(String aaid, String label) {
        AAIDInfo aaidInfo = new AAIDInfo();
        aaidInfo.aaid = aaid;
        aaidInfo.label = label;
        // Keyed by label, so a second AAID added under an existing label would replace the first.
        mAAIDInfoList.put(aaidInfo.label, aaidInfo);
    }

    /**
     * Whether fingerprints are read through the system's BiometricPrompt (Android 9 and later),
     * the way FpMatcher asks for them.
     */
    public static boolean useBiometric(Context context) {
        // Build.VERSION_CODES.P is API level 28; earlier releases answer false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    @Override
    public Class<? extends IAKSelector> getAuthenticatorSelectorClass() {
        return FpAkSelector.class;
    }

    @Override
    public int getDescription() {
        return R.string.nnl_asm_fps_description;
    }

    @Override
    public int getIcon() {
        return R.drawable.nnl_asm_fps_icon;
    }

    @Override
    public Class<? extends IMatcher> getMatcherClass() {
        return FpMatcher.class;
    }

    @Override
    public int getTitle() {
        return R.string.nnl_asm_fps_title;
    }

    @Override
    public EnumSet<UserVerification> getUserVerification() {
        // A set of one, so the authenticator never reports any other way of verifying the user.
        return EnumSet.of(UserVerification.USER_VERIFY_FINGERPRINT);
    }
}
