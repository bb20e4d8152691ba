package com.dorrotro.android.client.utils;

import java.util.Map;

/**
 * Shows a transaction to the user and returns the user's answer.
 */
public interface ITransactionUI {
    /**
     * Blocks the calling worker thread until the user answers.
     *
     * @param content      the transaction text
     * @param contentType  its MIME type
     * @param returnValues values the UI hands back beside the outcome
     */
    Outcome openUI(ActivityProxy activityProxy, String content, String contentType, Map<String, String> returnValues);
}
