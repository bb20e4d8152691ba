/*
 * Serves FIDO UAF ASM requests for one application context. The constructor loads each descriptor
 * by reflection and builds one Authenticator per supported KsLabel, each with its kernel, database
 * and cached GetInfo answer. process parses the JSON request, picks the authenticator by
 * authenticatorIndex and dispatches it. Register and Authenticate first get a token from
 * verifyUser, then send a TLV command through run. Every failure is folded into a statusCode.
 * process is synchronized, so requests on one instance never overlap. mAuthenticators is filled
 * only during construction, so indexes stay the same for the instance's lifetime.
 */
package com.dorrotro.android.uaf.asmcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.Base64;
import android.util.TypedValue;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.asm.authenticator.KsLabel;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ASM (FIDO UAF Authenticator-Specific Module) of the authenticators the app ships. It takes
 * FIDO UAF ASM API requests in JSON (GetInfo, Register, Authenticate, Deregister,
 * GetRegistrations, OpenSettings), gets the user's verification from the authenticator's matcher,
 * sends the authenticator command (TLV) to its kernel and keeps the key handles in an
 * AuthenticatorDatabase per AAID.
 */
public class Asm {
    private static final String TAG = "Asm";

    /**
     * The authenticator descriptors the app ships, in this order; a class that is not in the build
     * is skipped.
     */
    static final String[] DESCRIPTORS = {
            "com.dorrotro.android.client.asm.silent.MyAuthenticatorDescriptor",
            "com.dorrotro.android.client.asm.presence.PresenceAuthDescriptor",
            "com.dorrotro.android.client.asm.authui.pin.PINAuthDescriptor",
            "com.dorrotro.android.client.asm.descriptor.fps.FpAuthDescriptor",
            "com.dorrotro.android.client.asm.watch.WatchAuthenticatorDescriptor",
    };

    /**
     * Versions 1.0 and 1.1 are both accepted in asmVersion and reported in every GetInfo entry; a
     * request without asmVersion is accepted as well.
     */
    private static final List<Version> ASM_VERSIONS = Collections.unmodifiableList(Arrays.asList(
            new Version((short) 1, (short) 0), new Version((short) 1, (short) 1)));
    /**
     * A status of 0 means success both from the kernel and in the ASM response. run compares the
     * kernel status against it, and process starts from it.
     */
    private static final short STATUS_OK = 0x00;
    /**
     * URL-safe, unpadded, single-line Base64, used for every key id, key handle, assertion, token
     * and AK config value. Icons use plain Base64 with padding instead.
     */
    private static final int B64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String ICON_PREFIX = "data:image/png;base64,";

    private static Asm sInstance;

    /**
     * One authenticator: a descriptor's AAID on its kernel.
     */
    private static class Authenticator {
        /**
         * Position in mAuthenticators; it is reported as authenticatorIndex and used by
         * authenticator() for the lookup.
         */
        short index;
        IAuthenticatorDescriptor descriptor;
        /**
         * One matcher per descriptor, shared by all of that descriptor's authenticators.
         */
        IMatcher matcher;
        IAuthenticatorDescriptor.AAIDInfo aaidInfo;
        IAuthenticatorKernel kernel;
        /**
         * Holds this AAID's registrations, its AK config and the anti-hammering callback handed to
         * matchers.
         */
        AuthenticatorDatabase db;
        /**
         * Parsed from the kernel's GetInfo response once, at construction. getInfo copies it
         * before adding per-request fields.
         */
        AuthenticatorInfo info;
    }

    private final Context mContext;
    private final List<Authenticator> mAuthenticators = new ArrayList<>();
    private final String mCallerId;
    private final String mPersonaId;
    private final byte[] mAsmToken;
    private final Gson mGson = new Gson();

