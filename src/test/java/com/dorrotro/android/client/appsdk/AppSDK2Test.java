/*
 * Robolectric tests of AppSDK2 run against a RecordingProxy, a protocol client that records each
 * FidoIn it gets and answers every request with success and a UAF discovery result. Helpers build
 * an AppSDK2 around one proxy, run blocking calls on a worker thread, and convert messages to and
 * from URL-safe Base64 JSON, the form AppSDK2 exchanges. Each test checks one rule: the device id
 * override, the fields of an init message, OOB data formats, rejected incoming messages,
 * multi-message deletion, local deregistration and the ResultType mappings.
 */
package com.dorrotro.android.client.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Charsets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AppSDK2Test {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A protocol client that records its requests and answers discovery. */
    static class RecordingProxy extends AppSdkBase {
        final ProtocolType type;
        final List<FidoIn> requests = new ArrayList<>();

        RecordingProxy(ProtocolType type) {
            this.type = type;
        }

        @Override
        public ProtocolType getProtocolType() {
            return type;
        }

        @Override
        public FidoOut process(FidoIn in) {
            requests.add(in);
            FidoOut out = new FidoOut();
            out.fidoStatus = ResultType.SUCCESS;
            // Every request gets the same discovery answer naming UAF 1.0, whatever the request
            // was.
            out.discoveryData = "{\"supportedUAFVersions\":[{\"major\":1,\"minor\":0}]}";
            return out;
        }
    }

    /**
     * Runs the call on a new single-thread executor and waits for it, so a failure comes back
     * wrapped in ExecutionException; used for the calls that exchange messages with the proxy.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private AppSDK2 sdk(RecordingProxy proxy) {
        return new AppSDK2(context).addAppSDK(proxy);
    }

    private static JsonObject decode(String message) {
        // URL-safe Base64 of UTF-8 JSON, decoded into the object the assertions inspect.
        return JsonParser.parseString(new String(Base64.decode(message, Base64.URL_SAFE), Charsets.utf8Charset)).getAsJsonObject();
    }

    private static String encode(String json) {
        // NO_WRAP keeps the encoded message on one line with no line breaks added.
        return Base64.encodeToString(json.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void customDeviceIdWinsOverTheStoredOne() {
        AppSDK2 sdk = new AppSDK2(context);
        // Clearing the custom id first makes stored the id the SDK falls back to; the last step
        // checks that null restores it.
        sdk.setDeviceId(null);
        String stored = sdk.getDeviceId();
        assertEquals(stored, sdk.getDeviceId());
        sdk.setDeviceId("custom-id");
        assertEquals("custom-id", sdk.getDeviceId());
        sdk.setDeviceId(null);
        assertEquals(stored, sdk.getDeviceId());
    }

    @Test
    public void initMessageHoldsOnlyExposedFields() throws Exception {
        AppSDK2.ResponseData response = offMain(() -> sdk(new RecordingProxy(ProtocolType.FIDO2))
                .initOperation(AppSDK2.Operation.REG, new AppSDK2.RPData()));
        assertEquals(ResultType.SUCCESS, response.status);
        JsonObject message = decode(response.message);
        assertEquals("1.0", message.get("version").getAsString());
        // The only protocol offered is the proxy's FIDO2 one, listed as fido2_1.0.
        assertEquals("fido2_1.0", message.getAsJsonObject("sdk").getAsJsonArray("protocols").get(0)
                .getAsJsonObject().get("protocolVersion").getAsString());
        assertTrue(message.getAsJsonObject("device").has("id"));
        assertFalse(message.has("regUsedOnThisDevice"));
    }

    @Test
    public void initWithoutProtocolsIsNotInstalled() throws Exception {
        // A proxy whose type is BOTH leaves AUTH with no protocol to offer, so the result is
        // NOT_INSTALLED and no message is built.
        AppSDK2.ResponseData response = offMain(() -> sdk(new RecordingProxy(ProtocolType.BOTH))
                .initOperation(AppSDK2.Operation.AUTH, new AppSDK2.RPData()));
        assertEquals(ResultType.NOT_INSTALLED, response.status);
        assertNull(response.message);
    }

    @Test
    public void oobDataMustFitTheOperation() throws Exception {
        AppSDK2 sdk = sdk(new RecordingProxy(ProtocolType.FIDO2));
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        // These argument checks throw on the test thread: OOB_REG needs OOBData, REG refuses it,
        // and OOB_AUTH refuses the two-part form.
        assertThrows(IllegalArgumentException.class, () -> sdk.initOperation(AppSDK2.Operation.OOB_REG, rpData));
        rpData.OOBData = "r|ref";
        assertThrows(IllegalArgumentException.class, () -> sdk.initOperation(AppSDK2.Operation.REG, rpData));
        assertThrows(IllegalArgumentException.class, () -> sdk.initOperation(AppSDK2.Operation.OOB_AUTH, rpData));
        // The three-part form is accepted for OOB_AUTH and passed through unchanged as oobData.
        rpData.OOBData = "url|a|ref";
        assertEquals(ResultType.SUCCESS, offMain(() -> sdk.initOperation(AppSDK2.Operation.OOB_AUTH, rpData)).status);
        assertEquals("url|a|ref", decode(offMain(() -> sdk.initOperation(AppSDK2.Operation.OOB_AUTH, rpData)).message)
                .get("oobData").getAsString());
        // Well-formed but unusable data returns SERVER_ERROR instead of throwing: an empty
        // reference, or a first field other than r.
        rpData.OOBData = "r|";
        assertEquals(ResultType.SERVER_ERROR, sdk.initOperation(AppSDK2.Operation.OOB_REG, rpData).status);
        rpData.OOBData = "x|ref";
        assertEquals(ResultType.SERVER_ERROR, sdk.initOperation(AppSDK2.Operation.OOB_REG, rpData).status);
    }

    @Test
    public void processRejectsMissingAndIncompatibleMessages() throws Exception {
        AppSDK2 sdk = sdk(new RecordingProxy(ProtocolType.FIDO2));
        // Both a missing message, given as the string undefined, and an empty one are rejected as
        // INVALID_SERVER_RESPONSE.
        assertEquals(ResultType.INVALID_SERVER_RESPONSE, sdk.process(new AppSDK2.RPData(), "undefined").status);
        assertEquals(ResultType.INVALID_SERVER_RESPONSE, sdk.process(new AppSDK2.RPData(), "").status);
        String v2 = encode("{\"version\":\"2.0\",\"operation\":\"INIT_REG\",\"protocol\":\"fido2_1.0\"}");
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        ActivityProxy caller = rpData.getCallerActivityProxy(context);
        // A version 2.0 message is NOT_COMPATIBLE, and the caller proxy is finished, so the next
        // getCallerActivityProxy call returns a different one.
        assertEquals(ResultType.NOT_COMPATIBLE, offMain(() -> sdk.process(rpData, v2)).status);
        assertNotSame("the caller proxy is finished", caller, rpData.getCallerActivityProxy(context));
        String noProtocol = encode("{\"version\":\"1.0\",\"operation\":\"INIT_REG\"}");
        // A 1.0 message without a protocol field is a PROTOCOL_ERROR.
        assertEquals(ResultType.PROTOCOL_ERROR, offMain(() -> sdk.process(new AppSDK2.RPData(), noProtocol)).status);
    }

    @Test
    public void deletionFailsWhenAnyOfItsMessagesFails() throws Exception {
        RecordingProxy proxy = new RecordingProxy(ProtocolType.UAF) {
            @Override
            public FidoOut process(FidoIn in) {
                FidoOut out = super.process(in);
                // Only the message whose content is refused fails; the other one succeeds.
                out.fidoStatus = "refused".equals(in.fidoRequest) ? ResultType.FAILURE : ResultType.SUCCESS;
                return out;
            }
        };
        String delete = encode("{\"version\":\"1.0\",\"operation\":\"DELETE_REG\",\"protocolMessages\":"
                + "[{\"protocolMessage\":\"refused\"},{\"protocolMessage\":\"accepted\"}]}");
        // Both messages reach the proxy even though the first fails, and the overall result is
        // still FAILURE.
        assertEquals(ResultType.FAILURE, offMain(() -> sdk(proxy).process(new AppSDK2.RPData(), delete)).status);
        assertEquals(2, proxy.requests.size());
    }

    @Test
    public void clearLocalRegistrationsSendsADeregistration() throws Exception {
        RecordingProxy proxy = new RecordingProxy(ProtocolType.UAF);
        offMain(() -> {
            sdk(proxy).clearLocalRegistrations(com.dorrotro.android.client.utils.ActivityProxy
                    .createFromAppContext(context, false), "https://rp.example/facets", "AAID#0001");
            return null;
        });
        // Only the last request is checked, so anything sent before the deregistration does not
        // affect the test.
        FidoIn dereg = proxy.requests.get(proxy.requests.size() - 1);
        assertEquals("UAF_OPERATION", dereg.uafIntent);
        // The request is a UAF message array whose first element carries the op, the appID passed
        // in, and the single AAID.
        JsonObject request = JsonParser.parseString(dereg.fidoRequest).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Dereg", request.getAsJsonObject("header").get("op").getAsString());
        assertEquals("https://rp.example/facets", request.getAsJsonObject("header").get("appID").getAsString());
        assertEquals("AAID#0001", request.getAsJsonArray("authenticators").get(0).getAsJsonObject().get("aaid").getAsString());
    }

    @Test
    public void resultTypesMapFromOutcomesInDeclarationOrder() {
        // fromOutcome maps a null outcome to INVALID_QR.
        assertEquals(ResultType.TRANSACTION_ERROR, ResultType.fromOutcome(com.dorrotro.android.client.utils.Outcome.INVALID_TRANSACTION_CONTENT));
        assertEquals(ResultType.INVALID_QR, ResultType.fromOutcome(null));
        assertEquals(ResultType.FAILURE, ResultType.fromOutcome(com.dorrotro.android.client.utils.Outcome.MISMATCH));
        // CANCELED has no error text, and NO_MATCH words its failure differently for
        // authentication and registration.
        assertNull(ResultType.CANCELED.getErrorMessage(context));
        assertNotEquals(ResultType.NO_MATCH.getAuthErrorMessage(context), ResultType.NO_MATCH.getRegErrorMessage(context));
    }
}
