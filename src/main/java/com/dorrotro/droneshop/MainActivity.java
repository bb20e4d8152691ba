/*
 * After CordovaActivity's own setup, which must run first, the launch page is loaded into the web
 * view.
 */
package com.dorrotro.droneshop;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: Cordova's activity, loading the page that config.xml names.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
