// Relying-party FIDO server stand-in (a sign-in service): HTTP on 127.0.0.1, users, sessions, UAF and FIDO2 registrations, out-of-band (QR and push) sessions.
package com.dorrotro.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The exchange with the app (its side: appsdk_plus.RestClient and AppSDKPlus; keep both to this).
 * <p>
 * Every request is a POST of a JSON object to any path; every answer HTTP 200 with a JSON object.
 * The path's first segment picks how sessions look (the app's AuthType): /ping/.., /mitreid/..,
 * /openam/..; any other path: JSON.
 * <pre>
 * Request fields
 *   operation  REG | AUTH | TRANSACT   message: the SDK's init message (Base64url JSON), checkPolicy
 *                                      (the request is only checked, never answered),
 *                                      transaction: the text to confirm (TRANSACT)
 *              FINISH_REG | FINISH_AUTH  message: the client's answer; regName (FINISH_REG)
 *              LIST_REG | DELETE_REG [handle: one, else all of the protocol]
 *              UPDATE_REG handle regData {authenticatorName}
 *              QR_REG | QR_AUTH  opens an out-of-band session for the user: a registration, or
 *                                an authentication of a known user
 *              QR_STATUS qrSession
 *              OOB_REG | OOB_AUTH  message: the init message of the device that got the session's
 *                                out-of-band data (scanned or pushed), whose oobData is that data
 *              FINISH_OOB_REG | FINISH_OOB_AUTH  as FINISH_REG and FINISH_AUTH, for such a device
 *   protocol   "uaf_1.0" | "fido2_1.0": the registrations LIST_REG and DELETE_REG work on
 *   session    {username} names the user (known, but for REG and QR_REG, which enrol it);
 *              {sessionKey | id_token | access_token | iPlanetDirectoryPro}, any the server gave,
 *              must be live (else BAD_SESSION)
 *   extras     {username} names the user when the session does not (the OIDC styles send only
 *              their tokens)
 * Answer fields
 *   status     a ResultType name: SUCCESS, SERVER_USER_NOT_FOUND, SERVER_REG_NOT_FOUND,
 *              BAD_SESSION, SERVER_VERIFICATION_ERROR, PROTOCOL_ERROR, SERVER_ERROR
 *   error      why, when status is not SUCCESS
 *   message    an SDK message for the client (Base64url JSON: version "1.0", operation INIT_REG |
 *              INIT_AUTH | INIT_OOB_REG | FINISH_* | DELETE_REG, protocol, protocolMessage (the UAF
 *              request array or the FIDO2 {server, options, serverData}) or protocolMessages)
 *   after FINISH_*: username, profileData {username, displayName} and the session:
 *              JSON sessionData {sessionKey, username}; PING id_token, state;
 *              MITREID id_token, state, sessionKey; OPENAM id_token, access_token, iPlanetDirectoryPro;
 *              FINISH_REG also handle, and for UAF quickData {appID, aaid, keyID}
 *   LIST_REG:  username, registrations [{handle, protocol, authenticatorName, description, aaid,
 *              appID, createdTimeStamp, lastUsedTimeStamp}] (times: epoch milliseconds as text)
 *   QR_REG, QR_AUTH: qrContent "SERVER_URL|r|TOKEN" or "SERVER_URL|a|TOKEN" (out-of-band
 *              data), qrSession;
 *   QR_STATUS: qrStatus WAITING | PENDING (used by a device) | DONE (registered or authenticated
 *              there), additionalInfo {device}
 * </pre>
 * UAF requests and answers follow the FIDO UAF 1.0 protocol (appID left empty, so the client uses
 * its facet); the server checks the final challenge and, for authentication, the signature. FIDO2
 * requests are WebAuthn options with ES256 and "none" attestation; the server checks the client
 * data, the RP ID hash and, for authentication, the signature.
 */
public class RpServer {
    private static final String UAF = "uaf_1.0";
    private static final String FIDO2 = "fido2_1.0";
    private static final long PENDING_MS = 5 * 60 * 1000;
    private static final long SESSION_MS = 60 * 60 * 1000;
    private static final String[] TOKEN_KEYS = {"sessionKey", "id_token", "access_token", "iPlanetDirectoryPro"};

