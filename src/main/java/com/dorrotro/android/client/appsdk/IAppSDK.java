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

    ResultType init(Context aContext);

    ProtocolType getProtocolType();

    FidoOut process(FidoIn aIn);

    void cancel();

    ResultType checkAuthPossible(ActivityProxy proxy, String username);

    ResultType checkAuthPossible(ActivityProxy proxy, String username, String password);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String username);

    @Deprecated
    ResultType checkAuthPossible(Activity activity, String username, String uiOption);

    void autoSetSignature(ActivityProxy proxy, String username);

    void autoSetSignature(ActivityProxy proxy, String username, String uiOption);

    void autoSetSignature(ActivityProxy proxy, String username, String uiOption, String[] relyPartiesIDs);

    @Deprecated
    void autoSetSignature(Activity activity, String username);

    @Deprecated
    void autoSetSignature(Activity activity, String username, String uiOption);

    @Deprecated
    void autoSetSignature(Activity activity, String username, String uiOption, String[] relyPartiesIDs);

    boolean hasPlatformAuthenticator(ActivityProxy proxy);

    @Deprecated
    boolean hasPlatformAuthenticator(Activity activity);
}
