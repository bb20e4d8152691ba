// Stand-in for Google Play services' vision Detector (play-services-vision needs Play services at run time): finds items in frames and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in each frame it receives and passes them, keyed by their ids, to its processor.
 */
public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    /** The items in the frame, keyed by an id that stays the same while the same item shows. */
    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    /** Detects the frame's items and passes them on to the processor; the camera's thread calls it. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (processorLock) {
            if (processor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** The items of one frame. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    /** Gets each frame's detections. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
