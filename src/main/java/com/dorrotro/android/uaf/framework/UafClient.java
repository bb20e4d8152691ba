/*
 * Runs the client side of UAF on top of an Asm that exchanges JSON strings. process dispatches on
 * the intent. Discovery wraps the GetInfo list. A policy check reports which named authenticators
 * may be used. An operation picks the 1.0 request, resolves AppID and facet, checks the facet, and
 * loads authenticators and their registrations; it then either deregisters, or builds the final
 * challenge, matches the policy, lets the filter chain choose a combination and calls the ASM for
 * each authenticator in it. Two private SharedPreferences files persist across calls: trusted
 * facets per AppID, and a username per AppID, AAID and key id, written on registration, read on
 * authentication and removed on deregistration.
 */
package com.dorrotro.android.uaf.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.extension.IExtension;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.Outcome;
import com.dorrotro.android.client.utils.TransactionUIFactory;
import com.dorrotro.android.client.utils.UserSelectionUIFactory;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The UAF client (FIDO UAF 1.0 Application and Protocol specifications): discovery, policy
 * checks and the Reg, Auth and Dereg operations, run through the ASM.
 */
public class UafClient {
    private static final String TAG = UafClient.class.getSimpleName();
    /**
     * The extension id whose data, when the caller supplies it, configures the filter chain.
     */
    private static final String FILTER_EXTENSION = "dorrotro.AuthenticatorFilterChain";
    private static final String FACET_PREFIX = "android:apk-key-hash:";
    /**
     * The bit tested in the first chosen authenticator's attachmentHint to report a platform
     * authenticator.
     */
    private static final int ATTACHMENT_INTERNAL = 0x01;

    /** The ASM as the client reaches it: ASM API requests and responses in JSON. */
    public interface Asm {
        /**
         * Takes one ASM request as JSON text and returns the response as JSON text; callAsm parses
         * it as an object.
         */
        String process(ActivityProxy activityProxy, String request);
    }

    private final Context context;
    private final Asm asm;

    public UafClient(Context context, Asm asm) {
        // Keeping the application context means the client does not hold on to a caller's
        // activity.
        this.context = context.getApplicationContext();
        this.asm = asm;
    }

    public FidoOut process(FidoIn in) {
        FidoOut out = new FidoOut();
        out.subSystem = AppSDKException.SubSystem.UAF;
        // Every failure becomes a status instead of an exception. AppSDKException carries its own
        // result type, and any other runtime exception, such as a missing field or a wrong JSON
        // type from Gson, becomes PROTOCOL_ERROR.
        try {
            // A null intent makes the string switch throw NullPointerException, which also ends as
            // PROTOCOL_ERROR.
            switch (in.uafIntent) {
                case "DISCOVER":
                    out.discoveryData = discover(in.getCallerActivityProxy());
                    out.fidoStatus = ResultType.SUCCESS;
                    break;
                case "CHECK_POLICY":
                    checkPolicy(in, out);
                    break;
                case "UAF_OPERATION":
                    operation(in, out);
                    break;
                default:
                    out.fidoStatus = ResultType.PROTOCOL_ERROR;
            }
        } catch (AppSDKException e) {
            Logger.e(TAG, "UAF operation failed", e);
            out.fidoStatus = e.getResultType();
        } catch (RuntimeException e) {
            // JSON that does not follow the protocol
            Logger.e(TAG, "Malformed UAF message", e);
            out.fidoStatus = ResultType.PROTOCOL_ERROR;
        }
        return out;
    }

    // ---- discovery and policy check ----

    private String discover(ActivityProxy proxy) {
        JsonObject discovery = new JsonObject();
        // Only UAF 1.0 is announced, in line with pickRequest, which accepts only upv 1.0.
        discovery.add("supportedUAFVersions", JsonParser.parseString("[{\"major\":1,\"minor\":0}]"));
        discovery.addProperty("clientVendor", "Dorrotro");
        discovery.add("clientVersion", JsonParser.parseString("{\"major\":1,\"minor\":0}"));
        // A failing GetInfo throws NOT_INSTALLED from callAsm, so discovery then yields no data.
        discovery.add("availableAuthenticators", new Gson().toJsonTree(getInfo(proxy)));
        return discovery.toString();
    }

