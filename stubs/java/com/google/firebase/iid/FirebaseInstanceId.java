// Stand-in for Firebase's instance id (no push server here): a token for each sender id, made
// from the sender id and this installation's id; deleteInstanceId starts a new installation, as
// a token refresh does.
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String installation = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This stub works on any thread and asks no server. Firebase's getToken does network I/O and
     * throws IOException when called on the main thread.
     */
    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IllegalArgumentException("No sender id");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((installation + ":" + senderId + ":" + scope).getBytes(StandardCharsets.UTF_8));
            return installation.substring(0, 8) + ":" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public void deleteInstanceId() {
        installation = UUID.randomUUID().toString();
    }
}
