/*
 * Provides the shared base for SDK implementations: init stores the application context, and
 * subclasses call assertState before a request, then block in waitForResponse until a
 * CommunicationResponse callback or cancel hands over a FidoOut. The hand-off uses the shared
 * response field and a fair semaphore that starts with zero permits; both releasing paths write
 * response before they release, so the woken thread reads the value just set. Each deprecated
 * Activity overload wraps the activity in an ActivityProxy, delegates to the matching proxy
 * overload and finishes the proxy in a finally block. The proxy overloads here throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

public abstract class AppSdkBase implements IAppSDK {
    private final String TAG = AppSdkBase.class.getSimpleName();

    protected Context mContext = null;

    /**
     * Zero initial permits make acquire block until a release; fairness serves blocked threads in
     * arrival order.
     */
    private final Semaphore responseSemaphore = new Semaphore(0, true); // Used to threads synchronization

    /**
     * Hand-off slot written by cancel, onResponse or the interrupt path, and read by
     * waitForResponse after it gets a permit.
     */
    private FidoOut response;

    protected boolean isInitialized = false;

    protected IAppSDK.ClientLocation mClientLocation;

    /**
     * Precondition for request methods: the main thread is rejected because waitForResponse
     * blocks, and use before init is rejected by testing mContext.
     */
    protected void assertState() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException("Process should be called from background thread.");
        }

        if (mContext == null) {
            throw new IAppSDK.InitNotCalledException();
        }
    }

    @Override
    @Deprecated
    public void autoSetSignature(Activity activity, String appId) {
        autoSetSignatureWithProxy(activity, appId, null, null);
    }

    /**
     * Writes a CANCELED response and then releases one permit, so a thread blocked in
     * waitForResponse returns it; if no thread is waiting, the permit stays and lets the next
     * waitForResponse return without blocking.
     */
    @Override
    public void cancel() {
        Logger.i(TAG, "cancel");
        response = new FidoOut();
        response.fidoStatus = ResultType.CANCELED;
        responseSemaphore.release();
        Logger.i(TAG, "Ongoing process has been cancelled");
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy proxy, String appId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public boolean hasPlatformAuthenticator(Activity activity) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return hasPlatformAuthenticator(proxy);
        } finally {
            proxy.finish();
        }
    }

    @Override
    public abstract FidoOut process(FidoIn aIn);

    /**
     * Must run off the main thread. While isInitialized is false it keeps the application context
     * rather than the passed one and returns SUCCESS; once a subclass sets the flag, it returns
     * ALREADY_INITIALIZED and leaves the context untouched.
     */
    @Override
    public ResultType init(Context aContext) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException("Init should call from background thread.");
        }

        ResultType res = ResultType.ALREADY_INITIALIZED;
        if (!isInitialized) {

            Logger.i("ConfigReporter", "APPSDK Version : 8.0.1.696");

            // A null context throws only in the uninitialized branch.
            if (aContext != null) {
                mContext = aContext.getApplicationContext();
            } else throw new IllegalArgumentException("The aContext cannot be null!");

            res = ResultType.SUCCESS;
        }

        return res;
    }

    /**
     * Blocks until cancel or onResponse releases a permit, then returns the shared response; an
     * interrupt instead yields a fresh FidoOut with FAILURE status.
     */
    protected FidoOut waitForResponse() {
        try {
            responseSemaphore.acquire();
        }
        catch (InterruptedException e) {
            Logger.e(TAG, "Error processing the request", e);

            // There was an error - reset the response
            response = new FidoOut();
            response.fidoStatus = ResultType.FAILURE;
        }

        return this.response;
    }

    /**
     * Callback handed to the communication layer; only onResponse takes part in the hand-off,
     * while onError and onRemoveRequest do nothing.
     */
    public class CommunicationResponse implements ICommunicationClientResponse {

        public CommunicationResponse() {
        }

        @Override
        public void onError(String encryptedErrorJson) {
        }

        /**
         * The object is cast to FidoOut before the release, so a value of another type throws
         * ClassCastException and releases no permit.
         */
        @Override
        public void onResponse(String requestID, Object fidoOutResponse) {
            // Save the response content
            AppSdkBase.this.response = (FidoOut) fidoOutResponse;

            // Release the calling thread
            responseSemaphore.release();
        }

        @Override
        public void onRemoveRequest() {
        }
    }

    @Override
    public void autoSetSignature(ActivityProxy proxy, String appId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResultType checkAuthPossible(ActivityProxy proxy, String appId, String appVersion) {
        throw new UnsupportedOperationException();
    }

    /**
     * Shared by the Activity-based autoSetSignature overloads; the shorter overloads pass null for
     * appVersion and extraIdList.
     */
    private void autoSetSignatureWithProxy(Activity activity, String appId, String appVersion, String[] extraIdList) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            autoSetSignature(proxy, appId, appVersion, extraIdList);
        } finally {
            proxy.finish();
        }
    }

    @Deprecated
    @Override
    public void autoSetSignature(Activity activity, String appId, String appVersion) {
        autoSetSignatureWithProxy(activity, appId, appVersion, null);
    }

    @Deprecated
    @Override
    public ResultType checkAuthPossible(Activity activity, String appId) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return checkAuthPossible(proxy, appId, null);
        } finally {
            proxy.finish();
        }
    }

    @Override
    public void autoSetSignature(ActivityProxy proxy, String appId, String appVersion) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public void autoSetSignature(Activity activity, String appId, String appVersion, String[] extraIdList) {
        autoSetSignatureWithProxy(activity, appId, appVersion, extraIdList);
    }

    @Override
    public void autoSetSignature(ActivityProxy proxy, String appId, String appVersion, String[] extraIdList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPlatformAuthenticator(ActivityProxy proxy) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public ResultType checkAuthPossible(Activity activity, String appId, String appVersion) {
        ActivityProxy proxy = ActivityProxy.createFromActivity(activity);
        try {
            return checkAuthPossible(proxy, appId, appVersion);
        } finally {
            proxy.finish();
        }
    }
}
