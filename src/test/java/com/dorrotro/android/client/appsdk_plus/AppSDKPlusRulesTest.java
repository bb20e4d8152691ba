/*
 * Tests the conversions AppSDKPlus relies on, one area per test. RestClient turns server answers
 * into ResultTypes. Session values are read and written by auth type and key list. AppSdkPlusJson
 * reads intent requests, and AppSdkPlusConfig survives a Parcel round trip.
 */
package com.dorrotro.android.client.appsdk_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** The conversions and error mappings AppSDKPlus's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppSDKPlusRulesTest {

    /**
     * checkAnswer reports failure only by throwing; this turns that into a value the tests can
     * compare, with SUCCESS when nothing is thrown.
     */
    private static ResultType failureOf(String answer) {
        try {
            RestClient.checkAnswer(answer);
            return ResultType.SUCCESS;
        } catch (AppSDKException e) {
            return e.getResultType();
        }
    }

    @Test
    public void serverAnswersMapToResultTypes() {
        assertEquals(ResultType.SUCCESS, failureOf("{\"status\":\"SUCCESS\"}"));
        // A known status name maps to the ResultType of the same name; the error text is not
        // needed.
        assertEquals(ResultType.SERVER_REG_NOT_FOUND, failureOf("{\"status\":\"SERVER_REG_NOT_FOUND\",\"error\":\"x\"}"));
        // An unknown status becomes a generic SERVER_ERROR.
        assertEquals(ResultType.SERVER_ERROR, failureOf("{\"status\":\"TEAPOT\"}"));
        assertEquals(ResultType.INVALID_SERVER_RESPONSE, failureOf("{}"));
        // A missing status and non-JSON text are both INVALID_SERVER_RESPONSE.
        assertEquals(ResultType.INVALID_SERVER_RESPONSE, failureOf("<html>"));
        try {
            // Nothing listens on loopback port 1, so post must throw CONNECTION_ERROR; fail()
            // catches a post that returns.
            new RestClient(AuthType.JSON).post("http://127.0.0.1:1/reg", new JsonObject());
            fail();
        } catch (AppSDKException e) {
            assertEquals(ResultType.CONNECTION_ERROR, e.getResultType());
        }
    }

    @Test
    public void sessionsGoOutAndComeBackAsTheAuthTypeAndKeysSay() {
        JsonObject answer = JsonParser.parseString("{\"id_token\":\"t\",\"state\":\"s\",\"status\":\"SUCCESS\","
                + "\"sessionData\":{\"sessionKey\":\"k\",\"username\":\"u\"}}").getAsJsonObject();
        RestClient json = RestClientFactory.getInstance().createRestClient(null, null);
        // A null auth type gives the JSON client; "PING" gives the one that reads top-level
        // fields.
        RestClient ping = RestClientFactory.getInstance().createRestClient(null, "PING");
        // The JSON client with no key list returns the whole sessionData object.
        assertEquals(Map.of("sessionKey", "k", "username", "u"), json.readSession(answer, null).getMap());
        // A key list filters sessionData; id_token is not inside sessionData, so it is dropped.
        assertEquals(Map.of("sessionKey", "k"), json.readSession(answer, Arrays.asList("sessionKey", "id_token")).getMap());
        // The PING client takes the listed keys from the answer's top level instead.
        assertEquals(Map.of("id_token", "t", "state", "s"), ping.readSession(answer, Arrays.asList("id_token", "state")).getMap());

        SessionData session = new SessionData();
        session.putAll(Map.of("id_token", "t", "username", "u"));
        // Only keys that are both listed and present are written, so the absent "state" is
        // skipped.
        assertEquals("{\"id_token\":\"t\"}", ping.writeSession(session, Arrays.asList("id_token", "state")).toString());
        // No key list writes every entry.
        assertEquals(2, ping.writeSession(session, null).size());
        assertNull(ping.writeSession(null, null));
    }

    @Test
    public void intentRequestsReadTheirMethodByName() throws Exception {
        AppSdkPlusJson request = AppSdkPlusJson.deserialize("{\"method\":\"CHECK_AUTH\",\"regServerURL\":\"r\",\"protocolType\":\"fido2\","
                + "\"sessionKeys\":[\"k\"],\"sessionData\":{\"k\":\"v\"},\"jsonRegAuthrInfo\":{\"handle\":\"h\"},"
                + "\"regData\":{\"authenticatorName\":\"n\"}}");
        // Ordinal 4 is whatever CHECK_AUTH's position in the enum is; reordering the enum breaks
        // this check.
        assertEquals(4, request.method.ordinal());
        assertEquals(ProtocolType.FIDO2, request.protocolType);
        assertEquals("v", request.sessionData.getMap().get("k"));
        assertEquals("h", request.jsonRegAuthrInfo.getString("handle"));
        assertEquals("n", request.regData.authenticatorName);
        assertNull(request.authServerURL);
        assertEquals(9, AppSdkPlusJson.deserialize("{\"method\":\"HAS_PLATFORM_AUTHENTICATOR\"}").method.ordinal());
        // An unknown method name yields a null method rather than an exception.
        assertNull(AppSdkPlusJson.deserialize("{\"method\":\"REGISTER\"}").method);
        // With no protocolType given, the request defaults to UAF.
        assertEquals(ProtocolType.UAF, AppSdkPlusJson.deserialize("{}").protocolType);
    }

    @Test
    public void configSurvivesTheParcelTheScreensKeepItIn() {
        AppSdkPlusConfig config = new AppSdkPlusConfig("r", null, "PING", true).setRemote(true).setProtocolType(ProtocolType.FIDO2);
        config.sessionKeys = Arrays.asList("id_token", "state");
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // A value written after the config proves fromParcel reads exactly what writeToParcel
        // wrote and no more.
        parcel.writeString("next");
        parcel.setDataPosition(0);
        AppSdkPlusConfig copy = AppSdkPlusConfig.fromParcel(parcel);
        assertEquals("next", parcel.readString());
        assertEquals(Arrays.asList("r", null, "PING", true, true, ProtocolType.FIDO2, config.sessionKeys),
                Arrays.asList(copy.regServerURL, copy.authServerURL, copy.authType, copy.keepSession, copy.remote,
                        copy.protocolType, copy.sessionKeys));
        // With no auth server URL, the getter falls back to the registration server URL.
        assertEquals("r", copy.getAuthServerURL());
    }
}
