/*
 * Two getters over one extension, which callers find by id through IExtensionList.
 */
package com.dorrotro.android.client.extension;

/**
 * A FIDO extension: its id and its data.
 */
public interface IExtension {
    String getId();

    String getData();
}
