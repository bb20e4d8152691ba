// Stand-in for Google Play services' Wearable MessageClient: messages to and from the stand-in watch.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.dorrotro.stubs.watch.Watch;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a message to a node and hands the messages nodes send to the listeners, on the main
 * thread as Play services does.
 */
public class MessageClient {
    private final List<OnMessageReceivedListener> mListeners = new CopyOnWriteArrayList<>();

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageClient() {
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(mListeners.remove(listener));
    }

    /**
     * Delivers the message to the node; the task fails when that node is not connected.
     *
     * @return the task of the delivery, with the request id
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Watch watch = Watch.paired();
        if (watch == null || !watch.getId().equals(nodeId)) {
            // This stub fails with IllegalStateException, whereas Play services fails the task
            // with an ApiException whose status is TARGET_NODE_NOT_CONNECTED.
            return Tasks.forException(new IllegalStateException("Node not connected: " + nodeId));
        }
        watch.receive(path, data, this::deliver);
        // The task's value is the data's length, not a per-message request id as Play services
        // gives.
        return Tasks.forResult(data.length);
    }

    /** A node's message to this device. */
    private void deliver(String path, byte[] data) {
        MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnMessageReceivedListener listener : mListeners) {
                listener.onMessageReceived(event);
            }
        });
    }
}