    /**
     * Lists every authenticator the accepted policy names, with whether it may be used; NO_MATCH
     * when none may.
     */
    private void checkPolicy(FidoIn in, FidoOut out) {
        JsonObject request = pickRequest(in.fidoRequest);
        String op = request.getAsJsonObject("header").get("op").getAsString();
        String appID = appID(in, request);
        List<AuthenticatorInfo> authenticators = getInfo(in.getCallerActivityProxy());
        Map<Short, Set<String>> keys = registrations(in.getCallerActivityProxy(), authenticators, appID);
        JsonObject policy = request.getAsJsonObject("policy");
        // usable applies the whole policy, disallowed entries included, and demands held keys only
        // for Auth.
        List<List<AuthenticatorInfo>> usable = Policy.match(policy, authenticators, keys, "Auth".equals(op));
        JsonObject everything = new JsonObject();
        // A copy holding only accepted, matched with needKeys false, names every authenticator the
        // accepted sets could pick. Disallowed or unregistered ones are therefore still listed,
        // with isAllowed false.
        everything.add("accepted", policy.get("accepted"));
        JsonArray list = new JsonArray();
        List<AuthenticatorInfo> named = new ArrayList<>();
        for (List<AuthenticatorInfo> combination : Policy.match(everything, authenticators, keys, false)) {
            for (AuthenticatorInfo info : combination) {
                // An authenticator that appears in several combinations is listed once, in
                // first-seen order.
                if (named.contains(info)) {
                    continue;
                }
                named.add(info);
                JsonObject entry = new JsonObject();
                entry.addProperty("aaid", info.aaid);
                entry.addProperty("description", info.description);
                entry.addProperty("icon", info.icon);
                // True when the authenticator is in any usable combination.
                entry.addProperty("isAllowed", containsAuthenticator(usable, info));
                list.add(entry);
            }
        }
        JsonObject params = new JsonObject();
        params.add("authenticators", list);
        out.responseParams = params.toString();
        out.fidoStatus = usable.isEmpty() ? ResultType.NO_MATCH : ResultType.SUCCESS;
    }

    // ---- operations ----

