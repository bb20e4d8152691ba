/*
 * Passes a request's extensions to a fixed list of processors. start gives each processor the
 * extensions, the params and the activity proxy, and finish gives each the extensions and the
 * params, both in list order.
 */
package com.dorrotro.android.client.extension;

import com.dorrotro.android.client.utils.ActivityProxy;

import java.util.List;
import java.util.Map;

/**
 * Runs every loaded extension processor, in load order, on a request's extensions.
 */
public class ExtensionManager {
    /**
     * The list is kept as passed in, and both loops walk it in its own order.
     */
    private final List<IExtensionProcessor> processors;

    public ExtensionManager(List<IExtensionProcessor> processors) {
        this.processors = processors;
    }

    /**
     * An exception thrown by one processor ends the loop, so the processors after it are not
     * started.
     */
    public void start(IExtensionList extensions, Map<IExtensionProcessor.ExtProcParamKey, String> params, ActivityProxy activityProxy) {
        for (IExtensionProcessor processor : processors) {
            processor.start(extensions, params, activityProxy);
        }
    }

    public void finish(IExtensionList extensions, Map<IExtensionProcessor.ExtProcParamKey, String> params) {
        for (IExtensionProcessor processor : processors) {
            processor.finish(extensions, params);
        }
    }
}
