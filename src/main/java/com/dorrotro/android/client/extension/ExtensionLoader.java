/*
 * Keeps one process-wide instance that reads the app's manifest meta-data and builds new processor
 * instances by reflection on every loadExtensions call. A failing entry is logged and skipped, and
 * the others still load.
 */
package com.dorrotro.android.client.extension;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the app's extension processors: each is declared in the manifest as an application
 * meta-data entry whose name is the processor's class and whose value is the name of
 * {@link IExtensionProcessor}.
 */
public class ExtensionLoader {
    private static final String TAG = ExtensionLoader.class.getSimpleName();
    private static ExtensionLoader instance;
    private final Context context;

    private ExtensionLoader(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Context it was
        // first given, such as an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ExtensionLoader getInstance(Context context) {
        // Only the first caller's context is used; the contexts of later callers are ignored.
        if (instance == null) {
            instance = new ExtensionLoader(context);
        }
        return instance;
    }

    public List<IExtensionProcessor> loadExtensions() {
        List<IExtensionProcessor> processors = new ArrayList<>();
        Bundle metaData;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "Application info not found", e);
            return processors;
        }
        // Both a missing package and an app without meta-data give an empty list rather than an
        // exception.
        if (metaData == null) {
            return processors;
        }
        for (String key : metaData.keySet()) {
            // Entries whose value is not exactly the interface's full name, or is not a string at
            // all, are skipped.
            if (!IExtensionProcessor.class.getName().equals(metaData.get(key))) {
                continue;
            }
            try {
                // Needs a no-argument constructor; a missing class or constructor, or a class that
                // does not implement the interface, ends in the catch below.
                processors.add((IExtensionProcessor) Class.forName(key).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                Logger.e(TAG, "Cannot load extension processor " + key, e);
            }
        }
        return processors;
    }
}
