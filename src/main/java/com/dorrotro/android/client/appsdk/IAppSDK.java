/*
 * Defines the operations every protocol client offers, so callers such as AppSDKPlus can drive UAF
 * and FIDO2 through one type. Each check and setup method comes in ActivityProxy and deprecated
 * Activity forms, with an optional app version and extra ids. UafAppSDKProxy overrides only the
 * widest proxy forms of checkAuthPossible and autoSetSignature.
 */
package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;

import com.dorrotro.android.client.utils.ActivityProxy;

/**
 * A protocol's FIDO client as the SDK drives it: init once, then process one request at a time.
 */
public interface IAppSDK {

    /**
     * Where the FIDO client runs.
     */
    enum ClientLocation {
        /**
         * Selects the client that runs within this app; AppSDKFactory always asks for this one.
         */
        LOCAL_CLIENT,
        EXTERNAL_CLIENT
    }

    /**
     * Thrown when an operation is called before {@link #init(Context)}.
     */
    class InitNotCalledException extends RuntimeException {
        public InitNotCalledException() {
            super("init must be called first");
        }
    }

    /**
     * Returns a ResultType instead of throwing, so callers test it against SUCCESS.
     */
    ResultType init(Context aContext);

    ProtocolType getProtocolType();

    /**
     * Takes one request and gives one answer; the status travels in FidoOut.fidoStatus.
     */
    FidoOut process(FidoIn aIn);

    void cancel();

    ResultType checkAuthPossible(ActivityProxy proxy, String appId);

    ResultType checkAuthPossible(ActivityProxy proxy, String appId, String appVersion);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String appId);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String appId, String appVersion);

    void autoSetSignature(ActivityProxy proxy, String appId);

    void autoSetSignature(ActivityProxy proxy, String appId, String appVersion);

    void autoSetSignature(ActivityProxy proxy, String appId, String appVersion, String[] extraIdList);

    @Deprecated
    void autoSetSignature(Activity activity, String appId);

    @Deprecated
    void autoSetSignature(Activity activity, String appId, String appVersion);

    @Deprecated
    void autoSetSignature(Activity activity, String appId, String appVersion, String[] extraIdList);

    boolean hasPlatformAuthenticator(ActivityProxy proxy);

    @Deprecated
    boolean hasPlatformAuthenticator(Activity activity);
}
