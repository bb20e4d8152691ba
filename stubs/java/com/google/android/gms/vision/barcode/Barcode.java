// Stand-in for Google Play services' vision Barcode (play-services-vision needs Play services at run time): one detected code.
package com.google.android.gms.vision.barcode;

/**
 * A code the detector found: its format and its content.
 */
public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