    private void operation(FidoIn in, FidoOut out) {
        JsonObject request = pickRequest(in.fidoRequest);
        JsonObject header = request.getAsJsonObject("header");
        String op = header.get("op").getAsString();
        String appID = appID(in, request);
        String facetID = facetID(in);
        // The facet check comes before any ASM call, so a rejected facet reaches no authenticator.
        checkFacet(appID, facetID);
        ActivityProxy proxy = in.getCallerActivityProxy();
        List<AuthenticatorInfo> authenticators = getInfo(proxy);
        Map<Short, Set<String>> keys = registrations(proxy, authenticators, appID);
        // Dereg returns right after deregister and needs no challenge or policy.
        if ("Dereg".equals(op)) {
            deregister(proxy, request, appID, authenticators, keys);
            out.fidoStatus = ResultType.SUCCESS;
            return;
        }
        if (!"Reg".equals(op) && !"Auth".equals(op)) {
            throw new AppSDKException(ResultType.PROTOCOL_ERROR, "Unknown operation " + op);
        }
        // Built once and reused for every authenticator and every retry, so all assertions carry
        // the same final challenge.
        String fcParams = finalChallengeParams(appID, request.get("challenge").getAsString(), facetID, in.channelBindings);
        // needKeys only for Auth: a registration may use authenticators that hold no key yet.
        List<List<AuthenticatorInfo>> candidates = Policy.match(request.getAsJsonObject("policy"), authenticators, keys, "Auth".equals(op));
        // Loops again only for a retried cancel; every other path returns or throws.
        while (true) {
            // Each pass reruns the filter chain on the full candidate list, so the user can choose
            // again.
            AuthenticatorFilterOutParams chosen = filter(in, op, candidates);
            if (chosen.mOperationCanceled) {
                throw new AppSDKException(ResultType.CANCELED, "The user cancelled the choice");
            }
            if (chosen.mAuthenticators.isEmpty()) {
                throw new AppSDKException(ResultType.NO_MATCH, "No authenticator fits the policy");
            }
            // Only the first combination the filters leave is used.
            List<AuthenticatorInfo> combination = chosen.mAuthenticators.get(0);
            JsonArray assertions = new JsonArray();
            ResultType status = ResultType.SUCCESS;
            // The combination's authenticators run in order, and the first status other than
            // SUCCESS stops the loop. Assertions collected in a pass are discarded when the pass
            // repeats or fails.
            for (AuthenticatorInfo info : combination) {
                JsonObject args = "Reg".equals(op) ? registerArgs(request, appID, fcParams, info)
                        : authenticateArgs(proxy, request, appID, fcParams, info, keys.get(info.authenticatorIndex));
                JsonObject response = callAsm(proxy, "Reg".equals(op) ? "Register" : "Authenticate", info.authenticatorIndex, args, in);
                // The status is mapped first, and responseData is read only after success.
                status = asmStatus(response.get("statusCode").getAsInt());
                if (status != ResultType.SUCCESS) {
                    break;
                }
                JsonObject assertion = response.getAsJsonObject("responseData");
                assertions.add(assertion);
                if ("Reg".equals(op)) {
                    // The username is stored under the AppID, the AAID and the key id parsed from
                    // the assertion, so that authenticateArgs can later group keys by user.
                    rememberUser(appID, info.aaid, keyID(assertion.get("assertion").getAsString()), args.get("username").getAsString());
                }
            }
            // A retry needs all three conditions: the ASM reported a user cancel, some filter
            // asked to retry on cancel, and more than one combination exists. With a single
            // candidate the cancel surfaces as CANCELED.
            if (status == ResultType.CANCELED && chosen.mRetryOnCancel && candidates.size() > 1) {
                continue;
            }
            if (status != ResultType.SUCCESS) {
                throw new AppSDKException(status, "The authenticator answered " + status);
            }
            JsonObject response = new JsonObject();
            // The request header is echoed, and the single response is wrapped in an array.
            response.add("header", header);
            response.addProperty("fcParams", fcParams);
            response.add("assertions", assertions);
            JsonArray responses = new JsonArray();
            responses.add(response);
            out.fidoResponse = responses.toString();
            out.fidoStatus = ResultType.SUCCESS;
            // Modality and the platform flag describe only the first authenticator. Example:
            // attachmentHint 0x03 & 0x01 is 1, so it counts as platform; 0x02 gives 0.
            out.modality = combination.get(0).title;
            out.isPlatformAuthenticator = (combination.get(0).attachmentHint & ATTACHMENT_INTERNAL) != 0;
            return;
        }
    }

    /**
     * Each filter receives the previous filter's authenticator list. The last output is returned;
     * with no filters, the returned output holds the candidates unchanged.
     */
    private AuthenticatorFilterOutParams filter(FidoIn in, String op, List<List<AuthenticatorInfo>> candidates) {
        String filterArgs = null;
        // Without this extension the factory receives null as its argument.
        if (in.extensions != null && in.extensions.getExtension(FILTER_EXTENSION) != null) {
            filterArgs = in.extensions.getExtension(FILTER_EXTENSION).getData();
        }
        AuthenticatorFilterOutParams out = new AuthenticatorFilterOutParams();
        out.mAuthenticators = candidates;
        boolean retry = false;
        for (IAuthenticatorFilter filter : AuthenticatorFilterChainFactory.getInstance().createFilterChain(filterArgs)) {
            AuthenticatorFilterInParams filterIn = new AuthenticatorFilterInParams();
            filterIn.operationType = op;
            filterIn.checkPolicy = in.checkPolicyOnly;
            // Filters always get an empty disallowed list, since Policy.match has already applied
            // the disallowed criteria.
            filterIn.disallowedAAIDs = new ArrayList<>();
            filterIn.authenticators = out.mAuthenticators;
            filterIn.activityProxy = in.getCallerActivityProxy();
            out = filter.process(filterIn);
            // ORed across filters, so one filter asking to retry on cancel is enough even when
            // later outputs do not set it.
            retry |= out.mRetryOnCancel;
            // A cancel stops the chain, and the cancelling filter's output is returned.
            if (out.mOperationCanceled) {
                break;
            }
        }
        // The accumulated retry flag overwrites the one in the last output.
        out.mRetryOnCancel = retry;
        return out;
    }

