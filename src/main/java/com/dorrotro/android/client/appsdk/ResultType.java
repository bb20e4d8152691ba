/*
 * Lists the results an SDK operation can end with. Most constants wrap an Outcome, and each has a
 * string resource for its message. fromOutcome maps an Outcome back to a constant, and a group of
 * getters pick text to show the user. The authentication and registration getters override a few
 * cases and otherwise use getErrorMessage.
 */
package com.dorrotro.android.client.appsdk;

import android.content.Context;

import com.dorrotro.android.client.utils.Outcome;

public enum ResultType {
    SUCCESS(Outcome.SUCCESS, R.string.nnl_result_type_success),
    FAILURE(Outcome.FAILURE, R.string.nnl_result_type_failure),
    CANCELED(Outcome.CANCELED, R.string.nnl_result_type_canceled),
    NO_MATCH(Outcome.NO_MATCH, R.string.nnl_result_type_no_match),
    NOT_INSTALLED(Outcome.NOT_INSTALLED, R.string.nnl_result_type_not_installed),
    /**
     * Many constants reuse the generic failure string as their getMessage text.
     */
    NOT_COMPATIBLE(Outcome.NOT_COMPATIBLE, R.string.nnl_result_type_failure),
    APP_NOT_FOUND(Outcome.APP_NOT_FOUND, R.string.nnl_result_type_failure),
    /**
     * Shares INVALID_TRANSACTION_CONTENT's Outcome; because it is declared first, fromOutcome
     * returns TRANSACTION_ERROR for that outcome.
     */
    TRANSACTION_ERROR(Outcome.INVALID_TRANSACTION_CONTENT, R.string.nnl_result_type_failure),
    WAIT_USER_ACTION(Outcome.WAIT_USER_ACTION, R.string.nnl_result_type_failure),
    INSECURE_TRANSPORT(Outcome.INSECURE_TRANSPORT, R.string.nnl_result_type_failure),
    PROTOCOL_ERROR(Outcome.PROTOCOL_ERROR, R.string.nnl_result_type_failure),
    ALREADY_INITIALIZED(Outcome.ALREADY_INITIALIZED, R.string.nnl_result_type_failure),
    KEY_DISAPPEARED_PERMANENTLY(Outcome.KEY_DISAPPEARED_PERMANENTLY, R.string.nnl_result_type_key_disappeared_permanently),

    AUTHENTICATOR_ACCESS_DENIED(Outcome.ACCESS_DENIED, R.string.nnl_result_type_failure),
    INVALID_TRANSACTION_CONTENT(Outcome.INVALID_TRANSACTION_CONTENT, R.string.nnl_result_type_failure),
    USER_NOT_RESPONSIVE(Outcome.USER_NOT_RESPONSIVE, R.string.nnl_result_type_failure),
    INSUFFICIENT_AUTHENTICATOR_RESOURCES(Outcome.INSUFFICIENT_AUTHENTICATOR_RESOURCES, R.string.nnl_result_type_failure),

    USER_LOCKOUT(Outcome.USER_LOCKOUT, R.string.nnl_result_type_user_lockout),
    USER_NOT_ENROLLED(Outcome.USER_NOT_ENROLLED, R.string.nnl_result_type_not_enrolled),

