/*
 * Lets registration tasks post a method list and an operation result without depending on a
 * concrete view model.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

public interface IFidoRegistrationLiveData {
  public void setMethods(List<FidoMethod> methods);
  public void onOperationCompleted(ResultType resultType, String errorMessage);
}
