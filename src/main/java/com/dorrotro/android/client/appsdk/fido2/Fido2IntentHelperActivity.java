/*
 * Runs one FIDO2 registration or authentication through the Google Play services FIDO2 API and
 * returns the outcome as a Gson-serialized Fido2Response plus a ResultType name. onCreate passes
 * the request extras to handleRequestIntent, which builds the options in startRegistration or
 * startAuthentication. For authentication, a transaction confirmation UI may first run on a
 * background thread. The PendingIntent from the API is launched with FIDO_REG_CODE or
 * FIDO_AUTH_CODE. onActivityResult then routes the returned bytes to the matching handler, which
 * fills the shared fido2Response field. Results are reported through finishWithResult, which hands
 * them to ActivityStarter and finishes the activity.
 */
package com.dorrotro.android.client.appsdk.fido2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.Extension;
import com.dorrotro.android.client.appsdk.ExtensionList;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.ITransactionUI;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TransactionUIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Fido2IntentHelperActivity extends Activity {

    /**
     * Request codes that OnFido2SuccessListener passes to startIntentSenderForResult;
     * onActivityResult matches them to pick the registration or authentication handler.
     */
    public static final int FIDO_REG_CODE = 0;
    public static final int FIDO_AUTH_CODE = 1;
    private static final String TAG = Fido2IntentHelperActivity.class.getSimpleName();
    /**
     * Created in handleRequestIntent once the request JSON is parsed, filled by a response handler
     * and serialized by finishWithResult. It is still null if the request fails before then, so
     * the response extra holds the JSON text null.
     */
    private Fido2Response fido2Response;


    /**
     * Any AppSDKException raised here, including those from startRegistration and
     * startAuthentication, ends the activity with that exception's result type.
     */
    private void handleRequestIntent() {
        Bundle data = getIntent().getExtras();
        try {
            Message.OperationID operationID;
            try {
                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name. A null extras bundle also throws
                // NullPointerException here, so all three cases become the bad-operation
                // PROTOCOL_ERROR.
                operationID = Message.OperationID.valueOf(data.getString("FIDO2_Operation"));
            } catch (IllegalArgumentException | NullPointerException e) {
                operationID = null;
            }
            if (operationID == null) {
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request intent: Bad operation");
            }
            String requestJson = data.getString("FIDO2_Request");
            if (requestJson == null) {
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request intent: Missing Fido2 request");
            }
            Fido2Request fido2Request = new Gson().fromJson(requestJson, Fido2Request.class);

            // The caller's names replace the server's only when the request already has an
            // options.user object. They are applied before startRegistration checks for both
            // values, so an override can supply one the server left out.
            String username = data.getString("FIDO2_UserName");
            String displayName = data.getString("FIDO2_DisplayName");
            if (username != null && fido2Request.options != null && fido2Request.options.user != null) {
                fido2Request.options.user.name = username;
                Logger.i(TAG, "FIDO2 replaced username with " + username);
            }
            if (displayName != null && fido2Request.options != null && fido2Request.options.user != null) {
                fido2Request.options.user.displayName = displayName;
                Logger.i(TAG, "FIDO2 replaced user display name with " + displayName);
            }


            // serverData is copied now so it is echoed back in every result reported from here on,
            // failures included.
            fido2Response = new Fido2Response();
            fido2Response.serverData = fido2Request.serverData;

            switch (operationID) {
                case INIT_AUTH:
                case INIT_OOB_AUTH:
                    // Missing options are reported by startAuthentication as PROTOCOL_ERROR.
                    JsonObject requestExtensions = fido2Request.options == null ? null : fido2Request.options.extensions;

                    // The confirmation screen runs only when the server sent txAuthSimple, the
                    // caller passed extensions, and dorrotro.showTransaction is present and not
                    // "false".
                    if (requestExtensions != null && requestExtensions.has("txAuthSimple") && data.containsKey("extensions")) {
                        // The extensions extra must be a JSON array string; it is parsed here only
                        // to look up dorrotro.showTransaction.
                        ExtensionList extensions = new ExtensionList(
                            JsonParser.parseString(
                                data.getString("extensions")
                            ).getAsJsonArray());

                        Extension showTransactionExt = extensions.getExtension("dorrotro.showTransaction");
                        if (showTransactionExt != null && !showTransactionExt.data.equals("false")) {
                            // openUI is called synchronously and returns the outcome, so the
                            // confirmation runs on a new thread. The break skips the direct
                            // startAuthentication call because that thread starts authentication
                            // itself on success.
                            ActivityProxy activityProxy = ActivityProxy.createFromActivity(this);
                            new Thread(() -> showTransactionAndContinue(activityProxy, requestExtensions, fido2Request)).start();
                            break;
                        }
                    }

                    startAuthentication(fido2Request);
                    break;
                case INIT_REG:
                case INIT_OOB_REG:
                    startRegistration(fido2Request);
                    break;
                default:
                    // Reached for any operation ID other than the four handled above.
                    throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Unsupported operation");
            }
        } catch (AppSDKException e) {
            Logger.e(TAG, "Problem processing FIDO2 operation", e);
            finishWithResult(e.getResultType());
        }
    }


    /**
     * Every binary field is encoded as unpadded, unwrapped base64url, so a 32-byte key handle
     * becomes a 43-character id with no trailing '='. id and rawId hold the same string, and
     * userHandle stays null when the authenticator returned none.
     */
    private void handleAuthenticationResponse(Intent i) {
        byte[] bytes = extractResponseBytes(i);

        AuthenticatorAssertionResponse response = AuthenticatorAssertionResponse.deserializeFromBytes(bytes);

        fido2Response.publicKeyCredential = new Fido2Response.PublicKeyCredential();
        fido2Response.publicKeyCredential.id = Base64.encodeToString(response.getKeyHandle(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.rawId = fido2Response.publicKeyCredential.id;
        fido2Response.publicKeyCredential.type = "public-key";
        fido2Response.publicKeyCredential.response = new Fido2Response.Response();
        fido2Response.publicKeyCredential.response.authenticatorData = Base64.encodeToString(response.getAuthenticatorData(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.response.signature = Base64.encodeToString(response.getSignature(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.response.clientDataJSON =Base64.encodeToString(response.getClientDataJSON(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.response.userHandle = response.getUserHandle() == null ? null : Base64.encodeToString(response.getUserHandle(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        finishWithResult(ResultType.SUCCESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // A cancel is reported as CANCELED whatever the request code and before the intent is
        // read, so a null intent is harmless here.
        if (resultCode == RESULT_CANCELED) {
            finishWithResult(ResultType.CANCELED);
        } else {
            try {
                switch (requestCode) {
                    case FIDO_REG_CODE:
                        handleRegistrationResponse(i);
                        break;
                    case FIDO_AUTH_CODE:
                        handleAuthenticationResponse(i);
                        break;
                }
            } catch (AppSDKException appSDKException) {
                Logger.e(TAG, "Problem processing FIDO2 operation", appSDKException);
                finishWithResult(appSDKException.getResultType());
            } catch (Exception e) {
                Logger.w(TAG, "Error processing response", e);
                finishWithResult(ResultType.FAILURE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // ActivityStarter's state for this intent decides what a creation does. New sends the
        // request, Started only reattaches this instance without sending the request again, and
        // Completed finishes without reporting anything.
        switch (ActivityStarter.getState(intent)) {
            case New:
                ActivityStarter.setActivity(this, intent);
                Logger.d(TAG, "Fido2IntentHelperActivity onCreate");
                // setActivity must come first, as finishWithResult rejects the New state, because
                // a bad request reaches finishWithResult synchronously from handleRequestIntent.
                handleRequestIntent();
                break;
            case Started:
                ActivityStarter.setActivity(this, intent);
                break;
            case Completed:
              Logger.e(TAG, "Activity had been recreated in Completed state and will be finished.");
              finish();
              break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Runs on every destroy, including the one that follows finish() in finishWithResult. That
        // second call records CANCELED only if ActivityStarter still reports Started.
        super.onDestroy();
        // We have to finish attached activity from here
        finishWithResult(ResultType.CANCELED);
    }

    /**
     * Shows the server's txAuthSimple text as plain text. A null outcome gives FAILURE, any other
     * non-SUCCESS outcome is mapped through ResultType.fromOutcome, and only SUCCESS continues to
     * startAuthentication. The proxy is finished afterwards on every path that does not throw, so
     * the screen closes whether or not authentication starts.
     */
    private void showTransactionAndContinue(ActivityProxy activityProxy, JsonObject requestExtensions, Fido2Request fido2Request) {
        try {
            ITransactionUI ui = TransactionUIFactory.getInstance().createTransactionUIInstance();
            HashMap<String, String> returnValues = new HashMap<>();
            // getAsString needs txAuthSimple to be a JSON primitive; its presence was checked
            // before this thread started.
            String txAuthSimple = requestExtensions.get("txAuthSimple").getAsString();
            Outcome outcome = ui.openUI(activityProxy, txAuthSimple, "text/plain", returnValues);
            if (outcome == null) {
                finishWithResult(ResultType.FAILURE);
            } else if (outcome != Outcome.SUCCESS) {
                finishWithResult(ResultType.fromOutcome(outcome));
            } else {
                //remove extensions field not to send it to authenticator
                fido2Request.options.extensions = null;
                // Errors thrown by startAuthentication here are caught below, so they also end the
                // activity with their result type.
                startAuthentication(fido2Request);
            }
        } catch (AppSDKException e) {
            finishWithResult(e.getResultType());
        }
        activityProxy.finish();
    }

    /**
     * Maps the server options onto PublicKeyCredentialCreationOptions, then asks the FIDO2 API for
     * a registration PendingIntent whose outcome arrives later through the two listeners. rp, user
     * id, name and display name, challenge and at least one pubKeyCredParams entry are required;
     * each absence throws PROTOCOL_ERROR.
     */
    private void startRegistration(Fido2Request request) {
        PublicKeyCredentialCreationOptions options;
        try {
            PublicKeyCredentialCreationOptions.Builder builder = new PublicKeyCredentialCreationOptions.Builder();

            if (request.options == null || request.options.rp == null)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options.rp is missing");

            builder.setRp(new PublicKeyCredentialRpEntity(request.options.rp.id, request.options.rp.name, null));

            if (request.options.user == null || request.options.user.id == null
                || request.options.user.name == null || request.options.user.displayName == null)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options.user data is missing");

            // The user id arrives base64url-encoded and is decoded to raw bytes; the user icon is
            // passed as null.
            builder.setUser(new PublicKeyCredentialUserEntity(Base64.decode(request.options.user.id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), request.options.user.name, null, request.options.user.displayName));


            if (request.options.challenge == null)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, challenge is missing");

            builder.setChallenge(Base64.decode(request.options.challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            // The timeout arrives in milliseconds and is 0.0 when the JSON omits it, in which case
            // none is set; 60000.0 becomes 60.0 seconds.
            if (request.options.timeout != 0.0)
                builder.setTimeoutSeconds(request.options.timeout / 1000);

            if (request.options.pubKeyCredParams == null || request.options.pubKeyCredParams.size() == 0)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options.pubKeyCredParams is missing");

            // Entries the PublicKeyCredentialParameters constructor rejects are logged and
            // skipped. One accepted and one rejected entry give a one-element list, and if all are
            // rejected an empty list is set.
            List<PublicKeyCredentialParameters> list = new ArrayList<>();
            for (Fido2Request.PubKeyCredParam param : request.options.pubKeyCredParams) {
                try {
                    list.add(new PublicKeyCredentialParameters(param.type, param.alg));
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "Algorithm with COSE value " + param.alg + " is not supported, ignore it");
                }
            }

            builder.setParameters(list);

            // The server's exclude list is passed on only when the fido2ExcludeCredentials config
            // value is true; otherwise registration proceeds without it.
            if (request.options.excludeCredentials != null && request.options.excludeCredentials.size() > 0) {
                boolean fido2ExcludeCredentials = AppSDKConfig.getInstance(this).get(AppSDKConfig.Key.fido2ExcludeCredentials).getAsBoolean();
                if (fido2ExcludeCredentials) {
                    List<PublicKeyCredentialDescriptor> excludeCredentialsList = new ArrayList<>();
                    for (Fido2Request.Credential descriptor : request.options.excludeCredentials) {
                        excludeCredentialsList.add(new PublicKeyCredentialDescriptor(descriptor.type, Base64.decode(descriptor.id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), parseTransports(descriptor.transports)));
                    }

                    builder.setExcludeList(excludeCredentialsList);
                }
            }

            // An unrecognised attestation string falls back to NONE through
            // getAttestationConveyancePreference instead of failing. Without the field, no
            // preference is set.
            if (request.options.attestation != null) {
                builder.setAttestationConveyancePreference(request.options.attestation == null ?
                        AttestationConveyancePreference.NONE:
                        getAttestationConveyancePreference(request.options.attestation));
            }

            // Only authenticatorAttachment is mapped. An unsupported value is logged and the
            // selection criteria are left out entirely.
            if (request.options.authenticatorSelection != null && request.options.authenticatorSelection.authenticatorAttachment != null) {
                try {
                    Attachment attachment = Attachment.fromString(request.options.authenticatorSelection.authenticatorAttachment);
                    AuthenticatorSelectionCriteria.Builder authenticatorSelection = new AuthenticatorSelectionCriteria.Builder();
                    authenticatorSelection.setAttachment(attachment);
                    builder.setAuthenticatorSelection(authenticatorSelection.build());
                } catch (Attachment.UnsupportedAttachmentException e) {
                    Logger.w(TAG, "Unsupported authenticatorAttachment value: " + request.options.authenticatorSelection.authenticatorAttachment);
                }
            }

            options = builder.build();
        } catch (AppSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new AppSDKException(ResultType.FAILURE, "Error making credential creation options", e);
        }
        Fido2ApiClient fido2ApiClient = Fido.getFido2ApiClient(this);
        Task<PendingIntent> registerPendingIntentTask = fido2ApiClient.getRegisterPendingIntent(options);
        registerPendingIntentTask.addOnSuccessListener(new OnFido2SuccessListener(FIDO_REG_CODE));
        registerPendingIntentTask.addOnFailureListener(new OnFido2FailureListener());
    }

    /**
     * Launches the API's PendingIntent with the request code this listener was created with, so
     * onActivityResult can route the result to the right handler; a launch failure ends with
     * FAILURE.
     */
    private class OnFido2SuccessListener implements OnSuccessListener<PendingIntent> {
        final int requestCode;

        OnFido2SuccessListener(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onSuccess(PendingIntent fido2PendingIntent) {
            Logger.d(TAG, "onSuccess: " + fido2PendingIntent);
            if (fido2PendingIntent != null) {
                try {
                    startIntentSenderForResult(fido2PendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Logger.w(TAG, "fido2PendingIntent failed.", e);
                    finishWithResult(ResultType.FAILURE);
                }
            }
        }
    }

    /**
     * Reports a failed getRegisterPendingIntent or getSignPendingIntent Task as FAILURE.
     */
    public class OnFido2FailureListener implements OnFailureListener
    {
        @Override
        public void onFailure(Exception e) {
            Logger.w(TAG, "FIDO Operation Failed", e);
            finishWithResult(ResultType.FAILURE);
        }
    }

    /**
     * Uses the same encoding as handleAuthenticationResponse, but a registration fills only
     * attestationObject and clientDataJSON; the other Response fields stay null.
     */
    private void handleRegistrationResponse(Intent i) {
        byte[] bytes = extractResponseBytes(i);
        AuthenticatorAttestationResponse response = AuthenticatorAttestationResponse.deserializeFromBytes(bytes);

        fido2Response.publicKeyCredential = new Fido2Response.PublicKeyCredential();
        fido2Response.publicKeyCredential.id = Base64.encodeToString(response.getKeyHandle(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.rawId = fido2Response.publicKeyCredential.id;
        fido2Response.publicKeyCredential.type = "public-key";
        fido2Response.publicKeyCredential.response = new Fido2Response.Response();
        fido2Response.publicKeyCredential.response.attestationObject = Base64.encodeToString(response.getAttestationObject(),Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        fido2Response.publicKeyCredential.response.clientDataJSON = Base64.encodeToString(response.getClientDataJSON(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        finishWithResult(ResultType.SUCCESS);
    }

    /**
     * Returns the raw response bytes or throws. An error extra is checked first and becomes an
     * AppSDKException whose result type comes from Fido2ErrorCodeHelper and whose message is the
     * error code name followed by the authenticator's message. A response extra holding null, or
     * neither extra, gives FAILURE.
     */
    private byte[] extractResponseBytes(Intent i) {
        Logger.d(TAG, "FIDO2 response is received");
        byte[] bytes;

        if (i.hasExtra("FIDO2_ERROR_EXTRA")) {
            AuthenticatorErrorResponse response = AuthenticatorErrorResponse.deserializeFromBytes(i.getByteArrayExtra("FIDO2_ERROR_EXTRA"));
            throw new AppSDKException(Fido2ErrorCodeHelper.getResultType(response.getErrorCode()), response.getErrorCode().name() + ": " + response.getErrorMessage());
        } else if (i.hasExtra("FIDO2_RESPONSE_EXTRA")) {
            bytes = i.getByteArrayExtra("FIDO2_RESPONSE_EXTRA");
            if (bytes != null) {
                return bytes;
            }
        }

        throw new AppSDKException(ResultType.FAILURE, "No response data");
    }

    /**
     * Mirrors startRegistration for sign-in. options and challenge are required, rpId is optional,
     * and the timeout follows the same milliseconds-to-seconds rule. FIDO_AUTH_CODE routes the
     * result to handleAuthenticationResponse.
     */
    private void startAuthentication(Fido2Request request) {
        PublicKeyCredentialRequestOptions options;
        try {
            PublicKeyCredentialRequestOptions.Builder builder = new PublicKeyCredentialRequestOptions.Builder();

            if (request.options == null)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, request.options is missing");

            if (request.options.rpId != null)
                builder.setRpId(request.options.rpId);

            if (request.options.challenge == null)
                throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Malformed request, challenge is missing");

            builder.setChallenge(Base64.decode(request.options.challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

            if (request.options.timeout != 0.0)
                builder.setTimeoutSeconds(request.options.timeout / 1000);

            // A missing or empty allowCredentials list is reported as USER_NOT_ENROLLED rather
            // than a protocol error, and no PendingIntent is requested.
            if (request.options.allowCredentials == null || request.options.allowCredentials.size() <= 0)
                throw new AppSDKException(ResultType.USER_NOT_ENROLLED, "The allowed credentials list is empty");

            List<PublicKeyCredentialDescriptor> allowCredentialsList = new ArrayList<>();
            // Each credential id is decoded from base64url; transport names that cannot be parsed
            // are dropped by parseTransports.
            for (Fido2Request.Credential descriptor : request.options.allowCredentials) {
                allowCredentialsList.add(new PublicKeyCredentialDescriptor(descriptor.type, Base64.decode(descriptor.id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), parseTransports(descriptor.transports)));
            }

            builder.setAllowList(allowCredentialsList);

            options = builder.build();
        } catch (AppSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new AppSDKException(ResultType.FAILURE, "Error making credential request options", e);
        }
        Fido2ApiClient fido2ApiClient = Fido.getFido2ApiClient(this);
        Task<PendingIntent> signPendingIntentTask = fido2ApiClient.getSignPendingIntent(options);
        signPendingIntentTask.addOnSuccessListener(new OnFido2SuccessListener(FIDO_AUTH_CODE));
        signPendingIntentTask.addOnFailureListener(new OnFido2FailureListener());
    }

    /**
     * Stores the result intent through ActivityStarter only in the Started state. It throws
     * IllegalStateException in the New state and finishes in every other state.
     */
    private void finishWithResult(ResultType resultType) {
        Intent intent = new Intent();
        intent.putExtra("FIDO2_Response", new Gson().toJson(fido2Response));
        intent.putExtra("FIDO2_Status", resultType.name());
        if(ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started) {
            ActivityStarter.setResult(getIntent(), intent);
        }
        else if(ActivityStarter.getState(getIntent()) == ActivityStarter.State.New) {
            throw new IllegalStateException("Illegal AsctivityStarter state, should call AsctivityStarter.setActivity first");
        }
        finish();
    }

    /**
     * A null string, or any string that fromString rejects, gives NONE.
     */
    private AttestationConveyancePreference getAttestationConveyancePreference(String attestation) {
        if (attestation == null)
            return AttestationConveyancePreference.NONE;
        try {
            return AttestationConveyancePreference.fromString(attestation);
        } catch (AttestationConveyancePreference.UnsupportedAttestationConveyancePreferenceException e) {
            return AttestationConveyancePreference.NONE;
        }
    }

    /**
     * Logs and skips names that Transport.fromString rejects. It returns null, not an empty list,
     * for a null or empty input or when no name is accepted, so the descriptor carries no
     * transport hint; a list holding only an unrecognised name yields null.
     */
    private List<Transport> parseTransports(List<String> jsonList) {
        List<Transport> transports = null;
        if (jsonList != null && jsonList.size() > 0) {
            List<Transport> list = new ArrayList<>();
            for (String t : jsonList) {
                try {
                    list.add(Transport.fromString(t));
                } catch (Transport.UnsupportedTransportException e) {
                    Logger.w(TAG, t + " Authenticator transport type is not supported");
                }
            }
            if (list.size() > 0) {
                transports = list;
            }
        }
        return transports;
    }
}
