/*
 * A filter takes the candidate combinations and returns those left, or a cancel.
 */
package com.dorrotro.android.client.utils;

/**
 * One step of the chain that narrows the authenticators a UAF operation may use.
 */
public interface IAuthenticatorFilter {
    AuthenticatorFilterOutParams process(AuthenticatorFilterInParams inParams);
}
