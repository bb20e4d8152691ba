/*
 * Tracks barcodes and reports each one to its listener only when the detector first sees it;
 * updates to that item and its disappearance are ignored.
 */
package com.dorrotro.android.client.oobsdk.vision;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class QRTracker extends Tracker<Barcode> {
	public interface QRUpdateListener {
		void onQRDetected(Barcode barcode);
	}

	private final QRUpdateListener listener;

	QRTracker(QRUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onNewItem(int id, Barcode item) {
		listener.onQRDetected(item);
	}
}
