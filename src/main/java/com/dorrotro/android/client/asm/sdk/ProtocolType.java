/*
 * The two protocols a plug-in can be built for.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * The protocol an authenticator plug-in is created for; matchers and selectors receive it in
 * their constructors.
 */
public enum ProtocolType {
    UAF,
    FIDO2
}
