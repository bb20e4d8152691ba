// Stand-in for what the device's camera is pointed at: an image file, a QR code of some text, or a blank wall; the vision CameraSource stand-in films it.
package com.dorrotro.stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The image in front of the camera. It starts, and goes back to, a blank wall.
 */
public final class Scene {
    private static final int QR_SIZE = 300;
    private static final int WALL_WIDTH = 320;
    private static final int WALL_HEIGHT = 240;

    private static volatile Bitmap sView;
    private static volatile int sDevice;

    private Scene() {
    }

    /**
     * What the camera sees now. The wall is not kept in sView: a camera thread storing it would undo
     * a pointAt made meanwhile.
     */
    public static Bitmap view() {
        Bitmap view = sView;
        if (view == null) {
            int[] wall = new int[WALL_WIDTH * WALL_HEIGHT];
            java.util.Arrays.fill(wall, Color.WHITE);
            view = bitmap(wall, WALL_WIDTH, WALL_HEIGHT);
        }
        return view;
    }

    /** The camera points at an image file (PNG, JPEG, ...). */
    public static void pointAt(File image) throws IOException {
        BufferedImage read = ImageIO.read(image);
        if (read == null) {
            throw new IOException("Not an image: " + image);
        }
        int width = read.getWidth();
        int height = read.getHeight();
        sView = bitmap(read.getRGB(0, 0, width, height, null, 0, width), width, height);
    }

    /** The camera points at a QR code holding the text, black on white. */
    public static void pointAtQr(String text) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Text does not fit a QR code", e);
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        sView = bitmap(pixels, width, height);
    }

    /** A new device: the previous one's camera stops filming, the new one's points at a blank wall. */
    public static void newDevice() {
        sDevice++;
        sView = null;
    }

    /** The device whose camera films now; a camera of another one stops. */
    public static int device() {
        return sDevice;
    }

    /** The camera points at a blank wall. */
    public static void pointAway() {
        sView = null;
    }

    private static Bitmap bitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
