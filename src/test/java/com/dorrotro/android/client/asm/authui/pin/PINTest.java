/*
 * Drives the PIN authenticator end to end under Robolectric. A UAF request is built as JSON,
 * wrapped in a Base64 message and handed to AppSDK2, which runs the UAF client and the ASM.
 * Meanwhile the test plays the user by clicking keys on each PINActivity the host harness waits
 * for. setUp must run first, so the UAF SDK is initialized before AppSDK2 wraps it. The returned
 * assertion is decoded back into TLV items to check the AAID, the public key and the signature.
 * The last tests check PIN criteria and the anti-hammering thresholds.
 */
package com.dorrotro.android.client.asm.authui.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.asm.pinmanagement.PinManager;
import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.uaf.asmcore.Asm;
import com.dorrotro.android.uaf.asmcore.AuthenticatorDatabase;
import com.dorrotro.android.uaf.asmcore.AsmTest;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.dorrotro.host.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Future;

/** The PIN authenticator's jobs through AppSDK2, the UAF client and the ASM, the user typing on the pad; then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PINTest {
    /**
     * This is the AAID of the PIN authenticator. The policy in each request accepts only it, and
     * registration returns it inside the key registration data.
     */
    static final String PIN_EC = "4e4e#40c1";
    /**
     * These are URL-safe, unpadded, single-line Base64 flags. They are used to encode the outgoing
     * message and to decode the assertion.
     */
    static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * host.start returns a Future, so an SDK call can stay blocked on the pad while the test
     * types. host.await finds the pad, and host.result waits for the call's outcome.
     */
    final ActivityHost host = new ActivityHost();
    Activity caller;
    AppSDK2 sdk;

    @Before
    public void setUp() throws Exception {
        Host.installDevice();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        IAppSDK uaf = AppSDKFactory.createInstance(ProtocolType.UAF, caller);
        // init goes through the host and its result is awaited, so the SDK is ready before AppSDK2
        // wraps it.
        host.result(host.start(() -> uaf.init(caller)));
        sdk = new AppSDK2(caller).addAppSDK(uaf);
    }

    /** Starts a UAF operation on the PIN authenticator; the user answers on the pad. */
    Future<AppSDK2.ResponseData> start(String op) {
        // The request is a one-element UAF message array with version 1.0, the given op, a
        // challenge and a policy that accepts only PIN_EC. A username is added only when the op is
        // "Reg", so the client always picks the PIN authenticator.
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"https://rp.example/facets\"},"
                + "\"challenge\":\"Y2g\"" + (op.equals("Reg") ? ",\"username\":\"alice\"" : "") + ",\"policy\":{\"accepted\":[[{\"aaid\":[\"" + PIN_EC + "\"]}]]}}]";
        // The operation is INIT_ plus the op in upper case, so "Reg" gives INIT_REG. JsonPrimitive
        // quotes and escapes the request so it nests inside the message as a string.
        String message = "{\"version\":\"1.0\",\"operation\":\"INIT_" + op.toUpperCase() + "\",\"protocol\":\"uaf_1.0\",\"protocolMessage\":"
                + new JsonPrimitive(request) + "}";
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        rpData.setCallerActivity(caller);
        // process runs on the host and returns a Future at once, so the caller can type while it
        // waits for the PIN.
        return host.start(() -> sdk.process(rpData, Base64.encodeToString(message.getBytes(), B64)));
    }

    /** The user types the PIN and presses enter; returns the pad's screen. */
    PINActivity type(String pin) {
        return press(pin + ",enter");
    }

    /** The user presses the keys: digits, then ",enter" when pressed. */
    PINActivity press(String keys) {
        return press(host.await(PINActivity.class), keys);
    }

    static PINActivity press(PINActivity pad, String keys) {
        // The regex puts a comma after every digit that is followed by another digit, so
        // "1357,enter" becomes 1, 3, 5, 7 and enter. Each piece names a key view, nnl_asm_pin_key_
        // plus the piece, which is looked up by resource name.
        for (String key : keys.replaceAll("(\\d)(?=\\d)", "$1,").split(","))
            pad.findViewById(pad.getResources().getIdentifier("nnl_asm_pin_key_" + key, "id", pad.getPackageName())).performClick();
        return pad;
    }

    static String text(Activity pad, int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }

    /** The response's first assertion, as the tag's item. */
    static TLVCommandEncoder.Items items(AppSDK2.ResponseData response, int tag) {
        assertEquals(ResultType.SUCCESS, response.status);
        // The response message is a Base64 JSON envelope whose protocolMessage is itself a JSON
        // string. Only the first response and its first assertion are read.
        JsonObject message = JsonParser.parseString(new String(Base64.decode(response.message, Base64.URL_SAFE))).getAsJsonObject();
        String assertion = JsonParser.parseString(message.get("protocolMessage").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion").getAsString();
        // The assertion decodes to TLV bytes, and nested opens the outer tag so callers can reach
        // the fields inside it.
        return new TLVCommandEncoder.Items(Base64.decode(assertion, B64)).nested(tag);
    }

    /** Registers with a new PIN; returns the new key's public key. */
    byte[] register(String pin) throws Exception {
        Future<AppSDK2.ResponseData> reg = start("Reg");
        // Registration asks for the PIN twice: once to create it, then once to confirm it.
        type(pin);
        type(pin);
        // The public key sits inside the key registration data, which sits inside the registration
        // assertion.
        return items(host.result(reg), TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION)
                .nested(TLVCommandEncoder.TAG_UAFV1_KRD).require(TLVCommandEncoder.TAG_PUB_KEY);
    }

    @Test
    public void firstRegistrationCreatesAndConfirmsThePin() throws Exception {
        Future<AppSDK2.ResponseData> reg = start("Reg");
        assertEquals("Create a PIN", text(host.await(PINActivity.class), R.id.nnl_asm_pin_title));
        assertEquals("Confirm the PIN", text(type("1357"), R.id.nnl_asm_pin_title));
        // A confirmation that differs sends the user back to the create step, with the mismatch
        // message in the info line.
        PINActivity pad = type("2468");
        assertEquals("Create a PIN", text(pad, R.id.nnl_asm_pin_title));
        assertEquals(pad.getString(R.string.nnl_asm_pin_pins_dont_match), text(pad, R.id.nnl_asm_pin_info));
        // 1111 is refused by the PIN criteria, and the pad stays on the create step.
        assertEquals(pad.getString(R.string.nnl_asm_pin_not_meet_criteria), text(type("1111"), R.id.nnl_asm_pin_info));
        // the typed digits and the message stay when the screen turns
        press("13");
        // Switching to landscape and calling onConfigurationChanged directly simulates a rotation
        // while two digits are typed. The entry field still shows two dots afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        pad.onConfigurationChanged(pad.getResources().getConfiguration());
        assertEquals("\u25CF\u25CF", text(pad, R.id.nnl_asm_pin_entry));
        assertEquals(pad.getString(R.string.nnl_asm_pin_not_meet_criteria), text(pad, R.id.nnl_asm_pin_info));
        // 57 completes 1357 after the rotation, and the next call confirms it.
        type("57");
        type("1357");
        assertEquals(PIN_EC, new String(items(host.result(reg), TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION)
                .nested(TLVCommandEncoder.TAG_UAFV1_KRD).require(TLVCommandEncoder.TAG_AAID)));
    }

    @Test
    public void authenticationTakesTheRightPinOnly() throws Exception {
        // The public key from registration is kept so the later signature can be checked against
        // it.
        byte[] publicKey = register("1357");
        Future<AppSDK2.ResponseData> auth = start("Auth");
        // A wrong PIN keeps the pad open with the invalid-PIN message, and the operation's Future
        // stays pending.
        PINActivity pad = type("2468");
        assertEquals(pad.getString(R.string.nnl_asm_pin_msg_invalid_pin), text(pad, R.id.nnl_asm_pin_info));
        type("1357");
        TLVCommandEncoder.Items signed = items(host.result(auth), TLVCommandEncoder.TAG_UAFV1_AUTH_ASSERTION);
        // assertSigned checks that the signature over the signed data verifies with the registered
        // public key.
        AsmTest.assertSigned(publicKey, TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA,
                signed.require(TLVCommandEncoder.TAG_UAFV1_SIGNED_DATA), signed.require(TLVCommandEncoder.TAG_SIGNATURE));

        auth = start("Auth");
        // Pressing back on the pad ends the operation with CANCELED rather than an error.
        host.await(PINActivity.class).onBackPressed();
        assertEquals(ResultType.CANCELED, host.result(auth).status);
    }

    @Test
    public void settingsChangeThePin() throws Exception {
        register("1357");
        // GetInfo goes straight to the ASM with no activity proxy, because it shows no UI.
        JsonArray authenticators = JsonParser.parseString(Asm.getInstance(caller).process(null, "{\"requestType\":\"GetInfo\"}"))
                .getAsJsonObject().getAsJsonObject("responseData").getAsJsonArray("Authenticators");
        int index = 0;
        // The loop finds the index of the first authenticator whose JSON mentions PIN_EC. If none
        // does, JsonArray.get throws once the index runs past the end.
        while (!authenticators.get(index).toString().contains(PIN_EC))
            index++;
        assertTrue(authenticators.get(index).getAsJsonObject().get("hasSettings").getAsBoolean());
        ActivityProxy proxy = ActivityProxy.createFromActivity(caller);
        String request = "{\"requestType\":\"OpenSettings\",\"authenticatorIndex\":" + index + "}";
        // OpenSettings shows the pad, so it gets a proxy for the calling activity and runs through
        // the host, where it blocks until the user finishes.
        Future<String> settings = host.start(() -> Asm.getInstance(caller).process(proxy, request));
        assertEquals("Enter your current PIN", text(host.await(PINActivity.class), R.id.nnl_asm_pin_title));
        // The current PIN comes first. Entering it leads to the new-PIN step.
        assertEquals("Enter a new PIN", text(type("1357"), R.id.nnl_asm_pin_title));
        PINActivity pad = type("1357");
        // Reusing the current PIN as the new one is refused with the used-before message.
        assertEquals(pad.getString(R.string.nnl_asm_pin_used_before), text(pad, R.id.nnl_asm_pin_info));
        PINActivity confirm = type("2580");
        assertEquals("Confirm the new PIN", text(confirm, R.id.nnl_asm_pin_title));
        // the state the system may keep holds no PIN, and resumes by asking for the current one
        press("258");
        Bundle saved = new Bundle();
        confirm.onSaveInstanceState(saved);
        assertEquals(PINActivity.PINProcessorState.UI_ID_CHANGEPIN, saved.getSerializable("STATE"));
        for (String key : saved.keySet())
            assertFalse(key, String.valueOf(saved.get(key)).matches(".*(1357|258).*"));
        // Typing 0 completes 2580 on the confirm pad, so the settings call finishes with status 0.
        type("0");
        assertEquals("{\"statusCode\":0}", host.result(settings));
        // A fresh PinManager reads the stored PIN for PIN_EC. The new PIN verifies, and the old
        // one is recorded as used.
        PinManager pins = new PinManager(PIN_EC, caller, new AuthenticatorDatabase(caller, PIN_EC).getAntiHammeringCallback());
        assertEquals(PinManager.VerifyStatus.SUCCESS, pins.verify("2580"));
        assertTrue(pins.hasPinBeenUsed("1357"));
    }

    // ---- rules ----

    @Test
    public void pinCriteria() {
        // at most 2 equal and 3 sequential digits in a row, ascending or descending
        for (String pin : new String[]{"1123", "1235", "7653", "12321"})
            assertTrue(pin, PINActivity.meetsPinCriteria(null, pin, 2, 3));
        // With limits of 2 and 3: 1112 has three equal digits, 5678 has four ascending and 98765
        // has five descending, so each goes over a limit.
        for (String pin : new String[]{"1112", "5678", "98765"})
            assertFalse(pin, PINActivity.meetsPinCriteria(null, pin, 2, 3));
    }

    /** With 10 attempts: the count from 5, alerts at 5, 7 and 9, lockout at 10 that erases the PIN. */
    @Test
    public void antiHammeringThresholds() throws Exception {
        register("1357");
        Future<AppSDK2.ResponseData> auth = start("Auth");
        // Failures 1 to 9 each use a wrong PIN on the same pending authentication.
        for (int failed = 1; failed < 10; failed++) {
            PINActivity pad = type("2468");
            String info = text(pad, R.id.nnl_asm_pin_info);
            // On failures 5, 7 and 9 the message moves into an alert dialog and the info line is
            // empty.
            if (failed == 5 || failed == 7 || failed == 9) {
                TextView alert = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
                assertEquals(failed == 5 ? "Invalid PIN. Failed attempts: 5" : failed == 7 ? "The PIN is locked after 10 failed attempts."
                        : pad.getString(R.string.nnl_asm_pin_alert_message_before_last_attempt), alert.getText().toString());
                assertEquals("", info);
                // The positive button dismisses the alert, so the pad takes input again.
                host.answer(DialogInterface.BUTTON_POSITIVE);
            } else {
                // Failures 1 to 4 show only "Invalid PIN". Failures 6 and 8 also show the running
                // count.
                assertEquals(failed < 5 ? "Invalid PIN" : "Invalid PIN. Failed attempts: " + failed, info);
            }
        }
        // the locked pad takes no more input
        press(type("2468"), "2468,enter");
        // The lockout ends the operation with USER_LOCKOUT.
        assertEquals(ResultType.USER_LOCKOUT, host.result(auth).status);

        auth = start("Auth");
        type("1357");
        // Even the right PIN now fails with KEY_DISAPPEARED_PERMANENTLY, because the registered
        // key no longer exists after the lockout.
        assertEquals(ResultType.KEY_DISAPPEARED_PERMANENTLY, host.result(auth).status);
    }
}
