package com.dorrotro.pluginappsdkplus;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrotro.android.client.utils.Logger;

@SuppressWarnings("deprecation")
public class ManagementActivity extends FragmentActivity {

    public static final String TAG = "Plugin App SDKPlus ManagementActivity";
    private static final String CONTAINER_ID = "containerId";
    private int mContainerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(TAG, "Created ManagementActivity ...");
        // Set up the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Create a new container for the fragment
        final LinearLayout layout = new LinearLayout(getApplicationContext());
        // The container is built in code without a layout file, so it gets a generated id for the
        // transaction to target. A recreated activity keeps that id, as the fragment manager puts
        // the restored fragment back into it.
        mContainerId = savedInstanceState == null ? View.generateViewId() : savedInstanceState.getInt(CONTAINER_ID);
        layout.setId(mContainerId);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        FragmentManager supportManager = getSupportFragmentManager();

        FragmentTransaction ft = supportManager.beginTransaction();

        // Shows whatever fragment Management holds when this activity is first created, so it must
        // be set before this activity starts. A recreated activity has its fragment restored.
        if (savedInstanceState == null) {
            Fragment fragment = Management.getManagementFragment();
            ft.add(layout.getId(), fragment, "managementFragment");
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CONTAINER_ID, mContainerId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar up arrow closes this activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
