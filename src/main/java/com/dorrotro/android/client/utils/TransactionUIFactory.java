/*
 * The singleton's createTransactionUIInstance returns a reference to openConfirmation. That method
 * starts ConfirmationActivity through the caller's ActivityProxy, with the transaction text and
 * the configured inactivity timeout, and returns the screen's Outcome.
 */
package com.dorrotro.android.client.utils;

import android.content.Intent;

import java.util.Map;

/**
 * Hands out the transaction UI. The default one shows the transaction text on ConfirmationActivity
 * with Authorize and Decline.
 */
public final class TransactionUIFactory {
    private static final TransactionUIFactory instance = new TransactionUIFactory();

    private TransactionUIFactory() {
    }

    public static TransactionUIFactory getInstance() {
        return instance;
    }

    public ITransactionUI createTransactionUIInstance() {
        // The returned UI holds no state, so one instance per call and one shared instance behave
        // the same.
        return TransactionUIFactory::openConfirmation;
    }

    /**
     * Only text can be shown; other content is refused as INVALID_TRANSACTION_CONTENT. The screen
     * hands back no values.
     */
    private static Outcome openConfirmation(ActivityProxy activityProxy, String content, String contentType,
                                            Map<String, String> returnValues) {
        // The check is exact and case-sensitive: "text/plain;charset=utf-8" is refused as well,
        // and a null contentType is refused without error.
        if (!"text/plain".equals(contentType)) {
            return Outcome.INVALID_TRANSACTION_CONTENT;
        }
        Intent intent = activityProxy.createIntent(ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.KEY_TRANSACTION_CONTENT, content);
        // Read from AppSDKConfig on every call, so the current setting applies to each
        // confirmation.
        int timeout = AppSDKConfig.getInstance(activityProxy.getApplicationContext())
                .get(AppSDKConfig.Key.inactivityTimeout).getAsInt();
        return activityProxy.startActivityForResult(intent, null, timeout);
    }
}
