/*
 * Passes its create, save and destroy callbacks to the ActivityProxy. It gets the proxy from
 * onActivityCreate together with the saved Bundle, which is null on a first start.
 */
package com.dorrotro.android.client.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity an {@link ActivityProxy} runs its commands in.
 */
public class WorkerActivity extends AppCompatActivity {
    private ActivityProxy activityProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityProxy = ActivityProxy.onActivityCreate(this, savedInstanceState);
    }

    public ActivityProxy getActivityProxy() {
        return activityProxy;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The proxy is null before onCreate or when onActivityCreate returns null; the save and
        // destroy hooks then skip it.
        if (activityProxy != null) {
            activityProxy.onActivitySaveSate(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityProxy != null) {
            activityProxy.onActivityDestroy(this);
        }
    }
}
