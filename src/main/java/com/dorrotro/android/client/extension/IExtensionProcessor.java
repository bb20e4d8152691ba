/*
 * Two-phase hook that ExtensionManager calls on every loaded processor. start comes first and has
 * an activity proxy for any user prompt; finish comes after it, without one. The params are keyed
 * by ExtProcParamKey and hold string values.
 */
package com.dorrotro.android.client.extension;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.Map;

/**
 * Works on a request's extensions before the SDK sends its message: start may ask the user,
 * finish sets the data that goes out.
 */
public interface IExtensionProcessor {

    enum ExtensionOpType {
        init,
        finish
    }

    enum ExtProcParamKey {
        EXT_OP_TYPE
    }

    void start(IExtensionList extensions, Map<ExtProcParamKey, String> params, ActivityProxy activityProxy);

    void finish(IExtensionList extensions, Map<ExtProcParamKey, String> params);
}
