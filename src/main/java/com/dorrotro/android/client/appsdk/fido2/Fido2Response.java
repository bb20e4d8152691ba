/*
 * Gson model serialized into the FIDO2_Response result extra, with every binary value as unpadded
 * base64url text. Registration fills attestationObject and clientDataJSON, while authentication
 * fills authenticatorData, signature, clientDataJSON and userHandle.
 */
package com.dorrotro.android.client.appsdk.fido2;

import com.google.gson.annotations.Expose;

public class Fido2Response {

    @Expose
    public PublicKeyCredential publicKeyCredential;

    @Expose
    public String serverData;

    public static class Response {
        @Expose
        public String attestationObject;
        @Expose
        public String authenticatorData;
        @Expose
        public String clientDataJSON;
        @Expose
        public String signature;
        @Expose
        public String userHandle;
    }

    public static class PublicKeyCredential {
        @Expose
        public String id;
        @Expose
        public Response response;
        @Expose
        public String rawId;
        @Expose
        public String type;
    }
}
