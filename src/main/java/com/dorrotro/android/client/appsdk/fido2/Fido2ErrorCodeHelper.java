/*
 * Translates a Play services FIDO2 ErrorCode into a ResultType by a fixed switch. Codes without
 * their own case, such as UNKNOWN_ERR, fall to FAILURE.
 */
package com.dorrotro.android.client.appsdk.fido2;

import com.dorrotro.android.client.appsdk.ResultType;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;

/**
 * Maps the WebAuthn error a FIDO2 authenticator reports to the SDK's result.
 */
public final class Fido2ErrorCodeHelper {
    private Fido2ErrorCodeHelper() {
    }

    public static ResultType getResultType(ErrorCode errorCode) {
        // A null code throws NullPointerException, as switching on a null enum does.
        switch (errorCode) {
            case NOT_ALLOWED_ERR: // the user declined or dismissed the request
            case ABORT_ERR:
                // A refusal and an abort both map to CANCELED, so callers cannot tell them apart
                // from the result.
                return ResultType.CANCELED;
            case TIMEOUT_ERR:
                return ResultType.USER_NOT_RESPONSIVE;
            case INVALID_STATE_ERR: // an excluded credential is already on the authenticator
                return ResultType.INVALID_STATE;
            case NOT_SUPPORTED_ERR:
                return ResultType.NOT_COMPATIBLE;
            case CONSTRAINT_ERR:
                return ResultType.CONSTRAINT_ERROR;
            case ENCODING_ERR:
                return ResultType.ENCODING_ERROR;
            case ATTESTATION_NOT_PRIVATE_ERR:
                return ResultType.ATTESTATION_NOT_PRIVATE;
            case DATA_ERR:
                return ResultType.PROTOCOL_ERROR;
            case NETWORK_ERR:
                return ResultType.CONNECTION_ERROR;
            default:
                return ResultType.FAILURE;
        }
    }
}
