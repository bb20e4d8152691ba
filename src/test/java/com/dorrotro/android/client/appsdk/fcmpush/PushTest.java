/*
 * Robolectric tests drive a scripted Host, whose printed output shows what the app did, alongside
 * PushNotificationProcessor, AppSDK2 and OobReceiver. run executes host steps such as push,
 * notification, lock and tap, fails if the script does not finish, and returns just that script's
 * output. regId asks for a registration id through an ActivityHost and then waits for the
 * processor's static registering flag to clear, so the next call starts from stored state.
 * OobReceiver is a shared instance, so its completion listener and the RP server harness are reset
 * after every test.
 */
package com.dorrotro.android.client.appsdk.fcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.host.Host;
import com.dorrotro.server.RpServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** FCM messages the push server sends, the push registration id, and the notification rules. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The stream flushes automatically into out, which run reads after each script.
     */
    final Host host = new Host(new PrintStream(out, true));

    @After
    public void tearDown() throws Exception {
        RpServer.harness("stop");
        OobReceiver.instance().setCompletionListener(null);
    }

    String run(String... steps) throws Exception {
        // Cleared first so the returned text holds only this script's lines.
        out.reset();
        boolean done = host.run(Arrays.asList(steps));
        // The captured output is the failure message, showing how far the script got.
        assertTrue(out.toString(), done);
        return out.toString();
    }

    /** The registration id, asked off the main thread as the SDK asks it while the system runs. */
    static String regId(PushNotificationProcessor processor) throws Exception {
        ActivityHost system = new ActivityHost();
        String regId = system.result(system.start(() -> processor.getRegId("sender-1")));
        // the registration thread stores what it got just after handing it over
        java.lang.reflect.Field registering = PushNotificationProcessor.class.getDeclaredField("registering");
        registering.setAccessible(true);
        // Polls at most 250 times at 20 ms, about 5 seconds, and returns either way; registering
        // is a static AtomicBoolean read through reflection.
        for (int i = 0; i < 250 && ((java.util.concurrent.atomic.AtomicBoolean) registering.get(null)).get(); i++) {
            Thread.sleep(20);
        }
        return regId;
    }

    @Test
    public void registrationIdsAndTheirRenewal() throws Exception {
        run("push {\"registration_id\":\"from-server\"}");
        // A registration_id push sets the id FCMMessageHandler reports.
        assertEquals("from-server", FCMMessageHandler.getRegId());

        PushNotificationProcessor processor = new PushNotificationProcessor(app);
        processor.onRegIdReceived("late"); // an earlier registration's result, after its caller stopped waiting
        String token = regId(processor);
        // Asking again returns the same token.
        assertEquals(token, regId(processor));
        SharedPreferences prefs = app.getSharedPreferences(PushNotificationProcessor.GCM_PREF, 0);

        // a new app version or device id registers again
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 49;
        assertEquals(token, regId(processor));
        // The stored preferences key the app version by the token itself.
        assertEquals(49, prefs.getInt(token, 0));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertEquals(token, regId(processor));
        // The new device id is stored under AndroidID.
        assertEquals("another-device", prefs.getString("AndroidID", null));

        run("newtoken sender-1");
        // A newtoken step for the sender makes the next registration return a different id.
        assertNotEquals(token, regId(processor));
    }

    @Test
    public void appSdk2AttachesThePushRegistrationId() throws Exception {
        Host.installDevice();
        String token = regId(new PushNotificationProcessor(app));
        ActivityHost system = new ActivityHost();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        IAppSDK uaf = AppSDKFactory.createInstance(ProtocolType.UAF, caller);
        AppSDK2 sdk = new AppSDK2(caller).addAppSDK(uaf);
        // Gson's parseString is lenient, so the unquoted keys and single quotes parse;
        // notify.gcm.senderID is what asks for a push id in the answer.
        JsonObject message = JsonParser.parseString("{version:'1.0',operation:'INIT_REG',protocol:'uaf_1.0',notify:{gcm:{senderID:'sender-1'}}}").getAsJsonObject();
        message.addProperty("protocolMessage", "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"https://rp.example\"},"
                + "\"challenge\":\"Y2hhbA\",\"username\":\"alice\",\"policy\":{\"accepted\":[[{\"aaid\":[\"4e4e#4091\"]}]]}}]");
        String encoded = Base64.encodeToString(message.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        // init and process run as one task started through ActivityHost, and result waits for what
        // it returns.
        AppSDK2.ResponseData response = system.result(system.start(() -> {
            uaf.init(caller);
            return sdk.process(new AppSDK2.RPData().setCallerActivity(caller), encoded);
        }));
        assertEquals(ResultType.SUCCESS, response.status);
        JsonObject answer = JsonParser.parseString(new String(Base64.decode(response.message, Base64.URL_SAFE), StandardCharsets.UTF_8)).getAsJsonObject();
        // The answer carries the token from regId under notify.gcm.id.
        assertEquals(token, answer.getAsJsonObject("notify").getAsJsonObject("gcm").get("id").getAsString());
    }

    @Test
    public void oobPushesRunInFrontBehindAndAfterUnlock() throws Exception {
        int port = ActivityHost.freePort();
        // A copy-on-write list lets the test read completions while the listener adds to them.
        List<String> completions = new CopyOnWriteArrayList<>();
        OobReceiver.instance().setStartListener((activity, type, message) -> true);
        OobReceiver.instance().setCompletionListener(new OobReceiver.ICompletionListener() {
            @Override
            public void onComplete(Activity activity, ResultType result, String refID, AppSDK2.Operation operation) {
                completions.add(result + " " + operation);
            }
        });
        // First run: the app is in front, so the push leads straight to a prompt answered with
        // Continue.
        run("server " + port, "app foreground", "push oob alice r", "tap \"Continue\"");
        awaitCompletions(completions, 1);
        // Second run: in the background, pushes post notifications and opening one leads to the
        // prompt; the output is kept for the notification checks.
        String notifications = run("app background", "push {\"message\":\"https://auth.shop.example/reg|a|ref\",\"textToDisplay\":\"Pay the shop\"}",
                "notification", "push oob alice a", "notification open", "tap \"Continue\"");
        awaitCompletions(completions, 2);
        // Third run: a push while locked is shown as a notification, and the prompt is answered
        // only after unlocking.
        notifications += run("lock", "push oob alice a", "notification", "app foreground", "unlock", "tap \"Continue\"");
        awaitCompletions(completions, 3);
        List<String> sorted = new ArrayList<>(completions);
        // Sorted because runs may complete in any order; the content must be two OOB_AUTH and one
        // OOB_REG.
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList("SUCCESS OOB_AUTH", "SUCCESS OOB_AUTH", "SUCCESS OOB_REG"), sorted);
        List<String> posted = new ArrayList<>();
        for (String line : notifications.split("\n")) {
            if (line.startsWith("NOTIFICATION ")) {
                posted.add(line);
            }
        }
        // The first notification shows textToDisplay and shop.example from the pushed URL; three
        // were posted across the background and locked runs.
        assertEquals("NOTIFICATION Pay the shop | shop.example", posted.get(0));
        assertEquals("NOTIFICATION Sign-in request | 0.1", posted.get(1));
        assertEquals(3, posted.size());
    }

    @Test
    public void aPushFromAUrlWithoutHostShowsTheDefaultText() throws Exception {
        String printed = run("app background", "push {\"message\":\"urn:shop:reg|a|ref\"}", "notification");
        // A urn: URL has no host, so the notification falls back to the default description.
        assertTrue(printed, printed.contains("NOTIFICATION Sign-in request | Open to approve or decline the request"));
    }

    /** Turns the system until the app's completion listener has heard that many runs. */
    void awaitCompletions(List<String> completions, int count) throws Exception {
        // Each pass advances the host by a timeout 1 step and sleeps 50 ms, for up to 30 seconds;
        // the assert then needs exactly count, so extra completions fail too.
        for (long end = System.currentTimeMillis() + 30000; completions.size() < count && System.currentTimeMillis() < end; Thread.sleep(50)) {
            run("timeout 1");
        }
        assertEquals(completions.toString(), count, completions.size());
    }

    @Test
    public void theCordovaAppHandsThePushToItsJs() throws Exception {
        app.onCreate(); // CordovaApplication's start listener
        run("start com.dorrotro.droneshop.MainActivity", "app foreground", "push {\"message\":\"http://127.0.0.1:1/reg|a|ref9\"}");
        // the app comes back to the front, and its JS asks for what came
        String printed = run("call PluginAppSDKOOB setOobDataReceivedCallback []", "result");
        // The plugin's callback returns the OOB data of the push received while the app was in
        // front.
        assertTrue(printed, printed.contains("http://127.0.0.1:1/reg|a|ref9"));
    }
}
