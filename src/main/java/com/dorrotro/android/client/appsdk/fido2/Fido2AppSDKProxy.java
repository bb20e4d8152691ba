/*
 * Runs FIDO2 operations for a local client through a Play services FIDO2 client and a helper
 * Activity, returning results in a FidoOut. process either answers a policy-only query by listing
 * which authenticator kinds the request allows, or applies an optional authenticator-attachment
 * filter from an extension and forwards the request to Fido2IntentHelperActivity, copying back its
 * response and status. init sets isInitialized only after the base init succeeds, and process
 * calls assertState before any work. hasPlatformAuthenticator blocks the caller on a semaphore
 * until an asynchronous availability check reports back. Each process call is timed through the
 * shared Tabulator.
 */
package com.dorrotro.android.client.appsdk.fido2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.appsdk.common.TryFidoUiFactory;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.metrics.Tabulator;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

public class Fido2AppSDKProxy extends AppSdkBase {

    private final String logTag = Fido2AppSDKProxy.class.getSimpleName();
    private final Tabulator tabulator = Tabulator.getInstance();

    /**
     * Only LOCAL_CLIENT is accepted; any other location throws, so no instance ever holds another
     * location.
     */
    public Fido2AppSDKProxy(final IAppSDK.ClientLocation clientLocation) throws ClassNotFoundException {
        switch (clientLocation){
            case LOCAL_CLIENT:
                this.mClientLocation = clientLocation;
                break;
            default:
                throw new ClassNotFoundException("Unsupported location:" + clientLocation);
        }
    }

    /**
     * Returns the "authenticatorAttachment" string from the JSON data of the filter extension, or
     * null when there are no extensions, no such extension, or its data is null or empty;
     * malformed JSON surfaces as JsonParseException, which both callers catch.
     */
    private String getAuthenticatorAttachment(final FidoIn in) {
        final IExtensionList extensions = in.extensions;
        if (extensions == null) {
            return null;
        }

        final IExtension extension = extensions.getExtension("dorrotro.webauthnAuthenticatorFilter");
        if (extension == null || extension.getData() == null || extension.getData().isEmpty()) {
            return null;
        }

        return JsonParser.parseString(extension.getData()).getAsJsonObject().get("authenticatorAttachment").getAsString();
    }

    /**
     * Makes the request's authenticatorSelection.authenticatorAttachment match the filter: with
     * filter "platform", a request already naming "platform" is left untouched, one naming
     * "cross-platform" throws NO_MATCH, and one naming none gets "platform" written in and
     * in.fidoRequest re-serialized.
     */
    private void applyAuthenticatorFilter(final FidoIn in) {
        final String authenticatorAttachment;
        // Unparsable filter data is logged and filtering is skipped rather than failing the whole
        // operation.
        try {
            authenticatorAttachment = getAuthenticatorAttachment(in);
        } catch (JsonParseException e) {
            Logger.w(logTag, "Failed to parse Filterchain extension data no filtration will be performed");
            return;
        }
        if (authenticatorAttachment == null) {
            return;
        }

        final Fido2Request fido2Request = new Gson().fromJson(in.fidoRequest, Fido2Request.class);
        if (fido2Request.options == null) {
            throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options is missing");
        }
        final Fido2Request.AuthenticatorSelectionCriteria authenticatorSelection = fido2Request.options.authenticatorSelection;

        if ((authenticatorSelection != null) && (authenticatorSelection.authenticatorAttachment != null)) {
            if (authenticatorSelection.authenticatorAttachment.equals(authenticatorAttachment)) {
                return;
            } else {
                throw new AppSDKException(ResultType.NO_MATCH, "AuthenticatorAttachments are not match!");
            }
        }

        // The selection object is created only when absent, so its other fields survive when it
        // already exists.
        if (fido2Request.options.authenticatorSelection == null) {
            fido2Request.options.authenticatorSelection = new Fido2Request.AuthenticatorSelectionCriteria();
        }

        fido2Request.options.authenticatorSelection.authenticatorAttachment = authenticatorAttachment;

        in.fidoRequest = new Gson().toJson(fido2Request);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.FIDO2;
    }

    /**
     * Written by a Task listener and read by the waiting thread; the semaphore release and acquire
     * make these writes visible to the reader.
     */
    private static class PlatformAuthenticatorStatus {
        Boolean available;
        Exception error;
    }

