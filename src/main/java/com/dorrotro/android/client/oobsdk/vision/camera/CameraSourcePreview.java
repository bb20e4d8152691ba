/*
 * Shows a Google Vision CameraSource preview on a SurfaceView that this view owns, and feeds the
 * camera frames to a detector. Until one probe succeeds, create() reads a preview size and frame
 * rate from the first camera, through camera2 on Lollipop and later or through the legacy Camera
 * API before that. It then builds a back-facing autofocus source. The source starts only when it
 * exists and the surface has been created; start() and the surface callback both go through
 * startCameraSource(), and cameraStarted keeps it from starting twice. create() enables an
 * orientation listener that restarts the source when the display rotation changes, and delete()
 * disables that listener and releases the source.
 */
package com.dorrotro.android.client.oobsdk.vision.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.dorrotro.android.client.utils.Logger;

import java.util.List;

public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";
    private final Context appContext;
    private final SurfaceView surfaceView;
    private final OrientationEventListener orientationListener;
    private CameraSource cameraSource = null;
    /**
     * Set and cleared by the surface callback; the source cannot start while it is false.
     */
    private boolean surfaceReady = false;
    private boolean cameraStarted = false;
    /**
     * Both stay at -1 until a probe in create() succeeds, because they are only assigned together
     * at its end; while they are negative, each create() probes again.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    /**
     * Default rate, kept only until a probe sets it.
     */
    private float requestedFps = 15.0f;
    /**
     * Last Surface rotation constant seen; it starts at 0, the natural orientation.
     */
    private int displayRotation = 0;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        appContext = context.getApplicationContext();
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
        // Called on every sensor orientation change, so it acts only when the display rotation
        // itself differs from the last one seen. stop() clears cameraStarted so that the following
        // start() restarts the source on the existing surface.
        orientationListener = new OrientationEventListener(appContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                int trueRotation = wm.getDefaultDisplay().getRotation();
                if (displayRotation != trueRotation) {
                    displayRotation = trueRotation;
                    stop();
                    start();
                }
            }
        };
    }

    /**
     * Each probe error logs and returns before delete(), so a failed probe leaves any earlier
     * source in place and builds no new one.
     */
    public void create(Detector<?> detector) {
        // The probe runs only while no size is cached; later calls reuse the size and rate found
        // before.
        if ((previewWidth < 0) && (previewHeight < 0)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) {
                    Logger.e(TAG, "error during getting the cam space");
                    return;
                }

                try {
                    String[] cameraIds = manager.getCameraIdList();
                    if (cameraIds.length == 0) {
                        Logger.e(TAG, "camera Ids list is empty");
                        return;
                    }

                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);

                    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    if ((fpsRanges == null) || (fpsRanges.length == 0)) {
                        Logger.e(TAG, "error during getting the fpsRange");
                        return;
                    }
                    // Takes the upper bound of the last listed range; for a last range of [15, 30]
                    // the rate is 30.0.
                    requestedFps = fpsRanges[fpsRanges.length - 1].getUpper() * 1.0f;

                    StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (configurationMap.getOutputFormats().length == 0) {
                        Logger.e(TAG, "error during getting the configuration");
                        return;
                    }
                    // The preview size is the first size listed for the first output format.
                    final Size[] outputSizes = configurationMap.getOutputSizes(configurationMap.getOutputFormats()[0]);
                    Size suitableSize = outputSizes[0];
                    if (null == suitableSize) {
                        Logger.e(TAG, "error during getting the suitableSize");
                        return;
                    }

                    previewHeight = suitableSize.getHeight();
                    previewWidth = suitableSize.getWidth();
                } catch (CameraAccessException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    return;
                }
            } else {
                //The trick of creating temp camera instance
                Camera camera = Camera.open(0);
                if (camera == null) {
                    Logger.e(TAG, "Failed to access Camera");
                    return;
                }

                // The parameters are read and the camera is released at once, so that CameraSource
                // can open the camera again when it starts.
                Camera.Parameters params = camera.getParameters();
                camera.release();
                if (params == null) {
                    Logger.e(TAG, "Failed to access the camera parameters.");
                    return;
                }

                List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                if ((fpsRanges == null) || (fpsRanges.size() == 0)) {
                    Logger.e(TAG, String.format("Failed to get the optimal value for frame rate, will use the default value %s", requestedFps));
                    return;
                }

                // Legacy ranges are in thousandths of a frame per second and are divided as
                // integers: a last range of [15000, 30000] gives 30000 / 1000 = 30.
                requestedFps = fpsRanges.get(fpsRanges.size() - 1)[1] / 1000;
                Camera.Size size = params.getSupportedPreviewSizes().get(0);
                previewWidth = size.width;
                previewHeight = size.height;
            }
        }

        // A source from an earlier create() still holds the camera; it is released before it is
        // replaced.
        delete();
        cameraSource = new CameraSource.Builder(appContext, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(previewWidth, previewHeight)
                .setRequestedFps(requestedFps)
                .setAutoFocusEnabled(true)
                .build();

        // The listener runs only while a source exists; delete() disables it again.
        orientationListener.enable();
        // The new source is not started yet; start() or the surface callback starts it.
        cameraStarted = false;
    }

    /**
     * Does nothing when there is no source; otherwise it stops rotation handling and frees the
     * camera, so create() must run again before start().
     */
    public void delete() {
        if (cameraSource == null) {
            return;
        }

        orientationListener.disable();
        cameraSource.release();
        cameraSource = null;
        cameraStarted = false;
    }

    /**
     * Every child is laid out over this view's full bounds, with no regard to the preview size.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            getChildAt(i).layout(0, 0, width, height);
        }
    }

    /**
     * Does nothing until create() has built a source and the surface exists; in that case the
     * surface callback starts the source later.
     */
    public void start() {
        startCameraSource();
    }

    /**
     * Unlike delete(), keeps the source so that start() can run it again.
     */
    public void stop() {
        if (cameraSource == null) {
            return;
        }

        cameraSource.stop();
        cameraStarted = false;
    }

    /**
     * A failed start is logged and leaves cameraStarted false, so the next start() or surface
     * creation tries again.
     */
    private void startCameraSource() {
        if (cameraStarted) {
            return;
        }

        if ((cameraSource == null) || (!surfaceReady)) {
            return;
        }

        try {
            cameraSource.start(surfaceView.getHolder());
            cameraStarted = true;
        } catch (SecurityException se) {
            Logger.e(TAG, "Do not have permission to start the camera", se);
        } catch (Exception e) {
            Logger.e(TAG, "Unable to start camera source.", e);
        }
    }

    /**
     * Ties the camera to the surface's lifetime: a new surface starts a source that is waiting for
     * it, and a destroyed surface stops the source but keeps it for the next surface.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;
            startCameraSource();
        }

        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceReady = false;
            stop();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
