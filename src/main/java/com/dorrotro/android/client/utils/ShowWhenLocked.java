/*
 * Uses the activity methods on O_MR1 and later and the equivalent window flags on older releases;
 * both let the activity show over the keyguard and turn the screen on.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Lets an activity show over the lock screen and turn the screen on.
 */
public final class ShowWhenLocked {
    private ShowWhenLocked() {
    }

    public static void enable(Activity activity) {
        // From O_MR1 on, these methods replace the window flags, which are deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