    /**
     * Starts with zero permits, so acquire blocks until exactly one listener releases. The
     * listeners are registered without an executor, so the Task delivers them on the main thread;
     * calling this from that thread would block forever.
     */
    @Override
    public boolean hasPlatformAuthenticator(final ActivityProxy activityProxy) {
        final Semaphore semaphore = new Semaphore(0, true);

        final PlatformAuthenticatorStatus status = new PlatformAuthenticatorStatus();

        // The client is created with an Activity and handed back through activityProxy.onResult,
        // which resolveFido2Client calls.
        final Fido2ApiClient fido2ApiClient = (Fido2ApiClient) activityProxy.executeInActivity(activity -> resolveFido2Client(activityProxy, activity));

        fido2ApiClient.isUserVerifyingPlatformAuthenticatorAvailable()
            .addOnSuccessListener(r -> setAvailability(status, semaphore, r))
            .addOnFailureListener(e -> setError(status, semaphore, e));

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new AppSDKException(ResultType.FAILURE, e);
        }

        // An error from the check is rethrown as FAILURE; otherwise the Boolean from the success
        // listener is unboxed and returned.
        if (status.error != null) {
            throw new AppSDKException(ResultType.FAILURE, status.error);
        }

        return status.available;
    }

    private static void resolveFido2Client(final ActivityProxy activityProxy, final Activity activity) {
        activityProxy.onResult(Fido.getFido2ApiClient(activity));
    }

    private static void setAvailability(final PlatformAuthenticatorStatus status, final Semaphore semaphore,
                                        final Boolean isVerifyingPlatformAuthenticatorAvailable) {
        status.available = isVerifyingPlatformAuthenticatorAvailable;
        semaphore.release();
    }

    private static void setError(final PlatformAuthenticatorStatus status, final Semaphore semaphore, final Exception error) {
        status.error = error;
        semaphore.release();
    }

    /**
     * A failed base init is logged and returned unchanged, leaving isInitialized untouched.
     */
    @Override
    public ResultType init(final Context context) {
        final ResultType result = super.init(context);
        if (result != ResultType.SUCCESS) {
            Logger.e(logTag, "AppSDKBase init failed with error: " + result.toString());
            return result;
        }

        switch (mClientLocation){
            case LOCAL_CLIENT:
                Logger.i(logTag, "Using Local client.");
                isInitialized = true;
                return ResultType.SUCCESS;
            default:
                throw new InvalidParameterException("Unsupported location:" + mClientLocation);
        }
    }

    @Override
    public FidoOut process (final FidoIn in) {
        tabulator.startTimer(logTag + ":process");
        try {
            assertState();

            FidoOut out = new FidoOut();
            out.subSystem = AppSDKException.SubSystem.FIDO2;

            // Enum.valueOf throws for a null or unknown intent name; known operations not listed
            // below fall to PROTOCOL_ERROR.
            switch (Message.OperationID.valueOf(in.uafIntent)) {
                case INIT_REG:
                case INIT_AUTH:
                case INIT_OOB_REG:
                case INIT_OOB_AUTH:
                    // Policy-only queries show no UI and start no Activity. Attachment "platform"
                    // yields only the platform entry, "cross-platform" only the security-key
                    // entry, and anything else both. A request that parses to null leaves
                    // responseParams unset, though the status is still SUCCESS.
                    if (in.checkPolicyOnly) {
                        out.fidoStatus = ResultType.SUCCESS;
                        final Fido2Request fido2Request = new Gson().fromJson(in.fidoRequest, Fido2Request.class);
                        final JsonArray response = new JsonArray();
                        final JsonArray allCredentialIds = new JsonArray();

                        if (fido2Request != null) {
                            if (fido2Request.options == null) {
                                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options is missing");
                            }

                            final String selectedAuthenticator;
                            if ((fido2Request.options.authenticatorSelection != null) && (fido2Request.options.authenticatorSelection.authenticatorAttachment != null)) {
                                selectedAuthenticator = fido2Request.options.authenticatorSelection.authenticatorAttachment;
                            } else {
                                // The empty string lets both equals checks below run without null
                                // checks and lets both entries through.
                                selectedAuthenticator = "";
                            }

                            if (!selectedAuthenticator.equals(Fido2Constants.CROSS_PLATFORM)) {
                                JsonObject platformAuthenticator = new JsonObject();
                                platformAuthenticator.addProperty(Fido2Constants.KEY_DESCRIPTION, Fido2Constants.PLATFORM_DESCRIPTION);
                                platformAuthenticator.addProperty(Fido2Constants.KEY_IS_ALLOWED, true);
                                platformAuthenticator.addProperty(Fido2Constants.KEY_AUTHENTICATOR_ATTACHMENT, Fido2Constants.PLATFORM);

                                // The same array object is attached here and, below, at the top
                                // level, so both places list the same IDs.
                                if (fido2Request.options.excludeCredentials != null) {
                                    for (Fido2Request.Credential credential : fido2Request.options.excludeCredentials) {
                                        allCredentialIds.add(credential.id);
                                    }

                                    platformAuthenticator.add(Fido2Constants.KEY_CREDENTIAL_IDS, allCredentialIds);
                                }

                                response.add(platformAuthenticator);
                            }

                            if (!selectedAuthenticator.equals(Fido2Constants.PLATFORM)) {
                                JsonObject crossPlatformAuthenticator = new JsonObject();
                                crossPlatformAuthenticator.addProperty(Fido2Constants.KEY_DESCRIPTION, Fido2Constants.CROSS_PLATFORM_DESCRIPTION);
                                crossPlatformAuthenticator.addProperty(Fido2Constants.KEY_IS_ALLOWED, true);
                                crossPlatformAuthenticator.addProperty(Fido2Constants.KEY_AUTHENTICATOR_ATTACHMENT, Fido2Constants.CROSS_PLATFORM);
                                response.add(crossPlatformAuthenticator);
                            }

                            // The result has the shape {"fido2CredentialIds": [...],
                            // "authenticators": [...]}, with the ID list present only when
                            // excludeCredentials is present.
                            final JsonObject resultJson = new JsonObject();
                            if (fido2Request.options.excludeCredentials != null) {
                                // The platform entry may already have filled the shared array.
                                if (allCredentialIds.size() == 0) {
                                    for (Fido2Request.Credential credential : fido2Request.options.excludeCredentials) {
                                        allCredentialIds.add(credential.id);
                                    }
                                }

                                resultJson.add(Fido2Constants.KEY_FIDO2_CREDENTIAL_IDS, allCredentialIds);
                            }

                            resultJson.add(Fido2Constants.KEY_AUTHENTICATORS, response);

                            out.responseParams = resultJson.toString();
                        }

                        break;
                    }
                    // Authentication without a registration on this device first asks the user
                    // through the try-FIDO UI; declining returns CANCELED before the filter runs
                    // or the helper starts, and the finally block still stops the timer.
                    if (Message.OperationID.INIT_AUTH.equals(Message.OperationID.valueOf(in.uafIntent)) && !in.regUsedOnThisDevice) {
                        final boolean proceed = TryFidoUiFactory.getInstance().createTryFidoUiInstance()
                                .openUI(in.getCallerActivityProxy());
                        if (!proceed) {
                            out.fidoStatus = ResultType.CANCELED;
                            return out;
                        }
                    }

                    final Intent request = new Intent();

                    // Must run before the request is copied into the Intent so the helper receives
                    // the filtered request; it can throw NO_MATCH or PROTOCOL_ERROR.
                    applyAuthenticatorFilter(in);

                    request.putExtra(Fido2Constants.RequestParam.FIDO2_Request.name(), in.fidoRequest);
                    request.putExtra(Fido2Constants.RequestParam.FIDO2_Operation.name(), in.uafIntent);

                    if (in.userDisplayName != null) {
                        request.putExtra(Fido2Constants.RequestParam.FIDO2_DisplayName.name(), in.userDisplayName);
                    }

                    if (in.userName != null) {
                        request.putExtra(Fido2Constants.RequestParam.FIDO2_UserName.name(), in.userName);
                    }

                    if (in.extensions != null) {
                        request.putExtra(Fido2Constants.KEY_EXTENSIONS, new Gson().toJson(in.extensions.getExtensions()));
                    }

                    Logger.i(logTag, "process: " + request.getExtras());

                    in.getCallerActivityProxy().setIntentClass(request, Fido2IntentHelperActivity.class);
                    // The proxy returns the result Intent here; a null result leaves fidoResponse
                    // and fidoStatus unset.
                    final Intent response = (Intent) in.getCallerActivityProxy().startActivityForResult(request, null, 0);

                    if (response != null) {
                        out.fidoResponse = response.getStringExtra(Fido2Constants.ResponseParam.FIDO2_Response.name());
                        out.fidoStatus = ResultType.valueOf(response.getStringExtra(Fido2Constants.ResponseParam.FIDO2_Status.name()));
                    }

                    // Runs whether or not a result arrived.
                    in.finishActivity();

                    break;
                // Listing and deletion do nothing here and report SUCCESS.
                case LIST_REG:
                case DELETE_REG:
                    out.fidoStatus = ResultType.SUCCESS;
                    break;
                default:
                    out.fidoStatus = ResultType.PROTOCOL_ERROR;
            }

            // Every path that reaches this point sets the flag, including policy-only and list or
            // delete; a filter of "cross-platform" gives false, while "platform" or no filter
            // gives true.
            String authenticatorAttachment;
            try {
                authenticatorAttachment = getAuthenticatorAttachment(in);
            } catch (JsonParseException e) {
                // Unparsable filter data was already tolerated by applyAuthenticatorFilter.
                authenticatorAttachment = null;
            }
            // With no filter extension or unparsable filter data, the authenticator is treated as
            // platform.
            out.isPlatformAuthenticator = authenticatorAttachment == null || authenticatorAttachment.equals("platform");

            return out;
        } finally {
            // Ends the timer on normal return, early return and exceptions alike.
            tabulator.endTimer(logTag + ":process");
        }
    }
}
