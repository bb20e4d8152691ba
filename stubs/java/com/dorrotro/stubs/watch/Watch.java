// Stand-in for a paired Wear OS watch running the app's watch side: it answers /nnl_request_authenticator with the project's own UAF kernel (akuaf).
package com.dorrotro.stubs.watch;

import android.content.Context;

import com.dorrotro.android.client.asm.authenticator.KSUtils;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.asm.authenticator.KsUafCryptoLayer;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel.AKDataKeys;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.silent.MyMatcher;
import com.dorrotro.android.client.asm.watch.WatchAuthenticatorDescriptor;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.TLVCommandEncoder;
import com.google.android.gms.wearable.Node;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The watch runs the watch authenticator (AAID of NNL_KS_WATCH_UAF) on its own thread: the user
 * wearing it is present, so its matcher verifies without asking; it keeps its kernel's state
 * itself. A mute watch is near but never answers.
 */
public final class Watch implements Node {
    private static final String TAG = "Watch";
    private static final String REQUEST = "/nnl_request_authenticator";
    private static final String RESPONSE = "/nnl_response_authenticator";
    /** The radio's round trip before an answer reaches the phone. */
    private static final long LATENCY_MS = 50;

    private static volatile Watch sPaired;

    /** The watch's messages to the phone. */
    public interface Link {
        void send(String path, byte[] data);
    }

    private final Context mContext;
    private final boolean mAnswers;
    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "watch");
        thread.setDaemon(true);
        return thread;
    });
    private KsUafAuthenticatorKernel mKernel;
    private String mAaid;
    private byte[] mConfig;

    private Watch(Context context, boolean answers) {
        mContext = context.getApplicationContext();
        mAnswers = answers;
    }

    /** A watch is paired and near; a mute one does not answer. */
    public static void pair(Context context, boolean answers) {
        sPaired = new Watch(context, answers);
    }

    /** No watch is near. */
    public static void unpair() {
        sPaired = null;
    }

    /** @return the watch near the phone, or null */
    public static Watch paired() {
        return sPaired;
    }

    /**
     * The id is fixed, whereas each Wear OS node reports its own unique id.
     */
    @Override
    public String getId() {
        return "stand-in-watch";
    }

    /**
     * Always true here, while a real Node reports whether it is directly connected to this device.
     */
    @Override
    public boolean isNearby() {
        return true;
    }

    /** A message from the phone: an authenticator command is answered on the watch's thread. */
    public void receive(String path, byte[] data, Link phone) {
        if (!mAnswers || !REQUEST.equals(path)) {
            return;
        }
        mThread.execute(() -> {
            try {
                byte[] response = process(data);
                Thread.sleep(LATENCY_MS);
                phone.send(RESPONSE, response);
            } catch (AuthenticatorException | RuntimeException | InterruptedException e) {
                Logger.e(TAG, "The watch cannot answer", e);
            }
        });
    }

    private byte[] process(byte[] command) throws AuthenticatorException {
        if (mKernel == null) {
            IAuthenticatorDescriptor descriptor = new WatchAuthenticatorDescriptor(mContext);
            IAuthenticatorDescriptor.AAIDInfo info = descriptor.getAAIDInfo().get("NNL_KS_WATCH_UAF");
            mAaid = info.aaid;
            mKernel = new KsUafAuthenticatorKernel(new KsUafCryptoLayer(mContext,
                    new MyMatcher(mContext, ProtocolType.UAF), KSUtils.AkMode.KS, info), descriptor);
        }
        Map<AKDataKeys, Object> misc = new EnumMap<>(AKDataKeys.class);
        if (mConfig != null) {
            misc.put(AKDataKeys.AK_CONFIG, mConfig);
        }
        int tag = (command[0] & 0xff) | (command[1] & 0xff) << 8;
        byte[] finalChallengeHash = new TLVCommandEncoder.Items(command).nested(tag).get(TLVCommandEncoder.TAG_FINAL_CHALLENGE_HASH);
        if (finalChallengeHash != null) {
            misc.put(AKDataKeys.MATCHER_IN_PARAMS, new UVTMatcherInParams(null, null, finalChallengeHash, null, mAaid, false, null));
        }
        byte[] response = mKernel.processRequest(command, misc);
        if (misc.get(AKDataKeys.AK_CONFIG) instanceof byte[]) {
            mConfig = (byte[]) misc.get(AKDataKeys.AK_CONFIG);
        }
        return response;
    }
}
