// Stand-in for Google Play services' FIDO2 screen: a software platform authenticator with EC P-256 keys, "none" attestation and ES256 signatures.
package com.google.android.gms.fido.fido2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The user's part is one dialog: Continue verifies the user and runs the request; Cancel answers
 * NOT_ALLOWED_ERR, as Play services does when the user declines; Back closes the screen with
 * RESULT_CANCELED. A request with a timeout left unanswered that long answers TIMEOUT_ERR.
 * Refused at once, without asking: no ES256 among the parameters (NOT_SUPPORTED_ERR), an excluded
 * credential already here (INVALID_STATE_ERR), no allowed credential here (NOT_ALLOWED_ERR).
 * The same authenticator answers platform and cross-platform requests.
 * Credentials stay on the device, in the SharedPreferences file fido2_standin_credentials: one JSON
 * entry per credential id with rp id, user handle, PKCS#8 private key and signature counter.
 * clientDataJSON's origin is android:apk-key-hash:(SHA-256 of the app's signing certificate), as
 * Play services gives apps, or https://(rp id) when the app has no signing certificate (Robolectric).
 */
public class AuthenticatorActivity extends Activity {
    private static final String EXTRA_REQUEST = "fido2.standin.request";
    private static final String STORE = "fido2_standin_credentials";
    private static final int ES256 = -7;
    private static final int FLAG_UP = 0x01;
    private static final int FLAG_UV = 0x04;
    private static final int FLAG_AT = 0x40;
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    // Options objects stay in this process; the PendingIntent carries only their key.
    private static final Map<Integer, Object> requests = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    private static class Credential {
        String rpId;
        String userHandle;
        String privateKey;
        long counter;
    }

    private static class Refusal extends Exception {
        final ErrorCode code;

        Refusal(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Ceremony {
        byte[] run() throws GeneralSecurityException, IOException;
    }

    static PendingIntent pendingIntent(Activity activity, Object options) {
        int id = nextId.getAndIncrement();
        requests.put(id, options);
        Intent intent = new Intent(activity, AuthenticatorActivity.class).putExtra(EXTRA_REQUEST, id);
        return PendingIntent.getActivity(activity, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A request lives only in this process's map, so after process death the screen finds
        // nothing and closes as cancelled; with Play services the pending request does not depend
        // on the app's process.
        Object request = requests.remove(getIntent().getIntExtra(EXTRA_REQUEST, 0));
        if (request == null) {
            finish(); // recreated after its request was taken: RESULT_CANCELED
            return;
        }
        try {
            String rpId;
            Double timeoutSeconds;
            Ceremony ceremony;
            if (request instanceof PublicKeyCredentialCreationOptions) {
                PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request;
                // Nothing checks that the app may act for this rp id; Play services refuses an rp
                // id that is not linked to the app through Digital Asset Links.
                rpId = options.getRp().getId();
                timeoutSeconds = options.getTimeoutSeconds();
                checkRegistration(options);
                ceremony = () -> register(options);
            } else {
                PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) request;
                byte[] id = findAllowed(options);
                Credential credential = load(id);
                rpId = credential.rpId;
                timeoutSeconds = options.getTimeoutSeconds();
                ceremony = () -> sign(options, id, credential);
            }
            dialog = new AlertDialog.Builder(this)
                    .setTitle("Verify it's you")
                    .setMessage("Use your screen lock to continue to " + rpId)
                    .setPositiveButton("Continue", (d, which) -> answer(ceremony))
                    .setNegativeButton("Cancel", (d, which) -> answerError(ErrorCode.NOT_ALLOWED_ERR, "The user declined"))
                    .setOnCancelListener(d -> close(RESULT_CANCELED, null))
                    .show();
            if (timeoutSeconds != null) {
                handler.postDelayed(() -> answerError(ErrorCode.TIMEOUT_ERR, "The request timed out"),
                        (long) (timeoutSeconds * 1000));
            }
        } catch (Refusal refusal) {
            answerError(refusal.code, refusal.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void checkRegistration(PublicKeyCredentialCreationOptions options) throws Refusal {
        boolean es256 = false;
        for (PublicKeyCredentialParameters parameters : options.getParameters()) {
            es256 |= parameters.getAlgorithmIdAsInteger() == ES256;
        }
        if (!es256) {
            throw new Refusal(ErrorCode.NOT_SUPPORTED_ERR, "No supported algorithm requested");
        }
        if (options.getExcludeList() != null) {
            for (PublicKeyCredentialDescriptor excluded : options.getExcludeList()) {
                Credential credential = load(excluded.getId());
                if (credential != null && credential.rpId.equals(options.getRp().getId())) {
                    throw new Refusal(ErrorCode.INVALID_STATE_ERR, "An excluded credential is already registered");
                }
            }
        }
    }

    private byte[] findAllowed(PublicKeyCredentialRequestOptions options) throws Refusal {
        if (options.getAllowList() != null) {
            for (PublicKeyCredentialDescriptor allowed : options.getAllowList()) {
                Credential credential = load(allowed.getId());
                if (credential != null && (options.getRpId() == null || options.getRpId().equals(credential.rpId))) {
                    return allowed.getId();
                }
            }
        }
        throw new Refusal(ErrorCode.NOT_ALLOWED_ERR, "No allowed credential on this device");
    }

    private byte[] register(PublicKeyCredentialCreationOptions options) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] id = new byte[32];
        new SecureRandom().nextBytes(id);
        String rpId = options.getRp().getId();

        // attested credential data: AAGUID (zeros with "none"), id length, id, COSE public key
        byte[] cose = coseKey((ECPublicKey) pair.getPublic());
        byte[] attested = ByteBuffer.allocate(18 + id.length + cose.length)
                .put(new byte[16]).putShort((short) id.length).put(id).put(cose).array();
        // UV is set on Continue alone, here and in sign, with no screen lock asked for; Play
        // services has the user unlock before it creates or uses a credential.
        byte[] authData = authenticatorData(rpId, FLAG_UP | FLAG_UV | FLAG_AT, 0, attested);

        Credential credential = new Credential();
        credential.rpId = rpId;
        credential.userHandle = Base64.encodeToString(options.getUser().getId(), B64);
        credential.privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), B64);
        store(id, credential);
        return new AuthenticatorAttestationResponse(id, clientData("webauthn.create", options.getChallenge(), rpId),
                attestationObject(authData)).serializeToBytes();
    }

