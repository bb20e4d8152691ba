/*
 * Checks two pieces of UAF data handling under Robolectric: how Version orders and parses from
 * JSON, and how UserVerification folds a set of verification flags into one mask and maps a mask
 * to a localized modality title.
 */
package com.dorrotro.android.client.asm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.common.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class UafRulesTest {

    @Test
    public void versionsCompareByMajorThenMinor() {
        // When the majors match, the minor decides, so 1.1 ranks above 1.0.
        assertTrue(new Version((short) 1, (short) 1).compareTo(new Version((short) 1, (short) 0)) > 0);
        // The major decides first, so 2.0 ranks above 1.9 even though its minor is smaller.
        assertTrue(new Version((short) 2, (short) 0).compareTo(new Version((short) 1, (short) 9)) > 0);
        assertEquals(new Version((short) 1, (short) 0), new Gson().fromJson("{\"major\":1,\"minor\":0}", Version.class));
        // JSON without a minor still parses, but isValid reports false, so a parse alone does not
        // prove the version is complete.
        assertFalse(new Gson().fromJson("{\"major\":1}", Version.class).isValid());
    }

    @Test
    public void userVerificationMasksPickTheTitle() {
        // Robolectric's application provides the string resources that getTitle reads.
        Context context = RuntimeEnvironment.getApplication();
        // The three flags are ORed into one mask, 0x86, which getTitle maps to the screen-lock
        // title.
        long screenLock = UserVerification.getUafValue(EnumSet.of(UserVerification.USER_VERIFY_FINGERPRINT,
                UserVerification.USER_VERIFY_PASSCODE, UserVerification.USER_VERIFY_PATTERN));
        assertEquals(0x86, screenLock);
        assertEquals(context.getString(R.string.nnl_common_uaf_modality_screenLock), UserVerification.getTitle(context, screenLock));
        assertEquals(context.getString(R.string.nnl_common_uaf_modality_biometric), UserVerification.getTitle(context, 0x14));
        assertEquals(context.getString(R.string.nnl_common_uaf_modality_pin), UserVerification.getTitle(context, 0x84));
        assertEquals(context.getString(R.string.nnl_common_uaf_modality_device), UserVerification.getTitle(context, 0x200));
        // When getTitle has no title for a mask, it returns null rather than a fallback string.
        assertNull(UserVerification.getTitle(context, 0x400));
    }
}
