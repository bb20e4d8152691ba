/*
 * start registers this object with the default accelerometer, and stop unregisters it. The size of
 * each reading is compared with standard gravity, and a difference above THRESHOLD calls the
 * listener. Events are not filtered or debounced, so a steady shake calls the listener on every
 * reading.
 */
package com.dorrotro.android.client.oobsdk.vision;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dorrotro.android.client.utils.Logger;

/**
 * Tells its listener, on the main thread, when the device moves: the accelerometer reads an
 * acceleration off the earth's gravity by more than a threshold.
 */
class MotionDetector implements SensorEventListener {
    private static final String TAG = "MotionDetector";
    /** m/s² off the earth's gravity that count as a move rather than a still hand. */
    private static final float THRESHOLD = 1.5f;

    interface EventListener {
        void onMotionDetected();
    }

    private final SensorManager sensorManager;
    private final EventListener listener;

    MotionDetector(Context context, EventListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer never reports motion; start still returns normally.
        if (accelerometer == null) {
            Logger.w(TAG, "No accelerometer: motion does not restart the scanner");
            return;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void stop() {
        // Removes this listener from every sensor; a later start registers it again.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Example: lying flat reads about (0, 0, 9.81), so the size is near gravity and the
        // difference near 0, with no event. A reading of (0, 0, 12) differs by about 2.2 and
        // fires.
        double acceleration = Math.sqrt(x * x + y * y + z * z);
        if (Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > THRESHOLD) {
            listener.onMotionDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
