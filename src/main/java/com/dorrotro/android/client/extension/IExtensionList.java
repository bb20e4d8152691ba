/*
 * Adds extensions by id, data and fail-if-unknown flag, and reads them back by id or all at once.
 */
package com.dorrotro.android.client.extension;

import java.util.List;

/**
 * The extensions of one request.
 */
public interface IExtensionList {
    void addExtension(String id, String data, boolean failIfUnknown);

    IExtension getExtension(String id);

    List<? extends IExtension> getExtensions();
}
