/*
 * UAF authenticator kernel over the Android keystore that loads the "akuaf" native library and
 * answers GetInfo requests itself. The constructor fills an AkUafInfo from the authenticator
 * descriptor and from a static per-label table of key protection, authentication algorithm and
 * public key encoding codes. processRequest returns that info for a GetInfo command and passes
 * every other command to native code through the base class. checkDatabase tests whether stored
 * registrations can still be unwrapped.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.util.Base64;

import com.dorrotro.android.client.asm.api.UserVerification;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.core.ICryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KsUafAuthenticatorKernel extends KSAuthenticatorKernel {
    private long mAKContextJni;


    private static final String AK_UAF_NATIVE_LIB = "akuaf";
    /**
     * Filled once in the static block. The hardware, software and secure element variants of one
     * algorithm share the last two codes and differ only in the first.
     */
    private static final Map<String, LabelParams> mLabelParams = new HashMap<>();

    static {
        //here we map label to keyProtection, authenticationAlgorithm and pubKeyAlgAndEncoding
        mLabelParams.put("NNL_KS_UAF", new LabelParams(
                (short) 6,
                (short) 1,
                (short) 256));
        mLabelParams.put("NNL_KS_SFT_UAF", new LabelParams(
                (short) 1,
                (short) 1,
                (short) 256));

        mLabelParams.put("NNL_KS_SFT_RSA_UAF", new LabelParams(
                            (short) 1,
                            (short) 8,
                            (short) 258));

        mLabelParams.put("NNL_KS_RSA_UAF", new LabelParams(
                (short) 6,
                (short) 8,
                (short) 258));

        mLabelParams.put("NNL_KS_SE_UAF", new LabelParams(
                (short) 2,
                (short) 1,
                (short) 256));

        mLabelParams.put("NNL_KS_SE_RSA_UAF", new LabelParams(
                (short) 2,
                (short) 8,
                (short) 258));

        mLabelParams.put("NNL_KS_WATCH_UAF", new LabelParams(
                (short) 1,
                (short) 1,
                (short) 256));
    }

    private static class LabelParams {
        private final short mKeyProtection;
        private final short mAuthenticationAlgorithm;
        private final short mPubKeyAlgAndEncoding;
        LabelParams(short keyProtection, short authenticationAlgorithm, short pubKeyAlgAndEncoding) {
            mKeyProtection = keyProtection;
            mAuthenticationAlgorithm = authenticationAlgorithm;
            mPubKeyAlgAndEncoding = pubKeyAlgAndEncoding;
        }
    }

    /**
     * Serialized by TLVCommandEncoder.prepareGetInfoResponse. The final fields have the same value
     * in every instance, while aaid, keyProtection, matcherProtection, userVerification,
     * authenticationAlgorithm and pubKeyAlgAndEncoding are set by the constructor.
     */
    public static class AkUafInfo {
        public final String assertionScheme = "UAFV1TLV";
        public final short attestationType = TLVCommandEncoder.TAG_ATTESTATION_BASIC_SURROGATE;
        public short keyProtection;
        public short matcherProtection;
        public short authenticatorType = 0;
        public short tcDisplay = 1;
        public long userVerification;
        public short authenticationAlgorithm;
        public short pubKeyAlgAndEncoding;
        public final byte maxKeyHandleNum = 16;
        public String tcDisplayContentType = "text/plain";
        public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics = null;
        public String aaid;
    }

    protected final AkUafInfo mAkUafInfo = new AkUafInfo();

    /**
     * Expects the crypto layer's label to have entries both in the descriptor's AAID info and in
     * mLabelParams. userVerification is the OR of the descriptor's flags, so fingerprint plus
     * passcode gives 0x6.
     */
    public KsUafAuthenticatorKernel(ICryptoLayer cryptoLayer, IAuthenticatorDescriptor descriptor) {
        // The library load and initJni run in super before any field here is set.
        super(cryptoLayer, AK_UAF_NATIVE_LIB);
        String label = mCryptoLayer.getLabel();
        mAkUafInfo.aaid = descriptor.getAAIDInfo().get(label).aaid;
        mAkUafInfo.matcherProtection = descriptor.getMatcherProtection().getUafValue();
        mAkUafInfo.userVerification = UserVerification.getUafValue(descriptor.getUserVerification());
        LabelParams params = mLabelParams.get(label);
        mAkUafInfo.keyProtection = params.mKeyProtection;
        mAkUafInfo.authenticationAlgorithm = params.mAuthenticationAlgorithm;
        mAkUafInfo.pubKeyAlgAndEncoding = params.mPubKeyAlgAndEncoding;
        // tcDisplay keeps its default of 1 for any transaction UI type other than None.
        if(descriptor.getTransactionUIType().equals(IAuthenticatorDescriptor.TransactionUI.None)) {
            mAkUafInfo.tcDisplay = 0;
        }
    }

    /**
     * Passes when there are no registrations. Otherwise the stored AK config is decoded as
     * URL-safe Base64 without padding or line wraps, and it passes only if that unwraps to a
     * non-null object.
     */
    public boolean checkDatabase(AuthenticatorDatabase db) {
        return !db.hasRegistrations()
                || KsUafCryptoLayer.unwrapObjectStatic(Base64.decode(db.getAKConfig(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)) != null;
    }

    @Override
    public EnumSet<AttachmentHint> getAttachmentHint() {
        return EnumSet.of(AttachmentHint.ATTACHMENT_HINT_INTERNAL);
    }

    @Override
    public byte[] processRequest(byte[] inputData, Map<AKDataKeys, Object> misc) throws AuthenticatorException {
        // GetInfo is answered in Java from mAkUafInfo, without a native call.
        if(TLVCommandEncoder.isGetInfo(inputData)) {
            return TLVCommandEncoder.prepareGetInfoResponse(mAkUafInfo);
        } else {
            return super.processRequest(inputData, misc);
        }
    }
}
