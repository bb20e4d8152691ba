package com.dorrotro.android.client.asm.sdk;

/**
 * Chooses the authenticator kernel for one AAID of a descriptor. The ASM creates a selector by
 * reflection with the constructor (Context, ProtocolType, IAuthenticatorDescriptor, IMatcher,
 * IAuthenticatorDescriptor.AAIDInfo).
 */
public interface IAKSelector {
    /**
     * @return the kernel, or null when the authenticator cannot work on this device
     */
    IAuthenticatorKernel getAuthenticatorKernel();
}
