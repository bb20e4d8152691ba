/*
 * Holds the fields of the server exchange. The @Expose ones form the init message, while
 * protocolMessage, protocolMessages, server, quickAuthData and regUsedOnThisDevice carry per-step
 * data outside it. copy takes every field from another message.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.Extension;

import java.util.List;

/**
 * The message the SDK and the server exchange, sent as Base64url JSON. The init message carries
 * only the {@literal @}Expose fields.
 */
public class Message {

    /**
     * The server's operations. AppSDK2.process switches on the ordinal: the INIT operations whose
     * protocol message goes to the client are 0, 2, 4 and 6, their FINISH counterparts 1, 3, 5
     * and 7.
     */
    public enum OperationID {
        /**
         * Keep this order: each FINISH sits right after its INIT, so an INIT's ordinal plus one is
         * its FINISH. For example, INIT_AUTH is 2 and FINISH_AUTH is 3; LIST_REG is 8 and
         * DELETE_REG is 9.
         */
        INIT_REG,
        FINISH_REG,
        INIT_AUTH,
        FINISH_AUTH,
        INIT_OOB_REG,
        FINISH_OOB_REG,
        INIT_OOB_AUTH,
        FINISH_OOB_AUTH,
        LIST_REG,
        DELETE_REG
    }

    /**
     * What the server asks beside its message: a follow-up operation and its protocol message.
     */
    public static class Server {
        public String newOperation;
        public String protocolMessage;
    }

    @Expose
    public String version;
    @Expose
    public String operation;
    @Expose
    public String protocol;
    @Expose
    public Sdk sdk;
    @Expose
    public Device device;
    @Expose
    public App app;
    @Expose
    public List<Extension> extensions;
    @Expose
    public String oobData;
    @Expose
    public Notify notify;

    public String protocolMessage;
    public List<ProtocolMessage> protocolMessages;
    public Server server;
    public QuickAuthData quickAuthData;
    public boolean regUsedOnThisDevice;

    /**
     * Assigns references, so the two messages then share sdk, device, app, the extension list and
     * the other objects.
     */
    public void copy(Message other) {
        version = other.version;
        operation = other.operation;
        protocol = other.protocol;
        sdk = other.sdk;
        device = other.device;
        app = other.app;
        extensions = other.extensions;
        oobData = other.oobData;
        notify = other.notify;
        protocolMessage = other.protocolMessage;
        protocolMessages = other.protocolMessages;
        server = other.server;
        quickAuthData = other.quickAuthData;
        regUsedOnThisDevice = other.regUsedOnThisDevice;
    }
}