    private static final short TAG_REG_ASSERTION = 0x3E01;
    private static final short TAG_AUTH_ASSERTION = 0x3E02;
    private static final short TAG_KRD = 0x3E03;
    private static final short TAG_SIGNED_DATA = 0x3E04;
    private static final short TAG_SIGNATURE = 0x2E06;
    private static final short TAG_KEYID = 0x2E09;
    private static final short TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    private static final short TAG_AAID = 0x2E0B;
    private static final short TAG_PUB_KEY = 0x2E0C;
    private static final short TAG_ASSERTION_INFO = 0x2E0E;
    private static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pending> pendings = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();

    private static class User {
        final String name;
        final List<Reg> regs = new ArrayList<>();

        User(String name) {
            this.name = name;
        }
    }

    private static class Reg {
        String handle, protocol, authenticatorName, description, aaid, keyID, appID, deviceId;
        byte[] publicKey;
        int signatureAlg, keyFormat;
        long created, lastUsed;
    }

    private static class Session {
        final String user;
        final long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** A request sent to a client, found again by its serverData. */
    private static class Pending {
        String user, protocol, challenge, transaction, rpId, deviceId, operation;
        Qr qr;
        long expires;
    }

    private static class Qr {
        String id, token, user, operation, status = "WAITING";
        JsonObject info;
        long expires;
    }

    /** A failure answered with its status. */
    private static class Failure extends RuntimeException {
        final String status;

        Failure(String status, String error) {
            super(error);
            this.status = status;
        }
    }

