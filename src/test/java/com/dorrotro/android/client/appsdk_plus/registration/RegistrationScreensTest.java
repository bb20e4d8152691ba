/*
 * Drives the registrations screen and the methods list through Host script commands against
 * RpServer: starting screens, calling the plugin, tapping, typing and waiting for text. A
 * lifecycle callback records each created Activity so the tests can inspect its views. The later
 * tests exercise pieces directly: the last-used text, and the list, rename, delete and add tasks,
 * backed by a local IAppSDKPlus. Both the screen stub and the app listener append to heard, so
 * each test can assert the order of what was reported.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.utils.ActivityHost;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.management.FidoRenameRegistrationTask;
import com.dorrotro.android.client.appsdk_plus.management.ManageRegistrationController;
import com.dorrotro.android.client.appsdk_plus.management.ManageRegistrationViewModel;
import com.dorrotro.android.client.appsdk_plus.management.TokenDeregistrationFragment;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.host.Host;
import com.dorrotro.host.MethodsActivity;
import com.dorrotro.pluginappsdkplus.ManagementActivity;
import com.dorrotro.server.RpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The registrations list and the methods list through the host harness against the server
 * stand-in, the user tapping; then the rules of the last-used text and of the tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {
    private static final String ALICE = "{\"username\":\"alice\"}";
    /**
     * The caller appends the protocol and a closing brace; run() replaces PORT.
     */
    private static final String METHODS = "start com.dorrotro.host.MethodsActivity {\"regServerURL\":\"http://127.0.0.1:PORT/reg\",\"username\":\"alice\",\"protocol\":";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Host host = new Host(new PrintStream(out, true));
    /**
     * Holds the most recently created Activity of each class, so a newly started screen replaces
     * the old one in later lookups.
     */
    private final Map<Class<?>, Activity> screens = new HashMap<>();
    /**
     * A free port is chosen per instance and substituted for PORT in every script.
     */
    private final int port;
    /**
     * Task callbacks append here while until() reads it on the test thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Ignores method lists and records only the name of each operation result.
     */
    private final IFidoRegistrationLiveData screen = new IFidoRegistrationLiveData() {
        public void setMethods(List<FidoMethod> methods) { }
        public void onOperationCompleted(ResultType type, String message) { heard.add(type.name()); }
    };
    private final IFidoRegistrationListener listener = new IFidoRegistrationListener() {
        public void onRegisterCompleted(AuthenticationData result) { heard.add("registered"); }
        public void onDeregisterFailed(ResultType type) { heard.add("failed " + type); }
    };

    public RegistrationScreensTest() throws Exception {
        port = ActivityHost.freePort();
        // Screens are started by the script host, not by the test, so this is the only way to
        // reach their views.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { screens.put(a.getClass(), a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server after each test keeps its registrations and port from reaching the
        // next test.
        RpServer.harness("stop");
    }

    private String run(String... steps) throws Exception {
        // Reset first so the returned text and any failure message hold only this run's output.
        out.reset();
        // The host fails the assertion, with its whole output, when it reports the script
        // unfinished.
        boolean done = host.run(List.of(String.join("\n", steps).replace("PORT", String.valueOf(port)).split("\n")));
        assertTrue(out.toString(), done);
        return out.toString();
    }

    private static String call(String action, String args) {
        // Adds "result" so the script also waits for and prints the call's answer.
        return "call PluginAppSDKPlus " + action + " " + args + "\nresult";
    }

    private void until(BooleanSupplier condition) throws Exception {
        // Pumps the host with an empty script up to 1500 times with 20 ms pauses, about 30 s,
        // before asserting.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            host.run(new ArrayList<>());
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ViewGroup list(Class<?> screen, int id) {
        return screens.get(screen).findViewById(id);
    }

    private <T extends View> T row(int row, int id) {
        return list(MethodsActivity.class, R.id.ll_list).getChildAt(row).findViewById(id);
    }

    /** The app's screen listens to its methods list. */
    private void listen() {
        ((FidoRegisterFragment) ((FragmentActivity) screens.get(MethodsActivity.class)).getSupportFragmentManager()
                .getFragments().get(0)).setListener(listener);
    }

    /** The user flips the first switch; the list is drawn again with it in that state. */
    private void toggled(boolean checked, String... steps) throws Exception {
        // Keeps the current switch view so the wait below can tell when the row has been rebuilt.
        CompoundButton flipped = row(0, R.id.switch_btn_reg_dereg);
        run("tap switch_btn_reg_dereg\n" + String.join("\n", steps));
        // Requiring a new view stops the wait from passing on the old switch, which already shows
        // the flipped state.
        until(() -> row(0, R.id.switch_btn_reg_dereg) != flipped && ((CompoundButton) row(0, R.id.switch_btn_reg_dereg)).isChecked() == checked);
    }

    @Test
    public void registrationsScreenRenamesAndRemoves() throws Exception {
        // A chain filter with one criterion, so doRegister can use only that authenticator; the
        // screen lists it as "Robolectric Silent".
        String silent = "[0,[{\"id\":\"dorrotro.AuthenticatorFilterChain\",\"data\":\"{\\\"criteria\\\":[\\\"4e4e#4091\\\"]}\"}]]";
        String manage = "call PluginAppSDKPlus manageRegistrations [0," + ALICE + "]";
        run("start com.dorrotro.droneshop.MainActivity", "server PORT", call("initialize", "[{\"protocol\":\"uaf\",\"regServerURL\":"
                + "\"http://127.0.0.1:PORT/reg\",\"authServerURL\":null,\"useRemoteClient\":\"false\",\"serverAdapter\":\"JSON_NNL\"}]"),
                call("setExtensions", silent), call("doRegister", "[0," + ALICE + "]"), manage, "waitfor \"Robolectric Silent\"");
        String lastUsed = ((TextView) list(ManagementActivity.class, R.id.ll_tokens).findViewById(R.id.tv_last_used)).getText().toString();
        // The registration was just used, so the text is in seconds, singular or plural.
        assertTrue(lastUsed, lastUsed.matches("Last used \\d+ seconds? ago"));

        String long65 = "x".repeat(65);
        run("tap list_item_rename_button", "type \"Robolectric Silent\" " + long65);
        // A 65-character name keeps OK disabled.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Typing an empty string into the field clears it; confirming then gives the empty-name
        // toast.
        run("type \"" + long65 + "\"", "tap \"OK\"");
        assertEquals("Name is Empty", ShadowToast.getTextOfLatestToast());
        // Renames to Phone, then cancels a removal so Phone is still listed before leaving.
        String shown = run("tap list_item_rename_button", "type \"Robolectric Silent\" Phone", "tap \"OK\"", "waitfor \"Phone\"",
                "tap list_item_remove_button", "tap \"Cancel\"", "waitfor \"Phone\"", "back", "result");
        assertTrue(shown, shown.contains("{\"method\":\"manageRegistrations\",\"resultType\":\"SUCCESS\""));

        // a second registration: one removed after OK, then Remove All
        run(call("setExtensions", silent.replace("4091", "4017")), "call PluginAppSDKPlus doRegister [0," + ALICE + "]",
                "tap asm_presence_authorize_button", "result", manage, "waitfor \"Phone\"", "tap list_item_remove_button", "tap \"OK\"");
        // Removal runs in the background, so the test waits for the list to shrink instead of
        // checking at once.
        until(() -> list(ManagementActivity.class, R.id.ll_tokens).getChildCount() == 1);
        run("tap btnRemoveAll", "tap \"OK\"");
        until(() -> list(ManagementActivity.class, R.id.ll_tokens).getChildCount() == 0);
        // getRegistrations runs while online and returns an empty list; the screen opened offline
        // shows the empty view.
        shown = run("back", "result", call("getRegistrations", "[0," + ALICE + ",null]"), "device offline", manage, "waitfor emptylvTokens");
        assertTrue(shown, shown.contains("\"registrations\":[]"));
        assertEquals("The network is unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(run("back", "result").contains("SUCCESS"));
    }

    @Test
    public void methodsListSwitchesUafMethods() throws Exception {
        run("server PORT", METHODS + "\"uaf\"}", "waitfor switch_btn_reg_dereg");
        listen();
        // Row 0 is the method the assertions below flip.
        assertEquals("Signs in without asking the user", ((TextView) row(0, R.id.tv_modality_title)).getText());
        for (int i = 0; i < list(MethodsActivity.class, R.id.ll_list).getChildCount(); i++) {
            assertTrue(((ImageView) row(i, R.id.iv_modality_icon)).getDrawable() != null);
            assertFalse(((CompoundButton) row(i, R.id.switch_btn_reg_dereg)).isChecked());
        }
        // On, then off: one registration, then a deregistration, which the listener does not
        // report when it succeeds.
        toggled(true);
        toggled(false);
        run("server stop");
        // With the server stopped, the tap fails and the switch is drawn unchecked again.
        toggled(false);
        assertEquals("The network is unavailable", ShadowToast.getTextOfLatestToast());
        // heard holds only the listener's reports, because the screen stub is not attached to the
        // methods list.
        assertEquals(List.of("registered", "failed CONNECTION_ERROR"), heard);
    }

    @Test
    public void methodsListShowsPlatformCredentialAndSecurityKey() throws Exception {
        run("server PORT", METHODS + "\"fido2\"}", "waitfor iv_add_method");
        listen();
        // Registering the platform credential needs a "Continue" tap.
        toggled(true, "tap \"Continue\"");
        // a new screen shows the platform credential as registered; the first screen's listener
        // hears nothing of what it does
        run(METHODS + "\"fido2\"}", "waitfor \"Security Key\"");
        assertTrue(((CompoundButton) row(0, R.id.switch_btn_reg_dereg)).isChecked());
        // The security key row has an add icon instead of a switch.
        assertEquals(View.GONE, row(1, R.id.switch_btn_reg_dereg).getVisibility());
        toggled(false);
        View add = row(1, R.id.iv_add_method);
        run("tap iv_add_method", "tap \"Continue\"");
        // The add icon is a new view once the list has been rebuilt.
        until(() -> row(1, R.id.iv_add_method) != add);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("registered"), heard);
    }

    @Test
    public void lastUsedTextNamesTheLargestUnit() {
        // The device is taken offline before the fragment is attached.
        Host.device("offline");
        TokenDeregistrationFragment list = new TokenDeregistrationFragment();
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, list).commitNow();
        // day is in ms. Examples: 400 days gives "1 year", 10 days "1 week", 3605000 ms (1 h 0 m 5
        // s) "1 hour", 150000 ms (2.5 min) "2 minutes", 1000 ms the singular "1 second".
        long now = System.currentTimeMillis(), day = 86400000;
        Object[][] cases = {{400 * day, "1 year"}, {800 * day, "2 years"}, {40 * day, "1 month"}, {10 * day, "1 week"},
                {3 * day, "3 days"}, {3605000L, "1 hour"}, {150000L, "2 minutes"}, {1000L, "1 second"}};
        for (Object[] c : cases) {
            assertEquals("Last used " + c[1] + " ago", list.getLastUpdatedTime(String.valueOf(now - (Long) c[0])));
        }
        // Empty text gives an empty label; so does "0", even on a fragment that was never
        // attached.
        assertEquals("", list.getLastUpdatedTime(""));
        assertEquals("", new TokenDeregistrationFragment().getLastUpdatedTime("0"));
    }

    @Test
    public void registrationsListTasksReportTheirFailures() throws Exception {
        ManageRegistrationViewModel screen = new ManageRegistrationViewModel();
        // Seeds a value so the wait can see the failed refresh set it to null.
        screen.getFidoMethodsLiveData().setValue(new JSONArray("[{}]"));
        AppSdkPlusConfig unreachable = new AppSdkPlusConfig("http://127.0.0.1:1/reg", null, null, false);
        new ManageRegistrationController(unreachable, null, null).setApplicationContext(app).onRefresh(screen);
        until(() -> screen.getFidoMethodsLiveData().getValue() == null);
        new FidoRenameRegistrationTask(new AppSDKPlus(unreachable, app), null, null, new JSONObject("{\"handle\":\"h\"}"),
                new RegData(), screen, null).executeOnThisThread(ActivityProxy.createFromAppContext(app, false));
        assertEquals("RENAME_REG failed: CONNECTION_ERROR", ShadowLog.getLogsForTag("OperationResultListener").get(0).msg);
    }

    /** The server side of the tasks: the registrations it lists (null: a refused session), what it was asked. */
    private static class Server implements IAppSDKPlus {
        /**
         * Null makes getRegistrations throw BAD_SESSION.
         */
        JSONArray registrations;
        /**
         * Records handles passed to delete and extension maps passed to register, in call order.
         */
        final List<Object> asked = new ArrayList<>();

        public AuthenticationData checkRegPossible(ActivityProxy p, SessionData s, HashMap<String, String> e) {
            // Always null; the tasks below do not depend on it.
            return null;
        }

        public AuthenticationData register(ActivityProxy p, SessionData s, HashMap<String, String> e) {
            asked.add(e);
            return new AuthenticationData();
        }

        public JSONArray getRegistrations(SessionData s, HashMap<String, String> e) {
            if (registrations == null) {
                throw new AppSDKException(ResultType.BAD_SESSION);
            }
            return registrations;
        }

        public void deleteRegistration(ActivityProxy p, SessionData s, String handle, HashMap<String, String> e) {
            asked.add(handle);
        }
    }

    private static FidoMethod method(String aaid, String attachment) {
        FidoMethod method = new FidoMethod();
        method.mAaid = aaid;
        method.mAuthenticatorAttachment = attachment;
        // Every method carries "cred2", so a FIDO2 delete matches the handle equal to it.
        method.mFido2CredentialId = "cred2";
        return method;
    }

    private static FidoRegistrationController controller() {
        return new FidoRegistrationController(null, new AppSdkPlusConfig(null, null, null, false), null);
    }

    private static String b64(String text) {
        // Same unpadded URL-safe form as the UAF handles the server lists.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
    }

    private void deregister(Server server, String registrations, FidoMethod method) throws Exception {
        server.registrations = registrations == null ? null : new JSONArray(registrations);
        // Runs on this thread, so its reports are in heard when the call returns.
        new DeleteFidoRegistrationTask(server, null, method, controller(), screen, listener).executeOnThisThread(ActivityProxy.createFromAppContext(app, false));
    }

    /** Registers the method with these parameters; answers the parameters the SDK was given. */
    private String register(FidoMethod method, String... parameters) throws Exception {
        Server server = new Server();
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            params.put(parameters[i], parameters[i + 1]);
        }
        heard.clear();
        // execute runs asynchronously, so the test waits for the two reports: the screen's result
        // and the listener's.
        new AddFidoRegistrationTask(null, server, controller(), screen, method, params, listener).execute(ActivityProxy.createFromAppContext(app, true));
        until(() -> heard.size() == 2);
        // When the SDK was never called, the reports themselves are returned instead.
        return server.asked.isEmpty() ? String.join(",", heard) : server.asked.get(0).toString();
    }

    @Test
    public void tasksFindTheMethodsHandleAndFilterForIt() throws Exception {
        Server server = new Server();
        // The first entry has no handle; only handles whose decoded text starts with the method's
        // AAID can match, and k2 is the first of those.
        String uafRegs = "[{},{\"handle\":\"" + b64("4e4e#4017#k1") + "\"},{\"handle\":\"" + b64("4e4e#4091#k2") + "\"},{\"handle\":\"" + b64("4e4e#4091#k3") + "\"}]";
        deregister(server, uafRegs, method("4e4e#4091", null));
        // No handle has this AAID, so nothing is deleted.
        deregister(server, uafRegs, method("4e4e#40c0", null));
        deregister(server, "[{\"handle\":\"cred1\"},{\"handle\":\"cred2\"}]", method(null, "platform"));
        // The server refuses the session; both the screen and the listener hear BAD_SESSION.
        deregister(server, null, method(null, "platform"));
        assertEquals(List.of(b64("4e4e#4091#k2"), "cred2"), server.asked);
        // no registration of the method: the screen hears FAILURE, the app nothing
        assertEquals(List.of("SUCCESS", "FAILURE", "SUCCESS", "BAD_SESSION", "failed BAD_SESSION"), heard);

        // The filter a UAF method adds: a chain with its AAID as the single criterion, not
        // required to be known.
        String chain = "{\"id\":\"dorrotro.AuthenticatorFilterChain\",\"data\":\"{\\\"criteria\\\":[\\\"4e4e#4091\\\"]}\",\"fail_if_unknown\":false}";
        FidoMethod uaf = method("4e4e#4091", null);
        assertEquals("{extensions=[" + chain + "]}", register(uaf));
        // A FIDO2 method gets a webauthn filter that names its attachment.
        assertEquals("{extensions=[{\"id\":\"dorrotro.webauthnAuthenticatorFilter\",\"data\":\"{\\\"authenticatorAttachment\\\":"
                + "[\\\"cross-platform\\\"]}\",\"fail_if_unknown\":false}]}", register(method(null, "cross-platform")));
        // the caller's chain filter is replaced in place, other entries kept, other parameters passed on
        assertEquals("{extensions=[" + chain + ",{\"id\":\"x\"}], username=alice}",
                register(uaf, "extensions", "[{\"id\":\"dorrotro.AuthenticatorFilterChain\",\"data\":\"old\"},{\"id\":\"x\"}]", "username", "alice"));
        // With no chain entry present, the filter is appended after the caller's entries.
        assertEquals("{extensions=[{\"id\":\"x\"}," + chain + "]}", register(uaf, "extensions", "[{\"id\":\"x\"}]"));
        assertEquals("{extensions=[" + chain + "], username=alice}", register(uaf, "username", "alice"));
        assertEquals(List.of("SUCCESS", "registered"), heard);
        // An extensions value that is not an array fails before the SDK is called, and both the
        // screen and the listener hear FAILURE.
        assertEquals("FAILURE,failed FAILURE", register(uaf, "extensions", "{}"));
    }
}