    private JsonObject registerArgs(JsonObject request, String appID, String fcParams, AuthenticatorInfo info) {
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        args.addProperty("username", request.get("username").getAsString());
        args.addProperty("finalChallenge", fcParams);
        // The first attestation type the authenticator lists is used; an empty or missing list
        // throws a runtime exception, which process reports as PROTOCOL_ERROR.
        args.addProperty("attestationType", info.attestationTypes.get(0));
        return args;
    }

    /**
     * The keys the policy names on this authenticator, or all it holds for the AppID; with several
     * users among them, the user picks one.
     */
    private JsonObject authenticateArgs(ActivityProxy proxy, JsonObject request, String appID, String fcParams,
                                        AuthenticatorInfo info, Set<String> held) {
        // Keeps the policy's order and drops a key id that several criteria name.
        Set<String> keyIDs = new LinkedHashSet<>();
        for (JsonElement set : request.getAsJsonObject("policy").getAsJsonArray("accepted")) {
            for (JsonElement criteria : set.getAsJsonArray()) {
                JsonObject c = criteria.getAsJsonObject();
                // Only criteria with keyIDs that fit this authenticator contribute, and of their
                // ids only the ones the authenticator holds.
                if (c.has("keyIDs") && Policy.matches(c, info, held, true)) {
                    for (JsonElement keyID : c.getAsJsonArray("keyIDs")) {
                        if (held.contains(keyID.getAsString())) {
                            keyIDs.add(keyID.getAsString());
                        }
                    }
                }
            }
        }
        // Example: with held {k1,k2}, a criteria naming k2 and k9 gives [k2], and no criteria with
        // keyIDs gives [k1,k2].
        if (keyIDs.isEmpty()) {
            keyIDs.addAll(held);
        }
        Map<String, List<String>> byUser = new HashMap<>();
        ArrayList<String> users = new ArrayList<>();
        for (String keyID : keyIDs) {
            // A key with no stored username falls back to the key id itself, so each such key
            // counts as its own user.
            String user = prefs("uaf_client_users").getString(appID + "|" + info.aaid + "|" + keyID, keyID);
            if (!byUser.containsKey(user)) {
                users.add(user);
                byUser.put(user, new ArrayList<>());
            }
            byUser.get(user).add(keyID);
        }
        // With one user or none, all collected keys go to the ASM without asking.
        List<String> chosen = new ArrayList<>(keyIDs);
        if (users.size() > 1) {
            int index = UserSelectionUIFactory.getInstance().createUserSelectionUIInstance()
                    .openUI(proxy.getWorkerActivity(), users, false);
            // Any index outside the list, such as a negative one, counts as a cancel.
            if (index < 0 || index >= users.size()) {
                throw new AppSDKException(ResultType.CANCELED, "The user cancelled the user choice");
            }
            chosen = byUser.get(users.get(index));
        }
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        args.add("keyIDs", new Gson().toJsonTree(chosen));
        args.addProperty("finalChallenge", fcParams);
        if (request.has("transaction")) {
            for (JsonElement transaction : request.getAsJsonArray("transaction")) {
                // A transaction whose contentType equals what the authenticator displays goes to
                // the ASM. If several match, the last one stays, because each add replaces the
                // previous transaction member.
                if (transaction.getAsJsonObject().get("contentType").getAsString().equals(info.tcDisplayContentType)) {
                    JsonArray transactions = new JsonArray();
                    transactions.add(transaction);
                    args.add("transaction", transactions);
                }
            }
            // No matching content type means the client must show the transaction itself before
            // the ASM is called.
            if (!args.has("transaction")) {
                confirmTransaction(proxy, request.getAsJsonArray("transaction"));
            }
        }
        return args;
    }

