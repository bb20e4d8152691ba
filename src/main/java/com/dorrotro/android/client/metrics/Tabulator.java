/*
 * One process-wide instance keeps timer start times in memory by name and saves metrics to a
 * private shared-preferences file. startTimer records elapsed realtime, and endTimer removes the
 * start and only logs the duration. updateMetricTime saves the running duration without stopping
 * the timer, so it saves nothing unless it comes after startTimer and before endTimer. Counters
 * and times share one file and one name space, and getReport returns a copy of every entry.
 */
package com.dorrotro.android.client.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times the SDK's work and keeps its metrics on the device: the last measured time of a timer
 * and counters. The report goes to the server in the dorrotro.metrics extension.
 */
public class Tabulator {
    private static final String TAG = Tabulator.class.getSimpleName();
    private static final String PREFS = "nnl_metrics";
    private static final Tabulator instance = new Tabulator();

    /**
     * A concurrent map, so timers can be started and ended from different threads. A second
     * startTimer under the same name overwrites the first start time.
     */
    private final Map<String, Long> timers = new ConcurrentHashMap<>();

    public static Tabulator getInstance() {
        return instance;
    }

    public void startTimer(String name) {
        timers.put(name, SystemClock.elapsedRealtime());
    }

    public void endTimer(String name) {
        Long start = timers.remove(name);
        if (start != null) {
            Logger.v(TAG, name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    /**
     * Stores the time a running timer has measured so far.
     */
    public void updateMetricTime(Context context, String name) {
        Long start = timers.get(name);
        if (start != null) {
            prefs(context).edit().putLong(name, SystemClock.elapsedRealtime() - start).apply();
        }
    }

    /**
     * Counts one more occurrence.
     */
    public void updateMetric(Context context, String name) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putLong(name, prefs.getLong(name, 0) + 1).apply();
    }

    public Map<String, Object> getReport(Context context) {
        return new HashMap<>(prefs(context).getAll());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
