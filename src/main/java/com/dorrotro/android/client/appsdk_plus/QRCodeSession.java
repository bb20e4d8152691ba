/*
 * Tracks one server QR registration session, made from a RestClient, the status URL, the QR
 * content and the server's session id. getBitmap renders the content for display. waitForResult
 * blocks its thread, polling the status about once a second. cancelWait, called from another
 * thread, ends that wait early. The lock guards the cancelled flag and also serves as the monitor
 * that wakes the sleeping poller.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;

/**
 * A registration by QR code the server opened: its content (out-of-band data another device
 * scans) and the wait until the server sees it used.
 */
public class QRCodeSession {
    /**
     * Width and height in pixels requested from the QR encoder.
     */
    private static final int SIZE = 400;
    /**
     * The longest pause between two status requests.
     */
    private static final long POLL_MS = 1000;

    public interface IOnQRPendingListener {
        /**
         * The server saw the QR code scanned and waits for the scanning device to finish.
         */
        void onPending(JsonObject additionalInfo);
    }

    private final RestClient restClient;
    private final String url;
    private final String content;
    private final String id;
    private final Object lock = new Object();
    /**
     * Guarded by lock. It is never reset, so after a cancel every later waitForResult call fails
     * after its first poll.
     */
    private boolean cancelled;

    QRCodeSession(RestClient restClient, String url, String content, String id) {
        this.restClient = restClient;
        this.url = url;
        this.content = content;
        this.id = id;
    }

    /**
     * The content drawn as a QR code, black on white.
     */
    public Bitmap getBitmap() {
        BitMatrix matrix;
        try {
            // An encoding failure is reported as an AppSDKException with FAILURE.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }
        // The size is read back from the matrix, so the bitmap always matches what the encoder
        // produced.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are laid out one after another. With width 400, module (3, 2) lands at
                // index 2*400+3 = 803.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the pixel array has no row padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Polls the server until the scanning device has finished with the session. Tells the
     * listener once when the server first reports the session pending. Fails with CANCELED after
     * {@link #cancelWait()}, before or during the wait, and with the server's status when the session expired.
     */
    public void waitForResult(IOnQRPendingListener listener) {
        boolean pendingSeen = false;
        while (true) {
            JsonObject request = new JsonObject();
            request.addProperty("operation", "QR_STATUS");
            request.addProperty("qrSession", id);
            // post throws on a network error or on any status other than SUCCESS, which ends the
            // wait with that exception. This is how an expired session reaches the caller.
            JsonObject answer = restClient.post(url, request);
            // Statuses other than DONE and PENDING simply lead to another poll.
            String status = answer.get("qrStatus").getAsString();
            if (status.equals("DONE")) {
                return;
            }
            // The flag makes the listener fire only on the first PENDING answer, even though the
            // server keeps reporting PENDING on later polls.
            if (status.equals("PENDING") && !pendingSeen) {
                pendingSeen = true;
                // The listener receives null when the answer has no "additionalInfo".
                listener.onPending(answer.has("additionalInfo") ? answer.getAsJsonObject("additionalInfo") : null);
            }
            synchronized (lock) {
                try {
                    // Checking before waiting means a cancel that arrived earlier ends the loop
                    // without sleeping. wait releases the lock, so cancelWait can set the flag and
                    // notifyAll to cut the second short.
                    if (!cancelled) {
                        lock.wait(POLL_MS);
                    }
                } catch (InterruptedException e) {
                    // An interrupt of the polling thread is treated as a cancel.
                    cancelled = true;
                }
                if (cancelled) {
                    throw new AppSDKException(ResultType.CANCELED, "Wait for the QR code cancelled");
                }
            }
        }
    }

    public void cancelWait() {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
    }
}
