/*
 * Starts the app as the launcher would, checks that its Cordova plugins answer, and checks that
 * the OOB protocol choice survives a restart. oobProtocol reads the protocol of the AppSDK2 held
 * by OobReceiver; a fresh app reports FIDO2.
 */
package com.dorrotro.droneshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.oobsdk.OobReceiver;
import com.dorrotro.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The app as the launcher starts it: CordovaApplication, then MainActivity with the three plugins. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static ProtocolType oobProtocol() throws Exception {
        // mProxy is private, so it is read by reflection; renaming the field breaks this helper.
        Field proxy = AppSDK2.class.getDeclaredField("mProxy");
        proxy.setAccessible(true);
        return ((IAppSDK) proxy.get(OobReceiver.instance().getAppSDK2())).getProtocolType();
    }

    @Test
    public void applicationAndLauncherComeUpWithThePlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ProtocolType.FIDO2, oobProtocol());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call is followed by result so its answer is written before the next call runs; the
        // output is kept for the assertions and their failure messages.
        boolean done = new Host(new PrintStream(out, true)).run(Arrays.asList(
                "start " + app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName(),
                "call PluginAppSDK getDeviceId []", "result",
                "call PluginAppSDKPlus getDeviceId [0]", "result",
                "call PluginAppSDKOOB setProtocol [\"uaf\"]", "result"));
        assertTrue(out.toString(), done);
        assertTrue(out.toString(), out.toString().contains("PLUGIN PluginAppSDK1 OK"));
        // One of the three calls is expected to report that its plugin is not initialized.
        assertTrue(out.toString(), out.toString().contains("Plugin not initialized"));
        assertTrue(out.toString(), out.toString().contains("PLUGIN PluginAppSDKOOB3 OK"));

        // the protocol stored for the next start
        app.onCreate();
        assertEquals(ProtocolType.UAF, oobProtocol());
        // Clearing the preferences named after the package removes the stored choice, so the next
        // start falls back to FIDO2.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        app.onCreate();
        assertEquals(ProtocolType.FIDO2, oobProtocol());
    }
}
