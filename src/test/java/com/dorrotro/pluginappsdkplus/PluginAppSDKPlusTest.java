/*
 * Runs PluginAppSDKPlus actions through one Host per test instance, against an RpServer started on
 * a free port in setUp and stopped in tearDown. run clears the captured output each time, so every
 * list holds only the results of its own steps, and "PORT" in any step becomes the chosen port.
 * initialized prepends an initialize call and checks it returned index 0, the handle later calls
 * pass as their first argument. Calls needing the user's consent go through withTap, which sends
 * the call and the tap before waiting, because the result can print before or after the tap.
 */
package com.dorrotro.pluginappsdkplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.RestClient;
import com.dorrotro.android.client.appsdk_plus.RestClientFactory;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.host.Host;
import com.dorrotro.server.RpServer;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * PluginAppSDKPlus's jobs as the JS side calls them, through the host harness, against the server
 * stand-in, with the FIDO2 client.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginAppSDKPlusTest {
    /**
     * The profile argument most calls pass.
     */
    private static final String ALICE = "{\"username\":\"alice\"}";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Host host = new Host(new PrintStream(out, true));
    /**
     * Chosen afresh in setUp for each test, before the server is started on it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = ActivityHost.freePort();
        // The app is started and the server launched before any test step.
        run("start com.dorrotro.droneshop.MainActivity", "server PORT");
    }

    @After
    public void tearDown() throws Exception {
        RpServer.harness("stop");
    }

    /** Runs the steps and answers the payloads of the plugin results, in order. */
    private List<JSONObject> run(String... steps) throws Exception {
        // Without the reset, lines from earlier runs would be parsed again and shift every index.
        out.reset();
        List<String> lines = new ArrayList<>();
        for (String step : steps) {
            // A step may hold several lines split by "\n" (call returns a call and its "result");
            // each becomes a separate host line.
            lines.addAll(Arrays.asList(step.replace("PORT", String.valueOf(port)).split("\n")));
        }
        boolean done = host.run(lines);
        assertTrue(out.toString(), done);
        List<JSONObject> results = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("PLUGIN")) {
                // A limit of 5 keeps the fifth field whole even when it contains spaces; a payload
                // that is not JSON is kept under "text", as for "Plugin not initialized".
                String payload = line.split(" ", 5)[4];
                results.add(payload.startsWith("{") ? new JSONObject(payload) : new JSONObject().put("text", payload));
            }
        }
        return results;
    }

    private static String call(String action, String args) {
        return "call PluginAppSDKPlus " + action + " " + args + "\nresult";
    }

    /** A call the user consents to on the FIDO2 authenticator's screen; its result may come with the tap. */
    private JSONObject withConsent(String action, String args) throws Exception {
        return withTap(action, args, "\"Continue\"");
    }

    private JSONObject withTap(String action, String args, String view) throws Exception {
        // The result is taken from the run that sent the tap if it printed there, otherwise from
        // the later "result" step.
        List<JSONObject> r = run("call PluginAppSDKPlus " + action + " " + args, "tap " + view);
        List<JSONObject> rest = run("result");
        return r.isEmpty() ? rest.get(0) : r.get(0);
    }

    private List<JSONObject> initialized(String protocol, String... steps) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(steps));
        // Arguments: protocol, the registration URL on this port, no separate auth URL,
        // useRemoteClient as the string "false", and the adapter name.
        all.add(0, call("initialize", "[{\"protocol\":\"" + protocol + "\",\"regServerURL\":\"http://127.0.0.1:PORT/reg\","
                + "\"authServerURL\":null,\"useRemoteClient\":\"false\",\"serverAdapter\":\"JSON_NNL\"}]"));
        List<JSONObject> results = run(all.toArray(new String[0]));
        // The initialize answer is removed, so callers index from their own first step.
        assertEquals(0, results.remove(0).getJSONObject("result").getInt("index"));
        return results;
    }

    private static String type(JSONObject result) throws Exception {
        return result.getString("resultType");
    }

    @Test
    public void registersAuthenticatesTransactsAndManages() throws Exception {
        // showToast prints no result, so the indices start at setSessionKeys: doRegister is 2,
        // authenticate 4, transact 6, getRegistrations 8, getDeviceId 9.
        List<JSONObject> r = initialized("fido2", 
                "call PluginAppSDKPlus showToast [\"Hello\"]",
                call("setSessionKeys", "[0,[\"sessionKey\",\"username\"]]"),
                call("checkRegPossible", "[0," + ALICE + "]"));
        r.add(withConsent("doRegister", "[0," + ALICE + "]"));
        r.addAll(run(call("checkAuthPossible", "[0," + ALICE + "]")));
        r.add(withConsent("authenticate", "[0," + ALICE + "]"));
        r.addAll(run(call("checkTransPossible", "[0," + ALICE + ",\"Pay 10\"]")));
        r.add(withConsent("transact", "[0," + ALICE + ",\"Pay 10\",null]"));
        r.addAll(run(call("setExtensions", "[0,[{\"id\":\"x\",\"data\":\"y\",\"fail_if_unknown\":false}]]"),
                call("getRegistrations", "[0," + ALICE + ",null]"),
                call("getDeviceId", "[0]"),
                call("discover", "[0]"),
                call("clearLocalRegistrations", "[0,\"app\"]")));
        for (JSONObject result : r) {
            assertEquals(result.toString(), "SUCCESS", type(result));
        }
        JSONObject registered = r.get(2).getJSONObject("result");
        assertEquals("alice", registered.getJSONObject("sessionData").getString("username"));
        assertTrue(registered.getJSONObject("sessionData").getString("sessionKey").length() > 20);
        assertEquals("alice", r.get(4).getJSONObject("result").getJSONObject("profileData").getString("username"));
        assertTrue(r.get(6).getJSONObject("result").has("sessionData"));
        String handle = r.get(8).getJSONObject("result").getJSONArray("registrations").getJSONObject(0).getString("handle");
        assertTrue(r.get(9).getJSONObject("result").getString("deviceID").length() > 0);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // The same delete twice: the first removes the registration, the second finds none and
        // answers SERVER_REG_NOT_FOUND.
        String delete = call("deleteRegistration", "[0," + ALICE + ",\"" + handle + "\",null]");
        r = run(delete, call("getRegistrations", "[0," + ALICE + ",null]"), delete);
        assertEquals("SUCCESS", type(r.get(0)));
        assertEquals(0, r.get(1).getJSONObject("result").getJSONArray("registrations").length());
        assertEquals("SERVER_REG_NOT_FOUND", type(r.get(2)));
    }

    @Test
    public void uafJobsAndOidcSessions() throws Exception {
        // the filter chain's criteria pick the silent authenticator, as the methods screen does
        String silent = ",[{\"id\":\"dorrotro.AuthenticatorFilterChain\",\"data\":\"{\\\"criteria\\\":[\\\"4e4e#4091\\\"]}\",\"fail_if_unknown\":false}]]";
        // Indices: discover 0, setExtensions 1, doRegister 2, authenticate 3, transact 4, then
        // getRegistrations, checkAuthPossibleLocal, getRegistrations and deleteRegistration.
        List<JSONObject> r = initialized("uaf", call("discover", "[0]"), call("setExtensions", "[0" + silent), call("doRegister", "[0," + ALICE + "]"),
                call("authenticate", "[0," + ALICE + "]"));
        // The transaction's consent is given by tapping a view id rather than a label.
        r.add(withTap("transact", "[0," + ALICE + ",\"Pay 10\",null]", "asm_presence_authorize_button"));
        r.addAll(run(call("getRegistrations", "[0," + ALICE + ",null]"),
                call("checkAuthPossibleLocal", "[0,\"{{result.registrations.0.appID}}\",null]"),
                call("getRegistrations", "[0," + ALICE + ",null]"),
                call("deleteRegistration", "[0," + ALICE + ",\"{{result.registrations.0.handle}}\",null]")));
        for (JSONObject result : r) {
            assertEquals(result.toString(), "SUCCESS", type(result));
        }
        // Only the major number is read, so "1.0" is rebuilt by appending ".0".
        assertEquals("1.0", r.get(0).getJSONObject("result").getJSONArray("supportedUAFVersions").getJSONObject(0).getInt("major") + ".0");
        JSONObject quickData = r.get(2).getJSONObject("result").getJSONObject("quickData");
        assertEquals("alice", r.get(3).getJSONObject("result").getJSONObject("profileData").getString("username"));
        assertTrue(r.get(4).getJSONObject("result").has("sessionData"));
        JSONObject registration = r.get(5).getJSONObject("result").getJSONArray("registrations").getJSONObject(0);
        // The quickData from registration names the same AAID that the server lists.
        assertEquals(quickData.getString("aaid"), registration.getString("aaid"));

        // the deregistration the server answered dropped the key on the device
        String appId = "[0,\"" + quickData.getString("appID") + "\"";
        // After the server-side delete, the local check finds nothing; the second initialize uses
        // positional arguments and the OIDC_PING adapter, and later calls pass null instead of
        // index 0.
        r = run(call("checkAuthPossibleLocal", appId + ",null]"), call("clearLocalRegistrations", appId + "]"),
                call("initialize", "[\"http://127.0.0.1:PORT/ping/reg\",null,\"false\",\"OIDC_PING\"]"),
                call("setExtensions", "[null" + silent),
                call("doRegister", "[null,null,{\"username\":\"carol\"}]"),
                call("getRegistrations", "[null,{\"id_token\":\"{{result.sessionData.id_token}}\",\"state\":\"x\"},null]"));
        assertEquals("NO_MATCH", type(r.get(0)));
        assertEquals("SUCCESS", type(r.get(1)));
        assertEquals(0, r.get(2).getJSONObject("result").length());
        // The OIDC registration's sessionData holds two entries, whose id_token then authorizes
        // getRegistrations.
        assertEquals(2, r.get(4).getJSONObject("result").getJSONObject("sessionData").length());
        assertEquals(1, r.get(5).getJSONObject("result").getJSONArray("registrations").length());
    }

    @Test
    public void qrRegistrationWaitsUntilUsedOrCancelled() throws Exception {
        List<JSONObject> r = initialized("fido2", call("getQRCodeForReg", "[0," + ALICE + "]"));
        String image = r.get(0).getJSONObject("result").getString("qrImage");
        assertTrue(image.startsWith("data:image/png;base64, "));
        // 23 characters drop the "data:image/png;base64, " prefix, trailing space included.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(23))));
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        // PURE_BARCODE tells the reader the image holds only the code, with no search for it in a
        // scene.
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The content is the registration URL, then "|r|" and more; registerByQr splits on "|" to
        // get the URL back.
        assertTrue(content, content.startsWith("http://127.0.0.1:" + port + "/reg|r|"));

        // A second thread plays the scanning device while the test thread waits with the consent
        // tap; join makes sure it finished before the next run.
        Thread scanningDevice = new Thread(() -> registerByQr(content));
        scanningDevice.start();
        assertEquals("SUCCESS", type(withConsent("waitForResult", "[0]")));
        scanningDevice.join();

        // The wait has no "result" step of its own, so its CANCELED answer and the cancel's answer
        // can print in either order.
        r = run(call("getQRCodeForReg", "[0," + ALICE + "]"), "call PluginAppSDKPlus waitForResult [0]",
                call("cancelWait", "[0]"));
        r.addAll(run("result"));
        // Index 0 is the new QR code; the wait's answer is at 1 or 2 depending on which printed
        // first.
        assertEquals("CANCELED", type(r.get(r.get(1).getString("method").equals("waitForResult") ? 1 : 2)));
    }

    /** The device that scans the code: an out-of-band registration with the app's own SDK. */
    private static void registerByQr(String oobData) {
        Context context = RuntimeEnvironment.getApplication();
        AppSDK2 sdk = new AppSDK2(context).addAppSDK(AppSDKFactory.createInstance(ProtocolType.FIDO2, context));
        ActivityProxy proxy = ActivityProxy.createFromAppContext(context, true);
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(proxy);
        rpData.OOBData = oobData;
        RestClient rest = RestClientFactory.getInstance().createRestClient(context, null);
        // The text before the first '|' is the server URL; the whole oobData goes to the SDK.
        String url = oobData.split("\\|")[0];
        JsonObject request = new JsonObject();
        request.addProperty("operation", "OOB_REG");
        // Two round trips: the OOB_REG init message is posted and the server answers with its
        // request, then the processed response is posted as FINISH_REG.
        request.addProperty("message", sdk.initOperation(AppSDK2.Operation.OOB_REG, rpData).message);
        String serverRequest = rest.post(url, request).get("message").getAsString();
        request.addProperty("operation", "FINISH_REG");
        request.addProperty("message", sdk.process(rpData, serverRequest).message);
        rest.post(url, request);
        proxy.finish();
    }

    @Test
    public void registrationsScreenComesBackWhenRecreatedOrRestored() throws Exception {
        SessionData session = new SessionData();
        session.put("username", "alice");
        Fragment fragment = new AppSDKPlus(new AppSdkPlusConfig("http://127.0.0.1:" + port + "/reg", null, "JSON", true),
                RuntimeEnvironment.getApplication()).manageRegistrations(null, session);
        // Retained so it survives the recreate below.
        fragment.setRetainInstance(true);
        Management.setManagementFragment(fragment);
        // setup then recreate covers a configuration change with the fragment still held
        // statically.
        ActivityController<ManagementActivity> screen = Robolectric.buildActivity(ManagementActivity.class).setup().recreate();
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        // the process died: a new one restores the screen from its saved state
        Management.setManagementFragment(null);
        // Both the recreated activity and the one restored from the Bundle must show exactly one
        // visible fragment.
        for (ManagementActivity activity : Arrays.asList(screen.get(), Robolectric.buildActivity(ManagementActivity.class).setup(saved).get())) {
            List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).getView().isShown());
        }
    }

    @Test
    public void failuresSayWhy() throws Exception {
        // one answer each: Cordova adds no "Invalid action" to the first
        List<JSONObject> r = run(call("getDeviceId", "[0]"), call("initialize", "[null,null,\"false\",\"JSON_NNL\"]"));
        assertEquals("Plugin not initialized", r.get(0).getString("text"));
        assertEquals("Undefined/null parameter received.", r.get(1).getString("exception"));

        // authenticate for an unknown user gives SERVER_USER_NOT_FOUND, a stale session key
        // BAD_SESSION, and any call after "server stop" CONNECTION_ERROR.
        r = initialized("fido2", call("authenticate", "[0,{\"username\":\"bob\"}]"),
                call("getRegistrations", "[0,{\"sessionKey\":\"stale\"},null]"),
                "server stop",
                call("getRegistrations", "[0," + ALICE + ",null]"));
        assertEquals("SERVER_USER_NOT_FOUND", type(r.get(0)));
        assertEquals("BAD_SESSION", type(r.get(1)));
        assertEquals("CONNECTION_ERROR", type(r.get(2)));
    }
}