    /**
     * An authenticator that shows no transaction leaves it to the client: the text is shown on the
     * transaction UI, and only the user's approval goes on.
     */
    private void confirmTransaction(ActivityProxy proxy, JsonArray transactions) {
        for (JsonElement transaction : transactions) {
            String contentType = transaction.getAsJsonObject().get("contentType").getAsString();
            // Only the first text/plain transaction is shown, decoded from Base64url into UTF-8
            // text.
            if ("text/plain".equals(contentType)) {
                String text = new String(Base64.decode(transaction.getAsJsonObject().get("content").getAsString(), Base64.URL_SAFE), Charsets.utf8Charset);
                Outcome outcome = TransactionUIFactory.getInstance().createTransactionUIInstance()
                        .openUI(proxy, text, contentType, new HashMap<>());
                // Any outcome other than SUCCESS ends the operation with the result mapped from
                // that outcome.
                if (outcome != Outcome.SUCCESS) {
                    throw new AppSDKException(ResultType.fromOutcome(outcome), "The user did not confirm the transaction");
                }
                return;
            }
        }
        // Reached only when no transaction is text/plain.
        throw new AppSDKException(ResultType.INVALID_TRANSACTION_CONTENT, "No transaction the client can show");
    }

    /**
     * Removes the keys each entry names: an empty AAID means every authenticator, an empty key id
     * every key for the AppID.
     */
    private void deregister(ActivityProxy proxy, JsonObject request, String appID, List<AuthenticatorInfo> authenticators,
                            Map<Short, Set<String>> keys) {
        // Every entry is tried against every authenticator and every key it holds for the AppID.
        // Example: an empty aaid with keyID k1 removes k1 wherever it is held, and aaid A with no
        // keyID removes all of A's keys.
        for (JsonElement entry : request.getAsJsonArray("authenticators")) {
            String aaid = entry.getAsJsonObject().get("aaid").getAsString();
            String keyID = entry.getAsJsonObject().has("keyID") ? entry.getAsJsonObject().get("keyID").getAsString() : "";
            for (AuthenticatorInfo info : authenticators) {
                if (!aaid.isEmpty() && !aaid.equals(info.aaid)) {
                    continue;
                }
                // registrations put a set, possibly empty, for each of these authenticators, so
                // this lookup finds one.
                for (String held : keys.get(info.authenticatorIndex)) {
                    if (keyID.isEmpty() || keyID.equals(held)) {
                        JsonObject args = new JsonObject();
                        args.addProperty("appID", appID);
                        args.addProperty("keyID", held);
                        callAsm(proxy, "Deregister", info.authenticatorIndex, args, null);
                        // The stored username for the key is dropped along with the key.
                        prefs("uaf_client_users").edit().remove(appID + "|" + info.aaid + "|" + held).apply();
                    }
                }
            }
        }
    }

    // ---- the ASM ----

    public List<AuthenticatorInfo> getInfo(ActivityProxy proxy) {
        // A non-zero GetInfo status has already thrown NOT_INSTALLED inside callAsm, so
        // responseData is read only after success.
        JsonObject response = callAsm(proxy, "GetInfo", null, null, null);
        List<AuthenticatorInfo> authenticators = new ArrayList<>();
        for (JsonElement info : response.getAsJsonObject("responseData").getAsJsonArray("Authenticators")) {
            authenticators.add(new Gson().fromJson(info, AuthenticatorInfo.class));
        }
        return authenticators;
    }

    /** The key ids each authenticator holds for the AppID. */
    public Map<Short, Set<String>> registrations(ActivityProxy proxy, List<AuthenticatorInfo> authenticators, String appID) {
        // Every authenticator gets an entry, left empty when GetRegistrations fails or nothing
        // belongs to the AppID; a failing status is not an error here.
        Map<Short, Set<String>> keys = new HashMap<>();
        for (AuthenticatorInfo info : authenticators) {
            Set<String> held = new LinkedHashSet<>();
            JsonObject response = callAsm(proxy, "GetRegistrations", info.authenticatorIndex, null, null);
            if (response.get("statusCode").getAsInt() == 0) {
                for (JsonElement reg : response.getAsJsonObject("responseData").getAsJsonArray("appRegs")) {
                    // Only registrations for this exact AppID string count.
                    if (reg.getAsJsonObject().get("appID").getAsString().equals(appID)) {
                        for (JsonElement keyID : reg.getAsJsonObject().getAsJsonArray("keyIDs")) {
                            held.add(keyID.getAsString());
                        }
                    }
                }
            }
            keys.put(info.authenticatorIndex, held);
        }
        return keys;
    }

