/*
 * Plain holder that a filter reads. Fields are public and set directly, with no constructor and no
 * checks, so a filter sees the caller's own lists and may find any field null.
 */
package com.dorrotro.android.client.utils;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;

import java.util.List;

/**
 * What a filter gets: the candidate authenticators, each inner list a combination to be used
 * together, and the operation they are for.
 */
public class AuthenticatorFilterInParams {
    /** "Reg" or "Auth". */
    public String operationType;
    public boolean checkPolicy;
    public List<String> disallowedAAIDs;
    public List<List<AuthenticatorInfo>> authenticators;
    /** The caller's activity, for filters that ask the user. */
    public ActivityProxy activityProxy;
}
