// Host harness: the system's side of Activity.finishActivity(requestCode), which Robolectric leaves undone; the harness finishes the activity started for that request.
package com.dorrotro.host;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each activity's request to finish the activity it started for a request code, until the
 * harness takes it (registered in robolectric.properties).
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class ShadowActivityClient {
    /** A finishActivity call: the calling activity's token and the request code. */
    static final class FinishRequest {
        final IBinder token;
        final int requestCode;

        FinishRequest(IBinder token, int requestCode) {
            this.token = token;
            this.requestCode = requestCode;
        }
    }

    private static final List<FinishRequest> requests = new ArrayList<>();

    /**
     * resultWho is ignored, unlike the platform, which also matches it. Same-code requests from
     * different fragments of one activity look alike here.
     */
    @Implementation
    protected void finishSubActivity(IBinder token, String resultWho, int requestCode) {
        synchronized (requests) {
            requests.add(new FinishRequest(token, requestCode));
        }
    }

    /** The requests made since the last call. */
    static List<FinishRequest> take() {
        synchronized (requests) {
            List<FinishRequest> taken = new ArrayList<>(requests);
            requests.clear();
            return taken;
        }
    }

    @Resetter
    public static void reset() {
        take();
    }
}
