/*
 * Checks the rules of the authenticator's TLV encoding and of KsLabel support probing.
 * TLVCommandEncoder.tlv builds items, and Items parses them and rejects broken lengths.
 * prepareGetInfoResponse and parseGetInfoResponse round-trip an authenticator's metadata. KsLabel
 * answers are checked against SoftAndroidKeyStore, whose static hardware flag and provider
 * registration are restored in finally blocks.
 */
package com.dorrotro.android.uaf.asmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.authenticator.KsLabel;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.stubs.keystore.SoftAndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AsmRulesTest {

    /**
     * Items must throw IllegalArgumentException; any other outcome fails.
     */
    private static void assertRejected(byte[] data) {
        try {
            new TLVCommandEncoder.Items(data);
            fail("accepted a broken TLV");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tlvLengthsMustFitAndUnknownTagsAreSkipped() {
        // Tags are written low byte first, as 0x2806 appears as 0x06, 0x28 below, followed by a
        // two-byte length; for "bob", byte 2 holds 3.
        byte[] item = TLVCommandEncoder.tlv(0x2806, "bob".getBytes());
        assertEquals("bob", new String(new TLVCommandEncoder.Items(item).require(0x2806)));
        byte[] longer = item.clone();
        // Raising that length byte to 4 claims one byte more than follows, which must be refused.
        longer[2]++;
        assertRejected(longer);
        // A tag with only one length byte is too short for a header.
        assertRejected(new byte[]{0x06, 0x28, 0x00});

        KsUafAuthenticatorKernel.AkUafInfo akInfo = new KsUafAuthenticatorKernel.AkUafInfo();
        akInfo.aaid = "4e4e#4091";
        akInfo.tcDisplay = 0;
        byte[] response = TLVCommandEncoder.prepareGetInfoResponse(akInfo);
        TLVCommandEncoder.Items outer = TLVCommandEncoder.parseResponse(response, 0x3601);
        byte[] authenticator = outer.require(TLVCommandEncoder.TAG_AUTHENTICATOR_INFO);
        // The unknown tags 0x2FFF beside the authenticator item and 0x2FFE after its content must
        // be skipped, not rejected.
        byte[] withUnknown = TLVCommandEncoder.tlv(0x3601, TLVCommandEncoder.tlv(0x2808, new byte[2]), TLVCommandEncoder.tlv(0x2FFF, new byte[3]),
                TLVCommandEncoder.tlv(0x3811, authenticator, TLVCommandEncoder.tlv(0x2FFE)));
        AuthenticatorInfo info = TLVCommandEncoder.parseGetInfoResponse(withUnknown);
        assertEquals("4e4e#4091", info.aaid);
        assertNull("no content type without a transaction display", info.tcDisplayContentType);
    }

    @Test
    public void getInfoCarriesTheAuthenticatorsMetadata() {
        KsUafAuthenticatorKernel.AkUafInfo akInfo = new KsUafAuthenticatorKernel.AkUafInfo();
        akInfo.aaid = "4e4e#4090";
        akInfo.authenticatorType = 0x3;
        akInfo.userVerification = 0x400 | 0x6;
        akInfo.keyProtection = 6;
        akInfo.matcherProtection = 2;
        akInfo.authenticationAlgorithm = 8;
        DisplayPNGCharacteristicsDescriptor png = new DisplayPNGCharacteristicsDescriptor();
        png.width = 320;
        // A height of 70000 does not fit in 16 bits, so the check below shows that the field keeps
        // wider values.
        png.height = 70000;
        png.bitDepth = 8;
        akInfo.tcDisplayPNGCharacteristics = Collections.singletonList(png);
        AuthenticatorInfo info = TLVCommandEncoder.parseGetInfoResponse(TLVCommandEncoder.prepareGetInfoResponse(akInfo));
        // The test expects authenticatorType 0x3 to set both flags.
        assertTrue(info.isSecondFactorOnly && info.isRoamingAuthenticator);
        assertEquals(0x406L, (long) info.userVerification);
        assertEquals(6, (short) info.keyProtection);
        assertEquals(2, (short) info.matcherProtection);
        assertEquals(8, (short) info.authenticationAlgorithm);
        // tcDisplay is not set on akInfo in this test, yet the response reports 1, with text/plain
        // as its content type.
        assertEquals(1, (short) info.tcDisplay);
        assertEquals("text/plain", info.tcDisplayContentType);
        assertEquals(70000, info.tcDisplayPNGCharacteristics.get(0).height);
        assertEquals("UAFV1TLV", info.assertionScheme);
        assertEquals(Collections.singletonList((short) 0x3E08), info.attestationTypes);
    }

    @Test
    public void labelSupportIsProbedOnceAndKept() {
        SoftAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        // With the keystore as first installed, NNL_KS_UAF is refused and NNL_KS_SFT_UAF accepted.
        assertFalse(KsLabel.NNL_KS_UAF.isSupported(context));
        assertTrue(KsLabel.NNL_KS_SFT_UAF.isSupported(context));
        assertFalse("no StrongBox", KsLabel.NNL_KS_SE_UAF.isSupported(context));
        assertTrue(KsLabel.NNL_KS_WATCH_UAF.isSupported(context));
        // The hardware flag changes after the first answers were stored, so the repeated checks
        // show that no new probe happens.
        SoftAndroidKeyStore.setSecureHardware(true);
        try {
            assertFalse("stored answer", KsLabel.NNL_KS_UAF.isSupported(context));
            // Clearing the KsLabel preferences still leaves the answer false, so it is also held
            // in memory for the process.
            context.getSharedPreferences("KsLabel", 0).edit().clear().commit();
            assertFalse("answer kept per algorithm for the process", KsLabel.NNL_KS_UAF.isSupported(context));
            // Whatever the hardware setting, the two RSA labels must give opposite answers.
            assertTrue("software labels complement hardware ones",
                    KsLabel.NNL_KS_RSA_UAF.isSupported(context) != KsLabel.NNL_KS_SFT_RSA_UAF.isSupported(context));
        } finally {
            // The flag is static, so it is reset for later tests.
            SoftAndroidKeyStore.setSecureHardware(false);
        }
    }

    @Test
    public void labelSupportIsProbedAgainAfterAnOsUpdateAndNeedsAKey() {
        Context context = RuntimeEnvironment.getApplication();
        // an answer stored under an older API level
        context.getSharedPreferences("KsLabel", 0).edit().putInt("apiLevel", 27).putInt("algorithmVersion", 1)
                .putBoolean("NNL_KS_WATCH_UAF", false).commit();
        assertTrue(KsLabel.NNL_KS_WATCH_UAF.isSupported(context));
        // a keystore that makes no key for the secure element
        Security.removeProvider(SoftAndroidKeyStore.NAME);
        try {
            assertFalse(KsLabel.NNL_KS_SE_UAF.isSupported(context));
        } finally {
            // Reinstalled so later tests find the provider.
            SoftAndroidKeyStore.install();
        }
    }
}
