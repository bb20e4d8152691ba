/*
 * Resolves the device id. A process-wide custom id wins when one is set and non-empty. Otherwise a
 * random UUID is stored once in private preferences and read back on later calls.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this device sends in every message: the one an app set, else a random id made once and
 * kept in the app's preferences.
 */
public class DeviceIDUtil {
    private static final String PREFS = "nnl_device_id";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static volatile String customDeviceID;

    private final Context context;

    public DeviceIDUtil(Context context) {
        // Keeping the application context means an instance made from an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
    }

    public static void setCustomDeviceID(String deviceId) {
        customDeviceID = deviceId;
    }

    public String getDeviceId() {
        if (customDeviceID != null && !customDeviceID.isEmpty()) {
            return customDeviceID;
        }
        // Locking on the class keeps two threads in this process from each storing a different new
        // id.
        synchronized (DeviceIDUtil.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
            }
            return deviceId;
        }
    }
}