    /**
     * Type and version are always sent. The index and args are sent only when given, and
     * extensions only when a FidoIn is passed, which happens only for Register and Authenticate.
     */
    private JsonObject callAsm(ActivityProxy proxy, String type, Short index, JsonObject args, FidoIn in) {
        JsonObject request = new JsonObject();
        request.addProperty("requestType", type);
        request.add("asmVersion", JsonParser.parseString("{\"major\":1,\"minor\":0}"));
        if (index != null) {
            request.addProperty("authenticatorIndex", index);
        }
        if (args != null) {
            request.add("args", args);
        }
        if (in != null && in.extensions != null) {
            JsonArray exts = new JsonArray();
            for (IExtension extension : in.extensions.getExtensions()) {
                exts.add(new Gson().toJsonTree(extension));
            }
            request.add("exts", exts);
        }
        JsonObject response = JsonParser.parseString(asm.process(proxy, request.toString())).getAsJsonObject();
        // Only a GetInfo failure throws here; other request types return the response whatever its
        // status.
        if ("GetInfo".equals(type) && response.get("statusCode").getAsInt() != 0) {
            throw new AppSDKException(ResultType.NOT_INSTALLED, "The ASM cannot list its authenticators");
        }
        return response;
    }

    /** ASM status codes (FIDO UAF ASM API) as results. */
    static ResultType asmStatus(int statusCode) {
        switch (statusCode) {
            case 0x00: return ResultType.SUCCESS;
            case AsmException.STATUS_ACCESS_DENIED: return ResultType.AUTHENTICATOR_ACCESS_DENIED;
            case AsmException.STATUS_USER_CANCELLED: return ResultType.CANCELED;
            case AsmException.STATUS_CANNOT_RENDER_TRANSACTION_CONTENT: return ResultType.INVALID_TRANSACTION_CONTENT;
            case AsmException.STATUS_KEY_DISAPPEARED_PERMANENTLY: return ResultType.KEY_DISAPPEARED_PERMANENTLY;
            case AsmException.STATUS_USER_NOT_RESPONSIVE: return ResultType.USER_NOT_RESPONSIVE;
            case 0x0F: return ResultType.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
            case AsmException.STATUS_USER_LOCKOUT: return ResultType.USER_LOCKOUT;
            case AsmException.STATUS_USER_NOT_ENROLLED: return ResultType.USER_NOT_ENROLLED;
            // Any code not listed above becomes FAILURE.
            default: return ResultType.FAILURE;
        }
    }

    // ---- messages, facets and users ----

    /** The request of UAF version 1.0 in the message, which is an array of requests. */
    static JsonObject pickRequest(String message) {
        JsonArray requests = JsonParser.parseString(message).getAsJsonArray();
        // The first request whose upv is exactly 1.0 wins. Example: requests with upv 1.1 and then
        // 1.0 pick the second.
        for (JsonElement request : requests) {
            JsonObject upv = request.getAsJsonObject().getAsJsonObject("header").getAsJsonObject("upv");
            if (upv.get("major").getAsInt() == 1 && upv.get("minor").getAsInt() == 0) {
                return request.getAsJsonObject();
            }
        }
        throw new AppSDKException(ResultType.NOT_COMPATIBLE, "No request of UAF version 1.0");
    }

    /** An empty AppID stands for the facet id itself. */
    private String appID(FidoIn in, JsonObject request) {
        JsonElement appID = request.getAsJsonObject("header").get("appID");
        // The fallback facet id then also serves as the AppID for registrations, the final
        // challenge and the facet check.
        return appID == null || appID.getAsString().isEmpty() ? facetID(in) : appID.getAsString();
    }

    /**
     * Base64url of the JSON FinalChallengeParams: appID, challenge, facetID and the channel
     * bindings that are known.
     */
    static String finalChallengeParams(String appID, String challenge, String facetID, Map<String, String> channelBindings) {
        JsonObject fcp = new JsonObject();
        fcp.addProperty("appID", appID);
        fcp.addProperty("challenge", challenge);
        fcp.addProperty("facetID", facetID);
        JsonObject bindings = new JsonObject();
        if (channelBindings != null) {
            for (Map.Entry<String, String> binding : channelBindings.entrySet()) {
                // Bindings with a null value are left out, so channelBinding is an empty object
                // when none are known.
                if (binding.getValue() != null) {
                    bindings.addProperty(binding.getKey(), binding.getValue());
                }
            }
        }
        fcp.add("channelBinding", bindings);
        // Unpadded, unwrapped Base64url of the UTF-8 JSON text.
        return base64url(fcp.toString().getBytes(Charsets.utf8Charset));
    }

