// Stand-in for Google Play services' vision Tracker (play-services-vision needs Play services at run time): follows one item over frames.
package com.google.android.gms.vision;

/**
 * Follows one detected item: told when it first shows, in each later frame it shows in, when a
 * frame misses it and when it is gone.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
