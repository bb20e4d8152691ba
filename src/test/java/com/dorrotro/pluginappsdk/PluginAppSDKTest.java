/*
 * Drives PluginAppSDK by script: each test lists host steps (call an action, tap, wait for a
 * "result"), runs them after the app's start, and turns every printed "PLUGIN " line into a JSON
 * payload tagged with its status. The uaf and fido2 helpers build Base64url server messages, and
 * process wraps one in the call line the plugin receives. Assertions decode the returned messages
 * to see which protocol, result type or fields came back. The interrupt test replaces factory
 * instances and the thread's interrupt flag, and restores both in its finally block so later tests
 * see neither.
 */
package com.dorrotro.pluginappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.UserSelectionUIFactory;

import com.dorrotro.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PluginAppSDK's jobs as the app's JS calls them through Cordova, on the host harness. */
@RunWith(RobolectricTestRunner.class)
public class PluginAppSDKTest {
    /**
     * Prepended to every run so the activity that hosts the plugin exists before the first call.
     */
    static final String START = "start com.dorrotro.droneshop.MainActivity";
    /**
     * Acceptance criteria naming a single AAID; a registration and a later authentication built
     * with it meet the same authenticator, so the Auth finds the key the Reg made.
     */
    static final String EC_ONLY = "{\"aaid\":[\"4e4e#4091\"]}";

