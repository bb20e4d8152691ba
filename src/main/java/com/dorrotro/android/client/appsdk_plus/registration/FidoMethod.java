package com.dorrotro.android.client.appsdk_plus.registration;

/**
 * One FIDO method of the methods list: a UAF authenticator (its AAID, icon as a data URL and
 * whether the policy still allows registering it) or a FIDO2 attachment ("platform" or
 * "cross-platform", and the credential registered from this device, if any).
 */
public class FidoMethod {
    public String mTitle;
    public String mAaid;
    public String mIcon;
    public boolean mIsRegPossible;
    public String mAuthenticatorAttachment;
    public String mFido2CredentialId;

    /**
     * Only FIDO2 methods carry an authenticator attachment.
     */
    public boolean isFido2() {
        return mAuthenticatorAttachment != null;
    }
}
