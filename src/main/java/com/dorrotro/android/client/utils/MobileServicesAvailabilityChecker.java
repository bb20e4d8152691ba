/*
 * Both checks share isAvailable. It loads the vendor's availability class by name, gets its
 * instance from a static getInstance, and calls the check method with the context.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;

/**
 * Tells whether Google's or Huawei's mobile services can be used. Their libraries are optional, so
 * they are looked up by reflection: a missing library means the services are not available.
 */
public final class MobileServicesAvailabilityChecker {
    private MobileServicesAvailabilityChecker() {
    }

    public static boolean isGMSAvailable(Context context) {
        return isAvailable(context, "com.google.android.gms.common.GoogleApiAvailability", "isGooglePlayServicesAvailable");
    }

    public static boolean isHMSAvailable(Context context) {
        return isAvailable(context, "com.huawei.hms.api.HuaweiApiAvailability", "isHuaweiMobileServicesAvailable");
    }

    /**
     * Both libraries answer 0 for success.
     */
    private static boolean isAvailable(Context context, String className, String method) {
        try {
            Class<?> clz = Class.forName(className);
            Object instance = clz.getMethod("getInstance").invoke(null);
            // The returned int must be 0, and any other code counts as unavailable. A result that
            // is not an Integer throws ClassCastException instead.
            return (int) clz.getMethod(method, Context.class).invoke(instance, context) == 0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