    private RpServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1 at the port. */
    public static RpServer start(int port) throws IOException {
        RpServer server = new RpServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private static RpServer harnessServer;

    /** The host harness's step: a port starts the server there, "stop" stops it. */
    public static synchronized void harness(String arg) throws IOException {
        if (harnessServer != null) {
            harnessServer.stop();
            harnessServer = null;
        }
        if (!arg.equals("stop")) {
            harnessServer = start(Integer.parseInt(arg));
        }
    }

    /** Alone: java ... com.dorrotro.server.RpServer PORT */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("RpServer on http://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String path = exchange.getRequestURI().getPath();
            String style = path.split("/").length > 1 ? path.split("/")[1].toUpperCase() : "";
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                answer = answer(request, style, base, base + path);
            }
            answer.addProperty("status", "SUCCESS");
        } catch (Failure f) {
            answer = new JsonObject();
            answer.addProperty("status", f.status);
            answer.addProperty("error", f.getMessage());
        } catch (RuntimeException e) {
            answer = new JsonObject();
            answer.addProperty("status", "PROTOCOL_ERROR");
            answer.addProperty("error", String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(JsonObject request, String style, String base, String url) {
        long now = System.currentTimeMillis();
        pendings.values().removeIf(p -> p.expires < now);
        sessions.values().removeIf(s -> s.expires < now);
        qrs.values().removeIf(q -> q.expires < now);
        String operation = text(request, "operation");
        switch (operation) {
            case "REG":
            case "AUTH":
            case "TRANSACT":
                return init(request, operation, user(request, operation.equals("REG")), null, base);
            case "OOB_REG":
            case "OOB_AUTH": {
                JsonObject message = decode(text(request, "message"));
                String[] oob = text(message, "oobData").split("\\|");
                String kind = operation.substring("OOB_".length());
                // a session runs once
                Qr qr = qrs.values().stream().filter(q -> q.token.equals(oob[oob.length - 1]) && q.operation.equals(kind)
                                && !q.status.equals("DONE")).findFirst()
                        .orElseThrow(() -> new Failure("BAD_SESSION", "No open " + kind + " session"));
                qr.status = "PENDING";
                qr.info = new JsonObject();
                qr.info.add("device", message.get("device"));
                return init(request, kind, qr.user, qr, base);
            }
            case "FINISH_REG":
            case "FINISH_AUTH":
            case "FINISH_OOB_REG":
            case "FINISH_OOB_AUTH":
                return finish(request, style);
            case "LIST_REG": {
                User user = users.get(requireUser(request));
                JsonArray list = new JsonArray();
                for (Reg reg : regs(user, text(request, "protocol"))) {
                    list.add(describe(reg));
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("username", user.name);
                answer.add("registrations", list);
                return answer;
            }
            case "DELETE_REG":
                return delete(users.get(requireUser(request)), text(request, "protocol"), text(request, "handle"));
            case "UPDATE_REG": {
                Reg reg = reg(users.get(requireUser(request)), text(request, "handle"));
                reg.authenticatorName = text(request.getAsJsonObject("regData"), "authenticatorName");
                return new JsonObject();
            }
            case "QR_REG":
            case "QR_AUTH": {
                Qr qr = openQr(user(request, operation.equals("QR_REG")), operation.substring("QR_".length()));
                JsonObject answer = new JsonObject();
                answer.addProperty("qrContent", url + (qr.operation.equals("REG") ? "|r|" : "|a|") + qr.token);
                answer.addProperty("qrSession", qr.id);
                return answer;
            }
            case "QR_STATUS": {
                Qr qr = qrs.get(text(request, "qrSession"));
                if (qr == null) {
                    throw new Failure("BAD_SESSION", "QR session expired");
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("qrStatus", qr.status);
                if (qr.info != null) {
                    answer.add("additionalInfo", qr.info);
                }
                return answer;
            }
            default:
                throw new Failure("PROTOCOL_ERROR", "Unknown operation " + operation);
        }
    }

    /** An out-of-band session for the user: REG or AUTH. */
    private Qr openQr(String user, String operation) {
        Qr qr = new Qr();
        qr.id = random(16);
        qr.token = random(16);
        qr.user = user;
        qr.operation = operation;
        qr.expires = System.currentTimeMillis() + PENDING_MS;
        qrs.put(qr.id, qr);
        return qr;
    }

    /**
     * The host harness's step: out-of-band data of a new session of the harness's server for the
     * user, "r" a registration (at /reg), "a" an authentication (at /auth), as a web page shows
     * it in a QR code or the server pushes it.
     */
    public static synchronized String harnessOob(String user, String operation) {
        if (harnessServer == null) {
            throw new IllegalStateException("No server: start one with server PORT");
        }
        String path = operation.equals("r") ? "/reg" : "/auth";
        Qr qr;
        synchronized (harnessServer) {
            qr = harnessServer.openQr(user, operation.equals("r") ? "REG" : "AUTH");
        }
        return "http://127.0.0.1:" + harnessServer.http.getAddress().getPort() + path + "|" + operation + "|" + qr.token;
    }

    // ---- users and sessions ----

    /**
     * The user the request's session, else its extras, names. A token must be live; a name must
     * be known unless it enrols (a registration).
     */
    private String user(JsonObject request, boolean enrol) {
        JsonObject session = request.has("session") && request.get("session").isJsonObject() ? request.getAsJsonObject("session") : new JsonObject();
        for (String key : TOKEN_KEYS) {
            if (session.has(key)) {
                Session live = sessions.get(key + ":" + text(session, key));
                if (live == null) {
                    throw new Failure("BAD_SESSION", "No live session for " + key);
                }
                return live.user;
            }
        }
        String name = text(session, "username") != null ? text(session, "username")
                : request.has("extras") && request.get("extras").isJsonObject() ? text(request.getAsJsonObject("extras"), "username") : null;
        if (name == null || (!enrol && !users.containsKey(name))) {
            throw new Failure("SERVER_USER_NOT_FOUND", "Unknown user " + name);
        }
        return name;
    }

    private String requireUser(JsonObject request) {
        return user(request, false);
    }

    /** A new session for the user, in the style of the path. */
    private void newSession(JsonObject answer, String user, String style) {
        long expires = System.currentTimeMillis() + SESSION_MS;
        JsonObject values = new JsonObject();
        List<String> keys;
        switch (style) {
            case "PING":
                keys = Arrays.asList("id_token", "state");
                break;
            case "MITREID":
                keys = Arrays.asList("id_token", "state", "sessionKey");
                break;
            case "OPENAM":
                keys = Arrays.asList("id_token", "access_token", "iPlanetDirectoryPro");
                break;
            default:
                keys = Arrays.asList("sessionKey", "username");
        }
        for (String key : keys) {
            String value = key.equals("username") ? user : random(24);
            values.addProperty(key, value);
            sessions.put(key + ":" + value, new Session(user, expires));
        }
        if (style.equals("PING") || style.equals("MITREID") || style.equals("OPENAM")) {
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                answer.add(e.getKey(), e.getValue());
            }
        } else {
            answer.add("sessionData", values);
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("username", user);
        profile.addProperty("displayName", user);
        answer.add("profileData", profile);
        answer.addProperty("username", user);
    }

    private List<Reg> regs(User user, String protocol) {
        List<Reg> result = new ArrayList<>();
        for (Reg reg : user == null ? new ArrayList<Reg>() : user.regs) {
            if (reg.protocol.equals(protocol)) {
                result.add(reg);
            }
        }
        return result;
    }

    private Reg reg(User user, String handle) {
        for (Reg reg : user.regs) {
            if (reg.handle.equals(handle)) {
                return reg;
            }
        }
        throw new Failure("SERVER_REG_NOT_FOUND", "No registration " + handle);
    }

    private JsonObject describe(Reg reg) {
        JsonObject json = new JsonObject();
        json.addProperty("handle", reg.handle);
        json.addProperty("protocol", reg.protocol);
        json.addProperty("authenticatorName", reg.authenticatorName);
        json.addProperty("description", reg.description);
        json.addProperty("aaid", reg.aaid);
        json.addProperty("appID", reg.appID);
        json.addProperty("createdTimeStamp", String.valueOf(reg.created));
        json.addProperty("lastUsedTimeStamp", String.valueOf(reg.lastUsed));
        return json;
    }

    // ---- requests to the client ----

    private JsonObject init(JsonObject request, String operation, String userName, Qr qr, String base) {
        JsonObject initMessage = decode(text(request, "message"));
        String protocol = null;
        for (JsonElement p : initMessage.getAsJsonObject("sdk").getAsJsonArray("protocols")) {
            String version = text(p.getAsJsonObject(), "protocolVersion");
            if (protocol == null && (version.equals(UAF) || version.equals(FIDO2))) {
                protocol = version;
            }
        }
        if (protocol == null) {
            throw new Failure("PROTOCOL_ERROR", "No protocol the server speaks");
        }
        boolean reg = operation.equals("REG");
        User user = users.get(userName);
        List<Reg> regs = regs(user, protocol);
        if (!reg && regs.isEmpty()) {
            throw new Failure("SERVER_REG_NOT_FOUND", userName + " has no " + protocol + " registration");
        }
        Pending pending = new Pending();
        pending.user = userName;
        pending.protocol = protocol;
        pending.operation = reg ? "REG" : "AUTH";
        pending.challenge = random(32);
        pending.transaction = text(request, "transaction");
        pending.rpId = base.replaceFirst("^https?://", "").replaceFirst(":\\d+$", "");
        pending.deviceId = initMessage.has("device") ? text(initMessage.getAsJsonObject("device"), "id") : null;
        pending.qr = qr;
        pending.expires = System.currentTimeMillis() + PENDING_MS;
        String serverData = random(16);
        // a policy check is never answered
        if (!request.has("checkPolicy") || !request.get("checkPolicy").getAsBoolean()) {
            pendings.put(serverData, pending);
        }

        String protocolMessage = protocol.equals(UAF)
                ? uafRequest(pending, serverData, userName, regs)
                : fido2Request(pending, serverData, userName, regs, base);
        JsonObject message = message((qr != null ? "INIT_OOB_" : "INIT_") + pending.operation, protocol);
        message.addProperty("protocolMessage", protocolMessage);
        if (!reg) {
            boolean usedHere = false;
            for (Reg r : regs) {
                usedHere |= r.deviceId != null && r.deviceId.equals(pending.deviceId);
            }
            message.addProperty("regUsedOnThisDevice", usedHere);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", encode(message));
        return answer;
    }

    private static JsonObject message(String operation, String protocol) {
        JsonObject message = new JsonObject();
        message.addProperty("version", "1.0");
        message.addProperty("operation", operation);
        message.addProperty("protocol", protocol);
        return message;
    }

    private String uafRequest(Pending pending, String serverData, String userName, List<Reg> regs) {
        JsonObject header = uafHeader(pending.operation.equals("REG") ? "Reg" : "Auth", "");
        header.addProperty("serverData", serverData);
        JsonObject request = new JsonObject();
        request.add("header", header);
        request.addProperty("challenge", pending.challenge);
        JsonObject policy = new JsonObject();
        JsonArray accepted = new JsonArray();
        JsonArray disallowed = new JsonArray();
        if (pending.operation.equals("REG")) {
            request.addProperty("username", userName);
            // the keys this server verifies: ECDSA P-256 with SHA-256, raw or DER signatures
            JsonObject verifiable = new JsonObject();
            JsonArray algorithms = new JsonArray();
            algorithms.add(1);
            algorithms.add(2);
            verifiable.add("authenticationAlgorithms", algorithms);
            verifiable.add("assertionSchemes", strings("UAFV1TLV"));
            accepted.add(array(verifiable));
            for (Reg reg : regs) {
                disallowed.add(uafKey(reg));
            }
            policy.add("disallowed", disallowed);
        } else {
            for (Reg reg : regs) {
                accepted.add(array(uafKey(reg)));
            }
            if (pending.transaction != null) {
                JsonObject transaction = new JsonObject();
                transaction.addProperty("contentType", "text/plain");
                transaction.addProperty("content", b64(pending.transaction.getBytes(StandardCharsets.UTF_8)));
                request.add("transaction", array(transaction));
            }
        }
        policy.add("accepted", accepted);
        request.add("policy", policy);
        return array(request).toString();
    }

    private static JsonObject uafHeader(String op, String appID) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appID);
        return header;
    }

    private static JsonObject uafKey(Reg reg) {
        JsonObject key = new JsonObject();
        key.add("aaid", strings(reg.aaid));
        key.add("keyIDs", strings(reg.keyID));
        return key;
    }

    private String fido2Request(Pending pending, String serverData, String userName, List<Reg> regs, String base) {
        JsonObject options = new JsonObject();
        options.addProperty("challenge", pending.challenge);
        options.addProperty("timeout", 60000);
        JsonArray credentials = new JsonArray();
        for (Reg reg : regs) {
            JsonObject credential = new JsonObject();
            credential.addProperty("type", "public-key");
            credential.addProperty("id", reg.handle);
            credentials.add(credential);
        }
        if (pending.operation.equals("REG")) {
            JsonObject rp = new JsonObject();
            rp.addProperty("id", pending.rpId);
            rp.addProperty("name", "Security");
            JsonObject userJson = new JsonObject();
            userJson.addProperty("id", b64(userId(userName)));
            userJson.addProperty("name", userName);
            userJson.addProperty("displayName", userName);
            JsonObject param = new JsonObject();
            param.addProperty("type", "public-key");
            param.addProperty("alg", -7);
            options.add("rp", rp);
            options.add("user", userJson);
            options.add("pubKeyCredParams", array(param));
            options.addProperty("attestation", "none");
            options.add("excludeCredentials", credentials);
        } else {
            options.addProperty("rpId", pending.rpId);
            options.add("allowCredentials", credentials);
            if (pending.transaction != null) {
                JsonObject extensions = new JsonObject();
                extensions.addProperty("txAuthSimple", pending.transaction);
                options.add("extensions", extensions);
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("server", base);
        request.add("options", options);
        request.addProperty("serverData", serverData);
        return request.toString();
    }

    /** A user's WebAuthn user handle. */
    private static byte[] userId(String userName) {
        return Arrays.copyOf(sha256(userName.getBytes(StandardCharsets.UTF_8)), 16);
    }

    // ---- the client's answers ----

    private JsonObject finish(JsonObject request, String style) {
        JsonObject response = decode(text(request, "message"));
        String protocolMessage = text(response, "protocolMessage");
        JsonObject clientAnswer = JsonParser.parseString(protocolMessage).isJsonArray()
                ? JsonParser.parseString(protocolMessage).getAsJsonArray().get(0).getAsJsonObject()
                : JsonParser.parseString(protocolMessage).getAsJsonObject();
        String serverData = clientAnswer.has("header") ? text(clientAnswer.getAsJsonObject("header"), "serverData") : text(clientAnswer, "serverData");
        Pending pending = pendings.remove(serverData);
        if (pending == null || !pending.operation.equals(text(request, "operation").replaceFirst("^FINISH_(OOB_)?", ""))) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "No request of the server answered");
        }
        User user = users.get(pending.user);
        JsonObject answer = new JsonObject();
        String finishOperation = "FINISH_AUTH";
        if (pending.operation.equals("REG")) {
            Reg reg = pending.protocol.equals(UAF) ? uafRegistration(clientAnswer, pending, answer) : fido2Registration(clientAnswer, pending);
            if (user == null) {
                user = new User(pending.user);
                users.put(user.name, user);
            }
            reg.protocol = pending.protocol;
            reg.authenticatorName = text(request, "regName") != null ? text(request, "regName") : reg.protocol;
            reg.description = reg.authenticatorName;
            reg.deviceId = pending.deviceId;
            reg.created = reg.lastUsed = System.currentTimeMillis();
            user.regs.add(reg);
            answer.addProperty("handle", reg.handle);
            finishOperation = pending.qr != null ? "FINISH_OOB_REG" : "FINISH_REG";
        } else {
            Reg reg = pending.protocol.equals(UAF) ? uafAuthentication(clientAnswer, pending, user) : fido2Authentication(clientAnswer, pending, user);
            reg.lastUsed = System.currentTimeMillis();
            finishOperation = pending.qr != null ? "FINISH_OOB_AUTH" : "FINISH_AUTH";
        }
        if (pending.qr != null) {
            pending.qr.status = "DONE";
        }
        newSession(answer, pending.user, style);
        answer.addProperty("message", encode(message(finishOperation, pending.protocol)));
        return answer;
    }

    private Reg uafRegistration(JsonObject response, Pending pending, JsonObject answer) {
        Map<Short, byte[]> assertion = tlv(uafAssertion(response), 0);
        Map<Short, byte[]> krd = tlv(assertion.get(TAG_REG_ASSERTION), 0);
        Map<Short, byte[]> fields = tlv(krd.get(TAG_KRD), 0);
        JsonObject fc = checkFinalChallenge(response, pending, fields);
        ByteBuffer info = ByteBuffer.wrap(fields.get(TAG_ASSERTION_INFO)).order(ByteOrder.LITTLE_ENDIAN);
        Reg reg = new Reg();
        reg.aaid = new String(fields.get(TAG_AAID), StandardCharsets.UTF_8);
        reg.keyID = b64(fields.get(TAG_KEYID));
        reg.appID = text(fc, "appID");
        reg.publicKey = fields.get(TAG_PUB_KEY);
        info.position(3);
        reg.signatureAlg = info.getShort() & 0xffff;
        reg.keyFormat = info.getShort() & 0xffff;
        reg.handle = b64((reg.aaid + "#" + reg.keyID).getBytes(StandardCharsets.UTF_8));
        JsonObject quick = new JsonObject();
        quick.addProperty("appID", reg.appID);
        quick.addProperty("aaid", reg.aaid);
        quick.addProperty("keyID", reg.keyID);
        answer.add("quickData", quick);
        return reg;
    }

    private Reg uafAuthentication(JsonObject response, Pending pending, User user) {
        byte[] whole = uafAssertion(response);
        Map<Short, byte[]> assertion = tlv(tlv(whole, 0).get(TAG_AUTH_ASSERTION), 0);
        byte[] signedData = assertion.get(TAG_SIGNED_DATA);
        Map<Short, byte[]> fields = tlv(signedData, 0);
        checkFinalChallenge(response, pending, fields);
        String aaid = new String(fields.get(TAG_AAID), StandardCharsets.UTF_8);
        String keyID = b64(fields.get(TAG_KEYID));
        Reg reg = null;
        for (Reg r : regs(user, UAF)) {
            if (r.aaid.equals(aaid) && r.keyID.equals(keyID)) {
                reg = r;
            }
        }
        if (reg == null) {
            throw new Failure("SERVER_REG_NOT_FOUND", "Unknown key " + aaid + " " + keyID);
        }
        // an authenticator that shows the transaction itself signs its hash; for one that does not, the
        // client showed it and the hash is empty
        byte[] transactionHash = fields.get(TAG_TRANSACTION_CONTENT_HASH);
        if (pending.transaction != null && transactionHash != null && transactionHash.length > 0
                && !Arrays.equals(transactionHash, sha256(pending.transaction.getBytes(StandardCharsets.UTF_8)))) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Transaction hash does not match");
        }
        // the signature covers the whole signed-data TLV, tag and length included
        byte[] signed = new byte[signedData.length + 4];
        ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN).putShort(TAG_SIGNED_DATA).putShort((short) signedData.length).put(signedData);
        byte[] signature = assertion.get(TAG_SIGNATURE);
        if (reg.signatureAlg == 1) {
            signature = derSignature(signature);
        }
        PublicKey key = reg.keyFormat == 0x100 ? ecKey(Arrays.copyOfRange(reg.publicKey, 1, 33), Arrays.copyOfRange(reg.publicKey, 33, 65))
                : decodeKey(reg.publicKey);
        verify(key, signed, signature);
        return reg;
    }

    private static byte[] uafAssertion(JsonObject response) {
        return unb64(text(response.getAsJsonArray("assertions").get(0).getAsJsonObject(), "assertion"));
    }

    private static JsonObject checkFinalChallenge(JsonObject response, Pending pending, Map<Short, byte[]> fields) {
        String fcParams = text(response, "fcParams");
        JsonObject fc = JsonParser.parseString(new String(unb64(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!pending.challenge.equals(text(fc, "challenge"))
                || !Arrays.equals(fields.get(TAG_FINAL_CHALLENGE_HASH), sha256(fcParams.getBytes(StandardCharsets.UTF_8)))) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Final challenge does not match");
        }
        return fc;
    }

    /** The tags of one TLV level (FIDO UAF authenticator commands: tag and length little-endian). */
    private static Map<Short, byte[]> tlv(byte[] data, int from) {
        if (data == null) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Assertion lacks a part");
        }
        Map<Short, byte[]> result = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data, from, data.length - from).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            short tag = buffer.getShort();
            byte[] value = new byte[buffer.getShort() & 0xffff];
            buffer.get(value);
            result.put(tag, value);
        }
        return result;
    }

