// Host harness (stand-in for an app that embeds the SDK): its screen showing the methods list for a user of the relying-party server.
package com.dorrotro.host;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.appsdk_plus.registration.FidoRegisterFragment;
import com.dorrotro.android.client.appsdk_plus.registration.FidoRegistrationController;

/**
 * Extras: regServerURL, protocol (uaf | fido2), username. Shows FidoRegisterFragment with a
 * FidoRegistrationController on the user's session, as an app embedding the SDK does.
 */
public class MethodsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState != null) {
            return;
        }
        AppSdkPlusConfig config = new AppSdkPlusConfig(getIntent().getStringExtra("regServerURL"), null, null, true)
                .setProtocolType(ProtocolType.valueOf(getIntent().getStringExtra("protocol").toUpperCase()));
        SessionData session = new SessionData();
        session.put("username", getIntent().getStringExtra("username"));
        FidoRegistrationController controller = new FidoRegistrationController(session, config, null).setApplicationContext(this);
        getSupportFragmentManager().beginTransaction()
                .add(container.getId(), new FidoRegisterFragment().setController(controller))
                .commit();
    }
}
