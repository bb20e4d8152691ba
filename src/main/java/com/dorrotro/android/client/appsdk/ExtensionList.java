/*
 * Keeps extensions in a list where addExtension removes any entry with the same id before
 * appending, so a replaced id moves to the end: adding a to [a, b] gives [b, a].
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.dorrotro.android.client.extension.IExtensionList;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of extensions; adding an id already present replaces its entry.
 */
public class ExtensionList implements IExtensionList {
    private final List<Extension> extensions = new ArrayList<>();

    public ExtensionList() {
    }

    public ExtensionList(List<Extension> extensions) {
        this.extensions.addAll(extensions);
    }

    /**
     * Reads an array of {id, data, fail_if_unknown} objects.
     */
    public ExtensionList(JsonArray extensions) {
        for (JsonElement element : extensions) {
            // No duplicate check happens here, so repeated ids in the array all stay and
            // getExtension finds the first.
            this.extensions.add(new Gson().fromJson(element, Extension.class));
        }
    }

    @Override
    public void addExtension(String id, String data, boolean failIfUnknown) {
        Extension existing = getExtension(id);
        if (existing != null) {
            extensions.remove(existing);
        }
        extensions.add(new Extension(id, data, failIfUnknown));
    }

    @Override
    public Extension getExtension(String id) {
        for (Extension extension : extensions) {
            // Entries with a null id never match, and a null id argument matches nothing.
            if (extension.id != null && extension.id.equals(id)) {
                return extension;
            }
        }
        return null;
    }

    @Override
    public List<Extension> getExtensions() {
        // This is the live list, so changes made by the caller change this object.
        return extensions;
    }
}
