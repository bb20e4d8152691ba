/*
 * The vision MultiProcessor calls create for each newly found barcode. Every QRTracker it makes
 * shares the one listener, so updates from several codes arrive in one place.
 */
package com.dorrotro.android.client.oobsdk.vision;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each QR code the detector finds a tracker that tells the listener about it.
 */
class QRTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final QRTracker.QRUpdateListener listener;

    QRTrackerFactory(QRTracker.QRUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new QRTracker(listener);
    }
}
