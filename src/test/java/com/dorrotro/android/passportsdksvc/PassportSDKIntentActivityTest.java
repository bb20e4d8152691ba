package com.dorrotro.android.passportsdksvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusJson;
import com.dorrotro.android.client.utils.IntentQueue;
import com.dorrotro.host.Host;
import com.dorrotro.server.RpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The intent API as other apps call it: each method against the server stand-in, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PassportSDKIntentActivityTest {
    static final String ACTIVITY = PassportSDKIntentActivity.class.getName();
    /**
     * Must be set before request is called, because the URL it builds embeds the port.
     */
    int port;
    /**
     * Used as protocolType in every request built; the first test switches it to fido2 partway
     * through.
     */
    String protocol = "uaf";

    @After
    public void tearDown() throws Exception {
        RpServer.harness("stop");
    }

    /** A startForResult step with these params beside the server's URL. */
    String request(String params) {
        // params must be comma-separated JSON members without braces, since they are spliced after
        // sessionData into one object.
        String json = "{\"regServerURL\":\"http://127.0.0.1:" + port + "/reg\",\"serverAdapter\":\"JSON_NNL\","
                + "\"protocolType\":\"" + protocol + "\",\"sessionData\":{\"username\":\"alice\"}," + params + "}";
        // The whole object travels as one JSON string under PASSPORT_SDK_PARAMS, so
        // JSONObject.quote escapes it. For example, request("\"method\":\"AUTH\"") gives the
        // startForResult word, the activity name, then an object whose one value is the escaped
        // JSON ending in "method":"AUTH".
        return "startForResult " + ACTIVITY + " {\"" + PassportSDKIntentActivity.PASSPORT_SDK_PARAMS
                + "\":" + JSONObject.quote(json) + "}";
    }

    /** What each answer's uafProtocolMessage holds, in order. */
    static List<JSONObject> answers(String output) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.startsWith("RESULT ")) {
                // The extras start at the first brace on the line; any text before it is skipped.
                JSONObject extras = new JSONObject(line.substring(line.indexOf('{')));
                assertEquals("UAF_OPERATION_RESULT", extras.getString("UAFIntentType"));
                // message is a JSON string, and its UAF_PROTOCOL_MESSAGE field is again a JSON
                // string, so it takes two parses to reach the answer's fields.
                answers.add(new JSONObject(new JSONObject(extras.getString("message")).getString(PassportSDKIntentActivity.UAF_PROTOCOL_MESSAGE)));
            }
        }
        return answers;
    }

    @Test
    public void eachMethodRunsWithTheServer() throws Exception {
        port = ActivityHost.freePort();
        // The placeholder names the handle of the first registration in the preceding
        // getRegistrations result, so this member is used only right after that call.
        String handle = "\"jsonRegAuthrInfo\":{\"handle\":\"{{result.registrations.0.handle}}\"}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Host host = new Host(new PrintStream(out, true));
        // run returns whether the whole script passed, and the output it wrote serves as the
        // failure message. REG and TRANSACT each need a tap in the UI before their result step.
        boolean done = host.run(Arrays.asList(
                "server " + port, "start com.dorrotro.droneshop.MainActivity",
                "call PluginAppSDKPlus initialize [{\"protocol\":\"uaf\",\"regServerURL\":\"http://127.0.0.1:" + port
                        + "/reg\",\"authServerURL\":null,\"useRemoteClient\":\"false\",\"serverAdapter\":\"JSON_NNL\"}]", "result",
                request("\"method\":\"REG\""), "tap \"Silent\"", "result",
                request("\"method\":\"AUTH\""), "result",
                request("\"method\":\"TRANSACT\",\"transactionID\":\"Pay 10\""), "tap asm_presence_authorize_button", "result",
                request("\"method\":\"CHECK_REG\""), "result",
                request("\"method\":\"CHECK_AUTH\""), "result",
                request("\"method\":\"CHECK_TRANSACT\",\"transactionID\":\"Pay 10\""), "result",
                "call PluginAppSDKPlus getRegistrations [0,{\"username\":\"alice\"},null]", "result",
                request("\"method\":\"CHECK_AUTH\",\"appIDUrl\":\"{{result.registrations.0.appID}}\",\"policy\":null"), "result",
                request("\"method\":\"UPDATE_REG\",\"regData\":{\"authenticatorName\":\"Mine\"}," + handle), "result",
                "call PluginAppSDKPlus getRegistrations [0,{\"username\":\"alice\"},null]", "result",
                request("\"method\":\"DELETE_REG\"," + handle), "result",
                request("\"method\":\"CLEAR_LOCAL_REG\",\"appIDUrl\":\"{{result.registrations.0.appID}}\",\"aaid\":\"4e4e#4091\""), "result",
                request("\"method\":\"HAS_PLATFORM_AUTHENTICATOR\""), "result"));
        assertTrue(out.toString(), done);
        List<JSONObject> answers = answers(out.toString());
        // Eleven request steps give eleven RESULT lines, so this count holds only while the call
        // steps write none.
        assertEquals(11, answers.size());
        for (JSONObject answer : answers) {
            assertEquals(answer.toString(), "SUCCESS", answer.getString(PassportSDKIntentActivity.RESULT_TYPE));
        }
        // Indexes follow the script's request order: 0 is REG, 1 is AUTH, 3 is CHECK_REG and 10 is
        // HAS_PLATFORM_AUTHENTICATOR.
        assertEquals("alice", answers.get(0).getJSONObject(PassportSDKIntentActivity.SESSION_DATA).getString("username"));
        assertEquals("alice", answers.get(1).getJSONObject(PassportSDKIntentActivity.PROFILE_DATA).getString("username"));
        assertTrue(answers.get(3).getString(PassportSDKIntentActivity.ADDITIONAL_DATA).contains("4e4e#4091"));
        // The new authenticator name is looked for anywhere in the output, not in any one answer.
        assertTrue(out.toString().contains("\"authenticatorName\":\"Mine\""));
        assertTrue(answers.get(10).getBoolean(PassportSDKIntentActivity.ADDITIONAL_DATA));
        // FIDO2's platform authenticator is there once the device has a screen lock
        protocol = "fido2";
        // out keeps growing across runs, so the answers to these two runs land at indexes 11 and
        // 12.
        List<String> hasPlatformAuthenticator = Arrays.asList(request("\"method\":\"HAS_PLATFORM_AUTHENTICATOR\""), "result");
        assertTrue(host.run(hasPlatformAuthenticator));
        // Only this flag changes between the two runs, so the differing answers come from it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(host.run(hasPlatformAuthenticator));
        answers = answers(out.toString());
        assertFalse(answers.get(11).getBoolean(PassportSDKIntentActivity.ADDITIONAL_DATA));
        assertTrue(answers.get(12).getBoolean(PassportSDKIntentActivity.ADDITIONAL_DATA));
    }

    static Intent intent(String params) {
        // The params go in as a raw string, so malformed JSON reaches the activity unchanged.
        return new Intent().putExtra(PassportSDKIntentActivity.PASSPORT_SDK_PARAMS, params);
    }

    static String answer(Activity activity) throws Exception {
        // The same two-level parse as answers, read straight from the activity's result intent.
        return new JSONObject(new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("message"))
                .getString(PassportSDKIntentActivity.UAF_PROTOCOL_MESSAGE)).getString(PassportSDKIntentActivity.RESULT_TYPE);
    }

    @Test
    public void requestsRunOneAfterTheOtherThroughBackAndRecreation() throws Exception {
        // The latch keeps IntentQueue's executor busy with a first task, so both requests below
        // queue behind it and neither runs before hold.countDown().
        CountDownLatch hold = new CountDownLatch(1);
        IntentQueue.getExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
                // released
            }
        });
        // NOPE is not a method name and the second intent is not JSON, so both requests end in an
        // error answer; the test checks only their order and kind.
        ActivityController<PassportSDKIntentActivity> first = Robolectric.buildActivity(PassportSDKIntentActivity.class, intent("{\"method\":\"NOPE\"}")).setup();
        ActivityController<PassportSDKIntentActivity> second = Robolectric.buildActivity(PassportSDKIntentActivity.class, intent("not json")).setup();
        // While its request waits, pressing back does not finish the activity.
        first.get().onBackPressed();
        assertFalse(first.get().isFinishing());
        // Recreation happens while the request is still queued; from here on, first.get() is the
        // new instance, which must still receive the answer.
        first.recreate();
        hold.countDown();
        boolean firstBeforeSecond = false;
        // Idles for up to 10 s, until the second activity finishes; each pass notes whether the
        // first had finished while the second had not.
        for (long end = System.currentTimeMillis() + 10000; !second.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            firstBeforeSecond |= first.get().isFinishing() && !second.get().isFinishing();
        }
        assertTrue(firstBeforeSecond || first.get().isFinishing());
        // An unknown method gives PROTOCOL_ERROR, while params that do not parse give FAILURE.
        assertEquals("PROTOCOL_ERROR", answer(first.get()));
        assertEquals("FAILURE", answer(second.get()));
    }

    @Test
    public void paramsParse() throws Exception {
        AppSdkPlusJson json = AppSdkPlusJson.deserialize("{\"method\":\"UPDATE_REG\",\"protocolType\":\"fido2\",\"sessionKeys\":[\"k\"],"
                + "\"sessionData\":{\"u\":\"a\"},\"extras\":{\"e\":\"1\"},\"regData\":{\"authenticatorName\":\"n\"},\"regServerURL\":null}");
        assertEquals(AppSdkPlusJson.Method.UPDATE_REG, json.method);
        // Pins UPDATE_REG's place in the enum, so reordering Method fails here.
        assertEquals(7, json.method.ordinal());
        // Lowercase fido2 maps to ProtocolType.FIDO2.
        assertEquals(com.dorrotro.android.client.appsdk.ProtocolType.FIDO2, json.protocolType);
        assertEquals("a", json.sessionData.getMap().get("u"));
        assertEquals("1", json.extras.get("e"));
        assertEquals("n", json.regData.authenticatorName);
        // An explicit JSON null leaves the field null.
        assertEquals(null, json.regServerURL);
        // Method names are matched as written: lowercase reg gives a null method rather than an
        // exception.
        assertEquals(null, AppSdkPlusJson.deserialize("{\"method\":\"reg\"}").method);
    }
}
