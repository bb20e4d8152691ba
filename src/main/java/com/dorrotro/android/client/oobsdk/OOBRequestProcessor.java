/*
 * Set up through chained setters, then turns the data into OobData and runs it. processOobData
 * makes two posts to one URL. The first carries the operation name and the client's init message,
 * and the client processes the server's reply. The second carries FINISH_ plus the name, that
 * response and, for registrations, a generated regName; any message in the final answer is
 * processed too. Every failed client step or malformed server answer becomes an AppSDKException.
 * The result joins the client's additional data with the session and profile from the final
 * answer.
 */
package com.dorrotro.android.client.oobsdk;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.AuthenticationData;
import com.dorrotro.android.client.appsdk_plus.RestClient;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs out-of-band data from a QR code, a push message or an app link with the relying-party
 * server (the exchange of appsdk_plus.RestClient): the OOB_REG or OOB_AUTH request carrying the
 * SDK's init message, whose oobData is the data, the client's run of the server's request, and
 * FINISH_OOB_REG or FINISH_OOB_AUTH with the client's answer.
 * <p>
 * The data is '|'-separated: "[SERVER_URL|]OPERATION|REF_ID", OPERATION "r" for a registration,
 * "a" for an authentication. The server is the one at the configured URLs, else the one the data
 * names.
 */
class OOBRequestProcessor {
    private static final String TAG = OOBRequestProcessor.class.getSimpleName();

    /**
     * What the data asks for.
     */
    static class OobData {
        /**
         * The server's reference of the session the data opens.
         */
        String refID;
        /**
         * Every OobData that parseOobData returns holds OOB_REG or OOB_AUTH; UNKNOWN is only the
         * starting value.
         */
        AppSDK2.Operation operation = AppSDK2.Operation.UNKNOWN;
        /**
         * The server's URL the data names, or null.
         */
        String serverURL;
        /**
         * The whole unparsed string, which is handed to the client as its OOB data.
         */
        String data;
    }

    /**
     * Must be set before processOobData, which posts both requests through it.
     */
    private RestClient restClient;
    /**
     * When this is set, it or authenticationUrl overrides any server in the data. If only this is
     * set, authentication gets a null URL and fails.
     */
    private String registrationUrl;
    private String authenticationUrl;

    OOBRequestProcessor setRestClient(RestClient restClient) {
        this.restClient = restClient;
        return this;
    }

    OOBRequestProcessor setURLs(String registrationUrl, String authenticationUrl) {
        this.registrationUrl = registrationUrl;
        this.authenticationUrl = authenticationUrl;
        return this;
    }

    /**
     * @throws AppSDKException INVALID_QR when the data has no operation and reference, or names an
     *                         operation other than "r" and "a"
     */
    OobData parseOobData(String data) {
        // split drops trailing empty fields, so "a|" yields one field and is rejected. Empty or
        // null data also fails the length check.
        String[] fields = data == null ? new String[0] : data.split("\\|");
        if (fields.length < 2) {
            throw new AppSDKException(ResultType.INVALID_QR, "Invalid OOB data structure");
        }
        OobData oobData = new OobData();
        // Two fields read as OPERATION|REF_ID, and three or more shift by one to
        // SERVER_URL|OPERATION|REF_ID; fields after the third are ignored. Example: "srv|a|42"
        // gives server "srv", authentication and ref "42".
        int at = fields.length == 2 ? 0 : 1;
        oobData.serverURL = at == 1 ? fields[0] : null;
        oobData.refID = fields[at + 1];
        oobData.data = data;
        // Matching is case-sensitive, so "R" or "A" throws INVALID_QR.
        switch (fields[at]) {
            case "r":
                oobData.operation = AppSDK2.Operation.OOB_REG;
                break;
            case "a":
                oobData.operation = AppSDK2.Operation.OOB_AUTH;
                break;
            default:
                throw new AppSDKException(ResultType.INVALID_QR, "Not supported operation code in OOB data");
        }
        return oobData;
    }

