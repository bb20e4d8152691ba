/*
 * Drives whole UAF operations through AppSDK2 against a Robolectric caller activity and checks the
 * returned protocol messages, then tests the client's policy, filter-chain and final-challenge
 * rules directly. Each job goes through call(), which wraps a UAF request in a base64url envelope,
 * and host.start/host.result, which run it and wait for its ResponseData. Tests that need the user
 * start the job, wait for the dialog or activity it opens, act on it, then collect the result.
 * Responses are unwrapped by uafResponse and assertion into TLV items whose signatures are checked
 * with AsmTest.assertSigned. Registrations persist within a test, so later jobs and
 * checkAuthPossible see earlier ones.
 */
package com.dorrotro.android.uaf.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;
import android.widget.ListView;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ExtensionList;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ConfirmationActivity;
import com.dorrotro.android.common.R;
import com.dorrotro.android.uaf.asmcore.AsmTest;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.dorrotro.host.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** UAF jobs through AppSDK2, UafAppSDKProxy, the UAF client and the ASM, then the client's rules. */
@RunWith(RobolectricTestRunner.class)
public class UafTest {
    static final String APP = "https://a.dorrotro.test/f?app=1";
    static final String EC = "4e4e#4091";
    /**
     * Flags for base64url without padding or line breaks, used both to encode requests and to
     * decode assertions and key ids.
     */
    static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * Runs SDK calls off the test thread through start and hands back their value through result;
     * await waits for an activity or a showing dialog.
     */
    final ActivityHost host = new ActivityHost();
    Activity caller;
    AppSDK2 sdk;

    @Before
    public void setUp() throws Exception {
        Host.installDevice();
        // the app's JS may have set its own user selection and filters
        com.dorrotro.android.client.utils.UserSelectionUIFactory.setInstance(null);
        // Both factories are reset before each test so no instance set earlier carries over into
        // this one.
        com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory.setInstance(null);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        IAppSDK uaf = AppSDKFactory.createInstance(ProtocolType.UAF, caller);
        // init goes through the host like any other job, and its result is awaited so
        // initialization has finished before AppSDK2 wraps the SDK.
        host.result(host.start(() -> uaf.init(caller)));
        sdk = new AppSDK2(caller).addAppSDK(uaf);
    }

