/*
 * Exercises PluginAppSDKOOB and OobReceiver through the Host script runner. Each test builds text
 * steps such as plugin calls, camera scenes, permission answers and taps. Host runs them and
 * prints lines, and run keeps the PLUGIN lines as ordered results. setUp starts the app's main
 * activity and the server on a free port. tearDown stops the server, resets the camera scene and
 * clears the receiver's listeners and URLs, because OobReceiver.instance() is shared across tests.
 * The later tests call the camera preview, the OOB parser and the config store directly.
 */
package com.dorrotro.android.client.oobsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.oobsdk.vision.camera.CameraSourcePreview;
import com.dorrotro.host.Host;
import com.dorrotro.pluginappsdkoob.ScanQRCode;
import com.dorrotro.pluginappsdkoob.ScanQRCodeFragment;
import com.dorrotro.server.RpServer;
import com.dorrotro.stubs.camera.Scene;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PluginAppSDKOOB's jobs as the JS side calls them and the OOB runs the scanner starts, through
 * the host harness (the camera, the user, the server stand-in); then the OOB data and
 * configuration rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OobTest {
    /**
     * run replaces PORT with the chosen port in every step, so these endpoints reach the server
     * that setUp started.
     */
    private static final String CONFIG = "{\"version\":\"1\",\"reg_endpoint\":\"http://127.0.0.1:PORT/reg\",\"auth_endpoint\":\"http://127.0.0.1:PORT/auth\"}";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Host prints into out, and run clears out first, so each run reads only its own output.
     */
    private final Host host = new Host(new PrintStream(out, true));
    /**
     * This list is filled by the completion listener and polled by awaitCompletions.
     */
    private final List<String> completions = new CopyOnWriteArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private int port;

    @Before
    public void setUp() throws Exception {
        // A new free port is picked for each test, so servers from earlier tests don't collide.
        port = ActivityHost.freePort();
        run("start com.dorrotro.droneshop.MainActivity", "server PORT");
    }

    @After
    public void tearDown() throws Exception {
        RpServer.harness("stop");
        // the scanners' cameras stop
        Scene.newDevice();
        OobReceiver.instance().setCompletionListener(null);
        OobReceiver.instance().setConfigurationListener(null);
        OobReceiver.instance().setURLs(null, null);
    }

    /** Runs the steps; answers each plugin result as "OK|ERROR payload", in order. */
    private List<String> run(String... steps) throws Exception {
        out.reset();
        List<String> lines = new ArrayList<>();
        for (String step : steps) {
            // One step may hold several lines joined by newlines, as call and scanner build them.
            lines.addAll(Arrays.asList(step.replace("PORT", String.valueOf(port)).split("\n")));
        }
        // A failed script makes the assertion show the whole printed output.
        boolean done = host.run(lines);
        assertTrue(out.toString(), done);
        List<String> results = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("PLUGIN")) {
                // A split limit of 5 keeps spaces inside the payload. The third field is the
                // status, and the fifth, if present, is the payload; otherwise the payload is
                // empty.
                String[] parts = line.split(" ", 5);
                results.add(parts[2] + " " + (parts.length > 4 ? parts[4] : ""));
            }
        }
        return results;
    }

    private static String call(String action, String args) {
        // The trailing result step collects this call's answer before the next step runs.
        return "call PluginAppSDKOOB " + action + " " + args + "\nresult";
    }

    private static String init(String config, String protocol) {
        // org.json's quote turns the config into a JSON string inside the plugin's arguments
        // array.
        return call("initializeOOB", "[" + org.json.JSONObject.quote(config) + ",\"" + protocol + "\"]");
    }

    private static String scanner(String permission) {
        // Opening the scanner asks for the camera permission, which the following step grants or
        // refuses.
        return "call PluginAppSDKOOB createScannerFragment []\npermission " + permission;
    }

    private ProtocolType protocol() throws Exception {
        // The private mProxy field is read by reflection to learn which protocol's SDK AppSDK2 is
        // using.
        Field proxy = AppSDK2.class.getDeclaredField("mProxy");
        proxy.setAccessible(true);
        return ((IAppSDK) proxy.get(OobReceiver.instance().getAppSDK2())).getProtocolType();
    }

    @Test
    public void initializeSetProtocolAndConfigFile() throws Exception {
        // In order: a version 0 config fails init, a UAF init succeeds, fido2 is accepted, u2f is
        // rejected, no config is saved yet, and the reset succeeds.
        List<String> r = run(init("{\"version\":\"0\"}", "fido2"), init(CONFIG, "uaf"), call("setProtocol", "[\"fido2\"]"),
                call("setProtocol", "[\"u2f\"]"), call("getNNLConfig", "[]"), call("resetNNLConfig", "[]"));
        assertTrue(r.get(0), r.get(0).startsWith("ERROR {\"method\":\"initializeOOB\",\"resultType\":\"FAILURE\""));
        assertTrue(r.get(1), r.get(1).startsWith("OK {\"method\":\"initializeOOB\",\"resultType\":\"SUCCESS\""));
        assertTrue(r.get(2), r.get(2).contains("SUCCESS"));
        assertTrue(r.get(3), r.get(3).startsWith("ERROR") && r.get(3).contains("Unexpected protocol u2f"));
        assertEquals("ERROR no config info found in the native app", r.get(4));
        assertTrue(r.get(5), r.get(5).contains("SUCCESS"));
        // The last accepted setProtocol, fido2, is the active one, so the rejected u2f changed
        // nothing.
        assertEquals(ProtocolType.FIDO2, protocol());

        // the protocol set last is the one the app starts with
        run(call("setProtocol", "[\"uaf\"]"));
        // Clearing the AppSDK2 and calling the Application's onCreate makes the app build it again
        // from the saved protocol.
        OobReceiver.instance().setAppSDK2(null);
        ((android.app.Application) app).onCreate();
        assertEquals(ProtocolType.UAF, protocol());
    }

    @Test
    public void scannerSavesAConfigOfTheSavedVersionOnly() throws Exception {
        String v1 = "{\"version\":\"1\",\"name\":\"scanned\"}";
        // The results are init, the callback for the first scan, getNNLConfig, and the callback
        // for the second scan. The second scanner skips the permission step because the camera is
        // already granted.
        List<String> r = run("call PluginAppSDKOOB setConfigurationCallback []", init(CONFIG, "fido2"), scanner("grant"),
                "camera qr " + v1, "result", call("getNNLConfig", "[]"),
                scanner("grant").split("\n")[0], "camera qr {\"version\":\"2\"}", "result");
        assertEquals("OK " + v1, r.get(1));
        // The scanned version 1 config is the one saved, not the init config.
        assertEquals("OK " + v1, r.get(2));
        // A scanned config whose version differs from the saved one is refused and not saved.
        assertEquals("ERROR N", r.get(3));
    }

    @Test
    public void scannerReadsConfigsBeforeJsSetsTheConfigurationCallback() throws Exception {
        String v1 = "{\"version\":\"1\",\"name\":\"scanned\"}";
        // A version 2 scan comes first, and no configuration callback is ever set.
        run(init(CONFIG, "fido2"), scanner("grant"), "camera qr {\"version\":\"2\"}");
        Thread.sleep(1000);
        run("camera qr " + v1);
        List<String> r = run(call("getNNLConfig", "[]"));
        // The save may finish later, so the config is polled up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !r.get(0).equals("OK " + v1); i++) {
            Thread.sleep(100);
            r = run(call("getNNLConfig", "[]"));
        }
        assertEquals("OK " + v1, r.get(0));
    }

    @Test
    public void scannerComesBackOnceWhenRecreated() throws Exception {
        // With the camera already granted, the scanner fragment shows at once, without a
        // permission step.
        Shadows.shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        Fragment scanner = ScannerFragmentHelper.getScannerFragment(app, null);
        // A retained fragment outlives recreate, which is where a duplicate could appear.
        scanner.setRetainInstance(true);
        ScanQRCode.setScanCodeFragment(scanner);
        FragmentActivity screen = Robolectric.buildActivity(ScanQRCodeFragment.class).setup().recreate().get();
        List<Fragment> shown = screen.getSupportFragmentManager().getFragments();
        // After recreation the screen holds exactly one fragment, and it is visible.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).getView().isShown());
    }

    @Test
    public void oobQrGoesToTheAppWhenItListensAndRefusalClosesTheScanner() throws Exception {
        run(init(CONFIG, "fido2"), "call PluginAppSDKOOB setOobDataReceivedCallback []", scanner("refuse"));
        // Refusing the permission removes the scanner fragment.
        assertFalse(ScanQRCode.getScanCodeFragment().isAdded());
        // With a data callback set, scanned OOB text goes to the app rather than to the processor.
        List<String> r = run(scanner("grant"), "camera qr http://127.0.0.1:1/reg|r|ref1", "result");
        // the message and whether it came by push, as Cordova's multipart message
        assertEquals("OK M30 shttp://127.0.0.1:1/reg|r|ref11 f", r.get(0));
    }

    /** Completions an app's listener gets; waits for the count. */
    private void awaitCompletions(int count) throws Exception {
        // This polls up to 300 times, 100 ms apart, and runs a host step each round so pending
        // work can complete.
        for (int i = 0; i < 300 && completions.size() < count; i++) {
            Thread.sleep(100);
            run("timeout 30");
        }
        assertEquals(completions.toString(), count, completions.size());
    }

    @Test
    public void oobRegistersAndAuthenticatesWithTheServerWhenTheAppLetsIt() throws Exception {
        run(init(CONFIG, "fido2"));
        // The start listener returns true, which lets every OOB operation proceed.
        OobReceiver.instance().setStartListener((activity, type, message) -> true);
        OobReceiver.instance().setCompletionListener(new OobReceiver.ICompletionListener() {
            @Override
            public void onComplete(Activity activity, ResultType result, String refID, AppSDK2.Operation operation) {
                completions.add(result + " " + operation);
            }
        });
        // "x" is not a known operation, so this message ends as INVALID_QR with an invalid-QR
        // toast.
        run("start com.dorrotro.android.client.oobsdk.OOBHandlerActivity {\"process_message\":\"x|ref\",\"message_type\":\"OOB_QR_CODE\"}");
        awaitCompletions(1);
        assertEquals("The QR code is not valid", ShadowToast.getTextOfLatestToast());

        // The scene shows an OOB code for registration, the user taps Continue, and the scene is
        // then cleared so it is not scanned again.
        run(scanner("grant"), "camera oob alice r", "tap \"Continue\"", "camera none");
        awaitCompletions(2);
        // Authentication runs the same way on the scanner that is still open.
        run("camera oob alice a", "tap \"Continue\"", "camera none");
        awaitCompletions(3);
        // Completions arrive in order, each as result and operation.
        assertEquals(Arrays.asList("INVALID_QR UNKNOWN", "SUCCESS OOB_REG", "SUCCESS OOB_AUTH"), completions);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerStopsWhenIdleAndRestartsOnMotion() throws Exception {
        // After 61 idle seconds the scanner stops, so the QR code shown afterwards produces no
        // callback.
        run("call PluginAppSDKOOB setConfigurationCallback []", init(CONFIG, "fido2"), scanner("grant"), "idle 61",
                "camera qr " + CONFIG);
        Thread.sleep(1000);
        List<String> none = run("timeout 30");
        assertTrue(out.toString(), none.isEmpty());
        // Motion restarts scanning and the config is read. PORT appears resolved because run
        // substituted it in the camera step.
        assertEquals("OK " + CONFIG.replace("PORT", String.valueOf(port)), run("move", "result").get(0));
    }

    @Test
    public void scanningStartedTwiceReleasesTheFirstCamera() {
        // after a permission grant, the answer and the following onResume both start scanning
        List<String> released = new ArrayList<>();
        CameraSourcePreview preview = new CameraSourcePreview(app, null);
        // The first detector records its release, so the test can count it.
        preview.create(new Detector<Object>() {
            @Override
            public SparseArray<Object> detect(Frame frame) {
                return new SparseArray<>();
            }

            @Override
            public void release() {
                released.add("first");
            }
        });
        preview.create(new BarcodeDetector.Builder(app).build());
        // The second create releases the first detector exactly once.
        assertEquals(Arrays.asList("first"), released);
    }

    @Test
    public void closeAppEndsTheActivitiesAndTheProcess() throws Exception {
        List<Integer> exits = new CopyOnWriteArrayList<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing stops the JVM from exiting while the requested status is still
                // recorded.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            run("call PluginAppSDKOOB closeApp []");
            // Exit happens later, so this polls up to 100 times, 50 ms apart.
            for (int i = 0; i < 100 && exits.isEmpty(); i++) {
                Thread.sleep(50);
            }
        } finally {
            // The manager is removed even on failure, so later tests can run normally.
            System.setSecurityManager(null);
        }
        assertEquals(Arrays.asList(0), exits);
    }

    @Test
    public void oobDataAndConfigVersionRules() {
        OOBRequestProcessor processor = new OOBRequestProcessor();
        // The form is URL|op|ref, where a means OOB_AUTH and r means OOB_REG.
        OOBRequestProcessor.OobData data = processor.parseOobData("https://rp.example/oob|a|ref7");
        assertEquals(Arrays.asList(AppSDK2.Operation.OOB_AUTH, "ref7", "https://rp.example/oob"), Arrays.asList(data.operation, data.refID, data.serverURL));
        // Without the URL part, serverURL is null.
        data = processor.parseOobData("r|ref8");
        assertEquals(Arrays.asList(AppSDK2.Operation.OOB_REG, "ref8", null), Arrays.asList(data.operation, data.refID, data.serverURL));
        // "r" has no reference, "x" is an unknown op, and "u" is an unknown op after a URL. All
        // three throw with INVALID_QR.
        for (String bad : new String[]{"r", "x|ref", "https://rp.example|u|ref"}) {
            assertEquals(ResultType.INVALID_QR, assertThrows(AppSDKException.class, () -> processor.parseOobData(bad)).getResultType());
        }

        List<String> events = new ArrayList<>();
        OobReceiver receiver = OobReceiver.instance();
        receiver.setConfigurationListener(new OobReceiver.ConfigurationListener() {
            @Override
            public void configurationDidSave() {
                events.add("saved");
            }

            @Override
            public void configurationWasIncorrect() {
                events.add("incorrect");
            }
        });
        receiver.setDefaultConfig(app, "{\"version\":\"1\",\"a\":1}");
        // A default config with the already saved version does not replace it, so a stays 1.
        receiver.setDefaultConfig(app, "{\"version\":\"1\",\"a\":2}");
        assertEquals(1, receiver.getCustomConfig(app).get("a").getAsInt());
        // Text that is not JSON is not a config, so processConfig returns false and sends no
        // event.
        assertFalse(receiver.processConfig(app, "r|ref"));
        // A config without a version, or with a different version, is taken as a config but
        // reported incorrect and not saved.
        assertTrue(receiver.processConfig(app, "{\"a\":3}"));
        assertTrue(receiver.processConfig(app, "{\"version\":\"2\",\"a\":3}"));
        // A matching version is saved, which replaces a with 4.
        assertTrue(receiver.processConfig(app, "{\"version\":\"1\",\"a\":4}"));
        assertEquals(Arrays.asList("incorrect", "incorrect", "saved"), events);
        assertEquals(4, receiver.getCustomConfig(app).get("a").getAsInt());
        // A default config with a new version replaces the saved one.
        receiver.setDefaultConfig(app, "{\"version\":\"2\",\"a\":5}");
        assertEquals(5, receiver.getCustomConfig(app).get("a").getAsInt());
    }
}
