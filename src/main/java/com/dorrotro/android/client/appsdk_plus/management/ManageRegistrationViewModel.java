/*
 * Holds the state the registration screen observes: the method list and the results of remove and
 * rename, each as LiveData. The tasks call its callbacks from background work. Each callback posts
 * the new value, and each result is posted as a pair of result type and error message.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import org.json.JSONArray;

public class ManageRegistrationViewModel extends ViewModel implements IManageRegistrationsLiveData {

    final MutableLiveData<JSONArray> fidoMethods = new MutableLiveData<>();
    final MutableLiveData<Pair<ResultType, String>> removeResult = new MutableLiveData<>();
    final MutableLiveData<Pair<ResultType, String>> renameResult = new MutableLiveData<>();

    public MutableLiveData<JSONArray> getFidoMethodsLiveData() {
        return fidoMethods;
    }

    public MutableLiveData<Pair<ResultType, String>> getRemoveResult() {
        return removeResult;
    }

    public MutableLiveData<Pair<ResultType, String>> getRenameResult() {
        return renameResult;
    }

    @Override
    public void onRemoveCompleted(ResultType resultType, String errorMessage) {
        // postValue may be called off the main thread. If several values are posted before the
        // main thread dispatches them, only the last one is delivered.
        removeResult.postValue(new Pair<>(resultType, errorMessage));
    }

    @Override
    public void onRenameCompleted(ResultType resultType, String errorMessage) {
        renameResult.postValue(new Pair<>(resultType, errorMessage));
    }

    @Override
    public void setMethods(JSONArray methods) {
        fidoMethods.postValue(methods);
    }
}
