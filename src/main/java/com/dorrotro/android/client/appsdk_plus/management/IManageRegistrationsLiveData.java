/*
 * Callbacks through which the registration tasks report removal and rename results and deliver the
 * loaded registration list.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import com.dorrotro.android.client.appsdk.ResultType;

import org.json.JSONArray;

public interface IManageRegistrationsLiveData {

    void onRemoveCompleted(ResultType resultType, String errorMessage);

    void onRenameCompleted(ResultType resultType, String errorMessage);

    void setMethods(JSONArray methods);
}
