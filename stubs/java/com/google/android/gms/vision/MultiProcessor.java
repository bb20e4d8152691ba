// Stand-in for Google Play services' vision MultiProcessor (play-services-vision needs Play services at run time): one tracker per detected item.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Gives each item, by its id, a tracker of its own from the factory: new when the id first shows,
 * updated in each frame it shows in, missing in a frame without it, and done once it has been
 * missing for more frames than the gap allows.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;
    private final int maxGapFrames;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    private final SparseIntArray missed = new SparseIntArray();

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private MultiProcessor(Factory<T> factory, int maxGapFrames) {
        this.factory = factory;
        this.maxGapFrames = maxGapFrames;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            missed.put(id, 0);
            tracker.onUpdate(detections, item);
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) {
                continue;
            }
            Tracker<T> tracker = trackers.valueAt(i);
            int gap = missed.get(id) + 1;
            if (gap > maxGapFrames) {
                trackers.removeAt(i);
                missed.delete(id);
                tracker.onDone();
            } else {
                missed.put(id, gap);
                tracker.onMissing(detections);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        missed.clear();
    }

    public static class Builder<T> {
        private final Factory<T> factory;
        /** Frames an item may miss before its tracker is done. */
        private final int maxGapFrames = 3;

        public Builder(Factory<T> factory) {
            if (factory == null) {
                throw new IllegalArgumentException("No factory supplied.");
            }
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory, maxGapFrames);
        }
    }
}
