/*
 * Holds one extension's id, data and fail flag. The field names are the JSON keys Gson reads and
 * writes, and the empty constructor lets Gson build instances.
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.extension.IExtension;

/**
 * A FIDO extension as messages carry it.
 */
public class Extension implements IExtension {
    @Expose
    public String id;
    @Expose
    public String data;
    @Expose
    public boolean fail_if_unknown;

    public Extension() {
    }

    public Extension(String id, String data, boolean failIfUnknown) {
        this.id = id;
        this.data = data;
        this.fail_if_unknown = failIfUnknown;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getData() {
        return data;
    }
}