    /** The facet of this app, or of the calling app for a remote request. */
    private String facetID(FidoIn in) {
        ActivityProxy proxy = in.getCallerActivityProxy();
        String packageName = context.getPackageName();
        // For a remote request the calling package is used, falling back to the proxy's referenced
        // app package. A local request, or one without a proxy, uses this app's own package.
        if (in.remote && proxy != null) {
            packageName = proxy.getCallingPackage() != null ? proxy.getCallingPackage() : proxy.getRefAppPackage();
        }
        return facetOf(context, packageName);
    }

    /** android:apk-key-hash: and the Base64 SHA-1 of the package's signing certificate. */
    public static String facetOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            // Standard Base64 alphabet without padding or wraps, unlike the URL-safe form used
            // elsewhere.
            return FACET_PREFIX + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | NullPointerException
                 | ArrayIndexOutOfBoundsException e) {
            // Any of these failures, including a package without signatures, becomes
            // APP_NOT_FOUND.
            throw new AppSDKException(ResultType.APP_NOT_FOUND, "No signature for " + packageName, e);
        }
    }

    /** Facets set for the AppID must name this one; an AppID without any accepts it. */
    private void checkFacet(String appID, String facetID) {
        // setTrustedFacets stores the list as a JSON array string; when nothing is stored, the
        // check passes.
        String trusted = prefs("uaf_trusted_facets").getString(appID, null);
        // Membership is exact string equality on the whole facet id, prefix included.
        if (trusted != null && !JsonParser.parseString(trusted).getAsJsonArray().contains(new com.google.gson.JsonPrimitive(facetID))) {
            throw new AppSDKException(ResultType.APP_NOT_FOUND, "Facet " + facetID + " is not trusted for " + appID);
        }
    }

    /** Trusts this app's facet for the AppID, and the facets whose hashes are given. */
    public void setTrustedFacets(String appID, String[] extraIds) {
        JsonArray facets = new JsonArray();
        // This app's own facet is always stored first.
        facets.add(facetOf(context, context.getPackageName()));
        if (extraIds != null) {
            for (String id : extraIds) {
                // Ids without the prefix get it, so a bare hash and a full facet id end up stored
                // the same way.
                facets.add(id.startsWith(FACET_PREFIX) ? id : FACET_PREFIX + id);
            }
        }
        // Replaces any list already stored for the AppID, so earlier extra facets are not kept.
        prefs("uaf_trusted_facets").edit().putString(appID, facets.toString()).apply();
    }

    private void rememberUser(String appID, String aaid, String keyID, String username) {
        // The appID|aaid|keyID key format is shared with authenticateArgs and deregister, so
        // changing it here alone would orphan the stored names.
        prefs("uaf_client_users").edit().putString(appID + "|" + aaid + "|" + keyID, username).apply();
    }

    /** The KeyID inside a registration assertion (authenticator commands TLV). */
    static String keyID(String assertion) {
        // Decodes the Base64url assertion, descends through the registration assertion and the key
        // registration data to the key id item, and re-encodes that as Base64url.
        return base64url(new TLVCommandEncoder.Items(Base64.decode(assertion, Base64.URL_SAFE))
                .nested(TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION).nested(TLVCommandEncoder.TAG_UAFV1_KRD)
                .require(TLVCommandEncoder.TAG_KEYID));
    }

    private static boolean containsAuthenticator(List<List<AuthenticatorInfo>> combinations, AuthenticatorInfo info) {
        for (List<AuthenticatorInfo> combination : combinations) {
            // Uses List.contains, so membership follows the element's equals.
            if (combination.contains(info)) {
                return true;
            }
        }
        return false;
    }

    private static String base64url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private SharedPreferences prefs(String name) {
        // MODE_PRIVATE restricts the file to this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
