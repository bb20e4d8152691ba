/*
 * Holds where AppSDKPlus sends its requests and how sessions are read, and carries these settings
 * through a Parcel. The URLs, authType and keepSession are fixed in the constructor, while remote,
 * protocolType and sessionKeys can change later through the setters or direct assignment.
 * writeToParcel and fromParcel move the same seven values in the same order, so a change to one
 * must be made in the other.
 */
package com.dorrotro.android.client.appsdk_plus;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrotro.android.client.appsdk.ProtocolType;

import java.util.List;

/**
 * Where AppSDKPlus finds the relying-party server and how it reads its sessions. Registration
 * and management go to regServerURL; authentication and transactions to authServerURL, or to
 * regServerURL when none is given.
 */
public class AppSdkPlusConfig implements Parcelable {
    public final String regServerURL;
    public final String authServerURL;
    /**
     * An {@link AuthType} name; anything else reads as JSON.
     */
    public final String authType;
    /**
     * When set, the session given back after an operation keeps the caller's values that the
     * server did not replace.
     */
    public final boolean keepSession;
    public boolean remote;
    public ProtocolType protocolType = ProtocolType.UAF;
    /**
     * The session values sent to the server and read from its answers; null for all of them.
     */
    public List<String> sessionKeys;

    public AppSdkPlusConfig(String regServerURL, String authServerURL, String authType, boolean keepSession) {
        this.regServerURL = regServerURL;
        this.authServerURL = authServerURL;
        this.authType = authType;
        this.keepSession = keepSession;
    }

    /**
     * The sessionKeys reference is assigned, not copied, so both configs share one list and a
     * change made through either is seen by both.
     */
    public AppSdkPlusConfig(AppSdkPlusConfig other) {
        this(other.regServerURL, other.authServerURL, other.authType, other.keepSession);
        remote = other.remote;
        protocolType = other.protocolType;
        sessionKeys = other.sessionKeys;
    }

    public AppSdkPlusConfig setRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public AppSdkPlusConfig setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
        return this;
    }

    String getAuthServerURL() {
        return authServerURL != null ? authServerURL : regServerURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the order {@link #fromParcel(Parcel)} reads.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(regServerURL);
        out.writeString(authServerURL);
        out.writeString(authType);
        // Booleans travel as ints, and fromParcel reads only 1 as true.
        out.writeInt(keepSession ? 1 : 0);
        out.writeInt(remote ? 1 : 0);
        // protocolType goes out as its enum name, so it must not be null here.
        out.writeString(protocolType.name());
        out.writeStringList(sessionKeys);
    }

    public static AppSdkPlusConfig fromParcel(Parcel in) {
        // Java evaluates arguments from left to right, so the three strings and the int are read
        // in the order writeToParcel wrote them.
        AppSdkPlusConfig config = new AppSdkPlusConfig(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        config.remote = in.readInt() == 1;
        // valueOf throws IllegalArgumentException for a name ProtocolType does not define.
        config.protocolType = ProtocolType.valueOf(in.readString());
        // A null list written by writeStringList comes back as null, which keeps the meaning "all
        // session keys".
        config.sessionKeys = in.createStringArrayList();
        return config;
    }
}
