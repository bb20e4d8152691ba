/*
 * Exercises the ASM end to end through Asm.process with JSON requests, and the authenticator
 * kernel directly with TLV commands. call builds each request, and assertion checks its status and
 * opens the base64url assertion. assertSigned verifies a signature against the public key the
 * kernel reported. register ties these together and returns the KRD items that the authenticate
 * and deregister tests reuse. SoftAndroidKeyStore is installed before each test so the kernel's
 * keys come from it.
 */
package com.dorrotro.android.uaf.asmcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel.AKDataKeys;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.silent.MyAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.silent.MyMatcher;
import com.dorrotro.android.uaf.UVTHelper;
import com.dorrotro.stubs.keystore.SoftAndroidKeyStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The ASM's jobs with the silent authenticator on the native kernel and the KeyStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AsmTest {
    private static final String APP = "https://127.0.0.1/app";
    /**
     * These tests encode and decode URL-safe base64 with no padding or line breaks, matching the
     * ASM's JSON.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private Context context;
    private Asm asm;

    @Before
    public void setUp() {
        SoftAndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
        asm = Asm.getInstance(context);
    }

    private JsonObject call(String type, int index, String args) {
        // process gets null as its first argument. Each request carries asmVersion 1.0, an
        // authenticatorIndex that selects an entry in GetInfo's list, and args as given.
        return JsonParser.parseString(asm.process(null, "{\"requestType\":\"" + type + "\",\"asmVersion\":{\"major\":1,\"minor\":0},"
                + "\"authenticatorIndex\":" + index + ",\"args\":" + args + "}")).getAsJsonObject();
    }

    private static TLVCommandEncoder.Items assertion(JsonObject response, int tag) {
        // statusCode 0 means success here; on failure the whole response becomes the failure
        // message.
        assertEquals(response.toString(), 0, response.get("statusCode").getAsInt());
        byte[] assertion = Base64.decode(response.getAsJsonObject("responseData").get("assertion").getAsString(), B64);
        // nested opens the item with that tag and parses its value as items.
        return new TLVCommandEncoder.Items(assertion).nested(tag);
    }

    /** Checks the signature of the signed item with a UAF-encoded public key (EC raw or RSA raw). */
    public static void assertSigned(byte[] rawKey, int tag, byte[] signedValue, byte[] signature) throws Exception {
        PublicKey key;
        Signature verifier;
        // 65 bytes is an uncompressed P-256 point: one format byte, then 32 bytes of x and 32
        // bytes of y.
        if (rawKey.length == 65) {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Arrays.copyOfRange(rawKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(rawKey, 33, 65))),
                    params.getParameterSpec(ECParameterSpec.class)));
            // The P1363 format takes the signature as raw r and s rather than DER.
            verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        } else {
            // Otherwise the key is a 256-byte modulus followed by a 4-byte exponent, both read as
            // unsigned big-endian.
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Arrays.copyOf(rawKey, 256)), new BigInteger(1, Arrays.copyOfRange(rawKey, 256, 260))));
            verifier = Signature.getInstance("SHA256withRSA");
        }
        verifier.initVerify(key);
        // The signature covers the whole item, tag and length included, so the value is wrapped
        // again with tlv before verifying.
        verifier.update(TLVCommandEncoder.tlv(tag, signedValue));
        assertTrue(verifier.verify(signature));
    }

    /** Registers on an authenticator and checks the surrogate attestation; returns the KRD. */
    private TLVCommandEncoder.Items register(int index) throws Exception {
        // attestationType 15880 is 0x3E08, the type GetInfo lists.
        TLVCommandEncoder.Items reg = assertion(call("Register", index,
                "{\"appID\":\"" + APP + "\",\"username\":\"alice\",\"finalChallenge\":\"ZmM\",\"attestationType\":15880}"),
                TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION);
        TLVCommandEncoder.Items krd = reg.nested(TLVCommandEncoder.TAG_UAFV1_KRD);
        // The surrogate attestation is signed by the newly made key itself, so the KRD's own
        // public key verifies it.
        assertSigned(krd.require(TLVCommandEncoder.TAG_PUB_KEY), TLVCommandEncoder.TAG_UAFV1_KRD,
                reg.require(TLVCommandEncoder.TAG_UAFV1_KRD),
                reg.nested(TLVCommandEncoder.TAG_ATTESTATION_BASIC_SURROGATE).require(TLVCommandEncoder.TAG_SIGNATURE));
        // The final challenge hash is SHA-256 over the challenge string's bytes as sent, not over
        // its base64 decoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("ZmM".getBytes()), krd.require(TLVCommandEncoder.TAG_FINAL_CHALLENGE_HASH));
        return krd;
    }

    private JsonObject authenticate(byte[] keyId) {
        // Always sent to index 0, so only keys registered on the first authenticator can be named.
        return call("Authenticate", 0, "{\"appID\":\"" + APP + "\",\"finalChallenge\":\"Y2g\",\"keyIDs\":[\""
                + Base64.encodeToString(keyId, B64) + "\"]}");
    }

    @Test
    public void getInfoListsTheSilentAuthenticatorPerSupportedLabel() {
        JsonArray authenticators = call("GetInfo", 0, "{}").getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        JsonObject ec = authenticators.get(0).getAsJsonObject();
        assertEquals("4e4e#4091", ec.get("aaid").getAsString());
        assertEquals("UAFV1TLV", ec.get("assertionScheme").getAsString());
        assertEquals("[15880]", ec.get("attestationTypes").toString());
        assertEquals(0x200, ec.get("userVerification").getAsInt());
        assertEquals(1, ec.get("keyProtection").getAsInt());
        assertEquals(1, ec.get("authenticationAlgorithm").getAsInt());
        assertEquals(0, ec.get("tcDisplay").getAsInt());
        assertEquals(context.getString(com.dorrotro.android.client.asm.silent.R.string.nnl_asm_silent_title), ec.get("title").getAsString());
        // The icon is a PNG data URL, and only its prefix and the start of the data are compared.
        assertTrue(ec.get("icon").getAsString().startsWith("data:image/png;base64,iVBORw0KGgo"));
        // The second entry is the RSA one, which reports authentication algorithm 8.
        JsonObject rsa = authenticators.get(1).getAsJsonObject();
        assertEquals("4e4e#40a5", rsa.get("aaid").getAsString());
        assertEquals(8, rsa.get("authenticationAlgorithm").getAsInt());
    }

    @Test
    public void registerGivesAssertionsSignedByTheirNewKeys() throws Exception {
        // Each index registers on its own authenticator, as the AAID in the returned KRD shows.
        assertEquals("4e4e#4091", new String(register(0).require(TLVCommandEncoder.TAG_AAID)));
        assertEquals("4e4e#40a5", new String(register(1).require(TLVCommandEncoder.TAG_AAID)));
    }

    @Test
    public void authenticateSignsWithTheRegisteredKeyAndCountsUp() throws Exception {
        TLVCommandEncoder.Items krd = register(0);
        byte[] keyId = krd.require(TLVCommandEncoder.TAG_KEYID);
        // Two authentications in a row must report counters 1 and then 2, read as the first u16 of
        // the counters item.
        for (int expected = 1; expected <= 2; expected++) {
            TLVCommandEncoder.Items auth = assertion(authenticate(keyId), TLVCommandEncoder.TAG_UAFV1_AUTH_ASSERTION);
            TLVCommandEncoder.Items signed = auth.nested(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA);
            assertSigned(krd.require(TLVCommandEncoder.TAG_PUB_KEY), TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA,
                    auth.require(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA), auth.require(TLVCommandEncoder.TAG_SIGNATURE));
            assertArrayEquals(keyId, signed.require(TLVCommandEncoder.TAG_KEYID));
            assertEquals(expected, TLVCommandEncoder.u16(signed.require(TLVCommandEncoder.TAG_COUNTERS), 0));
        }
    }

    @Test
    public void deregisterRemovesTheRegistration() throws Exception {
        String keyId = Base64.encodeToString(register(0).require(TLVCommandEncoder.TAG_KEYID), B64);
        // After one registration, GetRegistrations lists exactly that appID with that key ID.
        assertEquals("[{\"appID\":\"" + APP + "\",\"keyIDs\":[\"" + keyId + "\"]}]",
                call("GetRegistrations", 0, "{}").getAsJsonObject("responseData").get("appRegs").toString());
        assertEquals(0, call("Deregister", 0, "{\"appID\":\"" + APP + "\",\"keyID\":\"" + keyId + "\"}").get("statusCode").getAsInt());
        assertEquals("[]", call("GetRegistrations", 0, "{}").getAsJsonObject("responseData").get("appRegs").toString());
        // Authenticating with the removed key ID then gives status 2.
        assertEquals(2, authenticate(Base64.decode(keyId, B64)).get("statusCode").getAsInt());
    }

    @Test
    public void brokenCommandsAndWrongTokensGiveTheirStatus() throws Exception {
        // The kernel is built by hand for the NNL_KS_SFT_UAF label, in KS mode, with the silent
        // matcher.
        IAuthenticatorDescriptor descriptor = new MyAuthenticatorDescriptor(context);
        IAuthenticatorDescriptor.AAIDInfo info = descriptor.getAAIDInfo().get("NNL_KS_SFT_UAF");
        KsUafAuthenticatorKernel kernel = new KsUafAuthenticatorKernel(new KsUafCryptoLayer(context,
                new MyMatcher(context, ProtocolType.UAF), KSUtils.AkMode.KS, info), descriptor);
        // misc carries extra inputs to processRequest; it starts empty, so the kernel relies on
        // the token passed in each command.
        Map<AKDataKeys, Object> misc = new EnumMap<>(AKDataKeys.class);
        // One 32-byte challenge hash, shared by every command and by the tokens made for them.
        byte[] fch = new byte[32];
        // The token is made for the label's AAID and this hash; the cases below show the kernel
        // refusing other tokens.
        byte[] register = TLVCommandEncoder.encodeRegister(APP, fch, "bob", (short) 0x3E08, new byte[]{1},
                new UVTHelper(info.aaid, fch).createUVT());

        byte[] truncated = register.clone();
        // Raising the length byte of the outer item gives status 0x08 in a 0x3602 response.
        truncated[2]++;
        assertEquals(0x08, status(kernel.processRequest(truncated, misc), 0x3602));
        // A bare 0x3405 item with no content is answered under 0x3605 with status 0x06.
        assertEquals(0x06, status(kernel.processRequest(TLVCommandEncoder.tlv(0x3405), misc), 0x3605));
        // A token made for another AAID gives 0x02, and so does sending no token at all.
        assertEquals(0x02, status(kernel.processRequest(TLVCommandEncoder.encodeRegister(APP, fch, "bob", (short) 0x3E08,
                new byte[]{1}, new UVTHelper("4e4e#4090", fch).createUVT()), misc), 0x3602));
        byte[] noToken = TLVCommandEncoder.encodeRegister(APP, fch, "bob", (short) 0x3E08, new byte[]{1}, null);
        assertEquals(0x02, status(kernel.processRequest(noToken, misc), 0x3602));
        misc.put(AKDataKeys.MATCHER_IN_PARAMS, new UVTMatcherInParams(null, null, fch, null, info.aaid, false, null));
        assertEquals("the kernel runs the matcher", 0x00, status(kernel.processRequest(noToken, misc), 0x3602));
        // Removed again so the following commands go back to using their token.
        misc.remove(AKDataKeys.MATCHER_IN_PARAMS);
        // Attestation type 0x3E07, in place of 0x3E08, gives 0x07.
        assertEquals(0x07, status(kernel.processRequest(TLVCommandEncoder.encodeRegister(APP, fch, "bob", (short) 0x3E07,
                new byte[]{1}, new UVTHelper(info.aaid, fch).createUVT()), misc), 0x3602));

        // A well-formed register succeeds, and its key handle and key ID feed the sign and
        // deregister commands below.
        TLVCommandEncoder.Items registered = TLVCommandEncoder.parseResponse(kernel.processRequest(register, misc), 0x3602);
        byte[] keyHandle = registered.require(TLVCommandEncoder.TAG_KEYHANDLE);
        byte[] keyId = new TLVCommandEncoder.Items(registered.require(TLVCommandEncoder.TAG_AUTHENTICATOR_ASSERTION))
                .nested(TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION).nested(TLVCommandEncoder.TAG_UAFV1_KRD).require(TLVCommandEncoder.TAG_KEYID);
        // Built now but sent only after deregistration.
        byte[] sign = TLVCommandEncoder.encodeSign(APP, fch, null, new byte[]{1}, new UVTHelper(info.aaid, fch).createUVT(),
                Collections.singletonList(keyHandle));
        // A sign command carrying {2} where the registration used {1} gives 0x02.
        assertEquals(0x02, status(kernel.processRequest(TLVCommandEncoder.encodeSign(APP, fch, null, new byte[]{2},
                new UVTHelper(info.aaid, fch).createUVT(), Collections.singletonList(keyHandle)), misc), 0x3603));
        assertEquals(0x00, status(kernel.processRequest(TLVCommandEncoder.encodeDeregister(APP, keyId, new byte[]{1}, keyHandle), misc), 0x3604));
        // The key handle from before deregistration is no longer accepted and gives 0x09.
        assertEquals(0x09, status(kernel.processRequest(sign, misc), 0x3603));
    }

    private static int status(byte[] response, int tag) {
        // parseResponse is given the response's expected outer tag, and getStatus reads the status
        // from the items it returns.
        return TLVCommandEncoder.getStatus(TLVCommandEncoder.parseResponse(response, tag));
    }
}
