/*
 * Hands out ids, maps each id to the current activity instance, and holds at most one pending
 * Updater per id while that activity is absent or finishing. onCreateActivity applies and clears
 * the pending Updater for the new instance. Activities register when created and unregister when
 * destroyed, under the same id.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the live instance of each tracked activity by id, so work that ends while the activity
 * is being recreated still reaches the new instance. All calls run on the main thread.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * A change to make to a tracked activity.
     */
    public interface Updater {
        void update(Activity activity);
    }

    /**
     * Sets the activity's result and finishes it.
     */
    public static class SetResultUpdater implements Updater {
        private final int resultCode;
        private final Intent data;

        public SetResultUpdater(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public void update(Activity activity) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final SparseArray<Activity> activities = new SparseArray<>();
    private final SparseArray<Updater> pending = new SparseArray<>();

    public static ActivityTracker getActivityTracker() {
        return instance;
    }

    public int generateActivityId() {
        return nextId.getAndIncrement();
    }

    public void onCreateActivity(int activityId, Activity activity) {
        activities.put(activityId, activity);
        // The pending update is removed before it runs, so it is applied once, to this instance
        // only.
        Updater updater = pending.get(activityId);
        if (updater != null) {
            pending.remove(activityId);
            updater.update(activity);
        }
    }

    public void onDestroyActivity(int activityId) {
        // Pending updates are kept across destroy, so they reach the recreated instance.
        activities.remove(activityId);
    }

    /**
     * Applies the update now, or when the activity is next created.
     */
    public void updateActivity(int activityId, Updater updater) {
        Activity activity = activities.get(activityId);
        // A finishing activity counts as gone, so the update waits for a next instance; if none is
        // created, the update never runs.
        if (activity != null && !activity.isFinishing()) {
            updater.update(activity);
        } else {
            // A later update for the same id replaces an earlier pending one.
            pending.put(activityId, updater);
        }
    }
}
