/*
 * Static wrappers over android.util.Log, one per level, with a Throwable form for some levels;
 * nothing is filtered, so every call reaches logcat.
 */
package com.dorrotro.android.client.utils;

import android.util.Log;

/**
 * The SDK's log: every message goes to logcat under the caller's tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        // String.valueOf passes a null message on as the text "null"; the other wrappers hand a
        // null message to Log unchanged.
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