    public static synchronized Asm getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A call with a different application context replaces the cached instance and builds
        // every authenticator again. Callers still holding the old instance keep using it.
        if (sInstance == null || sInstance.mContext != appContext)
            sInstance = new Asm(appContext);
        return sInstance;
    }

    private Asm(Context context) {
        mContext = context;
        mCallerId = context.getPackageName();
        // The uid divided by 100000, so uid 1010123 gives "10". It is part of every KHAccessToken.
        mPersonaId = String.valueOf(Process.myUid() / 100000);
        mAsmToken = asmToken(context);
        // The order of DESCRIPTORS, and within each descriptor the order of KsLabel.values(),
        // fixes each authenticator's index.
        for (String name : DESCRIPTORS)
            addAuthenticators(name);
    }

    /**
     * A random token of this ASM installation, part of every KHAccessToken.
     */
    private static byte[] asmToken(Context context) {
        // The token is created once and then read back from the "asm" preferences, so the
        // KHAccessToken for a given appID stays the same across restarts. Clearing the app's data
        // creates a new token, and with it a different KHAccessToken.
        SharedPreferences preferences = context.getSharedPreferences("asm", Context.MODE_PRIVATE);
        String token = preferences.getString("asmToken", null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, B64URL);
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so a later instance in this process reads the same token.
            preferences.edit().putString("asmToken", token).apply();
        }
        // Decoded from the stored text even on the first run, so both paths return the same 32
        // bytes.
        return Base64.decode(token, B64URL);
    }

    /**
     * Creates the descriptor, its matcher, and per KeyStore label it supports, a selector and
     * its kernel.
     */
    private void addAuthenticators(String descriptorClass) {
        Class<?> cls;
        try {
            cls = Class.forName(descriptorClass);
        } catch (ClassNotFoundException e) {
            Logger.i(TAG, "Authenticator not shipped: " + descriptorClass);
            return;
        }
        try {
            // Each descriptor needs a public constructor taking a Context, and its matcher class
            // needs one taking Context and ProtocolType.
            IAuthenticatorDescriptor descriptor = (IAuthenticatorDescriptor) cls.getConstructor(Context.class).newInstance(mContext);
            IMatcher matcher = descriptor.getMatcherClass().getConstructor(Context.class, ProtocolType.class)
                    .newInstance(mContext, ProtocolType.UAF);
            // Adds one authenticator for each KsLabel that the descriptor has an AAIDInfo for,
            // under the label's name, and that the device supports. A descriptor can therefore
            // yield zero, one or several authenticators.
            for (KsLabel label : KsLabel.values()) {
                IAuthenticatorDescriptor.AAIDInfo aaidInfo = descriptor.getAAIDInfo().get(label.name());
                if (aaidInfo == null || !label.isSupported(mContext))
                    continue;
                IAKSelector selector = descriptor.getAuthenticatorSelectorClass().getConstructor(Context.class,
                        ProtocolType.class, IAuthenticatorDescriptor.class, IMatcher.class, IAuthenticatorDescriptor.AAIDInfo.class)
                        .newInstance(mContext, ProtocolType.UAF, descriptor, matcher, aaidInfo);
                IAuthenticatorKernel kernel = selector.getAuthenticatorKernel();
                // A selector that yields no kernel skips only this label; the descriptor's other
                // labels are still tried.
                if (kernel == null) {
                    Logger.i(TAG, "No kernel for " + aaidInfo.aaid);
                    continue;
                }
                Authenticator authenticator = new Authenticator();
                // Set before add, so it always equals the list position: the first authenticator
                // kept gets 0 even if earlier descriptors were skipped.
                authenticator.index = (short) mAuthenticators.size();
                authenticator.descriptor = descriptor;
                authenticator.matcher = matcher;
                authenticator.aaidInfo = aaidInfo;
                authenticator.kernel = kernel;
                authenticator.db = new AuthenticatorDatabase(mContext, aaidInfo.aaid);
                // Only KsUafAuthenticatorKernel kernels are checked. When checkDatabase fails, the
                // stored registrations are cleared before the authenticator is listed.
                if (kernel instanceof KsUafAuthenticatorKernel
                        && !((KsUafAuthenticatorKernel) kernel).checkDatabase(authenticator.db)) {
                    Logger.w(TAG, "The keys of " + aaidInfo.aaid + " are gone; its registrations are removed");
                    authenticator.db.clear();
                }
                // GetInfo is sent here once, with the stored AK config. A failure jumps out of the
                // loop, so this label and the descriptor's later labels are dropped, while those
                // already added stay.
                authenticator.info = TLVCommandEncoder.parseGetInfoResponse(
                        kernel.processRequest(TLVCommandEncoder.encodeGetInfo(), misc(authenticator)));
                mAuthenticators.add(authenticator);
            }
        } catch (ReflectiveOperationException | AuthenticatorException | RuntimeException | LinkageError e) {
            Logger.e(TAG, "Cannot create the authenticator " + descriptorClass, e);
        }
    }

    /**
     * Runs one FIDO UAF ASM API request.
     *
     * @param activityProxy where matchers show their screens; may be null for requests that show
     *                      none (GetInfo, GetRegistrations, Deregister, the silent authenticator)
     * @param request       an ASMRequest in JSON
     * @return the ASMResponse in JSON: statusCode and, on success, responseData
     */
    public synchronized String process(ActivityProxy activityProxy, String request) {
        JsonObject response = new JsonObject();
        short status = STATUS_OK;
        try {
            JsonObject in = JsonParser.parseString(request).getAsJsonObject();
            String type = in.get("requestType").getAsString();
            // asmVersion is optional. When present it is parsed into a Version and must be
            // contained in ASM_VERSIONS, or the request fails with STATUS_ERROR.
            if (in.has("asmVersion") && !ASM_VERSIONS.contains(mGson.fromJson(in.get("asmVersion"), Version.class)))
                throw new AsmException(AsmException.STATUS_ERROR, "Unsupported ASM version " + in.get("asmVersion"));
            // A missing or non-object args becomes an empty object, so required fields then fail
            // in string() with STATUS_ERROR.
            JsonObject args = in.has("args") && in.get("args").isJsonObject() ? in.getAsJsonObject("args") : new JsonObject();
            JsonElement data;
            // Every request type except GetInfo needs a valid authenticatorIndex; exts are read
            // only for Register and Authenticate.
            switch (type) {
                case "GetInfo":
                    data = getInfo();
                    break;
                case "Register":
                    data = register(activityProxy, authenticator(in), args, extensions(in));
                    break;
                case "Authenticate":
                    data = authenticate(activityProxy, authenticator(in), args, extensions(in));
                    break;
                case "Deregister":
                    data = deregister(authenticator(in), args);
                    break;
                case "GetRegistrations":
                    data = getRegistrations(authenticator(in));
                    break;
                case "OpenSettings":
                    data = openSettings(activityProxy, authenticator(in));
                    break;
                default:
                    throw new AsmException(AsmException.STATUS_ERROR, "Unknown request " + type);
            }
            // Deregister and OpenSettings return null, so their response carries only statusCode.
            if (data != null)
                response.add("responseData", data);
        } catch (AsmException e) {
            Logger.w(TAG, "ASM request failed: " + e.getMessage());
            status = e.getStatusCode();
        } catch (AuthenticatorException e) {
            Logger.w(TAG, "Authenticator failed", e);
            status = e.getStatusCode().getAsmStatus();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Invalid ASM request or authenticator response", e);
            status = AsmException.STATUS_ERROR;
        }
        response.addProperty("statusCode", status);
        return response.toString();
    }

    private Authenticator authenticator(JsonObject request) throws AsmException {
        JsonElement index = request.get("authenticatorIndex");
        // getAsInt throws for a non-numeric index, which process reports as STATUS_ERROR. The
        // bound is exclusive: with two authenticators, index 2 is rejected.
        if (index == null || index.getAsInt() < 0 || index.getAsInt() >= mAuthenticators.size())
            throw new AsmException(AsmException.STATUS_ERROR, "No authenticator " + index);
        return mAuthenticators.get(index.getAsInt());
    }

    /**
     * Extension data is taken as the UTF-8 bytes of its string, not decoded. An element that is
     * not an object, or that has no id, fails the whole request. A missing exts gives an empty
     * list.
     */
    private static List<IMatcher.Extension> extensions(JsonObject request) {
        List<IMatcher.Extension> extensions = new ArrayList<>();
        if (request.has("exts") && request.get("exts").isJsonArray()) {
            for (JsonElement element : request.getAsJsonArray("exts")) {
                JsonObject ext = element.getAsJsonObject();
                IMatcher.Extension extension = new IMatcher.Extension();
                extension.id = ext.get("id").getAsString();
                extension.data = ext.has("data") ? ext.get("data").getAsString().getBytes(Charsets.utf8Charset) : new byte[0];
                extension.fail_if_unknown = ext.has("fail_if_unknown") && ext.get("fail_if_unknown").getAsBoolean();
                extensions.add(extension);
            }
        }
        return extensions;
    }

    /**
     * Accepts any JSON primitive, so a number or boolean comes back as its text; JSON null, arrays
     * and objects raise STATUS_ERROR.
     */
    private static String string(JsonObject args, String name) throws AsmException {
        JsonElement value = args.get(name);
        if (value == null || !value.isJsonPrimitive())
            throw new AsmException(AsmException.STATUS_ERROR, "Missing " + name);
        return value.getAsString();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(Charsets.utf8Charset);
    }

    /**
     * KHAccessToken = hash(AppID | PersonaID | ASMToken | CallerID): binds the key handles to this
     * app, OS user and ASM installation.
     */
    private byte[] khAccessToken(String appId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(utf8(appId));
            digest.update(utf8(mPersonaId));
            digest.update(mAsmToken);
            digest.update(utf8(mCallerId));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each command gets a fresh map, starting with the stored AK config decoded when there is one.
     * The kernel and verifyUser may add entries, which run and saveConfig read back.
     */
    private static Map<IAuthenticatorKernel.AKDataKeys, Object> misc(Authenticator authenticator) {
        Map<IAuthenticatorKernel.AKDataKeys, Object> misc = new EnumMap<>(IAuthenticatorKernel.AKDataKeys.class);
        String config = authenticator.db.getAKConfig();
        if (config != null)
            misc.put(IAuthenticatorKernel.AKDataKeys.AK_CONFIG, Base64.decode(config, B64URL));
        return misc;
    }

    private static void saveConfig(Authenticator authenticator, Map<IAuthenticatorKernel.AKDataKeys, Object> misc) {
        // Stores AK_CONFIG only when it is a byte array; a missing value, or one of another type,
        // leaves the stored config unchanged.
        Object config = misc.get(IAuthenticatorKernel.AKDataKeys.AK_CONFIG);
        if (config instanceof byte[])
            authenticator.db.setAKConfig(Base64.encodeToString((byte[]) config, B64URL));
    }

    private IMatcher.MatcherInParams matcherInParams(ActivityProxy activityProxy, Authenticator authenticator,
                                                     String transText, byte[] finalChallengeHash,
                                                     List<IMatcher.Extension> extensions) throws AsmException {
        // The matcher may name its own MatcherInParams subclass. Whichever class is used needs the
        // public seven-argument constructor. It is called with null first, then the transaction
        // text, the final challenge hash, the anti-hammering callback, the AAID, whether any
        // registrations exist, and the activity proxy.
        IMatcher.MatcherDefinedParamsClassList classes = authenticator.matcher.getMatcherDefinedParamsClassList();
        Class<? extends IMatcher.MatcherInParams> cls = classes == null ? IMatcher.MatcherInParams.class : classes.getMatcherInParamsClass();
        try {
            IMatcher.MatcherInParams inParams = cls.getConstructor(String.class, String.class, byte[].class,
                    IMatcher.IAntiHammeringCallback.class, String.class, Boolean.class, ActivityProxy.class)
                    .newInstance(null, transText, finalChallengeHash, authenticator.db.getAntiHammeringCallback(),
                            authenticator.aaidInfo.aaid, authenticator.db.hasRegistrations(), activityProxy);
            // Returns the object the chained setters return; register and authenticate then chain
            // setAppId onto it.
            return inParams.setExtensions(extensions).setCallerId(mCallerId);
        } catch (ReflectiveOperationException e) {
            throw new AsmException(AsmException.STATUS_ERROR, "Cannot create " + cls.getName() + ": " + e);
        }
    }

    /**
     * Runs the matcher, or leaves it to the kernel when the descriptor says the kernel manages it.
     *
     * @return the user verification token for the command, null when the kernel verifies the user
     */
    private static byte[] verifyUser(Authenticator authenticator, boolean register, IMatcher.MatcherInParams inParams,
                                     Map<IAuthenticatorKernel.AKDataKeys, Object> misc) throws AsmException {
        // When the kernel manages the matcher, the in-params reach it in misc under
        // MATCHER_IN_PARAMS and no token is made here. run later reads MATCHER_OUT_PARAMS to
        // report a failure of that matcher.
        if (authenticator.descriptor.isAKManagedMatcher()) {
            misc.put(IAuthenticatorKernel.AKDataKeys.MATCHER_IN_PARAMS, inParams);
            return null;
        }
        IMatcher.MatcherOutParams outParams = register ? authenticator.matcher.register(inParams)
                : authenticator.matcher.authenticate(inParams);
        if (outParams == null)
            throw new AsmException(AsmException.STATUS_ERROR, "The matcher gave no answer");
        // Any result other than SUCCESS aborts before a command is sent, with the status from
        // statusOf; TIMEOUT, for example, gives STATUS_USER_NOT_RESPONSIVE.
        if (outParams.getMatchResult() != IMatcher.RESULT.SUCCESS)
            throw new AsmException(statusOf(outParams.getMatchResult()), "Matcher: " + outParams.getMatchResult());
        // Only UVTMatcherOutParams carry a token. A successful plain MatcherOutParams gives null,
        // just as in the kernel-managed case.
        return outParams instanceof UVTMatcherOutParams ? ((UVTMatcherOutParams) outParams).getUVT() : null;
    }

    /**
     * Maps matcher results to ASM statuses. Four results in which the user left this authenticator
     * all become STATUS_USER_CANCELLED, and results not listed give STATUS_ERROR.
     */
    static short statusOf(IMatcher.RESULT result) {
        switch (result) {
            case CANCEL:
            case SYSTEM_CANCELED:
            case CHANGE_AUTHENTICATOR:
            case FALLBACK:
                return AsmException.STATUS_USER_CANCELLED;
            case MISMATCH:
                return AsmException.STATUS_ACCESS_DENIED;
            case TIMEOUT:
                return AsmException.STATUS_USER_NOT_RESPONSIVE;
            case USER_LOCKOUT:
                return AsmException.STATUS_USER_LOCKOUT;
            case USER_NOT_ENROLLED:
                return AsmException.STATUS_USER_NOT_ENROLLED;
            case KEY_DISAPPEARED_PERMANENTLY:
                return AsmException.STATUS_KEY_DISAPPEARED_PERMANENTLY;
            default:
                return AsmException.STATUS_ERROR;
        }
    }

    /**
     * The ASM status for a UAF_CMD_STATUS of the kernel.
     */
    static short statusOf(short commandStatus) {
        // Kernel statuses without a case here, including unknown values, become STATUS_ERROR.
        switch (commandStatus) {
            case TLVCommandEncoder.STATUS_ACCESS_DENIED:
                return AsmException.STATUS_ACCESS_DENIED;
            case TLVCommandEncoder.STATUS_USER_NOT_ENROLLED:
                return AsmException.STATUS_USER_NOT_ENROLLED;
            case TLVCommandEncoder.STATUS_CANNOT_RENDER_TRANSACTION_CONTENT:
                return AsmException.STATUS_CANNOT_RENDER_TRANSACTION_CONTENT;
            case TLVCommandEncoder.STATUS_USER_CANCELLED:
                return AsmException.STATUS_USER_CANCELLED;
            case TLVCommandEncoder.STATUS_KEY_DISAPPEARED_PERMANENTLY:
                return AsmException.STATUS_KEY_DISAPPEARED_PERMANENTLY;
            case TLVCommandEncoder.STATUS_USER_NOT_RESPONSIVE:
                return AsmException.STATUS_USER_NOT_RESPONSIVE;
            case TLVCommandEncoder.STATUS_USER_LOCKOUT:
                return AsmException.STATUS_USER_LOCKOUT;
            default:
                return AsmException.STATUS_ERROR;
        }
    }

    /**
     * Sends a command and reads its response; a failed status becomes an AsmException, reported
     * with the matcher's answer when the kernel ran the matcher and it failed.
     */
    private static TLVCommandEncoder.Items run(Authenticator authenticator, byte[] command,
                                               Map<IAuthenticatorKernel.AKDataKeys, Object> misc) throws AsmException, AuthenticatorException {
        byte[] response = authenticator.kernel.processRequest(command, misc);
        // A null response from the kernel becomes STATUS_ERROR rather than a parse failure.
        if (response == null)
            throw new AsmException(AsmException.STATUS_ERROR, "No response from the authenticator");
        // The expected response tag is the command's tag, read as the first 16-bit value of the
        // command, plus RESPONSE. Each response is therefore parsed against the command that
        // produced it.
        TLVCommandEncoder.Items items = TLVCommandEncoder.parseResponse(response,
                TLVCommandEncoder.u16(command, 0) + TLVCommandEncoder.RESPONSE);
        short status = TLVCommandEncoder.getStatus(items);
        if (status != STATUS_OK) {
            // A failure recorded by a kernel-run matcher takes priority over the kernel's status.
            // For example, MISMATCH is reported as STATUS_ACCESS_DENIED whatever status the kernel
            // returned.
            Object matcherOut = misc.get(IAuthenticatorKernel.AKDataKeys.MATCHER_OUT_PARAMS);
            if (matcherOut instanceof IMatcher.MatcherOutParams
                    && ((IMatcher.MatcherOutParams) matcherOut).getMatchResult() != IMatcher.RESULT.SUCCESS)
                throw new AsmException(statusOf(((IMatcher.MatcherOutParams) matcherOut).getMatchResult()), "Matcher failed");
            throw new AsmException(statusOf(status), "Authenticator status " + status);
        }
        return items;
    }

    private JsonElement getInfo() {
        JsonArray authenticators = new JsonArray();
        for (Authenticator authenticator : mAuthenticators) {
            // The round trip through JSON makes a deep copy, so the per-request fields set below
            // never change the cached info.
            AuthenticatorInfo info = mGson.fromJson(mGson.toJson(authenticator.info), AuthenticatorInfo.class);
            info.authenticatorIndex = authenticator.index;
            info.asmVersions = ASM_VERSIONS;
            // Any state other than NOT_ENROLLED counts as enrolled.
            info.isUserEnrolled = authenticator.matcher.isUserEnrolled() != IMatcher.EnrollState.NOT_ENROLLED;
            IMatcher.MatcherDefinedParamsClassList classes = authenticator.matcher.getMatcherDefinedParamsClassList();
            // Uses the same test as openSettings: the matcher must name a manage-params class.
            info.hasSettings = classes != null && classes.getMatcherManageInParamsClass() != null;
            long hints = 0;
            for (IAuthenticatorKernel.AttachmentHint hint : authenticator.kernel.getAttachmentHint())
                hints |= hint.getUafValue();
            info.attachmentHint = hints;
            info.title = mContext.getString(authenticator.descriptor.getTitle());
            info.description = mContext.getString(authenticator.descriptor.getDescription());
            // icon() returns null on failure, so that entry has no icon instead of failing the
            // whole GetInfo.
            info.icon = icon(authenticator.descriptor.getIcon());
            authenticators.add(mGson.toJsonTree(info));
        }
        JsonObject data = new JsonObject();
        data.add("Authenticators", authenticators);
        return data;
    }

    /**
     * The icon as a PNG data URL: a PNG resource as it is, any other drawable drawn into one.
     */
    private String icon(int id) {
        try {
            TypedValue value = new TypedValue();
            // Passing true follows resource references, so value.string ends up as the final file
            // path, which tells a PNG file apart from XML and other drawables.
            mContext.getResources().getValue(id, value, true);
            byte[] png;
            // A .png file is copied byte for byte, keeping its own encoding.
            if (value.string != null && value.string.toString().endsWith(".png")) {
                try (InputStream in = mContext.getResources().openRawResource(id)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) > 0; )
                        out.write(buffer, 0, read);
                    png = out.toByteArray();
                }
            } else {
                Drawable drawable = mContext.getDrawable(id);
                // A drawable without an intrinsic size, such as a plain color, reports -1 and is
                // drawn at 96 by 96.
                int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
                int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(new Canvas(bitmap));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                png = out.toByteArray();
            }
            // Standard Base64 on one line, with padding kept, as the data URL prefix expects.
            return ICON_PREFIX + Base64.encodeToString(png, Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            Logger.w(TAG, "No icon " + id, e);
            return null;
        }
    }

    private JsonElement register(ActivityProxy activityProxy, Authenticator authenticator, JsonObject args,
                                 List<IMatcher.Extension> extensions) throws AsmException, AuthenticatorException {
        String appId = string(args, "appID");
        String username = string(args, "username");
        // The UTF-8 bytes of the finalChallenge string are hashed with the kernel's own digest
        // method. That hash, not the text, goes to both the matcher and the command.
        byte[] finalChallengeHash = authenticator.kernel.getDigestMethod().digest(utf8(string(args, "finalChallenge")));
        short attestationType = Short.parseShort(string(args, "attestationType"));
        Map<IAuthenticatorKernel.AKDataKeys, Object> misc = misc(authenticator);
        // Registration passes no transaction text; the appID is set on the params for the matcher.
        IMatcher.MatcherInParams inParams = matcherInParams(activityProxy, authenticator, null, finalChallengeHash, extensions)
                .setAppId(appId);
        // The user is verified before the command is built, so a failed verification never reaches
        // the kernel, and any token is bound to this finalChallengeHash.
        byte[] uvt = verifyUser(authenticator, true, inParams, misc);
        TLVCommandEncoder.Items items = run(authenticator, TLVCommandEncoder.encodeRegister(appId, finalChallengeHash,
                username, attestationType, khAccessToken(appId), uvt), misc);
        byte[] assertion = items.require(TLVCommandEncoder.TAG_AUTHENTICATOR_ASSERTION);
        // Only kernels whose postProcess returns true get a database entry. The key id comes from
        // the registration assertion's KRD, and the key handle from the top level of the response.
        if (authenticator.kernel.postProcess()) {
            AuthenticatorDatabase.Registration registration = new AuthenticatorDatabase.Registration();
            registration.appID = appId;
            registration.keyID = Base64.encodeToString(new TLVCommandEncoder.Items(assertion)
                    .nested(TLVCommandEncoder.TAG_UAFV1_REG_ASSERTION).nested(TLVCommandEncoder.TAG_UAFV1_KRD)
                    .require(TLVCommandEncoder.TAG_KEYID), B64URL);
            registration.keyHandle = Base64.encodeToString(items.require(TLVCommandEncoder.TAG_KEYHANDLE), B64URL);
            registration.callerID = mCallerId;
            registration.timeStamp = System.currentTimeMillis();
            authenticator.db.addRegistration(registration);
        }
        // Saved only after a successful command; a failing command throws first, so its config
        // changes are dropped.
        saveConfig(authenticator, misc);
        JsonObject data = new JsonObject();
        data.addProperty("assertion", Base64.encodeToString(assertion, B64URL));
        data.addProperty("assertionScheme", authenticator.info.assertionScheme);
        return data;
    }

    /**
     * This app's registrations for appId, only those of keyIds when it names any.
     */
    private List<AuthenticatorDatabase.Registration> registrations(Authenticator authenticator, String appId, List<String> keyIds) {
        // Registrations made by other callers are never returned, even for the same appID. An
        // empty keyIds list matches every registration this caller has for the appID.
        List<AuthenticatorDatabase.Registration> found = new ArrayList<>();
        for (AuthenticatorDatabase.Registration registration : authenticator.db.getRegistrations()) {
            if (registration.appID.equals(appId) && mCallerId.equals(registration.callerID)
                    && (keyIds.isEmpty() || keyIds.contains(registration.keyID)))
                found.add(registration);
        }
        return found;
    }

    /**
     * Key ids as the database keeps them: base64url without padding.
     */
    private static List<String> keyIds(JsonObject args, String name) {
        // Decoding and re-encoding brings ids to the stored form, so a padded "AAE=" becomes "AAE"
        // and still matches.
        List<String> keyIds = new ArrayList<>();
        JsonElement value = args.get(name);
        if (value != null && value.isJsonArray()) {
            for (JsonElement keyId : value.getAsJsonArray())
                keyIds.add(Base64.encodeToString(Base64.decode(keyId.getAsString(), B64URL), B64URL));
        } else if (value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty()) {
            keyIds.add(Base64.encodeToString(Base64.decode(value.getAsString(), B64URL), B64URL));
        }
        return keyIds;
    }

    private JsonElement authenticate(ActivityProxy activityProxy, Authenticator authenticator, JsonObject args,
                                     List<IMatcher.Extension> extensions) throws AsmException, AuthenticatorException {
        String appId = string(args, "appID");
        List<AuthenticatorDatabase.Registration> registrations = registrations(authenticator, appId, keyIds(args, "keyIDs"));
        // No matching registration gives STATUS_ACCESS_DENIED before any screen is shown or
        // command is sent.
        if (registrations.isEmpty())
            throw new AsmException(AsmException.STATUS_ACCESS_DENIED, "No registration for " + appId);

        byte[] transactionContent = null;
        String transText = null;
        JsonElement transactions = args.get("transaction");
        // An empty transaction array counts as none. Otherwise the first entry whose contentType
        // equals tcDisplayContentType is used, and only when the authenticator's tcDisplay is
        // nonzero.
        if (transactions != null && transactions.isJsonArray() && transactions.getAsJsonArray().size() > 0) {
            for (JsonElement element : transactions.getAsJsonArray()) {
                JsonObject transaction = element.getAsJsonObject();
                if (authenticator.info.tcDisplay != 0 && transaction.has("contentType")
                        && transaction.get("contentType").getAsString().equals(authenticator.info.tcDisplayContentType)) {
                    transactionContent = Base64.decode(string(transaction, "content"), B64URL);
                    // The command gets the raw decoded bytes, while the matcher gets them read as
                    // UTF-8 text.
                    transText = new String(transactionContent, Charsets.utf8Charset);
                    break;
                }
            }
            // Transactions were given but none can be shown by this authenticator, so the request
            // fails with STATUS_CANNOT_RENDER_TRANSACTION_CONTENT.
            if (transactionContent == null)
                throw new AsmException(AsmException.STATUS_CANNOT_RENDER_TRANSACTION_CONTENT, "No transaction this authenticator shows");
        }

        byte[] finalChallengeHash = authenticator.kernel.getDigestMethod().digest(utf8(string(args, "finalChallenge")));
        Map<IAuthenticatorKernel.AKDataKeys, Object> misc = misc(authenticator);
        IMatcher.MatcherInParams inParams = matcherInParams(activityProxy, authenticator, transText, finalChallengeHash, extensions)
                .setAppId(appId);
        // With exactly one candidate the matcher learns its key id; with several it gets none.
        if (registrations.size() == 1)
            inParams.setKeyId(registrations.get(0).keyID);
        byte[] uvt = verifyUser(authenticator, false, inParams, misc);
        // All candidate key handles go into a single Sign command, and the kernel picks the one it
        // can use.
        List<byte[]> keyHandles = new ArrayList<>();
        for (AuthenticatorDatabase.Registration registration : registrations)
            keyHandles.add(Base64.decode(registration.keyHandle, B64URL));
        // Computed once and reused when the Sign command is sent again.
        byte[] khAccessToken = khAccessToken(appId);
        TLVCommandEncoder.Items items = run(authenticator, TLVCommandEncoder.encodeSign(appId, finalChallengeHash,
                transactionContent, khAccessToken, uvt, keyHandles), misc);

        // When the kernel answers with username-and-keyhandle entries instead of an assertion,
        // they go to selectUser, which throws STATUS_ERROR stating the number of users.
        List<byte[]> users = items.getAll(TLVCommandEncoder.TAG_USERNAME_AND_KEYHANDLE);
        if (!users.isEmpty()) {
            byte[] keyHandle = selectUser(users);
            items = run(authenticator, TLVCommandEncoder.encodeSign(appId, finalChallengeHash, transactionContent,
                    khAccessToken, uvt, Collections.singletonList(keyHandle)), misc);
        }
        byte[] assertion = items.require(TLVCommandEncoder.TAG_AUTHENTICATOR_ASSERTION);
        // As in register, the config is kept only after a successful command.
        saveConfig(authenticator, misc);
        JsonObject data = new JsonObject();
        data.addProperty("assertion", Base64.encodeToString(assertion, B64URL));
        data.addProperty("assertionScheme", authenticator.info.assertionScheme);
        return data;
    }

    /**
     * The kernel lists the users when several are registered for the AppID and the request names
     * none of them. Choosing needs the user selection screen, which this ASM does not have yet.
     */
    private static byte[] selectUser(List<byte[]> users) throws AsmException {
        throw new AsmException(AsmException.STATUS_ERROR, users.size() + " users are registered for this AppID and no user selection is available");
    }

    private JsonElement deregister(Authenticator authenticator, JsonObject args) throws AsmException, AuthenticatorException {
        String appId = string(args, "appID");
        // Deregister reads the single keyID, where Authenticate reads keyIDs. An absent or empty
        // keyID removes every registration this caller has for the appID.
        List<String> keyIds = keyIds(args, "keyID");
        byte[] khAccessToken = khAccessToken(appId);
        for (AuthenticatorDatabase.Registration registration : registrations(authenticator, appId, keyIds)) {
            // The key handle is sent only to kernels that ask for it; the others get null and find
            // the key by key id.
            byte[] keyHandle = authenticator.kernel.requiresKeyHandleForDereg() ? Base64.decode(registration.keyHandle, B64URL) : null;
            // Sends one command per registration. A failing command throws, so earlier
            // registrations stay removed, while this one and later ones stay stored.
            run(authenticator, TLVCommandEncoder.encodeDeregister(appId, Base64.decode(registration.keyID, B64URL),
                    khAccessToken, keyHandle), misc(authenticator));
            // Removed from the database only after its command has succeeded.
            authenticator.db.removeRegistration(registration.keyID);
        }
        return null;
    }

    private JsonElement getRegistrations(Authenticator authenticator) {
        // LinkedHashMap keeps apps in the order their first registration appears in the database;
        // registrations of other callers are left out.
        Map<String, JsonArray> keyIdsByApp = new LinkedHashMap<>();
        for (AuthenticatorDatabase.Registration registration : authenticator.db.getRegistrations()) {
            if (!mCallerId.equals(registration.callerID))
                continue;
            JsonArray keyIds = keyIdsByApp.get(registration.appID);
            if (keyIds == null)
                keyIdsByApp.put(registration.appID, keyIds = new JsonArray());
            keyIds.add(registration.keyID);
        }
        // With no registrations the answer is an empty appRegs array, not an error.
        JsonArray appRegs = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : keyIdsByApp.entrySet()) {
            JsonObject appReg = new JsonObject();
            appReg.addProperty("appID", entry.getKey());
            appReg.add("keyIDs", entry.getValue());
            appRegs.add(appReg);
        }
        JsonObject data = new JsonObject();
        data.add("appRegs", appRegs);
        return data;
    }

    private JsonElement openSettings(ActivityProxy activityProxy, Authenticator authenticator) throws AsmException {
        IMatcher.MatcherDefinedParamsClassList classes = authenticator.matcher.getMatcherDefinedParamsClassList();
        // Its class needs a public constructor taking the anti-hammering callback, the AAID and
        // the activity proxy; settings get no challenge or appID.
        Class<? extends IMatcher.MatcherSettingsInParams> cls = classes == null ? null : classes.getMatcherManageInParamsClass();
        if (cls == null)
            throw new AsmException(AsmException.STATUS_ERROR, "The authenticator has no settings");
        IMatcher.MatcherSettingsOutParams outParams;
        try {
            outParams = authenticator.matcher.settings(cls.getConstructor(IMatcher.IAntiHammeringCallback.class,
                    String.class, ActivityProxy.class).newInstance(authenticator.db.getAntiHammeringCallback(),
                    authenticator.aaidInfo.aaid, activityProxy));
        } catch (ReflectiveOperationException e) {
            throw new AsmException(AsmException.STATUS_ERROR, "Cannot create " + cls.getName() + ": " + e);
        }
        if (outParams == null)
            throw new AsmException(AsmException.STATUS_ERROR, "The matcher gave no answer");
        // A result other than SUCCESS maps through statusOf, so CANCEL gives
        // STATUS_USER_CANCELLED; success returns no data.
        if (outParams.getResult() != IMatcher.RESULT.SUCCESS)
            throw new AsmException(statusOf(outParams.getResult()), "Settings: " + outParams.getResult());
        return null;
    }
}