    /** Runs the steps after the app's start; returns each plugin result's payload, in order. */
    static List<JSONObject> run(String... steps) throws Exception {
        // Both the host's log and the plugin results land here; when a run fails the whole text
        // becomes the assertion message.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>(Arrays.asList(steps));
        // Index 0 puts the start step ahead of the caller's steps.
        lines.add(0, START);
        boolean done = new Host(new PrintStream(out, true)).run(lines);
        assertTrue(out.toString(), done);
        List<JSONObject> results = new ArrayList<>();
        // Only lines beginning "PLUGIN " are results, and their order in the output is the order
        // of the returned list, which the tests index by position.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("PLUGIN ")) {
                int json = line.indexOf('{');
                // The third space-separated word is the status; the payload runs from the first
                // '{' to the line's end, and a line without one still adds an empty object so
                // later indices stay aligned.
                results.add((json < 0 ? new JSONObject() : new JSONObject(line.substring(json))).put("status", line.split(" ")[2]));
            }
        }
        return results;
    }

    /** A server's UAF message for AppSDK2: the request in its protocolMessage, Base64url. */
    static String uaf(String op, String rest, String criteria) throws Exception {
        // The request is a one-element UAF array; rest is spliced in right after the challenge and
        // must bring its own leading comma, and criteria sits inside a single accepted group, so a
        // caller can close and reopen brackets inside it to make several groups.
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op
                + "\",\"appID\":\"https://rp.example/facets\"},\"challenge\":\"Y2hhbA\"" + rest
                + ",\"policy\":{\"accepted\":[[" + criteria + "]]}}]";
        // The operation is "INIT_" plus the op upper-cased, so "Reg" gives "INIT_REG" and "Auth"
        // gives "INIT_AUTH".
        JSONObject message = new JSONObject().put("version", "1.0").put("operation", "INIT_" + op.toUpperCase())
                .put("protocol", "uaf_1.0").put("protocolMessage", request);
        // URL_SAFE with NO_WRAP yields one line with no '+', '/' or quotes, so the text can sit
        // between double quotes in a call line unescaped.
        return Base64.encodeToString(message.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * protocol and message are the fourth and fifth arguments; neither may contain a double quote,
     * or the argument array stops being valid JSON.
     */
    static String process(String protocol, String message) {
        return "call PluginAppSDK process [null,{},null,\"" + protocol + "\",\"" + message + "\"]";
    }

    @Test
    public void initMessagesPerOperationAndProtocol() throws Exception {
        // Every call is followed by one "result" step, so seven calls should yield exactly seven
        // payloads.
        List<JSONObject> results = run(
                "call PluginAppSDK getInitMessage [null,null,\"REG\",null]", "result",
                "call PluginAppSDK getInitMessage [null,null,\"AUTH\",[\"uaf\"]]", "result",
                "call PluginAppSDK getInitMessage [null,null,\"DEREG\",[\"fido2\"]]", "result",
                "call PluginAppSDK getInitMessage [null,null,\"TRANS\",[\"fido2\"]]", "result",
                "call PluginAppSDK getInitMessage [null,{\"oobData\":\"r|ref\"},\"OOB_REG\",[\"uaf\"]]", "result",
                "call PluginAppSDK getInitMessage [null,null,\"SOMETHING\",null]", "result",
                "call PluginAppSDK nope []", "result");
        // Index 1 asked for AUTH with only "uaf"; its decoded init message must name uaf_1.0 and
        // nothing of fido2.
        String uafOnly = new String(Base64.decode(results.get(1).getJSONObject("result").getString("message"), Base64.URL_SAFE));
        assertTrue(uafOnly, uafOnly.contains("uaf_1.0") && !uafOnly.contains("fido2"));
        String fido2Only = new String(Base64.decode(results.get(2).getJSONObject("result").getString("message"), Base64.URL_SAFE));
        assertTrue(fido2Only, fido2Only.contains("fido2_1.0") && !fido2Only.contains("uaf"));
        // The OOB_REG init message carries the oobData it was given.
        assertTrue(new String(Base64.decode(results.get(4).getJSONObject("result").getString("message"), Base64.URL_SAFE)).contains("r|ref"));
        // An unknown operation and an unknown action both answer with an ERROR status.
        assertEquals("ERROR", results.get(5).getString("status"));
        assertEquals("ERROR", results.get(6).getString("status"));
        // an invalid operation is answered once
        assertEquals(7, results.size());
    }

    @Test
    public void processRegistersAndAuthenticatesWithUafAndReportsErrors() throws Exception {
        // Results in order: Reg, Auth, checkAuthPossibleLocal, Auth with unmet criteria,
        // setDeviceId with null, setDeviceId with a value, getDeviceId.
        List<JSONObject> results = run(
                process("uaf", uaf("Reg", ",\"username\":\"alice\"", EC_ONLY)), "result",
                process("uaf", uaf("Auth", "", EC_ONLY)), "result",
                "call PluginAppSDK checkAuthPossibleLocal [null,\"https://rp.example/facets\",null]", "result",
                process("uaf", uaf("Auth", "", "{\"aaid\":[\"FFFF#0000\"]}")), "result",
                "call PluginAppSDK setDeviceId [null,null]", "result",
                "call PluginAppSDK setDeviceId [null,\"my-device\"]", "result",
                "call PluginAppSDK getDeviceId []", "result");
        JSONObject reg = results.get(0).getJSONObject("result");
        assertTrue(reg.getBoolean("isPlatformAuthenticator"));
        // The decoded registration response carries assertions.
        assertTrue(new String(Base64.decode(reg.getString("message"), Base64.URL_SAFE)).contains("assertions"));
        assertEquals("SUCCESS", results.get(1).getString("resultType"));
        assertEquals("SUCCESS", results.get(2).getString("resultType"));
        // Criteria that no authenticator meets give NO_MATCH, sent with an ERROR status.
        assertEquals("NO_MATCH", results.get(3).getString("resultType"));
        assertEquals("ERROR", results.get(3).getString("status"));
        // A null device id is refused with FAILURE.
        assertEquals("FAILURE", results.get(4).getString("resultType"));
        // getDeviceId reads back the value set one step earlier.
        assertEquals("my-device", results.get(6).getJSONObject("result").getString("deviceID"));
    }

    /** A server's FIDO2 message: its options in the protocolMessage, Base64url. */
    static String fido2(String operation, String options) throws Exception {
        // protocolMessage is a JSON string wrapping {"options": ...}, not a nested object; the
        // options are parsed by JSONObject, which accepts the unquoted keys and single quotes the
        // tests write.
        JSONObject message = new JSONObject().put("version", "1.0").put("operation", operation).put("protocol", "fido2_1.0")
                .put("regUsedOnThisDevice", true).put("protocolMessage", new JSONObject().put("options", new JSONObject(options)).toString());
        return Base64.encodeToString(message.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void processRegistersAndAuthenticatesWithFido2AndReportsItsErrors() throws Exception {
        // The user handle is Base64url with no padding.
        String user = Base64.encodeToString("user-1".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The registration waits for the "Continue" tap before its result, while the first
        // INIT_AUTH lists no allowed credentials.
        List<JSONObject> results = run(
                process("fido2", fido2("INIT_REG", "{rp:{id:'rp.example',name:'RP'},user:{id:'" + user + "',name:'alice',displayName:'Alice'},"
                        + "challenge:'Y2hhbA',pubKeyCredParams:[{type:'public-key',alg:-7}]}")), "tap \"Continue\"", "result",
                process("fido2", fido2("INIT_AUTH", "{rpId:'rp.example',challenge:'Y2hhbA',allowCredentials:[]}")), "result");
        JSONObject reg = results.get(0).getJSONObject("result");
        assertTrue(new String(Base64.decode(reg.getString("message"), Base64.URL_SAFE)).contains("attestationObject"));
        assertEquals("robolectric", reg.getJSONObject("device").getString("info"));
        // With an empty allowCredentials list the FIDO2 subsystem answers USER_NOT_ENROLLED.
        assertEquals("USER_NOT_ENROLLED", results.get(1).getString("resultType"));
        assertEquals("FIDO2", results.get(1).getJSONObject("result").getString("subSystem"));

        // the JS side hands the server the credential; the server asks for it back
        String credential = new JSONObject(new JSONObject(new String(Base64.decode(reg.getString("message"), Base64.URL_SAFE)))
                .getString("protocolMessage")).getJSONObject("publicKeyCredential").getString("id");
        // A fresh run that names the credential from the earlier run; the signature in its answer
        // shows the key made there is still found.
        JSONObject auth = run(process("fido2", fido2("INIT_AUTH", "{rpId:'rp.example',challenge:'Y2hhbA',allowCredentials:[{type:'public-key',id:'"
                + credential + "'}]}")), "tap \"Continue\"", "result").get(0);
        assertTrue(new String(Base64.decode(auth.getJSONObject("result").getString("message"), Base64.URL_SAFE)).contains("signature"));
    }

    @Test
    public void jsPicksTheUserAndTheAuthenticator() throws Exception {
        // Criteria loose enough that two authenticators qualify, so the filter callback has a real
        // choice.
        String anyAuthenticator = "{\"userVerification\":512}";
        // Results interleave each question sent to JS, the answer to its returnFromCallback and
        // the answer to the pending process call, which is why such answers are followed by two
        // "result" steps.
        List<JSONObject> results = run(
                process("uaf", uaf("Reg", ",\"username\":\"alice\"", EC_ONLY)), "result",
                process("uaf", uaf("Reg", ",\"username\":\"bob\"", EC_ONLY)), "result",
                "call PluginAppSDK setUserSelectionCallback [null,\"pickUser\"]",
                process("uaf", uaf("Auth", "", EC_ONLY)), "result",
                "call PluginAppSDK returnFromCallback [null,\"{{callbackContext}}\",{\"selectedIndex\":1}]", "result", "result",
                "call PluginAppSDK addAuthenticatorsFilter [null,\"pickOne\"]",
                process("uaf", uaf("Reg", ",\"username\":\"carol\"", anyAuthenticator)), "result",
                "call PluginAppSDK returnFromCallback [null,\"{{callbackContext}}\",{\"AuthenticatorFilterOutParams\":{\"retryOnCancel\":false,"
                        + "\"operationCanceled\":false,\"acceptedAuthenticators\":[[{{AuthenticatorFilterInParams.authenticators.1.0}}]]}}]", "result", "result",
                process("uaf", uaf("Reg", ",\"username\":\"dave\"", anyAuthenticator)), "result",
                "call PluginAppSDK returnFromCallback [null,\"{{callbackContext}}\",{\"AuthenticatorFilterOutParams\":{\"retryOnCancel\":false,"
                        + "\"operationCanceled\":true,\"acceptedAuthenticators\":[]}}]", "result", "result",
                // a group of two authenticators is offered and accepted whole
                process("uaf", uaf("Reg", ",\"username\":\"frank\"", "{\"aaid\":[\"4e4e#4091\"]},{\"userVerification\":512}],[{\"aaid\":[\"4e4e#4091\"]}")), "result",
                "call PluginAppSDK returnFromCallback [null,\"{{callbackContext}}\",{\"AuthenticatorFilterOutParams\":{\"retryOnCancel\":false,"
                        + "\"operationCanceled\":false,\"acceptedAuthenticators\":[{{AuthenticatorFilterInParams.authenticators.0}}]}}]", "result", "result",
                // an answer without its retryOnCancel flag
                process("uaf", uaf("Reg", ",\"username\":\"gina\"", anyAuthenticator)), "result",
                "call PluginAppSDK returnFromCallback [null,\"{{callbackContext}}\",{\"AuthenticatorFilterOutParams\":{"
                        + "\"operationCanceled\":false,\"acceptedAuthenticators\":[]}}]", "result", "result");
        // a question and the answer to the call that made it come in either order
        List<JSONObject> processed = new ArrayList<>();
        // Questions are recognised by their users or AuthenticatorFilterInParams field and checked
        // in place; only answers whose method is "process" are kept, in the order they arrived.
        for (JSONObject result : results) {
            if (result.has("users")) {
                assertEquals(new JSONArray("[\"alice\",\"bob\"]"), result.getJSONArray("users"));
            } else if (result.has("AuthenticatorFilterInParams")) {
                assertEquals(2, new JSONObject(result.getString("AuthenticatorFilterInParams")).getJSONArray("authenticators").length());
            } else if ("process".equals(result.optString("method"))) {
                processed.add(result);
            }
        }
        // Processed answers: two Regs, then the Auth where JS picked index 1, carol's Reg with one
        // accepted authenticator, the canceled Reg, the Reg offered a group of two, and the Reg
        // whose answer lacked retryOnCancel.
        assertEquals("SUCCESS", processed.get(2).getString("resultType"));
        assertTrue(new String(Base64.decode(processed.get(3).getJSONObject("result").getString("message"), Base64.URL_SAFE)).contains("fcParams"));
        assertEquals("CANCELED", processed.get(4).getString("resultType"));
        // Splitting on the token and subtracting one counts its occurrences: two "assertionScheme"
        // give three pieces, hence 2, one per authenticator in the accepted group.
        assertEquals(2, new String(Base64.decode(processed.get(5).getJSONObject("result").getString("message"), Base64.URL_SAFE)).split("assertionScheme").length - 1);
        assertEquals("FAILURE", processed.get(6).getString("resultType"));
    }

    /** The SDK's thread waiting for the app's answer is interrupted: the choice is cancelled, the interrupt kept. */
    @Test
    public void interruptedWaitsForTheAppCancel() throws Exception {
        // With no JS callback registered, opening the plugin's user selection returns -1.
        ArrayList<String> users = new ArrayList<>(Arrays.asList("alice", "bob"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(-1, new PluginUserSelectionUI().openUI(app, users, false));
        // Registering the callbacks makes the factories hand out the plugin's selection UI and a
        // filter chain whose last filter is the one asked below.
        run("call PluginAppSDK setUserSelectionCallback [null,\"pickUser\"]", "call PluginAppSDK addAuthenticatorsFilter [null,\"pickOne\"]",
                "call PluginAppSDK addDefaultFilter [null,\"none\"]", "result");
        AuthenticatorFilterInParams in = new AuthenticatorFilterInParams();
        // Two groups of one authenticator each, so the filter has something to hand the app.
        in.authenticators = Arrays.asList(Arrays.asList(new AuthenticatorInfo()), Arrays.asList(new AuthenticatorInfo()));
        List<IAuthenticatorFilter> chain = AuthenticatorFilterChainFactory.getInstance().createFilterChain(null);
        try {
            // With the flag already set, the wait returns at once: openUI gives -1 and
            // Thread.interrupted() shows the flag survived, clearing it before the filter is tried
            // the same way.
            Thread.currentThread().interrupt();
            assertEquals(-1, UserSelectionUIFactory.getInstance().createUserSelectionUIInstance().openUI(app, users, false));
            assertTrue(Thread.interrupted());
            Thread.currentThread().interrupt();
            assertTrue(chain.get(chain.size() - 1).process(in).mOperationCanceled);
            assertTrue(Thread.interrupted());
        } finally {
            // Clears the flag and both factory instances even when an assertion failed, so no
            // other test inherits them.
            Thread.interrupted();
            UserSelectionUIFactory.setInstance(null);
            AuthenticatorFilterChainFactory.setInstance(null);
        }
    }

    @Test
    public void builtInFilterWithoutAnAppPassesTheAuthenticatorsOn() throws Exception {
        // The "retry" default filter with no JS callback lets registration succeed;
        // removeAuthenticatorsFilters has no "result" step, so only one payload is expected.
        List<JSONObject> results = run("call PluginAppSDK addDefaultFilter [null,\"retry\"]",
                process("uaf", uaf("Reg", ",\"username\":\"erin\"", "{\"userVerification\":512}")), "result",
                "call PluginAppSDK removeAuthenticatorsFilters [null]");
        assertEquals("SUCCESS", results.get(0).getString("resultType"));
    }

    @Test
    public void defaultFiltersNarrowTheAuthenticators() throws Exception {
        String anyAuthenticator = "{\"userVerification\":512}";
        // An unknown filter name and a null callback each answer ERROR; after the filters are
        // removed the second Reg stops at the authenticator chooser, so it waits for that screen
        // instead of a result.
        List<JSONObject> results = run(
                "call PluginAppSDK addDefaultFilter [null,\"unknownFilter\"]", "result",
                "call PluginAppSDK addAuthenticatorsFilter [null,null]", "result",
                "call PluginAppSDK addDefaultFilter [null,\"disallowedForReg\"]",
                "call PluginAppSDK addDefaultFilter [null,\"titleBased\"]",
                process("uaf", uaf("Reg", ",\"username\":\"erin\"", anyAuthenticator)), "result",
                "call PluginAppSDK removeAuthenticatorsFilters [null]",
                process("uaf", uaf("Reg", ",\"username\":\"erin\"", anyAuthenticator)), "waitfor \"Select an authenticator\"");
        assertEquals("ERROR", results.get(0).getString("status"));
        assertEquals("ERROR", results.get(1).getString("status"));
        // both silent authenticators have one title: the title filter leaves one, and no one is asked
        assertEquals("SUCCESS", results.get(2).getString("resultType"));
    }
}
