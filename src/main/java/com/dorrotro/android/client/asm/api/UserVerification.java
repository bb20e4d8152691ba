/*
 * Defines user verification methods as single-bit flags, combines a set of them into one mask, and
 * maps a mask to a localized title string. Each constant keeps its bit in a Values holder that is
 * filled once when the enum is built. getUafValue reads the bit back, the static overload ORs a
 * set of flags together, and getTitle tests the bits of a mask in a fixed priority order.
 */
package com.dorrotro.android.client.asm.api;

import android.content.Context;

import com.dorrotro.android.common.R;

import java.util.EnumSet;

public enum UserVerification {
    USER_VERIFY_PRESENCE(Values.withValue(new Values(), 1)),
    USER_VERIFY_FINGERPRINT(Values.withValue(new Values(), 2)),
    USER_VERIFY_PASSCODE(Values.withValue(new Values(), 0x4)),
    USER_VERIFY_VOICEPRINT(Values.withValue(new Values(), 0x8)),
    USER_VERIFY_FACEPRINT(Values.withValue(new Values(), 0x10)),
    USER_VERIFY_LOCATION(Values.withValue(new Values(), 0x20)),
    USER_VERIFY_EYEPRINT(Values.withValue(new Values(), 0x40)),
    USER_VERIFY_PATTERN(Values.withValue(new Values(), 0x80)),
    USER_VERIFY_HANDPRINT(Values.withValue(new Values(), 0x100)),
    USER_VERIFY_NONE(Values.withValue(new Values(), (1<<9))),
    USER_VERIFY_ALL(Values.withValue(new Values(), (1<<10)));


    private final Values values;

    private UserVerification(Values values) {
        this.values = values;
    }

    /**
     * Returns value.
     * @return value.
     */
    public long getUafValue() {
        return values.value;
    }

    /**
     * ORs together the bits of each member, so an empty set gives 0 and {USER_VERIFY_FINGERPRINT,
     * USER_VERIFY_PASSCODE} gives 0x2 | 0x4 = 0x6.
     */
    public static long getUafValue(EnumSet<UserVerification> values) {
        long value = 0;
        for(UserVerification val:values) {
            value |= val.getUafValue();
        }
        return value;
    }

    /**
     * Returns the first title whose branch matches. With mask 0x6 the first branch fails because
     * the pattern bit 0x80 is missing, and the fingerprint bit then yields the biometric title. A
     * mask of 0x4 | 0x80 yields the PIN title because passcode is tested before pattern. A mask of
     * 0, or one with only USER_VERIFY_ALL set, matches no branch and returns null.
     */
    public static String getTitle(Context context, long uvMask) {
        if((uvMask & USER_VERIFY_FINGERPRINT.getUafValue()) != 0
                && (uvMask & USER_VERIFY_PASSCODE.getUafValue()) != 0
                && (uvMask & USER_VERIFY_PATTERN.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_screenLock);

        } else if((uvMask & USER_VERIFY_FINGERPRINT.getUafValue()) != 0
                || (uvMask & USER_VERIFY_VOICEPRINT.getUafValue()) != 0
                || (uvMask & USER_VERIFY_FACEPRINT.getUafValue()) != 0
                || (uvMask & USER_VERIFY_EYEPRINT.getUafValue()) != 0
                || (uvMask & USER_VERIFY_HANDPRINT.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_biometric);

        } else if((uvMask & USER_VERIFY_PASSCODE.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_pin);

        } else if((uvMask & USER_VERIFY_PATTERN.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_pattern);

        } else if((uvMask & USER_VERIFY_PRESENCE.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_presence);

        } else if((uvMask & USER_VERIFY_LOCATION.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_location);

        } else if((uvMask & USER_VERIFY_NONE.getUafValue()) != 0) {
            return context.getString(R.string.nnl_common_uaf_modality_device);

        } else return null;
    }

    private static class Values {
        private long value;

        static Values withValue(Values values, long value) {
            values.value = value;
            return values;
        }
    }
}
