/*
 * A one-method hash contract; AKDigestMethod answers it with SHA-256.
 */
package com.dorrotro.android.client.asm.sdk;

/**
 * The hash the kernel expects, used by the ASM to turn the final challenge into
 * FinalChallengeHash.
 */
public interface IAKDigestMethod {
    byte[] digest(byte[] data);
}
