/*
 * Fills id and version for a package, either this app's or the caller's, and returns the same
 * object so calls chain with setQrSupported.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

/**
 * The app a message is made for: this app, or the app that called it.
 */
public class App {
    @Expose
    public String id;
    @Expose
    public String version;
    @Expose
    public boolean qrSupported;

    public App computeForThisApp(Context context) {
        return compute(context, context.getPackageName());
    }

    /**
     * The calling app is the one that started the caller's activity, else the referrer.
     */
    public App computeForCallingApp(ActivityProxy activityProxy) {
        // getCallingPackage is asked twice. When it is null the referrer's package is used, and
        // when both are null the id is null.
        String callingPackage = activityProxy.getCallingPackage() != null
                ? activityProxy.getCallingPackage() : activityProxy.getRefAppPackage();
        return compute(activityProxy.getApplicationContext(), callingPackage);
    }

    public App setQrSupported(boolean qrSupported) {
        this.qrSupported = qrSupported;
        return this;
    }

    private App compute(Context context, String packageName) {
        // id is set even when it is null, and version is then left as it was.
        id = packageName;
        if (packageName != null) {
            try {
                version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed keeps its id but gets no new version, and the
                // failure is only logged.
                Logger.w(App.class.getSimpleName(), "No package info for " + packageName);
            }
        }
        return this;
    }
}
