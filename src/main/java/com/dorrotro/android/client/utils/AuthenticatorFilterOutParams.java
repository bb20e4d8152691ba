/*
 * Plain holder that a filter returns. Nothing sets defaults, so mAuthenticators starts null and
 * both flags start false until the filter fills them.
 */
package com.dorrotro.android.client.utils;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;

import java.util.List;

/**
 * What a filter leaves: the authenticators that remain, and whether the user cancelled.
 */
public class AuthenticatorFilterOutParams {
    public List<List<AuthenticatorInfo>> mAuthenticators;
    /** Ask again after the user cancels the chosen authenticator. */
    public boolean mRetryOnCancel;
    public boolean mOperationCanceled;
}
