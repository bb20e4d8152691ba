/*
 * Converts the list of extension objects from the JS side into a Gson JsonArray and passes it to
 * the inherited ExtensionList constructor.
 */
package com.dorrotro.android.uaf.extensions;

import com.google.gson.Gson;

import java.util.List;

/**
 * The extensions an app sets on AppSDKPlus, read from the JS side's array of
 * {id, data, fail_if_unknown} objects.
 */
public class ExtensionList extends com.dorrotro.android.client.appsdk.ExtensionList {
    public ExtensionList(List<?> extensions) {
        super(new Gson().toJsonTree(extensions).getAsJsonArray());
    }
}
