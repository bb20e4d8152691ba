/*
 * A kernel is driven one command at a time through processRequest, with the misc map carrying
 * AK_CONFIG in and out so that the kernel's state persists between commands. The other members
 * tell the ASM which digest to use and how to treat key handles.
 */
package com.dorrotro.android.client.asm.sdk;

import java.util.EnumSet;
import java.util.Map;

/**
 * An authenticator kernel: it takes FIDO UAF authenticator commands (TLV) and answers with their
 * responses.
 */
public interface IAuthenticatorKernel {

    /**
     * Keys of the data passed beside a command.
     */
    enum AKDataKeys {
        /** In and out: the kernel's wrapped state (its counters) as byte[], null before the first registration. */
        AK_CONFIG,
        /** In: the matcher parameters, for a kernel that runs the matcher itself (isAKManagedMatcher). */
        MATCHER_IN_PARAMS,
        /** Out: what the matcher run by the kernel answered. */
        MATCHER_OUT_PARAMS
    }

    /**
     * FIDO UAF attachment hints.
     */
    enum AttachmentHint {
        /**
         * The only hint declared here; getUafValue gives 0x0001 as a long.
         */
        ATTACHMENT_HINT_INTERNAL(0x0001);

        private final long mUafValue;

        AttachmentHint(long uafValue) {
            mUafValue = uafValue;
        }

        public long getUafValue() {
            return mUafValue;
        }
    }

    EnumSet<AttachmentHint> getAttachmentHint();

    IAKDigestMethod getDigestMethod();

    /**
     * Throws AuthenticatorException, whose StatusCode the ASM reports, when the command cannot be
     * processed.
     */
    byte[] processRequest(byte[] inputData, Map<AKDataKeys, Object> misc) throws AuthenticatorException;

    /**
     * @return whether the Deregister command must carry the key handle
     */
    boolean requiresKeyHandleForDereg();

    /**
     * @return whether the ASM keeps the key handles the kernel returns (a bound authenticator)
     */
    boolean postProcess();
}
