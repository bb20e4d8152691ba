/*
 * A base class for descriptors: a subclass fills mAAIDInfoList in its constructor and implements
 * the abstract getters, and the ASM reads the AAIDs through getAAIDInfo and instantiates the
 * selector and matcher classes they name. Matcher protection, transaction UI and matcher
 * management have defaults that a subclass may override.
 */
package com.dorrotro.android.client.asm.sdk;

import com.dorrotro.android.client.asm.api.UserVerification;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one authenticator the app ships: its AAIDs (one per KeyStore label), its matcher and
 * selector classes, and what it shows. The ASM creates it by reflection with a (Context)
 * constructor.
 */
public abstract class IAuthenticatorDescriptor {

    /**
     * One AAID of the authenticator and the KsLabel name its keys are made under.
     */
    public static class AAIDInfo {
        public String aaid;
        public String label;
    }

    /**
     * How a transaction is shown to the user: None means the authenticator cannot show one.
     */
    public enum TransactionUI {
        None,
        Custom
    }

    /**
     * FIDO UAF matcher protection types.
     */
    public enum MatcherProtection {
        MATCHER_PROTECTION_SOFTWARE((short) 0x0001);

        private final short mUafValue;

        MatcherProtection(short uafValue) {
            mUafValue = uafValue;
        }

        public short getUafValue() {
            return mUafValue;
        }
    }

    /**
     * Keyed by label.
     */
    protected final Map<String, AAIDInfo> mAAIDInfoList = new LinkedHashMap<>();

    public Map<String, AAIDInfo> getAAIDInfo() {
        // Returns the descriptor's own map, not a copy, so a change made by the caller changes the
        // descriptor; iteration follows insertion order.
        return mAAIDInfoList;
    }

    public abstract Class<? extends IAKSelector> getAuthenticatorSelectorClass();

    /** @return string resource id */
    public abstract int getDescription();

    /** @return drawable resource id */
    public abstract int getIcon();

    public abstract Class<? extends IMatcher> getMatcherClass();

    /** @return string resource id */
    public abstract int getTitle();

    public abstract EnumSet<UserVerification> getUserVerification();

    public MatcherProtection getMatcherProtection() {
        // The default for every descriptor that does not override it, FpAuthDescriptor included.
        return MatcherProtection.MATCHER_PROTECTION_SOFTWARE;
    }

    public TransactionUI getTransactionUIType() {
        // None by default, so a transaction cannot be shown unless a subclass returns Custom.
        return TransactionUI.None;
    }

    /**
     * @return true when the kernel runs the matcher, so the ASM does not
     */
    public boolean isAKManagedMatcher() {
        // FpAuthDescriptor keeps this default, so the ASM runs FpMatcher itself.
        return false;
    }
}
