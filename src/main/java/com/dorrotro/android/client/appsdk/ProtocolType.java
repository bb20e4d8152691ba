/*
 * Names the protocols; AppSDKFactory refuses BOTH, which names no single client.
 */
package com.dorrotro.android.client.appsdk;

/**
 * The FIDO protocols the SDK speaks; BOTH offers UAF and FIDO2 together.
 */
public enum ProtocolType {
    UAF,
    FIDO2,
    BOTH
}
