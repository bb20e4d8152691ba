package com.dorrotro.android.client.asm.authui.pin.pinpad;

/**
 * What the PinPad tells its screen about the user's keys.
 */
public interface PinManageProcess {
    /**
     * The user cancelled.
     */
    void onCancel();

    /**
     * The user pressed a digit.
     */
    void onKeyDown();

    /**
     * The user entered a PIN.
     */
    void onEnter(String pin);
}
