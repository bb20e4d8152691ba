package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;
import com.dorrotro.android.client.appsdk.jsonapi.App;
import com.dorrotro.android.client.appsdk.jsonapi.Device;
import com.dorrotro.android.client.appsdk.jsonapi.DiscoveryInfo;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk.jsonapi.Notify;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.appsdk.jsonapi.ProtocolMessage;
import com.dorrotro.android.client.appsdk.jsonapi.QuickAuthData;
import com.dorrotro.android.client.appsdk.jsonapi.QuickData;
import com.dorrotro.android.client.appsdk.jsonapi.Sdk;
import com.dorrotro.android.client.extension.ExtensionLoader;
import com.dorrotro.android.client.extension.ExtensionManager;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.extension.IExtensionProcessor;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.MobileServicesAvailabilityChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSDK2  {
    private final Tabulator tabulator = Tabulator.getInstance();
    /**
     * Sent as sdk.version in every message built here.
     */
    private static final String sdkVersion = "8.0.1.696";
    public static final String CLIENT_PROCESS_TIME = "clientProcessTime";
    public static final String INVALID_CLIENT_PROCESS = "invalidClientProcess";

    /**
     * Operation to perform.
     */
    public enum Operation {
        REG,            ///Register
        AUTH,           ///Authenticate
        OOB_REG,        ///OOB Registration
        OOB_AUTH,       ///OOB Authentication
        DELETE_REG,     ///Delete Registration
        UPDATE_REG,     ///Update Registration
        TRANSACT,       ///Transaction
        CHECK_REG,      ///Check for registration
        CHECK_AUTH,     ///Check for Authentication
        CHECK_TRANSACT, ///Check for Transaction
        UNKNOWN,
    }

    /**
     * Counts REG and AUTH work in progress across all instances. Overlap is only logged, never
     * refused. Every increment is paired with a decrement in a finally block, so the count falls
     * back even when an exception escapes.
     */
    private static final AtomicInteger ongoingOperations = new AtomicInteger(0);

    public static class RPData {
        /**
         * Activity on the Relying Party (RP) App side from which the FIDO operation is initiated.
         */
        @Deprecated
        private Activity callerActivity;

        private ActivityProxy callerActivityProxy;

        /**
         * Starts true so that a proxy supplied through setCallerActivityProxy is never finished
         * here, and the caller keeps ownership of it. Only a proxy created in
         * getCallerActivityProxy clears this flag and is later finished by finishActivity.
         */
        private boolean finished = true;

        @Deprecated
        public RPData setCallerActivity(Activity callerActivity) {
            this.callerActivity = callerActivity;
            return this;
        }

        public RPData setCallerActivityProxy(ActivityProxy activityProxy) {
            this.callerActivityProxy = activityProxy;
            return this;
        }

        /**
         * When set, only checks whether the policy can be matched instead of performing the operation.
         */
        @Expose
        public boolean checkPolicy;

        /**
         * When false, the discovery info is removed from the protocol sent in the init message.
         * Default is false.
         */
        public boolean sendDiscoveryInfo = false;

        /**
         * Channel bindings passed to the FIDO client, with the keys
         * serverEndPoint, tlsServerCertificate, cid_pubkey and tlsUnique.
         */
        @Expose
        public Map<String, String> channelBindings;

        /**
         * Out-of-band data from the server, required for OOB operations only.
         * Its fields are separated by '|' and contain the operation code ('r' or 'a').
         */
        @Expose
        public String OOBData;

        /**
         * App origin passed to the FIDO client.
         */
        @Expose
        public String origin;

        /**
         * When set, the app info is computed for the calling app instead of this app.
         *
         * Default value is false
         */
        public boolean remote;

        /**
         * Whether QR code scan is supported; detected from the presence of a ScanQRFragment class.
         */
        public boolean qrSupported;

        /**
         * This object can be used by the Relying Party RP to pass the Quick Authentication data
         */
        public QuickData quickData;

        /**
         * Extensions passed to the FIDO client
         */
        public IExtensionList extensions;

        /**
         * Display name of the user, can be null.
         */
        public String userDisplayName;
        /**
         * User name, can be null.
         */
        public String userName;

        private void detectQrSupport() {
            this.qrSupported = true;

            // Either the HMS scanner or the vision scanner is enough; the HMS one is tried first.
            boolean qrClzExist = false;

            try {
                Class.forName("com.dorrotro.android.client.appsdk.hmsscan.ScanQRFragment");
                qrClzExist= true;
            } catch (ClassNotFoundException ex) {
                // HMS based QR scanner not present
            }

            if (!qrClzExist) {
                try {
                    Class.forName("com.dorrotro.android.client.oobsdk.vision.ScanQRFragment");
                    qrClzExist= true;
                } catch (ClassNotFoundException ex) {
                    // vision based QR scanner not present
                }
            }

            if (!qrClzExist) this.qrSupported = false;
        }

        /**
         * All four keys exist from the start with null values, so unless the RP replaces the map,
         * the one passed on holds the same key set.
         */
        private void initChannelBindings() {
            this.channelBindings = new HashMap<>();
            this.channelBindings.put("serverEndPoint", null);
            this.channelBindings.put("tlsServerCertificate", null);
            this.channelBindings.put("cid_pubkey", null);
            this.channelBindings.put("tlsUnique", null);
        }

        public RPData() {
            detectQrSupport();
            initChannelBindings();
        }

        public RPData setRemote(boolean remote) {
            this.remote = remote;
            return this;
        }

        public RPData setCheckPolicy(boolean checkPolicy) {
            this.checkPolicy = checkPolicy;
            return this;
        }

        public RPData setSendDiscoveryInfo(boolean sendDiscoveryInfo) {
            this.sendDiscoveryInfo = sendDiscoveryInfo;
            return this;
        }

        /**
         * Does nothing unless this object created the current proxy. After it runs, the proxy
         * field is null, so the next getCallerActivityProxy call creates a fresh proxy that has to
         * be finished again.
         */
        public void finishActivity() {
            if (this.finished) {
                return;
            }

            this.callerActivityProxy.finish();
            this.callerActivityProxy = null;
            this.finished = true;
        }

        /**
         * Lazily creates a proxy from the deprecated caller activity, or from the app context when
         * none was set, and marks it as owned by this object. Repeated calls return the same proxy
         * until finishActivity clears it.
         */
        public ActivityProxy getCallerActivityProxy(Context ctx) {
            if (this.callerActivityProxy == null) {
                this.finished = false;
                this.callerActivityProxy = (this.callerActivity != null) ?
                        ActivityProxy.createFromActivity(this.callerActivity) :
                        ActivityProxy.createFromAppContext(ctx, false);
            }

            return this.callerActivityProxy;
        }
    }

    public static class ResponseData {
        /**
         * Status of the completed request
         */
        @Expose
        public ResultType status;

        /**
         * Message for the server: UTF-8 JSON encoded in Base64 with the URL_SAFE and NO_WRAP flags
         */
        @Expose
        public String  message;

        /**
         * The name of the used modality during the FIDO operation
         */
        @Expose
        public String modality;

        @Expose
        public boolean isPlatformAuthenticator;

        /**
         * Additional data in the response not covered by the response
         */
        @Expose
        public JsonObject additionalData;
        @Expose
        public Device device;

        public AppSDKException.SubSystem subSystem;

        /**
         * For a platform authenticator, device must be set and device.info must be non-empty,
         * since its first character is upper-cased. For example, "pixel" with modality "Face"
         * gives "Pixel Face", and with no modality "Pixel Authenticator". Other authenticators
         * give "Security Key" or "Security Key Face".
         */
        public String generateRegName() {
            if(isPlatformAuthenticator) {
                StringBuilder result = new StringBuilder();
                String deviceInfo = device.info;
                String cappedFirstLetter = deviceInfo.substring(0, 1).toUpperCase() + deviceInfo.substring(1);
                result.append(cappedFirstLetter).append(" ");
                result.append(modality == null ? "Authenticator" : modality);
                return result.toString();
            }
            else
                return modality == null ? "Security Key" : "Security Key " + modality;
        }
    }

    protected final Context mAppContext;
    protected IAppSDK mProxy = null;
    private boolean initialized = false;

    public AppSDK2 addAppSDK(IAppSDK proxy) {
        if(mProxy != null) {
            // One proxy per instance. A second call throws, even with the same proxy.
            throw new AppSDKException(ResultType.ALREADY_INITIALIZED, "Only one AppSDK instance allowed per AppSDK2");
        }
        mProxy = proxy;
        return this;
    }

    /**
     * Only the application context is kept, so the caller's activity is not held by this object.
     * Extension processors are loaded once, here.
     */
    public AppSDK2(Context context) {
        mAppContext = context.getApplicationContext();
        loadExtensionManager();
        Logger.i("ConfigReporter", "AppSDK version: V2");
    }

    public String getDeviceId() {
        return new DeviceIDUtil(mAppContext).getDeviceId();
    }

    public void setDeviceId(String deviceId) {
        DeviceIDUtil.setCustomDeviceID(deviceId);
    }

    /**
     * Sets the app signature through the AppSDK.
     *
     * @param callerActivity Caller Activity through which this has came
     * @param appId The App ID
     */
    public void autoSetSignature(Activity callerActivity, String appId) {
        autoSetSignatureForActivity(callerActivity, appId, null, null);
    }

    /**
     * Checks whether authentication is possible for the given App ID.
     * @param callerActivity Caller Activity through which this has came
     * @param appId The App ID
     * @return ResultType
     */
    @Deprecated
    public ResultType checkAuthPossible(Activity callerActivity, String appId) {
        // The proxy made here is finished even when the call throws.
        ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
        try {
            return checkAuthPossible(callerActProxy, appId, null);
        } finally {
            callerActProxy.finish();
        }
    }

    /**
     * Variant of {@link #checkAuthPossible(ActivityProxy, String, String)} without an app version.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     * @return ResultType
     */
    public ResultType checkAuthPossible(ActivityProxy callerActProxy, String appId) {
        return checkAuthPossible(callerActProxy, appId, null);
    }

    /**
     * Checks whether authentication is possible for the given App ID.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     *
     * @return ResultType, or the result of the failed initialization
     */
    public ResultType checkAuthPossible(ActivityProxy callerActProxy, String appId, String appVersion) {
        try {
            initProxy();
        } catch (AppSDKException e) {
            Logger.e("AppSDK2", "Error initialzing Proxy", e);
            // Initialization failures are returned as the result instead of being thrown.
            return e.getResultType();
        }
        return mProxy.checkAuthPossible(callerActProxy, appId, appVersion);
    }


    /**
     * Sets the app signature through the AppSDK.
     *
     * @param callerActivity Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     */
    public void autoSetSignature(Activity callerActivity, String appId, String appVersion) {
        autoSetSignatureForActivity(callerActivity, appId, appVersion, null);
    }

    /**
     * Sets the app signature through the AppSDK.
     *
     * @param callerActivity Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     * @param extraIdList Extra Applications IDs list in Base64, can be null
     */
    public void autoSetSignature(Activity callerActivity, String appId, String appVersion, String[] extraIdList) {
        autoSetSignatureForActivity(callerActivity, appId, appVersion, extraIdList);
    }

    /**
     * Variant of {@link #autoSetSignature(Activity, String)} taking an {@link ActivityProxy}.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     */
    public void autoSetSignature(ActivityProxy callerActProxy, String appId) {
        autoSetSignature(callerActProxy, appId, null, null);
    }

    /**
     * Variant of {@link #autoSetSignature(Activity, String, String)} taking an {@link ActivityProxy}.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     */
    public void autoSetSignature(ActivityProxy callerActProxy, String appId, String appVersion) {
        autoSetSignature(callerActProxy, appId, appVersion, null);
    }

    /**
     * Sets the app signature through the AppSDK; does nothing if the AppSDK cannot be initialized.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     * @param extraIdList Extra Applications IDs list in Base64, can be null
     */
    public void autoSetSignature(ActivityProxy callerActProxy, String appId, String appVersion, String[] extraIdList) {
        try {
            initProxy();
        } catch (AppSDKException e) {
            Logger.e("AppSDK2", "Error initialzing Proxy", e);
            // A failed initialization is logged, and the call returns without setting anything.
            return;
        }
        mProxy.autoSetSignature(callerActProxy, appId, appVersion, extraIdList);
    }

    /**
     * Synchronized so concurrent callers run init at most once. ALREADY_INITIALIZED from the proxy
     * counts as success. On any other result the flag stays false, so the next call retries init.
     * mProxy must have been set through addAppSDK first.
     */
    private synchronized void initProxy() {
        if (initialized) return;

        ResultType result = mProxy.init(this.mAppContext);
        if (result != ResultType.SUCCESS && result != ResultType.ALREADY_INITIALIZED) {
            throw new AppSDKException(result);
        }
        initialized = true;
    }

    /**
     * Removes local registrations for the App ID by processing a locally built DELETE_REG message.
     *
     * @param callerActivity Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion Version of the App or CBOR encoded Version Object, can be null
     */
    public void clearLocalRegistrations(Activity callerActivity, String appId, String appVersion) {
        ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
        try {
            clearLocalRegistrations(callerActProxy, appId, appVersion);
        } finally {
            callerActProxy.finish();
        }
    }
    /**
     * Variant of {@link #clearLocalRegistrations(Activity, String, String)} taking an {@link ActivityProxy}.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @param appId The App ID
     * @param appVersion The version of the Application or the CBOR /IAppVersion/ Object, can be null
     */
    public void clearLocalRegistrations(ActivityProxy callerActProxy, String appId, String appVersion) {
        if(appId == null) {
            Logger.e("AppSDK2", "AppId is set null" );
            return;
        }
        RPData rpData = new RPData();
        rpData.setCallerActivityProxy(callerActProxy);
        rpData.checkPolicy = false;
        rpData.channelBindings = new HashMap<String, String>();
        rpData.channelBindings.put("serverEndPoint", null);
        rpData.channelBindings.put("tlsServerCertificate", null);
        rpData.channelBindings.put("cid_pubkey", null);
        rpData.channelBindings.put("tlsUnique", null);
        initOperation(Operation.DELETE_REG, rpData);
        //{"protocolMessages":[{"protocol":"uaf_1.0","protocolMessage":"[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"FACETS\"},\"authenticators\":[{\"aaid\":\"$AAID\",\"keyID\":\"\"}]}]\"}],"version":"1.0","operation":"DELETE_REG","protocol":"uaf_1.0"}
        String message = String.format("{\"protocolMessages\":[{\"protocol\":\"uaf_1.0\",\"protocolMessage\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Dereg\\\",\\\"appID\\\":\\\"%s\\\"},\\\"authenticators\\\":[{\\\"aaid\\\":\\\"%s\\\",\\\"keyID\\\":\\\"\\\"}]}]\"}],\"version\":\"1.0\",\"operation\":\"DELETE_REG\",\"protocol\":\"uaf_1.0\"}", appId, appVersion == null ? "" : appVersion);
        message = new String(android.util.Base64.encode(message.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);
        process(rpData, message);
    }

    /**
     * Returns the discovery data of the UAF client.
     * @param callerActivity Caller Activity through which this has came
     * @return JSONObject containing the discovery data, or null
     */
    public JSONObject discover(Activity callerActivity) {
        ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
        try {
            return discover(callerActProxy);
        } finally {
            callerActProxy.finish();
        }
    }

    /**
     * Variant of {@link #discover(Activity)} taking an {@link ActivityProxy}.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @return JSONObject containing the discovery data, or null if not UAF or discovery failed
     */
    public JSONObject discover(ActivityProxy callerActProxy) {
        // Unlike checkAuthPossible, an init failure here is thrown as AppSDKException.
        initProxy();
        if (mProxy.getProtocolType() == ProtocolType.UAF) {
            FidoIn fidoData = new FidoIn();
            fidoData.uafIntent = "DISCOVER";
            fidoData.setCallerActivityProxy(callerActProxy);
            FidoOut fidoResponse = mProxy.process(fidoData);

            // A failed discovery returns null, as does any protocol other than UAF. Discovery data
            // that is not valid JSON throws.
            if (fidoResponse.fidoStatus == ResultType.SUCCESS) {
                try {
                    return new JSONObject(fidoResponse.discoveryData);
                } catch (JSONException e) {
                    throw new AppSDKException(ResultType.FAILURE, "Invalid Discovery Data", e);
                }
            }
        }

        return null;
    }

    /**
     * Tells whether a platform authenticator is available.
     * @param callerActivity Caller Activity through which this has came
     * @return true if a platform authenticator is available
     */
    public boolean hasPlatformAuthenticator(Activity callerActivity) {
        ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
        try {
            return hasPlatformAuthenticator(callerActProxy);
        } finally {
            callerActProxy.finish();
        }
    }

    /**
     * Variant of {@link #hasPlatformAuthenticator(Activity)} taking an {@link ActivityProxy}.
     *
     * @param callerActProxy Caller Activity through which this has came
     * @return true if a platform authenticator is available
     */
    public boolean hasPlatformAuthenticator(ActivityProxy callerActProxy) {
        initProxy();
        return mProxy.hasPlatformAuthenticator(callerActProxy);
    }

    /**
     * Initiate the FIDO operation
     * @param operation for which FIDO operation Init to be triggered
     *                  {@link Operation#REG}
     *                  {@link Operation#AUTH}
     *                  {@link Operation#TRANSACT}
     *                  {@link Operation#OOB_REG}
     *                  {@link Operation#OOB_AUTH}
     *                  {@link Operation#DELETE_REG}
     *
     *
     * @param rpData the data sent by RP application layer
     * @return ResponseData whose {@link ResponseData#message} holds the encoded init message on success
     * @throws IllegalArgumentException if the OOB data does not fit the operation
     */
    public ResponseData initOperation(Operation operation, RPData rpData)  {
        ResponseData responseRes = new ResponseData();
        boolean startedOperation = false;

        try {
            Logger.i("AppSDK2", "Init called for operation: " + operation.name());

            if (!rpData.checkPolicy && (operation.equals(Operation.REG) || operation.equals(Operation.AUTH))) {
                int nOperations = ongoingOperations.incrementAndGet();
                // Set right after the increment so the finally block decrements only what this
                // call added.
                startedOperation = true;

                if (nOperations > 1) {
                    Logger.w("AppSDK2", "Overlapping Init. Ongoing operations: "+nOperations);
                }
            }

            // OOB data must be present for OOB operations only, and its code must match the
            // requested operation. These IllegalArgumentExceptions are not caught here and reach
            // the caller. An OOB value with a bad structure or code throws AppSDKException instead
            // and becomes a SERVER_ERROR status.
            if (operation.equals(Operation.OOB_AUTH) || operation.equals(Operation.OOB_REG)) {
                if (rpData.OOBData != null) {
                    Operation oobOperation = getOobOperation(rpData.OOBData);
                    if (!operation.equals(oobOperation)) {
                        throw new IllegalArgumentException("OOB data operation code does not match requested operation type");
                    }
                } else {
                    throw new IllegalArgumentException("OOB data not provided for OOB operation");
                }
            } else {
                if (rpData.OOBData != null)
                    throw new IllegalArgumentException("OOB data should not be provided for non OOB operation");
            }
            initProxy();
            Message message = getMessage(operation, rpData);
            // Copied after the message is built. After the checks above it is non-null only for
            // OOB operations.
            message.oobData = rpData.OOBData;
            Logger.i("ConfigReporter", "DeviceInfo : " + message.device.info);
            // An empty protocol list means no usable client was found. DELETE_REG still needs a
            // message, so it falls back to UAF 1.0. Every other operation reports NOT_INSTALLED
            // and returns no message.
            if (message.sdk.protocols.isEmpty()) {
                if (operation == Operation.DELETE_REG) {
                    message.sdk.protocols.add(new Protocol(ProtocolType.UAF, "1.0"));
                } else {
                    responseRes.status = ResultType.NOT_INSTALLED;
                    return responseRes;
                }
            }

            String serializedMessage;
            // Use @Expose only
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Only @Expose fields of Message are written to the init message. The response built
            // in process uses a plain Gson and so writes every non-transient field.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            serializedMessage = gsonBuilder.create().toJson(message, Message.class);
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the result on
            // one line. Padding is kept.
            serializedMessage = new String(android.util.Base64.encode(serializedMessage.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP), Charsets.utf8Charset);

            responseRes.status = ResultType.SUCCESS;
            responseRes.message = serializedMessage;
        } catch (AppSDKException ex) {
            Logger.e("AppSDK2", ex.getMessage());
            responseRes.status = ex.getResultType();
        } finally {
            if (startedOperation) {
                ongoingOperations.decrementAndGet();
            }
        }

        return responseRes;
    }

    public void cancel() {

    }

    public Message getMessage(Operation operation, RPData rpData) {
        Message result = new Message();

        result.version = "1.0";
        result.sdk = new Sdk();
        result.sdk.version = AppSDK2.sdkVersion;
        result.device = new Device(rpData.getCallerActivityProxy(mAppContext));
        if (rpData.remote) {
            result.app = new App().computeForCallingApp(rpData.getCallerActivityProxy(mAppContext))
                    .setQrSupported(rpData.qrSupported);
        } else {
            result.app = new App().computeForThisApp(mAppContext)
                    .setQrSupported(rpData.qrSupported);
        }

        // Init extensions are not run for a policy check or a deletion.
        if ((!rpData.checkPolicy) && (!operation.equals(Operation.DELETE_REG))) {
            ExtensionList initExt = new ExtensionList();
            runExtensions(initExt, result, IExtensionProcessor.ExtensionOpType.init,rpData.getCallerActivityProxy(mAppContext));
        }
        getProtocols(result, rpData);
        // Finishes the proxy if this RPData created it while building device, app and protocol
        // data.
        rpData.finishActivity();
        return result;
    }

    protected void getProtocols(Message result, RPData rpData) {
        result.sdk.protocols = new ArrayList<>();
        Protocol protocol = null;
        switch (mProxy.getProtocolType()) {
            case UAF: {
                FidoIn fidoData = new FidoIn();
                fidoData.uafIntent = "DISCOVER";
                fidoData.setCallerActivityProxy(rpData.getCallerActivityProxy(mAppContext));
                fidoData.remote = rpData.remote;
                FidoOut fidoResponse = mProxy.process(fidoData);

                if (fidoResponse.fidoStatus == ResultType.SUCCESS) {
                    DiscoveryInfo discoveryData = new Gson().fromJson(fidoResponse.discoveryData, DiscoveryInfo.class);
                    if (!discoveryData.supportedUAFVersions.isEmpty()) {
                        boolean  multiProtocolSupport = AppSDKConfig.getInstance(mAppContext).get(AppSDKConfig.Key.multiProtocolSupport).getAsBoolean();
                        protocol = new Protocol(multiProtocolSupport, ProtocolType.UAF, discoveryData);
                        // Discovery info stays in the init message only when the RP asked for it.
                        if (!rpData.sendDiscoveryInfo) {
                            protocol.discoveryInfo = null;
                        }
                        // Finishes the proxy used for discovery. The later finishActivity call in
                        // getMessage is then a no-op.
                        rpData.finishActivity();
                    }
                }
            }
            break;

            case FIDO2: {
                protocol = new Protocol(ProtocolType.FIDO2, "1.0");
            }
            break;

            // For any other protocol type the list stays empty, which initOperation reports as
            // NOT_INSTALLED except for DELETE_REG.
            default: {
                return;
            }
        }

        if (protocol != null) {
            result.sdk.protocols.add(protocol);
        }
    }

    /***
     * Processes the server message, this method is called after {@link AppSDK2#initOperation(Operation, AppSDK2.RPData)} returns
     * @param rpData the data sent by RP application layer
     * @param response Base64 URL safe encoded message from the server; if empty, a message is built from {@link RPData#quickData}
     */
    public ResponseData process(RPData rpData, String response) {
        // The timer starts only when no policy check is requested, but it is ended in the finally
        // block in every case.
        if (!rpData.checkPolicy) tabulator.startTimer(CLIENT_PROCESS_TIME);
        ResponseData responseData = new ResponseData();
        boolean startedOperation = false;
        ExtensionList ext;

        try {
            // A missing response, an empty one and the literal text "undefined" are treated alike.
            // Without quick data this is an invalid server response; otherwise a local quick
            // authentication message is built in its place.
            if ((response == null || response.isEmpty() || response.equals("undefined"))) {
                if (rpData.quickData == null) {
                    responseData.status = ResultType.INVALID_SERVER_RESPONSE;
                    return responseData;
                }
                response = buildQuickAuthMessage(rpData);
            }

            Message requestMessage = new Message(), responseMessage = new Message();
            Message.OperationID operationID;
            FidoIn fidoData = new FidoIn();

            byte[] decodedResponseData = android.util.Base64.decode(response.getBytes(Charsets.utf8Charset), Base64.URL_SAFE);
            String messageJsonString = new String(decodedResponseData, Charsets.utf8Charset);
            Message rpMessage = new Gson().fromJson(messageJsonString, Message.class);
            requestMessage.copy(rpMessage);

            operationID = Message.OperationID.valueOf(requestMessage.operation);

            if ((!rpData.checkPolicy) && !operationID.equals(Message.OperationID.DELETE_REG)) {
                if (requestMessage.extensions==null)
                    ext = new ExtensionList();
                else
                    ext = new ExtensionList(requestMessage.extensions);
                if (operationID.equals(Message.OperationID.INIT_AUTH) || operationID.equals(Message.OperationID.INIT_OOB_AUTH)) {
                    // Metrics are attached only for authentication, as an extension with
                    // fail_if_unknown false.
                    ext.addExtension("dorrotro.metrics", new Gson().toJson(Tabulator.getInstance().getReport(mAppContext)), false);
                }
                runExtensions(ext, responseMessage, IExtensionProcessor.ExtensionOpType.finish,rpData.getCallerActivityProxy(mAppContext));
            }

            if (!rpData.checkPolicy && (operationID.equals(Message.OperationID.INIT_REG) || operationID.equals(Message.OperationID.INIT_AUTH))) {
                int nOperations = ongoingOperations.incrementAndGet();
                startedOperation = true;

                if (nOperations > 1) {
                    Logger.w("AppSDK2", "Overlapping process. Ongoing operations: "+nOperations);
                }
            }

            // Set before fillRequestData because that method writes the status only when the
            // version is not "1.0". Any other outcome keeps SUCCESS or throws.
            responseData.status = ResultType.SUCCESS;
            fillRequestData(rpData, requestMessage, responseMessage, fidoData, responseData);
            if (responseData.status==ResultType.SUCCESS) {
                Logger.i("AppSDK2", "Processing " + operationID);
                // The switch is on the ordinal of Message.OperationID, so reordering or inserting
                // constants in that enum changes which branch each operation takes. An ordinal not
                // listed here ends in an IllegalArgumentException, which is not caught below and
                // reaches the caller.
                switch (operationID.ordinal()) {
                    // operations whose protocol message is passed to the FIDO client
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (rpData.quickData != null) {
                            responseMessage.quickAuthData = getQuickAuthData(operationID, rpData);
                        }

                        attachPushRegistration(requestMessage, responseMessage);
                        fidoData.fidoRequest = requestMessage.protocolMessage;
                        responseMessage.server = requestMessage.server;
                        FidoOut result = mProxy.process(fidoData);
                        responseData.status = result.fidoStatus;
                        responseData.modality = result.modality;
                        responseData.isPlatformAuthenticator = result.isPlatformAuthenticator;
                        responseData.subSystem = result.subSystem;
                        // The device data in the response is built from the caller proxy, which is
                        // finished at the end of the success path.
                        ActivityProxy callerActivityProxy = rpData.getCallerActivityProxy(mAppContext);
                        responseData.device = new Device(callerActivityProxy);
                        if (result.responseParams != null)
                            responseData.additionalData = JsonParser.parseString(result.responseParams).getAsJsonObject();

                        if (result.fidoStatus.equals(ResultType.SUCCESS)) {
                            responseMessage.protocolMessage = result.fidoResponse;
                            byte[] encodedMessage = new Gson().toJson(responseMessage, Message.class).getBytes(Charsets.utf8Charset);
                            encodedMessage = android.util.Base64.encode(encodedMessage, Base64.URL_SAFE | Base64.NO_WRAP);
                            responseData.message = new String(encodedMessage, Charsets.utf8Charset);
                        }
                        break;
                    // operations that only run a deregistration requested by the server
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        //if server requested deregistration
                        if (requestMessage.server != null && requestMessage.server.newOperation != null && requestMessage.server.newOperation.equals("DELETE_REG") && requestMessage.server.protocolMessage != null) {
                            Logger.i("AppSDK2", "Processing new operation DELETE_REG");
                            fidoData.fidoRequest = requestMessage.server.protocolMessage;
                            result = mProxy.process(fidoData);
                            responseData.status = result.fidoStatus;
                            responseData.subSystem = result.subSystem;
                        }
                        else responseData.status = ResultType.SUCCESS;
                        break;
                    // operation carrying a list of protocol messages
                    case 9:
                        // With a null or empty list nothing is sent, and the status stays SUCCESS.
                        // Otherwise it is SUCCESS only if every message succeeded.
                        if (requestMessage.protocolMessages != null && requestMessage.protocolMessages.size() > 0) {
                            FidoOut out;
                            for (ProtocolMessage protoMessage : requestMessage.protocolMessages) {
                                if (mProxy.getProtocolType() == ProtocolType.UAF)
                                    fidoData.uafIntent = "UAF_OPERATION";
                                else if (mProxy.getProtocolType() == ProtocolType.FIDO2)
                                    fidoData.uafIntent = "DELETE_REG";
                                fidoData.fidoRequest = protoMessage.protocolMessage;
                                out = mProxy.process(fidoData);
                                responseData.subSystem = out.subSystem;
                                if(!out.fidoStatus.equals(ResultType.SUCCESS)) {
                                    responseData.status = out.fidoStatus;
                                }
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Operation id " + operationID + " is not supported");
                }
                // Client processing time is stored only for authentication.
                if (!rpData.checkPolicy && (operationID == Message.OperationID.INIT_AUTH || operationID == Message.OperationID.INIT_OOB_AUTH)) {
                    tabulator.updateMetricTime(mAppContext, CLIENT_PROCESS_TIME);
                }

                rpData.finishActivity();
            }

        } catch (AppSDKException ex) {
            // On AppSDKException the invalid-process metric is counted and the caller proxy is
            // finished before the exception's result is returned.
            Logger.e("AppSDK2", ex.getMessage());
            tabulator.updateMetric(mAppContext, INVALID_CLIENT_PROCESS);
            responseData.status = ex.getResultType();
            rpData.finishActivity();

        } finally {
            // Finishes the caller proxy on the paths above that did not, such as an incompatible
            // version or an unchecked exception.
            rpData.finishActivity();
            tabulator.endTimer(CLIENT_PROCESS_TIME);
            if (startedOperation) {
                ongoingOperations.decrementAndGet();
            }
        }
        return responseData;
    }

    private void fillRequestData(RPData rpData, Message requestMessage, Message responseMessage,
                                 FidoIn fidoData, ResponseData responseData) {
        // requestMessage.version must be present. The protocol may be null only for DELETE_REG.
        if (!requestMessage.version.equals("1.0")) {
            responseData.status = ResultType.NOT_COMPATIBLE;
        } else if (requestMessage.operation == null || (requestMessage.protocol == null && !requestMessage.operation.equals(Operation.DELETE_REG.name())))
            throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Operation or protocol is null");

        else {
            responseMessage.version = "1.0";
            responseMessage.sdk = new Sdk();
            responseMessage.sdk.version = AppSDK2.sdkVersion;
            responseMessage.device = new Device(rpData.getCallerActivityProxy(mAppContext));
            if (rpData.remote) {
                responseMessage.app = new App().computeForCallingApp(rpData.getCallerActivityProxy(mAppContext))
                        .setQrSupported(rpData.qrSupported);
            } else {
                responseMessage.app = new App().computeForThisApp(mAppContext)
                        .setQrSupported(rpData.qrSupported);
            }

            fidoData.channelBindings = rpData.channelBindings;
            fidoData.checkPolicyOnly = rpData.checkPolicy;

            fidoData.origin = rpData.origin;
            fidoData.setCallerActivityProxy(rpData.getCallerActivityProxy(mAppContext));
            fidoData.remote = rpData.remote;
            fidoData.extensions = new ExtensionList();

            fidoData.userDisplayName = rpData.userDisplayName;
            fidoData.userName = rpData.userName;

            fidoData.regUsedOnThisDevice = requestMessage.regUsedOnThisDevice;

            // from appsdk config
            JsonElement defToAddExtElem = AppSDKConfig.getInstance(mAppContext).get(AppSDKConfig.Key.defaultExtensions);

            if(defToAddExtElem != null) {
                JsonArray extToAdd = defToAddExtElem.getAsJsonArray();
                if (extToAdd.size() > 0)
                    addExtensions(fidoData.extensions, extToAdd);
            }

            if(rpData.extensions != null){
                JsonArray extToAdd = new Gson().
                        toJsonTree(rpData.extensions.getExtensions(), new TypeToken<ArrayList<IExtension>>(){}.getType()).
                        getAsJsonArray();
                addExtensions(fidoData.extensions, extToAdd);
            }

            // DELETE_REG returns here, leaving the response protocol and uafIntent unset. The
            // protocol-list branch in process sets the intent for each message itself.
            if (requestMessage.operation.equals(Operation.DELETE_REG.name()))
                return;

            responseMessage.protocol = requestMessage.protocol;

            switch (mProxy.getProtocolType()) {
                case UAF:
                    fidoData.uafIntent = fidoData.checkPolicyOnly ? "CHECK_POLICY" : "UAF_OPERATION";
                    break;
                case FIDO2:
                    fidoData.uafIntent = requestMessage.operation;
                    break;
            }
        }
    }

    /**
     * Adds the push notification registration ID to the response message
     * when the matching push library is available.
     */
    private void attachPushRegistration(Message requestMessage, Message responseMessage) {
        // Google services are checked first, so HMS is used only when they are missing. The push
        // libraries are loaded by reflection so either can be left out. A missing library is only
        // logged, while a failed reflective call throws a RuntimeException, which process does not
        // catch.
        if (MobileServicesAvailabilityChecker.isGMSAvailable(this.mAppContext)) {
            String senderID = null;
            if (requestMessage.notify != null) {
                Notify.NotificationID notificationIDs = requestMessage.notify.gcm;
                if (notificationIDs != null) {
                    senderID = notificationIDs.senderID;
                }
            }

            // The FCM lookup needs a sender ID from the server. Without a non-empty one, no push
            // data is attached.
            if (senderID == null) {
                return;
            }

            if (senderID.length() == 0) {
                return;
            }

            Class<?> clz = null;
            try {
                clz = Class.forName("com.dorrotro.android.client.appsdk.fcmpush.PushNotificationProcessor");
            } catch (ClassNotFoundException e) {
                Logger.w("AppSDK2", "appsdk_fcm_push library is not added Firebase push notifications will not work", e);
                return;
            }

            try {
                Object pnProc = clz.getConstructor(Context.class).newInstance(this.mAppContext);
                Method getRegIdMethod = clz.getMethod("getRegId", String.class);
                String pnRegID = (String)getRegIdMethod.invoke(pnProc, senderID);

                // notify is set only for a non-empty registration ID; otherwise the response
                // carries no notify block.
                if (pnRegID != null && !pnRegID.isEmpty()) {
                    responseMessage.notify = new Notify();
                    responseMessage.notify.gcm = new Notify.NotificationID();
                    responseMessage.notify.gcm.id = pnRegID;
                }
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Failed to get PN registration ID", e);
            }
        } else if(MobileServicesAvailabilityChecker.isHMSAvailable(this.mAppContext)) {

            Class<?> clz = null;
            try {
                clz = Class.forName("com.dorrotro.android.client.appsdk.hmspush.PushNotificationProcessor");
            } catch (ClassNotFoundException e) {
                Logger.w("AppSDK2", "appsdk_hms_push library is not added Firebase push notifications will not work", e);
                return;
            }

            try {
                Object pnProc = clz.getConstructor(Context.class).newInstance(this.mAppContext);
                Method getRegIdMethod = clz.getMethod("getRegId");
                String pnRegID = (String)getRegIdMethod.invoke(pnProc);

                if (pnRegID != null && !pnRegID.isEmpty()) {
                    responseMessage.notify = new Notify();
                    responseMessage.notify.hms = new Notify.NotificationID();
                    responseMessage.notify.hms.id = pnRegID;
                }
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Failed to get PN registration ID", e);
            }
        }
    }

    @Deprecated
    public ResultType checkAuthPossible(Activity callerActivity, String appId, String appVersion) {
        ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
        try {
            return checkAuthPossible(callerActProxy, appId, appVersion);
        } finally {
            callerActProxy.finish();
        }
    }

    /**
     * Each element must be an object with a string "id", a string "data" and a boolean
     * "fail_if_unknown". A missing key makes get return null, and the call then fails.
     */
    private void addExtensions(IExtensionList extensionList, JsonArray appExtensions){
        for (int i = 0; i < appExtensions.size(); i++) {
            JsonObject ext = appExtensions.get(i).getAsJsonObject();
            extensionList.addExtension(ext.get("id").getAsString(), ext.get("data").getAsString(), ext.get("fail_if_unknown").getAsBoolean());
        }
    }

    private String buildQuickAuthMessage (RPData rpData) {
        try {
            QuickData quickData = rpData.quickData;
            quickData.generateChallenge();

            Message res = new Message();
            res.operation = Message.OperationID.INIT_AUTH.name();

            Protocol uaf = new Protocol(ProtocolType.UAF, "1.0");
            res.protocol = uaf.protocolVersion;
            res.version = "1.0";
            res.protocolMessage = String.format(
                    "[{" +
                            "\"header\":" +
                            "{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"%s\"}," +
                            "\"challenge\":\"%s\"," +
                            "\"policy\":{\"accepted\":[[{\"aaid\":[\"%s\"],\"keyIDs\":[\"%s\"]}]]}" +
                            "}]",
                    quickData.appID,
                    quickData.quickAuthData.challenge,
                    quickData.aaid,
                    quickData.keyID);

            return Base64.encodeToString(new Gson().toJson(res).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException ex) {
            throw new AppSDKException(ResultType.FAILURE, "Problem occurred during server message generation", ex);
        }
    }

    /**
     * The value is split on '|'. With exactly two fields the code is the first one, and with three
     * or more it is the second: "r|x" gives OOB_REG and "p|a|x" gives OOB_AUTH. String.split drops
     * trailing empty fields, so "r|" has one field and is rejected like any other single-field
     * value.
     */
    private Operation getOobOperation(String oobData) {
        String[] separated = oobData.split("\\|");
        String operation;
        if (separated.length == 2) {
            operation = separated[0];
        } else if (separated.length > 2) {
            operation = separated[1];
        } else {
            throw new AppSDKException(ResultType.SERVER_ERROR, "Invalid OOB data structure");
        }

        switch (operation) {
            case "r":
                return Operation.OOB_REG;
            case "a":
                return Operation.OOB_AUTH;
            default:
                throw new AppSDKException(ResultType.SERVER_ERROR, "Not supported operation code in OOB data");
        }
    }

    private void loadExtensionManager() {
        List<IExtensionProcessor> extensionProcessors = ExtensionLoader.getInstance(this.mAppContext).loadExtensions();
        this.extensionManager = new ExtensionManager(extensionProcessors);
    }
    /**
     * Start runs before finish on the same list. Only extensions that end with non-null data are
     * copied into the message. Its list is created on first use, so a message without such
     * extensions keeps extensions null.
     */
    private void runExtensions(ExtensionList ext, Message message, IExtensionProcessor.ExtensionOpType extensionOpType, ActivityProxy activityProxy) {
        HashMap<IExtensionProcessor.ExtProcParamKey, String> extParam = new HashMap<>();
        extParam.put(IExtensionProcessor.ExtProcParamKey.EXT_OP_TYPE, extensionOpType.name());
        this.extensionManager.start(ext, extParam, activityProxy);
        this.extensionManager.finish(ext,extParam);
        List<Extension> actualExt = ext.getExtensions();
        for (Extension e: actualExt) {
            if(e.getData()!=null) {
                if (message.extensions==null)
                    message.extensions = new ArrayList<Extension>();
                message.extensions.add(e);
            }

        }
    }
    private ExtensionManager extensionManager;
    /**
     * Real quick authentication data is attached only for INIT_AUTH and INIT_OOB_AUTH, and only
     * when it is not empty. Every other case gets an empty QuickAuthData.
     */
    private QuickAuthData getQuickAuthData(Message.OperationID operationID, RPData rpData) {return (operationID == Message.OperationID.INIT_AUTH || operationID == Message.OperationID.INIT_OOB_AUTH) && rpData.quickData.quickAuthData.isNotEmpty() ? rpData.quickData.quickAuthData : new QuickAuthData(); }


    private void autoSetSignatureForActivity(Activity callerActivity, String appId, String appVersion, String[] extraIdList) {
      // The proxy made here is finished even when the call throws.
      ActivityProxy callerActProxy = ActivityProxy.createFromActivity(callerActivity);
      try {
        autoSetSignature(callerActProxy, appId, appVersion, extraIdList);
      } finally {
        callerActProxy.finish();
      }
    }



}
