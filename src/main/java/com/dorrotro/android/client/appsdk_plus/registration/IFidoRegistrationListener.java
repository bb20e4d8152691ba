package com.dorrotro.android.client.appsdk_plus.registration;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;

/**
 * What an app hears from the methods list: a registration done, or an operation that failed.
 * Called on the task's background thread.
 */
public interface IFidoRegistrationListener {
    void onRegisterCompleted(AuthenticationData result);

    void onDeregisterFailed(ResultType resultType);
}
