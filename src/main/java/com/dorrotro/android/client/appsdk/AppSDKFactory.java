/*
 * Maps a protocol to a new, uninitialised FIDO client. FIDO2 is constructed directly and UAF by
 * reflection on a class name, and every reflective failure becomes an AppSDKException with
 * NOT_INSTALLED. The caller must call init on the result before using it.
 */
package com.dorrotro.android.client.appsdk;

import android.content.Context;

import com.dorrotro.android.client.appsdk.fido2.Fido2AppSDKProxy;

/**
 * Creates the protocol client for a protocol. It does not init the client: init must run off the
 * main thread, and callers such as CordovaApplication create it on the main thread.
 */
public final class AppSDKFactory {
    /**
     * The UAF client is a module of its own, looked up by name so this class does not depend on it.
     */
    private static final String UAF_PROXY = "com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy";

    private AppSDKFactory() {
    }

    /**
     * Both clients run in this app (LOCAL_CLIENT). A missing module gives NOT_INSTALLED; BOTH names
     * no single client and is refused.
     */
    public static IAppSDK createInstance(ProtocolType protocolType, Context context) {
        try {
            switch (protocolType) {
                case FIDO2:
                    return new Fido2AppSDKProxy(IAppSDK.ClientLocation.LOCAL_CLIENT);
                case UAF:
                    // UafAppSDKProxy's constructor throws ClassNotFoundException for a non-local
                    // location; through newInstance it arrives wrapped in
                    // InvocationTargetException, which the catch below also turns into
                    // NOT_INSTALLED.
                    return (IAppSDK) Class.forName(UAF_PROXY).getConstructor(IAppSDK.ClientLocation.class)
                            .newInstance(IAppSDK.ClientLocation.LOCAL_CLIENT);
                default:
                    // IllegalArgumentException is not reflective, so it escapes the catch
                    // unchanged.
                    throw new IllegalArgumentException("No single client for protocol " + protocolType);
            }
        } catch (ReflectiveOperationException e) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "No " + protocolType + " client", e);
        }
    }
}
