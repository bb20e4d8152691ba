/*
 * Returns a fresh TryFidoUi on each call, from one eagerly built, shared factory instance.
 */
package com.dorrotro.android.client.appsdk.common;

/**
 * Hands out the UI that asks the user whether to use FIDO on this device.
 */
public final class TryFidoUiFactory {
    private static final TryFidoUiFactory instance = new TryFidoUiFactory();

    private TryFidoUiFactory() {
    }

    public static TryFidoUiFactory getInstance() {
        return instance;
    }

    public TryFidoUi createTryFidoUiInstance() {
        return new TryFidoUi();
    }
}