    private Reg fido2Registration(JsonObject response, Pending pending) {
        JsonObject credential = response.getAsJsonObject("publicKeyCredential");
        JsonObject parts = credential.getAsJsonObject("response");
        checkClientData(parts, pending, "webauthn.create");
        try {
            JsonNode attestation = new ObjectMapper(new CBORFactory()).readTree(unb64(text(parts, "attestationObject")));
            byte[] authData = attestation.get("authData").binaryValue();
            checkAuthData(authData, pending);
            int idLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
            byte[] credentialId = Arrays.copyOfRange(authData, 55, 55 + idLength);
            JsonNode coseKey = new ObjectMapper(new CBORFactory()).readTree(Arrays.copyOfRange(authData, 55 + idLength, authData.length));
            Reg reg = new Reg();
            reg.handle = b64(credentialId);
            reg.publicKey = ecKey(coseKey.get("-2").binaryValue(), coseKey.get("-3").binaryValue()).getEncoded();
            reg.keyFormat = 0x101;
            return reg;
        } catch (IOException | RuntimeException e) {
            if (e instanceof Failure) {
                throw (Failure) e;
            }
            throw new Failure("SERVER_VERIFICATION_ERROR", "Bad attestation: " + e);
        }
    }

    private Reg fido2Authentication(JsonObject response, Pending pending, User user) {
        JsonObject credential = response.getAsJsonObject("publicKeyCredential");
        JsonObject parts = credential.getAsJsonObject("response");
        byte[] clientData = checkClientData(parts, pending, "webauthn.get");
        Reg reg = null;
        for (Reg r : regs(user, FIDO2)) {
            if (r.handle.equals(text(credential, "id"))) {
                reg = r;
            }
        }
        if (reg == null) {
            throw new Failure("SERVER_REG_NOT_FOUND", "Unknown credential " + text(credential, "id"));
        }
        byte[] authData = unb64(text(parts, "authenticatorData"));
        checkAuthData(authData, pending);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.writeBytes(authData);
        signed.writeBytes(sha256(clientData));
        verify(decodeKey(reg.publicKey), signed.toByteArray(), unb64(text(parts, "signature")));
        return reg;
    }

