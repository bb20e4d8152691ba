/*
 * Fills id from DeviceIDUtil, so it is the custom id when one is set and otherwise the stored
 * random one; info is the device's Build.MODEL string.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * The device a message comes from: its SDK device id and its model.
 */
public class Device {
    @Expose
    public String id;
    @Expose
    public String info;

    public Device(ActivityProxy activityProxy) {
        this.id = new DeviceIDUtil(activityProxy.getApplicationContext()).getDeviceId();
        this.info = Build.MODEL;
    }
}
