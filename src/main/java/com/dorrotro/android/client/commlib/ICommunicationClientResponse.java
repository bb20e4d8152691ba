/*
 * A callback with one method for each outcome: an error, a response with its request ID, or
 * removal of the request.
 */
package com.dorrotro.android.client.commlib;

/**
 * Receives what a FIDO client answers to a request sent to it.
 */
public interface ICommunicationClientResponse {
    void onError(String encryptedErrorJson);

    void onResponse(String requestID, Object fidoOutResponse);

    void onRemoveRequest();
}