    /**
     * Runs the operation with the server and answers the session and profile the server gives
     * for it.
     *
     * @param params {@link OobReceiver#OOB_EXTRAS_REMOTE} "true" computes the app info for the
     *               calling app; {@link OobReceiver#OOB_EXTRAS_OPTIONS} goes to the server as the
     *               requests' "options"
     * @throws AppSDKException with the client's or the server's result when either fails
     */
    @WorkerThread
    AuthenticationData processOobData(ActivityProxy ap, OobData oobData, HashMap<String, String> params) {
        boolean reg = oobData.operation == AppSDK2.Operation.OOB_REG;
        // Any configured registrationUrl puts the configured pair ahead of the data. Only when it
        // is null is the data's serverURL used, and that is null for two-field data.
        String url = registrationUrl != null ? (reg ? registrationUrl : authenticationUrl) : oobData.serverURL;
        if (url == null) {
            throw new AppSDKException(ResultType.FAILURE, "No server URL for the OOB data");
        }
        AppSDK2 appSDK2 = OobReceiver.instance().getAppSDK2();
        if (appSDK2 == null) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "No FIDO client set on the OobReceiver");
        }
        Logger.i(TAG, "Running " + oobData.operation + " for " + oobData.refID);
        // The remote flag is set only for the exact string "true".
        AppSDK2.RPData rpData = new AppSDK2.RPData().setCallerActivityProxy(ap)
                .setRemote(params != null && "true".equals(params.get(OobReceiver.OOB_EXTRAS_REMOTE)));
        rpData.OOBData = oobData.data;

        // First round: the client's init message goes to the server under the operation name. The
        // server's message is fed back to the client, and check stops at the first non-SUCCESS
        // status.
        JsonObject request = request(oobData.operation.name(), params);
        request.addProperty("message", check(appSDK2.initOperation(oobData.operation, rpData)).message);
        AppSDK2.ResponseData response = check(appSDK2.process(rpData, message(restClient.post(url, request))));

        // Second round, to the same URL: the client's response message, plus options again when
        // given.
        request = request("FINISH_" + oobData.operation.name(), params);
        request.addProperty("message", response.message);
        if (reg) {
            request.addProperty("regName", response.generateRegName());
        }
        JsonObject answer = restClient.post(url, request);
        if (answer.has("message")) {
            // The finish answer's message runs with a fresh RPData that holds only the proxy, so
            // neither the remote flag nor the OOB data is passed again. Only its status is used.
            check(appSDK2.process(new AppSDK2.RPData().setCallerActivityProxy(ap), message(answer)));
        }

        AuthenticationData data = new AuthenticationData();
        // additionalInfo comes from the first round's client response, not from the finish answer.
        data.additionalInfo = response.additionalData;
        data.sessionData = restClient.readSession(answer, null);
        if (answer.has("profileData")) {
            data.profileData = new HashMap<>();
            // Each profile value is read with getAsString, so a nested object as a value throws.
            for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject("profileData").entrySet()) {
                data.profileData.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return data;
    }

    /**
     * Runs the data on a worker thread and tells the listener the outcome; the activity proxy is
     * finished at the end.
     */
    @UiThread
    void processMessage(ActivityProxy activityProxy, String obocRequest, OobReceiver.ICompletionListener listener, HashMap<String, String> params) {
        // A new task is made for each message; it gets the raw data, the params, this processor
        // and the listener.
        new ProcessQRTask().setQrContent(obocRequest).setParams(params).setRequestProcessor(this)
                .setCompletionListener(listener).execute(activityProxy);
    }

    private static JsonObject request(String operation, HashMap<String, String> params) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        // The same options string goes into both requests of a run.
        if (params != null && params.get(OobReceiver.OOB_EXTRAS_OPTIONS) != null) {
            request.addProperty("options", params.get(OobReceiver.OOB_EXTRAS_OPTIONS));
        }
        return request;
    }

    private static String message(JsonObject answer) {
        // A missing message, or one that is an object or an array, is an invalid server answer. A
        // numeric primitive is read back as its string.
        if (!answer.has("message") || !answer.get("message").isJsonPrimitive()) {
            throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, "Answer has no message");
        }
        return answer.get("message").getAsString();
    }

    private static AppSDK2.ResponseData check(AppSDK2.ResponseData response) {
        if (response.status != ResultType.SUCCESS) {
            // The client's status, subsystem and additional data travel in the exception to
            // whoever catches it.
            throw new AppSDKException(response.status).setSubSystem(response.subSystem)
                    .setAdditionalData(response.additionalData);
        }
        return response;
    }
}