    /**
     * Builds a one-element UAF message array with version 1.0, the given op, APP as appID and a
     * fixed challenge; rest is appended inside the same object, so it must start with a comma, and
     * request("Auth", "") ends right after the challenge with "}]".
     */
    static String request(String op, String rest) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"" + APP
                + "\"},\"challenge\":\"Y2hhbGxlbmdl\"" + rest + "}]";
    }

    /**
     * Returns a policy member with one accepted set holding one criteria object; it begins with a
     * comma so it can be passed as, or appended to, request's rest.
     */
    static String policy(String criteria) {
        return ",\"policy\":{\"accepted\":[[" + criteria + "]]}";
    }

    /**
     * Runs one job to completion and returns its response; jobs that show UI use call and
     * host.start instead, so the test can act on the UI while the job waits.
     */
    AppSDK2.ResponseData run(String protocolMessage, boolean checkPolicy) throws Exception {
        return host.result(host.start(call(protocolMessage, checkPolicy)));
    }

    /**
     * Only protocolMessage and checkPolicy vary between jobs; the envelope is encoded now, but
     * process runs only when the returned Callable is started.
     */
    java.util.concurrent.Callable<AppSDK2.ResponseData> call(String protocolMessage, boolean checkPolicy) {
        JsonObject message = new JsonObject();
        message.addProperty("version", "1.0");
        message.addProperty("operation", "INIT_REG");
        message.addProperty("protocol", "uaf_1.0");
        message.addProperty("protocolMessage", protocolMessage);
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCheckPolicy(checkPolicy);
        rpData.setCallerActivity(caller);
        String encoded = Base64.encodeToString(message.toString().getBytes(StandardCharsets.UTF_8), B64);
        return () -> sdk.process(rpData, encoded);
    }

    static JsonObject uafResponse(AppSDK2.ResponseData response) {
        // Undoes call's wrapping: decodes the base64url message, then parses the string in its
        // protocolMessage member as a JSON array and returns its first element.
        JsonObject message = JsonParser.parseString(new String(Base64.decode(response.message, Base64.URL_SAFE))).getAsJsonObject();
        return JsonParser.parseString(message.get("protocolMessage").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
    }

    /**
     * Decodes the first assertion's base64url string to TLV bytes and returns the items nested in
     * tag, the outer assertion tag of a Reg or Auth response.
     */
    static TLVCommandEncoder.Items assertion(JsonObject response, int tag) {
        String assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString();
        return new TLVCommandEncoder.Items(Base64.decode(assertion, B64)).nested(tag);
    }

    /** Registers a user on the EC silent authenticator; returns the KRD after checking its signature. */
    TLVCommandEncoder.Items register(String user) throws Exception {
        // The policy accepts only the EC aaid, so no other authenticator can take this
        // registration.
        AppSDK2.ResponseData response = run(request("Reg", ",\"username\":\"" + user + "\"" + policy("{\"aaid\":[\"" + EC + "\"]}")), false);
        assertEquals(ResultType.SUCCESS, response.status);
        TLVCommandEncoder.Items reg = assertion(uafResponse(response), TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION);
        TLVCommandEncoder.Items krd = reg.nested(TLVCommandEncoder.TAG_UAFV1_KRD);
        // With basic surrogate attestation the KRD is signed by the new key itself, so the check
        // uses the public key from inside the KRD over the raw KRD bytes.
        AsmTest.assertSigned(krd.require(TLVCommandEncoder.TAG_PUB_KEY), TLVCommandEncoder.TAG_UAFV1_KRD,
                reg.require(TLVCommandEncoder.TAG_UAFV1_KRD),
                reg.nested(TLVCommandEncoder.TAG_ATTESTATION_BASIC_SURROGATE).require(TLVCommandEncoder.TAG_SIGNATURE));
        return krd;
    }

    /** Authenticates; returns the key id that signed, after checking the signature with the key. */
    byte[] authenticate(String rest, byte[] publicKey) throws Exception {
        // rest comes before the policy so both land in the same request object, for example a
        // transaction member.
        return signedKey(run(request("Auth", rest + policy("{\"aaid\":[\"" + EC + "\"]}")), false), publicKey);
    }

    static byte[] signedKey(AppSDK2.ResponseData response, byte[] publicKey) throws Exception {
        assertEquals(ResultType.SUCCESS, response.status);
        // Every assertion this helper checks must come from a platform authenticator.
        assertTrue(response.isPlatformAuthenticator);
        TLVCommandEncoder.Items auth = assertion(uafResponse(response), TLVCommandEncoder.TAG_UAFV1_AUTH_ASSERTION);
        // Verifies the signature over the raw signed-data bytes with the key from registration,
        // then returns the key id inside that signed data, which callers compare with the KRD's.
        AsmTest.assertSigned(publicKey, TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA,
                auth.require(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA), auth.require(TLVCommandEncoder.TAG_SIGNATURE));
        return auth.nested(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA).require(TLVCommandEncoder.TAG_KEYID);
    }

    ResultType checkAuthPossible() throws Exception {
        // Asks whether APP can authenticate without running a job; the tests expect NO_MATCH while
        // no key is registered for APP and SUCCESS once one is.
        return host.result(host.start(() -> sdk.checkAuthPossible(ActivityProxy.createFromAppContext(caller, false), APP)));
    }

    @Test
    public void discoverListsTheSilentAuthenticators() throws Exception {
        JSONObject discovery = host.result(host.start(() -> sdk.discover(ActivityProxy.createFromAppContext(caller, false))));
        // Only checks that the EC aaid appears among the available authenticators and that the
        // first supported version has major 1.
        assertTrue(discovery.getJSONArray("availableAuthenticators").toString().contains(EC));
        assertEquals(1, discovery.getJSONArray("supportedUAFVersions").getJSONObject(0).getInt("major"));
    }

    @Test
    public void registerAuthenticateTransactAndDeregister() throws Exception {
        // Nothing is registered yet, so authentication is not possible.
        assertEquals(ResultType.NO_MATCH, checkAuthPossible());
        TLVCommandEncoder.Items krd = register("alice");
        byte[] publicKey = krd.require(TLVCommandEncoder.TAG_PUB_KEY);
        assertEquals(ResultType.SUCCESS, checkAuthPossible());
        // The key that signed must be the one registration reported.
        assertTrue(Arrays.equals(krd.require(TLVCommandEncoder.TAG_KEYID), authenticate("", publicKey)));

        // the silent authenticator shows no transaction: the client shows it and the user authorizes
        String transaction = ",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\""
                + Base64.encodeToString("Pay 10 EUR".getBytes(), B64) + "\"}]";
        // Started without waiting, because the job stops at the confirmation screen until the
        // authorize button is pressed.
        java.util.concurrent.Future<AppSDK2.ResponseData> transact = host.start(call(request("Auth", transaction + policy("{\"aaid\":[\"" + EC + "\"]}")), false));
        ConfirmationActivity confirmation = host.await(ConfirmationActivity.class);
        assertTrue(((android.widget.TextView) confirmation.findViewById(R.id.asm_presence_text_view)).getText().toString().contains("Pay 10 EUR"));
        confirmation.findViewById(R.id.asm_presence_authorize_button).performClick();
        // The transaction is signed by the same registered key.
        signedKey(host.result(transact), publicKey);

        // Dereg names the key by aaid and base64url key id, encoded with the same flags as the
        // assertions.
        String keyID = Base64.encodeToString(krd.require(TLVCommandEncoder.TAG_KEYID), B64);
        assertEquals(ResultType.SUCCESS, run("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\""
                + APP + "\"},\"authenticators\":[{\"aaid\":\"" + EC + "\",\"keyID\":\"" + keyID + "\"}]}]", false).status);
        // After deregistration APP has no key, so both the possibility check and a new Auth give
        // NO_MATCH.
        assertEquals(ResultType.NO_MATCH, checkAuthPossible());
        assertEquals(ResultType.NO_MATCH, run(request("Auth", policy("{\"aaid\":[\"" + EC + "\"]}")), false).status);
    }

    @Test
    public void quickAuthenticationBuildsItsOwnRequest() throws Exception {
        TLVCommandEncoder.Items krd = register("alice");
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        rpData.setCallerActivity(caller);
        // quickData stands in for the protocol message, which is why process gets an empty string
        // below.
        rpData.quickData = new com.dorrotro.android.client.appsdk.jsonapi.QuickData();
        rpData.quickData.appID = APP;
        rpData.quickData.aaid = EC;
        rpData.quickData.keyID = Base64.encodeToString(krd.require(TLVCommandEncoder.TAG_KEYID), B64);
        // process writes the challenge it used into rpData.quickData.quickAuthData, which the last
        // check compares with the response.
        AppSDK2.ResponseData response = host.result(host.start(() -> sdk.process(rpData, "")));
        signedKey(response, krd.require(TLVCommandEncoder.TAG_PUB_KEY));
        JsonObject message = JsonParser.parseString(new String(Base64.decode(response.message, Base64.URL_SAFE))).getAsJsonObject();
        assertEquals(rpData.quickData.quickAuthData.challenge, message.getAsJsonObject("quickAuthData").get("challenge").getAsString());
    }

    @Test
    public void clearLocalRegistrationsRemovesTheKeys() throws Exception {
        register("alice");
        // The lambda returns null only because the host runs Callables.
        host.result(host.start(() -> {
            sdk.clearLocalRegistrations(ActivityProxy.createFromAppContext(caller, false), APP, EC);
            return null;
        }));
        // Clearing the local registrations for APP and EC leaves nothing to authenticate with.
        assertEquals(ResultType.NO_MATCH, checkAuthPossible());
    }

    @Test
    public void policyCheckListsEachAuthenticatorWithItsIcon() throws Exception {
        // With checkPolicy set the authenticators are reported in additionalData; two are listed,
        // EC first.
        AppSDK2.ResponseData check = run(request("Reg", ",\"username\":\"a\"" + policy("{\"userVerification\":512}")), true);
        assertEquals(ResultType.SUCCESS, check.status);
        JsonArray authenticators = check.additionalData.getAsJsonArray("authenticators");
        assertEquals(2, authenticators.size());
        JsonObject ec = authenticators.get(0).getAsJsonObject();
        assertEquals(EC, ec.get("aaid").getAsString());
        assertTrue(ec.get("icon").getAsString().startsWith("data:image/png;base64,"));
        assertTrue(ec.get("isAllowed").getAsBoolean());

        // EC is both accepted and disallowed, so it is listed with isAllowed false and the check
        // gives NO_MATCH.
        String disallowed = ",\"username\":\"a\",\"policy\":{\"accepted\":[[{\"aaid\":[\"" + EC + "\"]}]],\"disallowed\":[{\"aaid\":[\"" + EC + "\"]}]}";
        check = run(request("Reg", disallowed), true);
        assertEquals(ResultType.NO_MATCH, check.status);
        assertFalse(check.additionalData.getAsJsonArray("authenticators").get(0).getAsJsonObject().get("isAllowed").getAsBoolean());
    }

    @Test
    public void severalUsersOfTheAppIdAskTheUserToPick() throws Exception {
        register("alice");
        // Both users are registered under the same appID on the same authenticator, so an Auth
        // without a username has two keys to choose from.
        byte[] bobKey = register("bob").require(TLVCommandEncoder.TAG_KEYID);
        java.util.concurrent.Future<AppSDK2.ResponseData> auth = host.start(call(request("Auth", policy("{\"aaid\":[\"" + EC + "\"]}")), false));
        // Polls until the latest alert dialog exists and is showing; returning null keeps await
        // waiting.
        AlertDialog dialog = host.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        ListView users = dialog.findViewById(R.id.dialogListView);
        // Row 1 of the user list is bob; clicking it must make bob's key sign.
        assertEquals("bob", users.getAdapter().getItem(1));
        users.performItemClick(users, 1, 1);
        TLVCommandEncoder.Items signed = assertion(uafResponse(host.result(auth)), TLVCommandEncoder.TAG_UAFV1_AUTH_ASSERTION)
                .nested(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA);
        assertTrue(Arrays.equals(bobKey, signed.require(TLVCommandEncoder.TAG_KEYID)));
    }

    @Test
    public void unmatchedPoliciesAndMalformedRequestsFail() throws Exception {
        // An aaid no authenticator has gives NO_MATCH, a header without op is a protocol error,
        // and upv 1.1 is rejected as not compatible.
        assertEquals(ResultType.NO_MATCH, run(request("Reg", ",\"username\":\"a\"" + policy("{\"aaid\":[\"FFFF#0000\"]}")), false).status);
        assertEquals(ResultType.PROTOCOL_ERROR, run("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0}}}]", false).status);
        assertEquals(ResultType.NOT_COMPATIBLE, run("[{\"header\":{\"upv\":{\"major\":1,\"minor\":1},\"op\":\"Reg\"}}]", false).status);
    }

    // ---- rules ----

    static AuthenticatorInfo info(short index, String aaid, long userVerification) {
        // Builds a minimal AuthenticatorInfo for the rule tests; all share attachmentHint 1 and
        // one attestation type, so only index, aaid and userVerification differ.
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.authenticatorIndex = index;
        info.aaid = aaid;
        info.userVerification = userVerification;
        info.attachmentHint = 1L;
        info.attestationTypes = Collections.singletonList((short) 0x3E08);
        return info;
    }

    @Test
    public void policyMatchingRules() {
        // a has userVerification 0x4 and b 0x2; keys gives a the key id kA and b none.
        AuthenticatorInfo a = info((short) 0, "A#1", 0x4), b = info((short) 1, "B#1", 0x2);
        Map<Short, Set<String>> keys = new HashMap<>();
        keys.put((short) 0, new HashSet<>(Collections.singletonList("kA")));
        keys.put((short) 1, new HashSet<>());
        List<AuthenticatorInfo> both = Arrays.asList(a, b);
        // 6 is 0x4 | 0x2, so the criterion matches both; the first combination returned is [a].
        JsonObject anyUv = JsonParser.parseString("{\"accepted\":[[{\"userVerification\":6}]]}").getAsJsonObject();
        assertEquals(Collections.singletonList(Collections.singletonList(a)), Policy.match(anyUv, both, keys, false).subList(0, 1));
        // With the last argument true only authenticators holding a key in keys count, so b drops
        // out and one combination remains.
        assertEquals(1, Policy.match(JsonParser.parseString("{\"accepted\":[[{\"userVerification\":6}]]}").getAsJsonObject(), both, keys, true).size());
        // No authenticator holds kB, so nothing matches.
        assertEquals(Collections.emptyList(), Policy.match(JsonParser.parseString("{\"accepted\":[[{\"keyIDs\":[\"kB\"]}]]}").getAsJsonObject(), both, keys, true));
        // Two criteria in one accepted set form a single combination with a match for each, here
        // [a, b].
        assertEquals(Collections.singletonList(Arrays.asList(a, b)),
                Policy.match(JsonParser.parseString("{\"accepted\":[[{\"aaid\":[\"A#1\"]},{\"aaid\":[\"B#1\"]}]]}").getAsJsonObject(), both, keys, false));
        // attachmentHint 1 matches both, but the disallowed entry removes a because it holds kA,
        // leaving [b].
        assertEquals(Collections.singletonList(Collections.singletonList(b)),
                Policy.match(JsonParser.parseString("{\"accepted\":[[{\"attachmentHint\":1}]],\"disallowed\":[{\"keyIDs\":[\"kA\"]}]}").getAsJsonObject(), both, keys, false));
    }

    @Test
    public void filterChainRules() {
        com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory chains = new AuthenticatorFilterChainFactoryProbe();
        com.dorrotro.android.client.utils.AuthenticatorFilterInParams in = new com.dorrotro.android.client.utils.AuthenticatorFilterInParams();
        in.operationType = "Reg";
        in.authenticators = Arrays.asList(Collections.singletonList(info((short) 0, "A#1", 1)), Collections.singletonList(info((short) 1, "B#1", 1)));
        in.checkPolicy = true;
        // Each filter gets the previous filter's output, starting from the two
        // single-authenticator combinations.
        List<List<AuthenticatorInfo>> left = in.authenticators;
        // The criteria JSON names B#1, so after the whole default chain only the combination
        // holding B#1 is left.
        for (com.dorrotro.android.client.utils.IAuthenticatorFilter filter : chains.createFilterChain("{\"criteria\":[\"B#1\"]}")) {
            in.authenticators = left;
            left = filter.process(in).mAuthenticators;
        }
        assertEquals(1, left.size());
        assertEquals("B#1", left.get(0).get(0).aaid);
    }

    /** The default chain, as the UAF client gets it. */
    static class AuthenticatorFilterChainFactoryProbe extends com.dorrotro.android.uaf.framework.service.DefaultAuthenticatorFilterChainFactory {
    }

    @Test
    public void finalChallengeParamsKeepKnownChannelBindings() {
        Map<String, String> bindings = new HashMap<>();
        bindings.put("tlsUnique", "abc");
        // A binding with a null value must be left out of the result.
        bindings.put("cid_pubkey", null);
        JsonObject fcp = JsonParser.parseString(new String(Base64.decode(
                UafClient.finalChallengeParams(APP, "ch", "android:apk-key-hash:x", bindings), B64))).getAsJsonObject();
        assertEquals(APP, fcp.get("appID").getAsString());
        assertEquals("android:apk-key-hash:x", fcp.get("facetID").getAsString());
        // Only the non-null binding is kept, serialized as its own object.
        assertEquals("{\"tlsUnique\":\"abc\"}", fcp.get("channelBinding").toString());
    }
}
