/*
 * Talks to the relying-party server through blocking HttpURLConnection calls, so it must run off
 * the Android main thread. post sends the request and hands the body to checkAnswer, which turns
 * every status except SUCCESS into an AppSDKException. writeSession and readSession convert
 * sessions to and from JSON. The AuthType, fixed at construction, affects only readSession.
 */
package com.dorrotro.android.client.appsdk_plus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * JSON over HTTP with the relying-party server. Each request is one POST of a JSON object; each
 * answer a JSON object whose "status" names a {@link ResultType}. The user's session goes out as
 * the request's "session" object and comes back as the {@link AuthType} places it.
 */
public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();
    /**
     * A connect timeout of 10 seconds and a read timeout of 30 seconds, both in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final AuthType authType;

    RestClient(AuthType authType) {
        this.authType = authType;
    }

    /**
     * Sends the request and answers the server's JSON when its status is SUCCESS. Fails with
     * CONNECTION_ERROR when the server cannot be reached, SERVER_ERROR on an HTTP error or an
     * unknown status, INVALID_SERVER_RESPONSE when the answer is not a JSON object with a status,
     * and otherwise with the status the server answered.
     */
    public JsonObject post(String url, JsonObject request) {
        String body;
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The try-with-resources closes the request body stream before the response is
            // requested.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(Charsets.utf8Charset));
            }
            code = connection.getResponseCode();
            // From 400 upward the body is in the error stream, which can be null. A null stream
            // gives an empty body.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? "" : read(in);
            }
            connection.disconnect();
        } catch (IOException e) {
            Logger.e(TAG, "No connection to " + url, e);
            throw new AppSDKException(ResultType.CONNECTION_ERROR, e);
        }
        // Any code other than 200 fails, and the body is dropped. Example: a 500 answer gives
        // SERVER_ERROR with the message "HTTP 500", and a 204 fails the same way.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new AppSDKException(ResultType.SERVER_ERROR, "HTTP " + code);
        }
        return checkAnswer(body);
    }

    /**
     * Static and free of I/O, so the answer checks work on any body text.
     */
    static JsonObject checkAnswer(String body) {
        JsonObject answer;
        try {
            // RuntimeException covers both malformed text and valid JSON that is not an object,
            // such as an array.
            answer = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, "Answer is not a JSON object", e);
        }
        if (!answer.has("status")) {
            throw new AppSDKException(ResultType.INVALID_SERVER_RESPONSE, "Answer has no status");
        }
        String status = answer.get("status").getAsString();
        ResultType resultType;
        try {
            // valueOf is case-sensitive, so "success" is an unknown status and gives SERVER_ERROR.
            resultType = ResultType.valueOf(status);
        } catch (IllegalArgumentException e) {
            throw new AppSDKException(ResultType.SERVER_ERROR, "Unknown status " + status);
        }
        if (resultType != ResultType.SUCCESS) {
            // The message is the server's "error" text when present, otherwise the status itself.
            // Example: {"status":"CANCELED"} gives CANCELED with the message "CANCELED".
            throw new AppSDKException(resultType, answer.has("error") ? answer.get("error").getAsString() : status);
        }
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // All bytes are decoded together, so a multi-byte UTF-8 character split across two buffers
        // still decodes whole.
        return new String(bytes.toByteArray(), Charsets.utf8Charset);
    }

    /**
     * The session as a request carries it: the named keys the session holds, or all of it when
     * keys is null. A null session gives null.
     */
    public JsonObject writeSession(SessionData session, List<String> keys) {
        if (session == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        // Named keys that the session lacks are simply absent from the result, and an empty key
        // list gives an empty object.
        for (Map.Entry<String, String> e : session.getMap().entrySet()) {
            if (keys == null || keys.contains(e.getKey())) {
                json.addProperty(e.getKey(), e.getValue());
            }
        }
        return json;
    }

    /**
     * The session an answer gives: JSON answers carry it in "sessionData", the OpenID Connect
     * adapters as top-level fields. With keys null all of "sessionData" is taken; otherwise only
     * the named keys, from where the AuthType places them.
     */
    public SessionData readSession(JsonObject answer, List<String> keys) {
        SessionData session = new SessionData();
        JsonObject sessionData = answer.has("sessionData") ? answer.getAsJsonObject("sessionData") : null;
        // Without keys, only "sessionData" counts, whatever the AuthType. An answer without it
        // gives an empty session, never null.
        if (keys == null) {
            if (sessionData != null) {
                for (Map.Entry<String, JsonElement> e : sessionData.entrySet()) {
                    session.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return session;
        }
        // Example: with PING and keys ["access_token"], the value comes from answer.access_token,
        // while JSON reads sessionData.access_token.
        JsonObject source = authType == AuthType.JSON ? sessionData : answer;
        for (String key : keys) {
            // Missing and JSON-null values are skipped, so the returned session can hold fewer
            // keys than were asked for.
            if (source != null && source.has(key) && !source.get(key).isJsonNull()) {
                session.put(key, source.get(key).getAsString());
            }
        }
        return session;
    }
}