    /**
     * Constants with a null Outcome come from the SDK's own QR, server or session handling and
     * have no matching Outcome; fromOutcome(null) returns INVALID_QR, the first of them in
     * declaration order.
     */
    INVALID_QR(null, R.string.nnl_result_type_invalid_qr),
    SERVER_ERROR(null, R.string.nnl_result_type_server_error),
    CONNECTION_ERROR(null, R.string.nnl_result_type_connection_error),
    SERVER_USER_NOT_FOUND(null, R.string.nnl_result_type_server_user_not_found),
    SERVER_REG_NOT_FOUND(null, R.string.nnl_result_type_server_reg_not_found),
    SERVER_UVI_NOT_MATCH(null, R.string.nnl_result_type_server_uvi_not_match),
    FALLBACK(Outcome.FALLBACK, R.string.nnl_result_type_fallback),
    BAD_SESSION(null, R.string.nnl_result_type_bad_session),
    SYSTEM_CANCELED(Outcome.SYSTEM_CANCELED, R.string.nnl_result_type_system_canceled),
    ATTESTATION_NOT_PRIVATE(null, R.string.nnl_result_type_attestation_not_private),
    CONSTRAINT_ERROR(null, R.string.nnl_result_type_constraint_err),
    INVALID_STATE(null, R.string.nnl_result_type_invalid_state),
    ENCODING_ERROR(null, R.string.nnl_result_type_encoding_error),
    INVALID_SERVER_RESPONSE(null, R.string.nnl_result_type_invalid_server_response),
    SERVER_VERIFICATION_ERROR(null, R.string.nnl_result_type_policy_verification_failed)
    ;

    /**
     * May be null; see the constants above.
     */
    private final Outcome mOutcome;
    private final int mMessageResourceId;

    ResultType(Outcome outcome, int messageResourceId) {
        mOutcome = outcome;
        mMessageResourceId = messageResourceId;
    }

    /**
     * Linear scan in declaration order where the first constant with an identical Outcome wins.
     * Any Outcome that no constant carries falls back to FAILURE, so this never returns null.
     */
    public static ResultType fromOutcome(Outcome outcome) {
        for (ResultType resultType: ResultType.values()) {
            if (resultType.getOutcome() == outcome) {
                return resultType;
            }
        }
        return ResultType.FAILURE;
    }

    public Outcome getOutcome() {
        return mOutcome;
    }

    /**
     * Returns the status label tied to this constant. This differs from the error getters below,
     * which pick user-facing error text.
     */
    public String getMessage(Context context) {
        return context.getResources().getString(mMessageResourceId);
    }

    /**
     * Use for authentication errors: no match or a missing server user or registration gives the
     * "methods are not registered" text, and a permanently gone key gives its own text. All other
     * cases go through getErrorMessage.
     */
    public String getAuthErrorMessage(Context context) {
        switch (this) {
            case NO_MATCH:
            case SERVER_USER_NOT_FOUND:
            case SERVER_REG_NOT_FOUND:
                return context.getResources().getString(R.string.nnl_result_methods_are_not_registered);
            case KEY_DISAPPEARED_PERMANENTLY:
                return context.getResources().getString(R.string.nnl_result_system_removed_the_authentication_method);
            default:
                return this.getErrorMessage(context);
        }
    }

    /**
     * Use for registration errors: a missing match or an enrollment problem gets text specific to
     * registration. All other cases go through getErrorMessage.
     */
    public String getRegErrorMessage(Context context) {
        switch (this) {
            case NO_MATCH:
                return context.getResources().getString(R.string.nnl_result_no_method_available);
            case USER_NOT_ENROLLED:
                return context.getResources().getString(R.string.nnl_result_authenticator_is_not_set_up);
            default:
                return this.getErrorMessage(context);
        }
    }

    /**
     * Returns null for success and for the three cancel or fallback results, so callers must treat
     * null as "show no error".
     */
    public String getErrorMessage(Context context) {
        switch (this) {
            case SUCCESS:
            case CANCELED:
            case FALLBACK:
            case SYSTEM_CANCELED:
                return null;
            case CONNECTION_ERROR:
                return context.getResources().getString(R.string.nnl_result_network_is_unavailable);
            case USER_LOCKOUT:
                return context.getResources().getString(R.string.nnl_result_wrong_attempts);
            case BAD_SESSION:
                return context.getResources().getString(R.string.nnl_result_login_session_is_expired);
            case SERVER_ERROR:
            case FAILURE:
                return context.getResources().getString(R.string.nnl_result_something_went_wrong);
            // Every constant not listed above gets the generic "something went wrong" text.
            default:
                return context.getResources().getString(R.string.nnl_result_something_went_wrong);
        }
    }
}
