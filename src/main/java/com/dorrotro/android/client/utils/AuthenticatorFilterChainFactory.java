/*
 * Holds an app-set factory under a class lock. getInstance returns that factory, or a fresh
 * default factory on each call while none is set, and setInstance(null) goes back to the default.
 */
package com.dorrotro.android.client.utils;

import com.dorrotro.android.uaf.framework.service.DefaultAuthenticatorFilterChainFactory;

import java.util.List;

/**
 * Makes the filter chain for each UAF operation. An app may set its own factory; without one the
 * default chain is used.
 */
public abstract class AuthenticatorFilterChainFactory {
    /**
     * Stays null until setInstance is called with a factory.
     */
    private static AuthenticatorFilterChainFactory instance;

    public static synchronized AuthenticatorFilterChainFactory getInstance() {
        return instance != null ? instance : new DefaultAuthenticatorFilterChainFactory();
    }

    public static synchronized void setInstance(AuthenticatorFilterChainFactory factory) {
        instance = factory;
    }

    /**
     * @param argsStr the data of the request's dorrotro.AuthenticatorFilterChain extension, or null
     */
    public abstract List<IAuthenticatorFilter> createFilterChain(String argsStr);
}
