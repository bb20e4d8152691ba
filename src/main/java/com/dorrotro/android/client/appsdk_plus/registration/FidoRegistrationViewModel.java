/*
 * Holds the method list and the last operation result for the registration screen as LiveData that
 * the fragment observes. Registration tasks fill both through the interface methods.
 */
package com.dorrotro.android.client.appsdk_plus.registration;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import java.util.List;

public class FidoRegistrationViewModel extends ViewModel implements IFidoRegistrationLiveData {
    private final MutableLiveData<List<FidoMethod>> fidoMethods = new MutableLiveData<>();
    private final MutableLiveData<Pair<ResultType, String>> operationResult = new MutableLiveData<>();

    public MutableLiveData<List<FidoMethod>> getFidoMethodsLiveData() {
        return fidoMethods;
    }

    public MutableLiveData<Pair<ResultType, String>> getOperationResult() {
        return operationResult;
    }

    public void onOperationCompleted(ResultType resultType, String errorMessage) {
        // postValue lets tasks call this from a background thread. Observers receive the pair on
        // the main thread, and several posts made before delivery collapse into the latest one.
        operationResult.postValue(new Pair(resultType, errorMessage));
    }

    @Override
    public void setMethods(List<FidoMethod> methods) {
        fidoMethods.postValue(methods);
    }
}
