/*
 * Runs FIDO2 registration and sign-in end to end through AppSDK2 in Robolectric, then checks the
 * answers byte by byte. Each job is built by process() and started on the ActivityHost. The test
 * then answers each prompt in the order the SDK raises it, and only then blocks on host.result.
 * Answers are unwrapped by response() and checked against WebAuthn rules: the authData layout, a
 * COSE key rebuilt as a P-256 public key, and an ECDSA signature over authData plus the clientData
 * hash. The later tests cover request validation, the policy check, timeouts and attachment
 * filters, which all end in a ResultType.
 */
package com.dorrotro.android.client.appsdk.fido2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ExtensionList;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.common.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.fido.fido2.AuthenticatorActivity;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Future;

/**
 * FIDO2 jobs, then the request-building rules, through AppSDK2, Fido2AppSDKProxy,
 * Fido2IntentHelperActivity and the Play services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2Test {
    /**
     * URL-safe, unpadded, single-line Base64 is used for every WebAuthn field here. bytes()
     * decodes with the same flags, so a field encoded any other way would not round-trip.
     */
    static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * assertClientData compares the challenge in the returned clientData with this exact string,
     * so the SDK must echo it without re-encoding.
     */
    static final String CHALLENGE = b64("server challenge 1234567890");
    /**
     * Starts calls off the main thread, answers their dialogs and waits for their results; each
     * test instance has its own.
     */
    final ActivityHost host = new ActivityHost();
    Activity caller;
    AppSDK2 sdk;

    @Before
    public void setUp() throws Exception {
        // A fully set-up Activity that acts as the caller for every request and for
        // hasPlatformAuthenticator.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        IAppSDK fido2 = AppSDKFactory.createInstance(ProtocolType.FIDO2, caller);
        // host.result blocks until init has finished, so the FIDO2 instance is ready before
        // AppSDK2 wraps it.
        host.result(host.start(() -> fido2.init(caller))); // as the plugins do; init refuses the main thread
        sdk = new AppSDK2(caller).addAppSDK(fido2);
    }

    /**
     * For example, "user-1" becomes its Base64 text with no trailing '=', which matches how the
     * SDK returns the userHandle.
     */
    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), B64);
    }

    /**
     * JsonParser.parseString is lenient, which is why the option literals below can use unquoted
     * keys and single quotes.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The smallest complete creation options: rp, user with name and displayName, the shared
     * challenge, and only alg -7. The tests then remove or override single members of this object.
     */
    static JsonObject creationOptions() {
        return json("{rp: {id: 'rp.example', name: 'RP'}, user: {id: '" + b64("user-1") + "', name: 'alice',"
                + " displayName: 'Alice'}, challenge: '" + CHALLENGE + "', pubKeyCredParams: [{type: 'public-key', alg: -7}]}");
    }

    /**
     * A null credentialId gives an empty allowCredentials array, which the SDK answers with
     * USER_NOT_ENROLLED.
     */
    static JsonObject requestOptions(String credentialId) {
        return json("{rpId: 'rp.example', challenge: '" + CHALLENGE + "', allowCredentials: ["
                + (credentialId == null ? "" : "{type: 'public-key', id: '" + credentialId + "'}") + "]}");
    }

    /**
     * Wraps the options and serverData as a string-valued protocolMessage inside an envelope. The
     * envelope carries the operation and regUsedOnThisDevice. The future completes only after the
     * test has answered every prompt the job raises.
     */
    Future<AppSDK2.ResponseData> process(String operation, JsonObject options, boolean usedHere, ExtensionList extensions,
                                         boolean checkPolicy) {
        JsonObject request = new JsonObject();
        request.add("options", options);
        request.addProperty("serverData", "server-data");
        JsonObject message = json("{version: '1.0', protocol: 'fido2_1.0'}");
        message.addProperty("operation", operation);
        message.addProperty("protocolMessage", request.toString());
        // When this is false, the user is first asked whether to try FIDO on this device, which
        // adds one dialog before the authenticator's.
        message.addProperty("regUsedOnThisDevice", usedHere);
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivity(caller).setCheckPolicy(checkPolicy);
        // Null means no extensions are passed.
        rpData.extensions = extensions;
        // The outer message keeps its padding (no NO_PADDING flag), unlike the WebAuthn fields
        // inside it.
        String encoded = Base64.encodeToString(message.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        return host.start(() -> sdk.process(rpData, encoded));
    }

    /** The publicKeyCredential.response of a successful answer, after its serverData came back. */
    static JsonObject response(AppSDK2.ResponseData data) {
        // Every caller expects success; any other status fails here, before any parsing.
        assertEquals(ResultType.SUCCESS, data.status);
        JsonObject message = json(new String(Base64.decode(data.message, Base64.URL_SAFE), StandardCharsets.UTF_8));
        JsonObject fido2Response = json(message.get("protocolMessage").getAsString());
        assertEquals("server-data", fido2Response.get("serverData").getAsString());
        JsonObject credential = fido2Response.getAsJsonObject("publicKeyCredential");
        // Copies the credential id into the response object so one object carries id,
        // clientDataJSON and the signed fields, and bytes(response, "id") works.
        credential.getAsJsonObject("response").add("id", credential.get("id"));
        return credential.getAsJsonObject("response");
    }

    /**
     * With regUsedOnThisDevice true, the only prompt is the authenticator's, so one positive
     * answer completes the registration.
     */
    JsonObject register() throws Exception {
        Future<AppSDK2.ResponseData> call = process("INIT_REG", creationOptions(), true, null, false);
        host.answer(BUTTON_POSITIVE);
        return response(host.result(call));
    }

    static byte[] bytes(JsonObject response, String name) {
        return Base64.decode(response.get(name).getAsString(), B64);
    }

    static void assertClientData(JsonObject response, String type) {
        JsonObject clientData = json(new String(bytes(response, "clientDataJSON"), StandardCharsets.UTF_8));
        assertEquals(type, clientData.get("type").getAsString());
        assertEquals(CHALLENGE, clientData.get("challenge").getAsString());
        assertEquals("https://rp.example", clientData.get("origin").getAsString());
    }

    @Test
    public void registersThenSignsWithTheRegisteredKeyAndHonoursExcludedCredentials() throws Exception {
        JsonObject registration = register();
        assertClientData(registration, "webauthn.create");
        // The attestation object is CBOR; format "none" means it carries no attestation statement
        // to check.
        JsonNode attestation = new CBORMapper().readTree(bytes(registration, "attestationObject"));
        assertEquals("none", attestation.get("fmt").asText());
        byte[] authData = attestation.get("authData").binaryValue();
        // The first 32 bytes of authData must be SHA-256 of the rp id "rp.example".
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest("rp.example".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(rpIdHash, Arrays.copyOf(authData, 32));
        // 0x45 = 0x01 (UP) + 0x04 (UV) + 0x40 (AT).
        assertEquals(0x45, authData[32]); // UP, UV, AT
        // After the hash (32), flags (1), sign count (4) and AAGUID (16), bytes 53–54 hold the
        // big-endian credential id length; for example 0x00,0x20 gives 32.
        int idLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
        assertArrayEquals(bytes(registration, "id"), Arrays.copyOfRange(authData, 55, 55 + idLength));
        // Everything after the credential id is read as the COSE key, so no extension data may
        // follow it.
        JsonNode cose = new CBORMapper().readTree(Arrays.copyOfRange(authData, 55 + idLength, authData.length));
        // COSE label 3 is the algorithm; -7 (ES256) was the only one offered.
        assertEquals(-7, cose.get("3").asInt());
        AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        // Labels -2 and -3 are the x and y coordinates; sign 1 makes BigInteger treat them as
        // unsigned.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, cose.get("-2").binaryValue()), new BigInteger(1, cose.get("-3").binaryValue())),
                p256.getParameterSpec(ECParameterSpec.class)));

        // Not yet used on this device: the user is asked first, then verifies on the authenticator.
        Future<AppSDK2.ResponseData> call = process("INIT_AUTH", requestOptions(registration.get("id").getAsString()), false, null, false);
        // The first answer accepts trying FIDO here; the second answers the authenticator.
        host.answer(BUTTON_POSITIVE);
        host.answer(BUTTON_POSITIVE);
        JsonObject assertion = response(host.result(call));
        assertClientData(assertion, "webauthn.get");
        assertEquals(b64("user-1"), assertion.get("userHandle").getAsString());
        // A WebAuthn assertion signature covers authenticatorData followed by SHA-256 of
        // clientDataJSON, so both are fed in that order.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(bytes(assertion, "authenticatorData"));
        signature.update(MessageDigest.getInstance("SHA-256").digest(bytes(assertion, "clientDataJSON")));
        assertTrue(signature.verify(bytes(assertion, "signature")));

        JsonObject again = creationOptions();
        // Wrapping the array in an object lets lenient parsing build a JsonArray; the same trick
        // appears below.
        again.add("excludeCredentials", json("{a: [{type: 'public-key', id: '" + registration.get("id").getAsString() + "'}]}").get("a"));
        // The excluded id is the one just registered, so the job ends INVALID_STATE without any
        // prompt being answered.
        assertEquals(ResultType.INVALID_STATE, host.result(process("INIT_REG", again, true, null, false)).status);
    }

    @Test
    public void signInEndsCanceledOrNotEnrolled() throws Exception {
        String id = register().get("id").getAsString();
        Future<AppSDK2.ResponseData> call = process("INIT_AUTH", requestOptions(id), false, null, false);
        host.answer(BUTTON_NEGATIVE); // does not try FIDO on this device
        assertEquals(ResultType.CANCELED, host.result(call).status);
        call = process("INIT_AUTH", requestOptions(id), true, null, false);
        host.answer(BUTTON_NEGATIVE); // cancels on the authenticator
        assertEquals(ResultType.CANCELED, host.result(call).status);
        // An empty allowCredentials list ends with USER_NOT_ENROLLED without raising any prompt.
        assertEquals(ResultType.USER_NOT_ENROLLED, host.result(process("INIT_AUTH", requestOptions(null), true, null, false)).status);
    }

    @Test
    public void transactionIsShownAndTheUserDecides() throws Exception {
        String id = register().get("id").getAsString();
        JsonObject options = requestOptions(id);
        options.add("extensions", json("{txAuthSimple: 'Pay 10 EUR to Bob'}"));
        ExtensionList extensions = new ExtensionList();
        // This extension makes the SDK show the txAuthSimple text on a ConfirmationActivity before
        // the authenticator is involved.
        extensions.addExtension("dorrotro.showTransaction", "true", false);

        Future<AppSDK2.ResponseData> call = process("INIT_AUTH", options, true, extensions, false);
        ConfirmationActivity screen = host.await(ConfirmationActivity.class);
        assertEquals("Pay 10 EUR to Bob", ((TextView) screen.findViewById(R.id.asm_presence_text_view)).getText().toString());
        // Declining ends the job as CANCELED; no authenticator prompt follows.
        screen.findViewById(R.id.asm_presence_decline_button).performClick();
        assertEquals(ResultType.CANCELED, host.result(call).status);

        call = process("INIT_AUTH", options, true, extensions, false);
        host.await(ConfirmationActivity.class).findViewById(R.id.asm_presence_authorize_button).performClick();
        // After authorizing, only the authenticator prompt remains.
        host.answer(BUTTON_POSITIVE);
        assertClientData(response(host.result(call)), "webauthn.get");
    }

    @Test
    public void policyCheckListsBothAuthenticatorsAndPlatformNeedsAScreenLock() throws Exception {
        // With checkPolicy set, the job returns SUCCESS with the authenticator list in
        // additionalData, and no dialog is answered.
        AppSDK2.ResponseData policy = host.result(process("INIT_REG", creationOptions(), true, null, true));
        assertEquals(ResultType.SUCCESS, policy.status);
        JsonArray authenticators = policy.additionalData.getAsJsonArray("authenticators");
        assertEquals(2, authenticators.size());
        assertEquals("platform", authenticators.get(0).getAsJsonObject().get("authenticatorAttachment").getAsString());
        assertEquals("cross-platform", authenticators.get(1).getAsJsonObject().get("authenticatorAttachment").getAsString());
        JsonObject excluding = creationOptions();
        excluding.add("excludeCredentials", json("{a: [{type: 'public-key', id: 'AAAA'}]}").get("a"));
        ExtensionList unparsable = new ExtensionList();
        unparsable.addExtension("dorrotro.webauthnAuthenticatorFilter", "{", false);
        // An unparsable filter value does not fail the policy check.
        policy = host.result(process("INIT_REG", excluding, true, unparsable, true));
        // The excluded ids are reported both at the top level and on the first (platform)
        // authenticator.
        assertEquals("[\"AAAA\"]", policy.additionalData.get("fido2CredentialIds").toString());
        assertEquals("[\"AAAA\"]", policy.additionalData.getAsJsonArray("authenticators").get(0).getAsJsonObject().get("credentialIds").toString());

        // The platform authenticator counts only once the keyguard reports a secure device.
        assertFalse(host.result(host.start(() -> sdk.hasPlatformAuthenticator(caller))));
        shadowOf(caller.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(host.result(host.start(() -> sdk.hasPlatformAuthenticator(caller))));
    }

    @Test
    public void requestsWithoutRpUserOrChallengeAreProtocolErrors() throws Exception {
        // The missing member's name is the assertion message, so a failure shows which one was not
        // rejected.
        for (String missing : new String[]{"rp", "user", "challenge"}) {
            JsonObject options = creationOptions();
            options.remove(missing);
            assertEquals(missing, ResultType.PROTOCOL_ERROR, host.result(process("INIT_REG", options, true, null, false)).status);
        }
        JsonObject unnamed = creationOptions();
        unnamed.getAsJsonObject("user").remove("name");
        assertEquals(ResultType.PROTOCOL_ERROR, host.result(process("INIT_REG", unnamed, true, null, false)).status);
        JsonObject noChallenge = requestOptions("AAAA");
        noChallenge.remove("challenge");
        assertEquals(ResultType.PROTOCOL_ERROR, host.result(process("INIT_AUTH", noChallenge, true, null, false)).status);
        ExtensionList filter = new ExtensionList();
        filter.addExtension("dorrotro.webauthnAuthenticatorFilter", "{\"authenticatorAttachment\": \"platform\"}", false);
        for (ExtensionList extensions : new ExtensionList[]{null, filter}) {
            // Missing options are a protocol error whether or not an attachment filter is given.
            assertEquals(ResultType.PROTOCOL_ERROR, host.result(process("INIT_AUTH", null, true, extensions, false)).status);
        }
        assertEquals(ResultType.PROTOCOL_ERROR, host.result(process("INIT_AUTH", null, true, null, true)).status);
        // "SIGN" is sent straight to the helper activity, bypassing AppSDK2; the helper answers it
        // with a PROTOCOL_ERROR status extra.
        Intent unknown = new Intent().putExtra("FIDO2_Operation", "SIGN").putExtra("FIDO2_Request", "{}");
        Intent answer = host.result(host.start(() -> {
            ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
            proxy.setIntentClass(unknown, Fido2IntentHelperActivity.class);
            Intent result = proxy.<Void, Intent>startActivityForResult(unknown, null, 0);
            // Finishes the proxy after the result has arrived.
            proxy.finish();
            return result;
        }));
        assertEquals("PROTOCOL_ERROR", answer.getStringExtra("FIDO2_Status"));
        // Fido2AppSDKProxy supports no external client; the constructor throws rather than
        // building a half-usable proxy.
        assertEquals("Unsupported location:EXTERNAL_CLIENT", assertThrows(ClassNotFoundException.class,
                () -> new Fido2AppSDKProxy(IAppSDK.ClientLocation.EXTERNAL_CLIENT)).getMessage());
    }

    @Test
    public void timeoutGoesInSecondsAndUnknownAlgorithmsAreSkipped() throws Exception {
        JsonObject options = creationOptions();
        // The 30000 ms timeout must close the authenticator after 29 s but before 31 s of
        // main-looper time.
        options.addProperty("timeout", 30000);
        // The unknown alg -999 is skipped, so the request still reaches the authenticator with -7.
        options.add("pubKeyCredParams", json("{a: [{type: 'public-key', alg: -999}, {type: 'public-key', alg: -7}]}").get("a"));
        Future<AppSDK2.ResponseData> call = process("INIT_REG", options, true, null, false);
        Activity authenticator = host.await(AuthenticatorActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(authenticator.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ResultType.USER_NOT_RESPONSIVE, host.result(call).status);
    }

    @Test
    public void attachmentFilterMustFitTheRequestedAttachment() throws Exception {
        JsonObject options = creationOptions();
        options.add("authenticatorSelection", json("{authenticatorAttachment: 'cross-platform'}"));
        ExtensionList filter = new ExtensionList();
        filter.addExtension("dorrotro.webauthnAuthenticatorFilter", "{\"authenticatorAttachment\": \"platform\"}", false);
        // The filter asks for platform while the request demands cross-platform, so nothing can
        // match and no prompt appears.
        assertEquals(ResultType.NO_MATCH, host.result(process("INIT_REG", options, true, filter, false)).status);
    }
}
