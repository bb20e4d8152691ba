package com.dorrotro.android.client.asm.watch.communication;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.dorrotro.android.client.asm.sdk.AuthenticatorException;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Class to implement communication between app on PHONE and app on WATCH via Google Play Services.
 * The shared instance of this class can be obtained as follows: WatchConnect.getInstance(context).
 * <p>
 *     {@link WatchConnect#sendRequest(byte[])} can be called when a response from the Authenticator is needed.
 *     This method blocks the caller until the WATCH device responds or a timeout is hit.
 *     <p>
 *         The timeout duration is the 'inactivity timeout' plus 5 seconds.
 *         To obtain this value we read it from the AppSDKConfig and add 5000.
 *     </p>
 * </p>
 * <p>
 *     The {@link WatchConnect#onMessageReceived(MessageEvent)} method is triggered when the WATCH device sends a response.
 *     This method is used to release semaphore so {@link WatchConnect#sendRequest(byte[])} can return the response from the WATCH device.
 * </p>
 * <p>
 *     {@link WatchConnect#getNearbyNode} looks through all the paired nodes for any that are nearby.
 *     If there are more than one WATCH device paired, only the first one that appears within range will be used for requests and responses.
 * </p>
 */
public class WatchConnect implements MessageClient.OnMessageReceivedListener {

    static final String logTag = "WatchConnect";
    /**
     * Created on the main thread, because CountDownTimer needs a thread with a Looper. A response
     * that arrives in time cancels it.
     */
    CountDownTimer timeoutTimer;

    /**
     * Starts with zero permits, so acquire in sendRequest waits until either the response or the
     * timer releases one.
     */
    final Semaphore responseSemaphore = new Semaphore(0, true);
    /**
     * Set by the timer. It decides whether sendRequest throws and whether a late response is
     * dropped.
     */
    boolean timedOut = false;
    /**
     * Set when the response is accepted, and reset for each request. A response that comes before
     * the posted runnable has created the timer leaves it to start none.
     */
    boolean responded = false;
    private final Context appContext;
    /**
     * Fixed when the singleton is built. For example, an inactivity timeout of 30000 gives 35000
     * ms. Later config changes are not picked up.
     */
    final int timeoutMillis;

    private static WatchConnect instance = null;
    private byte[] response;

    private WatchConnect(Context appContext) {
        // The application context is held instead of the caller's, so the singleton does not keep
        // an activity alive.
        this.appContext = appContext.getApplicationContext();
        // Timeout for sent messages is inactivity timeout plus 5000 milliseconds.
        this.timeoutMillis = AppSDKConfig.getInstance(this.appContext).get(AppSDKConfig.Key.inactivityTimeout).getAsInt()+5000;
    }

    public static WatchConnect getInstance(Context appContext) {
        // Double-checked creation. Only the first caller's context is used and later contexts are
        // ignored.
        if(instance == null) {
            synchronized (WatchConnect.class) {
                if(instance == null) {
                    instance = new WatchConnect(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Method finds and returns the first nearby node also known as WATCH device.
     *
     * @return Node id from the nearby node found or throws an AuthenticatorException if no nearby nodes were found
     * @throws AuthenticatorException No close by connected node found
     */
    public String getNearbyNode() throws AuthenticatorException {
        // Tasks.await blocks the calling thread and throws if it is called on the main thread.
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(appContext).getConnectedNodes();
        List<Node> nodes;
        try {
            nodes = Tasks.await(nodeListTask);
            // The first nearby node in list order wins, and any other nearby nodes are ignored.
            for (Node node : nodes) {
                if (node.isNearby()) {
                    return node.getId();
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // Failure and interruption map to AUTHENTICATOR_DISCONNECTED, the same status as
            // finding no nearby node.
            throw new AuthenticatorException(AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED);
        }
        throw new AuthenticatorException(AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED);
    }

    /**
     * Callback method which is triggered when response is received from the WATCH
     * @param messageEvent   Message event where data holds the response from WATCH
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on other paths are ignored and leave the listener registered.
        if (messageEvent.getPath().equals("/nnl_response_authenticator")) {
            // The listener is removed on the first matching response, whether it arrived in time
            // or late.
            Wearable.getMessageClient(appContext).removeListener(this);
            //If WATCH responds after the timeout we discard the response.
            if (timedOut)
                Log.d(logTag, "Response from WATCH received after timeout and will be ignored");
            else {
                Log.d(logTag, "Response from WATCH received");
                // Cancelling keeps onFinish from later setting timedOut after the response was
                // accepted. Before this request's timer is created there is none, or an earlier
                // one, to cancel.
                responded = true;
                if (timeoutTimer != null)
                    timeoutTimer.cancel();
                response = messageEvent.getData();
                // A single permit wakes the waiting sendRequest.
                responseSemaphore.release();
            }
        }
    }

    /**
     * Method sends TLV message to the app on WATCH and waits until the WATCH app responds or a timeout is hit.
     * The timeout duration is the "inactivity timeout" value as stored in {@link AppSDKConfig} plus 5000 milliseconds.
     * If we hit the timeout, then an AuthenticatorException is thrown with the error AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED
     *
     * @param request TLV message to send to the WATCH app
     * @return TLV response from the WATCH app
     * @throws AuthenticatorException AUTHENTICATOR_DISCONNECTED status code for failures or timeouts
     */
    public byte[] sendRequest(byte[] request) throws AuthenticatorException {
        try {
            // Registered before sending so that a fast reply is not missed.
            Wearable.getMessageClient(appContext).addListener(this);
            // Reset for each request so that an earlier timeout does not fail this one.
            timedOut = false;
            responded = false;
            // Waits only for delivery of the message. The reply comes later through
            // onMessageReceived. getNearbyNode may throw AUTHENTICATOR_DISCONNECTED here.
            Tasks.await(Wearable.getMessageClient(appContext).sendMessage(getNearbyNode(), "/nnl_request_authenticator", request));

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The timer is posted only after the send completes, so the timeout counts from that
            // point.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (responded)
                        return;
                    // The tick interval equals the full duration, so only onFinish does any work.
                    timeoutTimer = new CountDownTimer(timeoutMillis, timeoutMillis) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            //do nothing
                        }

                        public void onFinish() {
                            Logger.e(logTag,"Request timed out");
                            timedOut = true;
                            responseSemaphore.release();
                        }
                    };
                    timeoutTimer.start();
                }
            });

            // Blocks the caller until the response or the timer releases a permit.
            responseSemaphore.acquire();

            // The timer releases the same semaphore, so this flag tells a timeout apart from a
            // response.
            if(timedOut){
                throw new AuthenticatorException(AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED);
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new AuthenticatorException(AuthenticatorException.StatusCode.AUTHENTICATOR_DISCONNECTED);
        } finally {
            // Removed on every way out, so that no node, a failed send or a timeout does not leave
            // it registered. After a response this finds it removed already.
            Wearable.getMessageClient(appContext).removeListener(this);
        }
        // Data taken from the matching response message.
        return response;
    }
}
