/*
 * Holds one fragment and one fragment manager in static fields for other code to set and later
 * read back, logging each access; ManagementActivity adds the held fragment on first creation, so
 * it must be set before that activity starts.
 */
package com.dorrotro.pluginappsdkplus;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorrotro.android.client.utils.Logger;

/**
 * Static holder for the management fragment and its fragment manager.
 */
public final class Management {
    public static final String TAG = "Plugin App SDKPlus Management";

    /**
     * Shared across the process and null until set; each set replaces the earlier value.
     */
    private static Fragment mFragment;

    public static Fragment getManagementFragment() {
        Logger.i(TAG, "Getting mFragment ...");
        return mFragment;
    }

    public static void setManagementFragment(Fragment fragment) {
        Logger.i(TAG, "Setting mFragment ...");
        Management.mFragment = fragment;
        Logger.i(TAG, "mFragment has been set");
    }

    /**
     * Set and read independently of mFragment; nothing here keeps the two consistent.
     */
    private static FragmentManager mfragmentManager;

    public static FragmentManager getManagementFragmentManager() {
        Logger.i(TAG, "Getting mfragmentManager ...");
        return mfragmentManager;
    }

    public static void setManagementFragmentManager(FragmentManager fragmentManager) {
        Logger.i(TAG, "Setting mfragmentManager ...");
        Management.mfragmentManager = fragmentManager;
        Logger.i(TAG, "mfragmentManager has been set");
    }
}
