/*
 * Starts the register, deregister and refresh tasks for the registration screen and carries their
 * shared inputs: session data, SDK config and extras. Those three are written to a parcel so the
 * controller survives recreation; the listener and SDK instance are not. setApplicationContext
 * must run before any task starts, so that the tasks get an SDK. Register and deregister tasks
 * receive the controller itself and call back onSuccess or onError, which post a result to the
 * view model.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.IAppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

public class FidoRegistrationController implements Parcelable {

    // not saved
    private IFidoRegistrationListener listener;
    /**
     * Built by setApplicationContext and null until then. Each task is handed whatever value this
     * field holds when the task is created.
     */
    private IAppSDKPlus appSdk;

    // saved via parcelable
    private final HashMap<String, String> extras;
    private final SessionData sessionData;
    private final AppSdkPlusConfig config;

    public FidoRegistrationController(SessionData sessionData, AppSdkPlusConfig config, HashMap<String, String> extras) {
        this.sessionData = sessionData;
        this.config = config;
        this.extras = extras;
    }

    public void onDeregister(Activity activity, IFidoRegistrationLiveData viewModel, FidoMethod method) {
        new DeleteFidoRegistrationTask(appSdk, sessionData, method, this, viewModel, listener).execute(ActivityProxy.createFromActivity(activity));
    }

    /**
     * Posts the failure's result type together with its registration error message, localized
     * through the application context.
     */
    public void onError(ActivityProxy activity, IFidoRegistrationLiveData viewModel, AppSDKException e) {
        viewModel.onOperationCompleted(e.getResultType(), e.getResultType().getRegErrorMessage(activity.getApplicationContext()));
    }

    public void onRefresh(Activity activity, IFidoRegistrationLiveData viewModel) {
        new FidoRefreshRegistrationsTask(sessionData, appSdk, viewModel, extras).execute(ActivityProxy.createFromActivity(activity));
    }

    public void onRegister(Activity activity, IFidoRegistrationLiveData viewModel, FidoMethod method) {
        new AddFidoRegistrationTask(sessionData, appSdk, this, viewModel, method, extras, listener).execute(ActivityProxy.createFromActivity(activity));
    }

    public void onSuccess(ActivityProxy activity, IFidoRegistrationLiveData viewModel) {
        // Runs the refresh on the calling thread before posting SUCCESS. The null message means
        // the fragment redraws without a toast.
        new FidoRefreshRegistrationsTask(sessionData, appSdk, viewModel, extras).executeOnThisThread(activity);
        viewModel.onOperationCompleted(ResultType.SUCCESS, null);
    }

    public FidoRegistrationController setApplicationContext(Context applicationContext) {
        // getApplicationContext is called again, so only the application context reaches the SDK
        // even when an activity is passed. Each call replaces the SDK instance.
        this.appSdk = new AppSDKPlus(config, applicationContext.getApplicationContext());
        return this;
    }

    @Deprecated()
    public FidoRegistrationController setCallerActivity(Activity callerActivity) {
        setApplicationContext(callerActivity.getApplicationContext());
        return this;
    }

    public FidoRegistrationController setListener(IFidoRegistrationListener listener) {
        this.listener = listener;
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        // write the sessionData map
        if (this.sessionData == null) {
            p.writeMap(null);
        } else {
            p.writeMap(this.sessionData.getMap());
        }
        this.config.writeToParcel(p, flags);
        p.writeMap(extras);
    }

    public static final Parcelable.Creator<FidoRegistrationController> CREATOR = new Parcelable.Creator<FidoRegistrationController>() {

        @SuppressWarnings("unchecked")
        @Override
        public FidoRegistrationController createFromParcel(Parcel p) {
            // instantiate the sessionData object
            SessionData sessionData;
            // Copies the session entries into a new SessionData; a null map restores a null
            // session.
            HashMap<String, String> map = p.readHashMap(HashMap.class.getClassLoader());
            if (map != null) {
                sessionData = new SessionData();
                sessionData.putAll(map);
            } else {
                sessionData = null;
            }
            AppSdkPlusConfig config = AppSdkPlusConfig.fromParcel(p);
            HashMap<String, String> extras = p.readHashMap(HashMap.class.getClassLoader());
            return new FidoRegistrationController(sessionData, config, extras);
        }

        @Override
        public FidoRegistrationController[] newArray(int size) {
            return new FidoRegistrationController[size];
        }
    };
}