    private static byte[] checkClientData(JsonObject parts, Pending pending, String type) {
        byte[] clientData = unb64(text(parts, "clientDataJSON"));
        JsonObject json = JsonParser.parseString(new String(clientData, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!type.equals(text(json, "type")) || !pending.challenge.equals(text(json, "challenge"))) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Client data does not match the request");
        }
        return clientData;
    }

    private static void checkAuthData(byte[] authData, Pending pending) {
        if (!Arrays.equals(Arrays.copyOf(authData, 32), sha256(pending.rpId.getBytes(StandardCharsets.UTF_8)))
                || (authData[32] & 0x01) == 0) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "RP ID hash or user presence does not match");
        }
    }

    // ---- deregistration ----

    private JsonObject delete(User user, String protocol, String handle) {
        List<Reg> gone = handle != null ? Arrays.asList(reg(user, handle)) : regs(user, protocol);
        JsonArray protocolMessages = new JsonArray();
        for (Reg reg : gone) {
            user.regs.remove(reg);
            JsonObject protocolMessage = new JsonObject();
            protocolMessage.addProperty("protocol", reg.protocol);
            if (reg.protocol.equals(UAF)) {
                JsonObject key = new JsonObject();
                key.addProperty("aaid", reg.aaid);
                key.addProperty("keyID", reg.keyID);
                JsonObject dereg = new JsonObject();
                dereg.add("header", uafHeader("Dereg", reg.appID));
                dereg.add("authenticators", array(key));
                protocolMessage.addProperty("protocolMessage", array(dereg).toString());
            } else {
                JsonObject dereg = new JsonObject();
                dereg.addProperty("credentialId", reg.handle);
                protocolMessage.addProperty("protocolMessage", dereg.toString());
            }
            protocolMessages.add(protocolMessage);
        }
        JsonObject message = message("DELETE_REG", protocol);
        message.add("protocolMessages", protocolMessages);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", encode(message));
        return answer;
    }

    // ---- encodings and keys ----

    private String random(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return b64(value);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text.replace("=", ""));
    }

    private String encode(JsonObject message) {
        return Base64.getUrlEncoder().encodeToString(gson.toJson(message).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject decode(String message) {
        return JsonParser.parseString(new String(unb64(message), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonArray strings(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonArray array(JsonElement value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PublicKey ecKey(byte[] x, byte[] y) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));
        } catch (java.security.GeneralSecurityException e) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Bad public key: " + e);
        }
    }

    private static PublicKey decodeKey(byte[] der) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (java.security.GeneralSecurityException e) {
            throw new Failure("SERVER_VERIFICATION_ERROR", "Bad public key: " + e);
        }
    }

    /** r||s (32 bytes each) as a DER sequence. */
    private static byte[] derSignature(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        der.write(4 + r.length + s.length);
        der.write(0x02);
        der.write(r.length);
        der.writeBytes(r);
        der.write(0x02);
        der.write(s.length);
        der.writeBytes(s);
        return der.toByteArray();
    }

    private static void verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            if (verifier.verify(signature)) {
                return;
            }
        } catch (java.security.GeneralSecurityException e) {
            // a signature that does not parse does not verify
        }
        throw new Failure("SERVER_VERIFICATION_ERROR", "Signature does not verify");
    }
}