    private byte[] sign(PublicKeyCredentialRequestOptions options, byte[] id, Credential credential)
            throws GeneralSecurityException {
        credential.counter++;
        store(id, credential);
        byte[] authData = authenticatorData(credential.rpId, FLAG_UP | FLAG_UV, credential.counter, new byte[0]);
        byte[] clientData = clientData("webauthn.get", options.getChallenge(), credential.rpId);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(credential.privateKey, B64))));
        signature.update(authData);
        signature.update(sha256(clientData));
        return new AuthenticatorAssertionResponse(id, clientData, authData, signature.sign(),
                Base64.decode(credential.userHandle, B64)).serializeToBytes();
    }

    private void answer(Ceremony ceremony) {
        try {
            close(RESULT_OK, new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, ceremony.run()));
        } catch (GeneralSecurityException | IOException e) {
            answerError(ErrorCode.UNKNOWN_ERR, e.toString());
        }
    }

    private void answerError(ErrorCode code, String message) {
        close(RESULT_OK, new Intent().putExtra(Fido.FIDO2_KEY_ERROR_EXTRA,
                new AuthenticatorErrorResponse(code, message).serializeToBytes()));
    }

    private void close(int resultCode, Intent data) {
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        setResult(resultCode, data);
        finish();
    }

    private Credential load(byte[] id) {
        String json = getSharedPreferences(STORE, MODE_PRIVATE).getString(Base64.encodeToString(id, B64), null);
        return json == null ? null : new Gson().fromJson(json, Credential.class);
    }

    private void store(byte[] id, Credential credential) {
        SharedPreferences.Editor editor = getSharedPreferences(STORE, MODE_PRIVATE).edit();
        editor.putString(Base64.encodeToString(id, B64), new Gson().toJson(credential)).commit();
    }

    private byte[] clientData(String type, byte[] challenge, String rpId) {
        JsonObject clientData = new JsonObject();
        clientData.addProperty("type", type);
        clientData.addProperty("challenge", Base64.encodeToString(challenge, B64));
        clientData.addProperty("origin", origin(rpId));
        return clientData.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String origin(String rpId) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo != null && info.signingInfo.getApkContentsSigners().length > 0) {
                return "android:apk-key-hash:" + Base64.encodeToString(sha256(info.signingInfo.getApkContentsSigners()[0].toByteArray()), B64);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall through to the rp's web origin
        }
        return "https://" + rpId;
    }

    /** rpIdHash, flags, big-endian signature counter, then the attested credential data if any. */
    private static byte[] authenticatorData(String rpId, int flags, long counter, byte[] attested) {
        return ByteBuffer.allocate(37 + attested.length).put(sha256(rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) flags).putInt((int) counter).put(attested).array();
    }

    /** COSE_Key of an EC2 P-256 key for ES256, canonical CBOR: {1: 2, 3: -7, -1: 1, -2: x, -3: y}. */
    private static byte[] coseKey(ECPublicKey key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CBORGenerator cbor = new CBORFactory().createGenerator(out)) {
            cbor.writeStartObject(key, 5);
            cbor.writeFieldId(1);
            cbor.writeNumber(2);
            cbor.writeFieldId(3);
            cbor.writeNumber(ES256);
            cbor.writeFieldId(-1);
            cbor.writeNumber(1);
            cbor.writeFieldId(-2);
            cbor.writeBinary(coordinate(key.getW().getAffineX()));
            cbor.writeFieldId(-3);
            cbor.writeBinary(coordinate(key.getW().getAffineY()));
            cbor.writeEndObject();
        }
        return out.toByteArray();
    }

    /** {"fmt": "none", "attStmt": {}, "authData": authData}, keys in canonical CBOR order. */
    private static byte[] attestationObject(byte[] authData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CBORGenerator cbor = new CBORFactory().createGenerator(out)) {
            cbor.writeStartObject(authData, 3);
            // Always "none", whatever attestation conveyance preference was asked for; Play
            // services can return a signed attestation statement when direct attestation is
            // requested.
            cbor.writeStringField("fmt", "none");
            cbor.writeFieldName("attStmt");
            cbor.writeStartObject(null, 0);
            cbor.writeEndObject();
            cbor.writeBinaryField("authData", authData);
            cbor.writeEndObject();
        }
        return out.toByteArray();
    }

    /** A P-256 coordinate as exactly 32 unsigned big-endian bytes. */
    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, fixed, 32 - length, length);
        return fixed;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
