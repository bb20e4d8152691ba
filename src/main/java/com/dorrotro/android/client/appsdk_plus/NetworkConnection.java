/*
 * Static helpers that cannot be instantiated. One checks connectivity through ConnectivityManager,
 * and the other shows a short toast when the device is offline.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Whether the device is online, and the message shown when it is not.
 */
public final class NetworkConnection {
    private NetworkConnection() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // The check requires a connected network, not just an active one that is still connecting.
        return info != null && info.isConnected();
    }

    public static void showNetworkUnavailableMessage(Context context) {
        Toast.makeText(context, R.string.nnl_result_network_is_unavailable, Toast.LENGTH_SHORT).show();
    }
}
