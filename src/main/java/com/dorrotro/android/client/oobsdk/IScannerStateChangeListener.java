package com.dorrotro.android.client.oobsdk;

/**
 * Told when the QR scanner stops for lack of use and when it starts again.
 */
public interface IScannerStateChangeListener {
    /**
     * The scanner runs again: the device moved after it had stopped.
     */
    void switchOn();

    /**
     * The scanner stopped: it was idle for too long.
     */
    void switchOff();
}
