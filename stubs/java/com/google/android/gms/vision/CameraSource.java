// Stand-in for Google Play services' vision CameraSource (play-services-vision needs Play services and a camera at run time): frames of what the device's camera is pointed at (com.dorrotro.stubs.camera.Scene).
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceHolder;

import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.stubs.camera.Scene;

import java.io.IOException;

/**
 * Runs the camera facing the requested way and hands its frames, at the requested rate, to the
 * detector on a thread of its own. Starting needs the camera permission and such a camera.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Context context;
    private final Detector<?> detector;
    private final Object lock = new Object();
    private int facing = CAMERA_FACING_BACK;
    private float fps = 30.0f;
    private Thread frames;
    private volatile boolean running;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /** Opens the camera and starts sending frames; the preview surface is where they would show. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (lock) {
            if (frames != null) {
                return this;
            }
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Camera permission not granted");
            }
            if (!hasCamera()) {
                throw new IOException("Could not find requested camera.");
            }
            running = true;
            frames = new Thread(this::sendFrames, "CameraSource frames");
            frames.start();
            return this;
        }
    }

    /** Stops the frames; returns once the last frame has been handled. */
    public void stop() {
        Thread stopping;
        synchronized (lock) {
            running = false;
            stopping = frames;
            frames = null;
        }
        if (stopping != null && stopping != Thread.currentThread()) {
            try {
                stopping.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private boolean hasCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int lensFacing = facing == CAMERA_FACING_BACK ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer cameraFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing != null && cameraFacing == lensFacing) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            Logger.e(TAG, "Camera not accessible", e);
        }
        return false;
    }

    private void sendFrames() {
        // Frames are paced by a sleep of 1000/fps ms, truncated, after each frame, so 30 fps gives
        // 33 ms and detection time adds to it. Play services instead picks the camera's preview
        // fps range nearest the request.
        long period = (long) (1000 / fps);
        int device = Scene.device();
        while (running && device == Scene.device()) {
            try {
                // Frames carry the scene's bitmap. Play services' CameraSource builds its frames
                // from the camera's preview image data, and for those frames Frame.getBitmap is
                // null.
                detector.receiveFrame(new Frame.Builder().setBitmap(Scene.view()).build());
            } catch (RuntimeException e) {
                Logger.e(TAG, "Frame not processed", e);
            }
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            if (context == null || detector == null) {
                throw new IllegalArgumentException("No context or detector supplied.");
            }
            source = new CameraSource(context, detector);
        }

        /**
         * Any value is kept, and hasCamera treats every value but CAMERA_FACING_BACK as front.
         * Play services' builder throws IllegalArgumentException for a value other than the two
         * constants.
         */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /** The preview's size: the stand-in's frames are the scene's image as it is. */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            source.fps = fps;
            return this;
        }

        /** The stand-in's camera is always in focus. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
