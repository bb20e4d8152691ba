/*
 * Carries an SDK failure as an unchecked exception. The ResultType is fixed at construction. The
 * subsystem and the client's additional data start null and are attached later through setters
 * that return this, so a throw can chain them, as AppSDKPlus.check does.
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.JsonObject;

/**
 * Thrown by the SDK with the {@link ResultType} that says why an operation failed, the subsystem
 * that failed, and any additional data the client returned.
 */
public class AppSDKException extends RuntimeException {

    /**
     * The part of the SDK an error comes from.
     */
    public enum SubSystem {
        UAF,
        FIDO2
    }

    private final ResultType resultType;
    private SubSystem subSystem;
    private JsonObject additionalData;

    public AppSDKException(ResultType resultType) {
        // With no message the result's name serves as one, so toString gives, for example,
        // "CANCELED: CANCELED".
        this(resultType, resultType.name());
    }

    public AppSDKException(ResultType resultType, String message) {
        super(message);
        this.resultType = resultType;
    }

    public AppSDKException(ResultType resultType, Throwable cause) {
        // Throwable's one-argument constructor makes the cause's toString the message.
        super(cause);
        this.resultType = resultType;
    }

    public AppSDKException(ResultType resultType, String message, Throwable cause) {
        super(message, cause);
        this.resultType = resultType;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public SubSystem getSubSystem() {
        return subSystem;
    }

    public AppSDKException setSubSystem(SubSystem subSystem) {
        this.subSystem = subSystem;
        return this;
    }

    public JsonObject getAdditionalData() {
        return additionalData;
    }

    public AppSDKException setAdditionalData(JsonObject additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    @Override
    public String toString() {
        return resultType + ": " + getMessage();
    }
}
