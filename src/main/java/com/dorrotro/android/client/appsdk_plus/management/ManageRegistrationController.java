/*
 * Starts the registration management tasks (refresh, remove one, remove all and rename), each
 * handed the SDK and session. Session, options, config and sdk are static, so every instance
 * shares them. setApplicationContext must run before any task starts, since it is the only place
 * sdk is built. The controller writes session, config and options to a Parcel and rebuilds from
 * them; sdk is not written, so an unparceled controller needs setApplicationContext again.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrotro.android.client.appsdk_plus.AppSDKPlus;
import com.dorrotro.android.client.appsdk_plus.AppSdkPlusConfig;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.SessionData;
import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.HashMap;

import org.json.JSONObject;

public class ManageRegistrationController implements Parcelable {

    private static SessionData session;
    private static HashMap<String, String> options;
    private static AppSDKPlus sdk;
    private static AppSdkPlusConfig config;

    /**
     * The constructor writes the shared static fields, replacing whatever any earlier instance
     * set.
     */
    public ManageRegistrationController(AppSdkPlusConfig config, SessionData session, HashMap<String, String> options) {

        ManageRegistrationController.config = config;
        ManageRegistrationController.session = session;
        ManageRegistrationController.options = options;
    }

    /**
     * The refresh needs no activity, only the sdk set by setApplicationContext.
     */
    public void onRefresh(IManageRegistrationsLiveData liveData) {
        new GetFidoRegistrationTask(
                sdk,
                session,
                options,
                liveData)
                .execute();
    }

    public void onRemove(Activity activity, JSONObject request, IManageRegistrationsLiveData liveData) {
        // Options are passed as null, so removal does not receive the stored options.
        new DeleteManageRegistrationTask(
                sdk,
                session,
                null,
                request,
                liveData,
                this)
                .execute(ActivityProxy.createFromActivity(activity));
    }
    /**
     * A null request makes the delete task remove all registrations across both protocols.
     */
    public void onRemoveAll(Activity activity, IManageRegistrationsLiveData liveData) {
        new DeleteManageRegistrationTask(
                sdk,
                session,
                null,
                null,
                liveData,
                this)
                .execute(ActivityProxy.createFromActivity(activity));
    }
    public void onRename(Activity activity, JSONObject request, RegData regData, IManageRegistrationsLiveData liveData) {
        new FidoRenameRegistrationTask(
                sdk,
                session,
                null,
                request,
                regData,
                liveData,
                this)
                .execute(ActivityProxy.createFromActivity(activity));
    }

    public ManageRegistrationController setApplicationContext(Context context) {
        // The SDK is built from the config current at this call; a later constructor call changes
        // config but not this sdk.
        sdk = new AppSDKPlus(config, context.getApplicationContext());
        return this ;
    }

    @Deprecated
    public ManageRegistrationController setCallerActivity(Activity activity) {
        return setApplicationContext(activity.getApplicationContext());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // A null session is written as a null map, which createFromParcel reads back as a null
        // session.
        if (session == null) {
            out.writeMap(null);
        } else {
            out.writeMap(session.getMap());
        }
        // The write order (session map, config, options) must match the read order in
        // createFromParcel.
        config.writeToParcel(out, flags);
        out.writeMap(options);
    }

    public static final Creator<ManageRegistrationController> CREATOR = new Creator<ManageRegistrationController>() {
        public ManageRegistrationController createFromParcel(Parcel in) {
            HashMap<String,String> sessionMap = in.readHashMap(HashMap.class.getClassLoader());
            SessionData sessionData = null;
            if (sessionMap != null) {
                sessionData = new SessionData();
                sessionData.putAll(sessionMap);
            }
            AppSdkPlusConfig config = AppSdkPlusConfig.fromParcel(in);
            HashMap<String,String> options = in.readHashMap(HashMap.class.getClassLoader());
            // Going through the constructor overwrites the shared statics with the unparceled
            // values.
            return new ManageRegistrationController(config, sessionData, options);
        }
        public ManageRegistrationController[] newArray(int size) {
            return new ManageRegistrationController[size];
        }
    };
}
