/*
 * Pairs a protocol name with the message meant for it, both as Gson-serialised text.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * One protocol's message in a message that carries several.
 */
public class ProtocolMessage {
    @Expose
    public String protocol;
    @Expose
    public String protocolMessage;
}
