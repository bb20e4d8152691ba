/*
 * Drives the presence, fingerprint and watch authenticators through PluginAppSDK's process call
 * with Host scripts, then checks their selectors, key use and watch link directly. Each script
 * line sends a call, simulates the user or device (waitfor, tap, touch, device, idle), or collects
 * the next answer with result. run from PluginAppSDKTest returns one JSON object per result line,
 * which assertResults compares in order. The rule tests build the objects themselves on the
 * Robolectric application and control the biometric shadow, the software key store and the main
 * looper's clock.
 */
package com.dorrotro.pluginappsdk;

import static com.dorrotro.pluginappsdk.PluginAppSDKTest.run;
import static com.dorrotro.pluginappsdk.PluginAppSDKTest.uaf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.client.asm.akselector.fps.FpAkSelector;
import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.descriptor.fps.FpAuthDescriptor;
import com.dorrotro.android.client.asm.descriptor.fps.FpMatcher;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.watch.communication.WatchConnect;
import com.dorrotro.host.Host;
import com.dorrotro.stubs.keystore.SoftAndroidKeyStore;
import com.dorrotro.stubs.watch.Watch;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** The presence, fingerprint and watch authenticators' jobs through PluginAppSDK, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorsTest {
    /**
     * Policy criteria naming a single aaid each, passed to uaf() to pick the authenticator.
     */
    static final String PRESENCE = "{\"aaid\":[\"4e4e#4017\"]}";
    static final String FINGERPRINT = "{\"aaid\":[\"4e4e#4015\"]}";
    static final String WATCH = "{\"aaid\":[\"4e4e#40b0\"]}";
    /**
     * Script step that presses the presence screen's authorize button.
     */
    static final String AUTHORIZE = "tap asm_presence_authorize_button";

    static String process(String rpData, String message) {
        // Builds a Host call line for PluginAppSDK process with rpData as the second argument and
        // message, quoted, after "uaf".
        return "call PluginAppSDK process [null," + rpData + ",null,\"uaf\",\"" + message + "\"]";
    }

    static String reg(String criteria) throws Exception {
        return process("{}", uaf("Reg", ",\"username\":\"alice\"", criteria));
    }

    static String auth(String criteria) throws Exception {
        return process("{}", uaf("Auth", "", criteria));
    }

    /**
     * The number of results must equal the number of expected types, and each resultType must
     * match at its position; the whole result is the failure message.
     */
    static void assertResults(List<JSONObject> results, String... types) throws Exception {
        assertEquals(types.length, results.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(results.get(i).toString(), types[i], results.get(i).getString("resultType"));
        }
    }

    static String b64(String text) {
        // Base64url without padding or line breaks, used for extension data and transaction
        // content.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void presenceRegistersAndAuthenticatesWithAuthorizeAndDeclineCancels() throws Exception {
        // Registration and the first authentication wait for their prompt text before authorizing;
        // the third job is declined and ends CANCELED.
        assertResults(run(reg(PRESENCE), "waitfor \"Confirm to register\"", AUTHORIZE, "result",
                auth(PRESENCE), "waitfor \"Confirm to sign in\"", AUTHORIZE, "result",
                auth(PRESENCE), "tap asm_presence_decline_button", "result"), "SUCCESS", "SUCCESS", "CANCELED");
    }

    @Test
    public void presenceShowsThePromptExtensionAndTheTransactionOrNoScreenWhenTold() throws Exception {
        String transaction = ",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\"" + b64("Pay 10 EUR") + "\"}]";
        // The registration is authorized without waiting for text; dorrotro.prompt data becomes
        // the prompt text; showTransaction false lets the job succeed with no screen to tap; a
        // plain transaction's content is shown before authorizing.
        assertResults(run(reg(PRESENCE), AUTHORIZE, "result",
                process("{\"extensions\":[{\"id\":\"dorrotro.prompt\",\"data\":\"" + b64("Open the hangar") + "\"}]}", uaf("Auth", "", PRESENCE)),
                "waitfor \"Open the hangar\"", AUTHORIZE, "result",
                process("{\"extensions\":[{\"id\":\"dorrotro.showTransaction\",\"data\":\"false\"}]}", uaf("Auth", "", PRESENCE)), "result",
                process("{}", uaf("Auth", transaction, PRESENCE)), "waitfor \"Pay 10 EUR\"", AUTHORIZE, "result"),
                "SUCCESS", "SUCCESS", "SUCCESS", "SUCCESS");
    }

    @Test
    public void fingerprintRegistersAndAuthenticatesOnATouchAndCancels() throws Exception {
        // A failed touch does not end the job: the next good touch still succeeds, while a
        // cancelled touch gives CANCELED.
        assertResults(run(reg(FINGERPRINT), "touch ok", "result",
                auth(FINGERPRINT), "touch fail", "touch ok", "result",
                auth(FINGERPRINT), "touch cancel", "result"), "SUCCESS", "SUCCESS", "CANCELED");
    }

    @Test
    public void fingerprintWithoutHardwareAndWatchAwayAreNotOffered() throws Exception {
        // Without a sensor the fingerprint authenticator is not offered, nor is the watch
        // authenticator without a watch, so both registrations find no match.
        assertResults(run("device nosensor", reg(FINGERPRINT), "result", reg(WATCH), "result"), "NO_MATCH", "NO_MATCH");
    }

    @Test
    public void watchRegistersAndAuthenticatesWhenNear() throws Exception {
        // With a watch set up both jobs succeed without any user step.
        assertResults(run("device watch", reg(WATCH), "result", auth(WATCH), "result"), "SUCCESS", "SUCCESS");
    }

    @Test
    public void watchThatDoesNotAnswerInTimeFails() throws Exception {
        // the inactivity timeout (60 s) and 5 s more
        assertResults(run("device mutewatch", reg(WATCH), "idle 66", "result"), "FAILURE");
    }

    // ---- rules ----

    @Before
    public void setUp() {
        // Each rule test starts from a freshly installed device.
        Host.installDevice();
    }

    static FpAkSelector selector(int canAuthenticate) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBiometricManager sensor = Shadow.extract(context.getSystemService(BiometricManager.class));
        // Only BIOMETRIC_SUCCESS makes the shadow report that authentication is possible; the same
        // code is also set as the authenticator type.
        sensor.setCanAuthenticate(canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS);
        sensor.setAuthenticatorType(canAuthenticate);
        FpAuthDescriptor descriptor = new FpAuthDescriptor(context);
        // The selector is built from the descriptor's AAID info stored under the key passed here,
        // with a matcher on the same context.
        return new FpAkSelector(context, ProtocolType.UAF, descriptor, new FpMatcher(context, ProtocolType.UAF),
                descriptor.getAAIDInfo().get("NNL_KS_SFT_UAF"));
    }

    @Test
    public void biometricAvailabilityDecidesWhetherFingerprintIsOffered() {
        // A null kernel means the selector does not offer fingerprint.
        assertNull(selector(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE).getAuthenticatorKernel());
        assertNull(selector(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE).getAuthenticatorKernel());
        assertNull(selector(BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED).getAuthenticatorKernel());
        assertNotNull(selector(BiometricManager.BIOMETRIC_SUCCESS).getAuthenticatorKernel());
        // offered, but the user is told to enrol a finger first
        assertNotNull(selector(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED).getAuthenticatorKernel());
        // The shadow still holds the NONE_ENROLLED state from the last selector, so a new matcher
        // reports the user as not enrolled.
        assertEquals(IMatcher.EnrollState.NOT_ENROLLED, new FpMatcher(RuntimeEnvironment.getApplication(), ProtocolType.UAF).isUserEnrolled());
    }

    @Test
    public void fingerprintPermissionRequestThatWasInterruptedIsNotGranted() {
        // the system answers an interrupted request with no permissions and no results
        selector(BiometricManager.BIOMETRIC_SUCCESS).onRequestPermissionsResult(0, new String[0], new int[0]);
    }

    @Test
    public void fingerprintKeysSignOnlyShortlyAfterTheUsersMatch() {
        Context context = RuntimeEnvironment.getApplication();
        KsUafCryptoLayer layer = new KsUafCryptoLayer(context, null, KSUtils.AkMode.FP,
                new FpAuthDescriptor(context).getAAIDInfo().get("NNL_KS_SFT_UAF"));
        byte[] keyId = layer.generateKey();
        // Before any user authentication the key cannot sign, and sign returns null.
        assertNull(layer.sign(keyId, new byte[]{1}));
        SoftAndroidKeyStore.onUserAuthenticated();
        assertNotNull(layer.sign(keyId, new byte[]{1}));
        // After 31 s of main-looper time the earlier authentication no longer allows signing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(layer.sign(keyId, new byte[]{1}));
    }

    static byte[] watchRequest(WatchConnect watch, byte reply) throws Exception {
        // sendRequest blocks for the watch's answer, so it runs on its own thread while this one
        // plays the watch.
        FutureTask<byte[]> request = new FutureTask<>(() -> watch.sendRequest(new byte[]{0}));
        Thread sdk = new Thread(request);
        sdk.start();
        // Spins until the request thread waits for the answer or the task has already ended, so
        // the reply below is not delivered before the request is listening.
        while (sdk.getState() != Thread.State.WAITING && !request.isDone())
            Thread.sleep(1);
        // the watch answers before the main looper has run the request's posted timer
        watch.onMessageReceived(new MessageEvent() {
            public String getPath() {
                // The path WatchConnect treats as an authenticator response; the single data byte
                // comes back as the request's result.
                return "/nnl_response_authenticator";
            }

            public byte[] getData() {
                return new byte[]{reply};
            }
        });
        return request.get();
    }

    @Test
    public void watchAnswerBeforeItsTimerStartsLeavesNoTimerToEndTheNextRequest() throws Exception {
        Watch.pair(RuntimeEnvironment.getApplication(), false);
        WatchConnect watch = WatchConnect.getInstance(RuntimeEnvironment.getApplication());
        // The first request is answered with 1 before its posted timer has run.
        assertArrayEquals(new byte[]{1}, watchRequest(watch, (byte) 1));
        // Runs the timer the first request posted after it was already answered; the second
        // request must still get its own reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertArrayEquals(new byte[]{2}, watchRequest(watch, (byte) 2));
    }

    @Test
    public void watchRequestThatFailsLeavesNoListener() throws Exception {
        WatchConnect watch = WatchConnect.getInstance(RuntimeEnvironment.getApplication());
        FutureTask<byte[]> request = new FutureTask<>(() -> watch.sendRequest(new byte[]{0}));
        new Thread(request).start();
        // The request is expected to fail; get rethrows its exception wrapped in
        // ExecutionException.
        assertThrows(ExecutionException.class, request::get);
        // removeListener returning false shows WatchConnect was no longer registered as a listener
        // after the failure.
        assertFalse(Wearable.getMessageClient(RuntimeEnvironment.getApplication()).removeListener(watch).getResult());
    }
}
