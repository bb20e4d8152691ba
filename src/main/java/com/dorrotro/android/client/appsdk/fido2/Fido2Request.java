/*
 * Gson model of the server's FIDO2 request JSON, parsed by Fido2IntentHelperActivity from the
 * FIDO2_Request extra. challenge and every id are base64url strings that the activity decodes.
 * options.extensions stays a raw JsonObject so its txAuthSimple entry can be read directly.
 */
package com.dorrotro.android.client.appsdk.fido2;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Fido2Request {

    @Expose
    public String server;

    @Expose
    public Options options;

    @Expose
    public String serverData;



    public static class Options {
        @Expose
        public AuthenticatorSelectionCriteria authenticatorSelection;
        @Expose
        public String challenge;
        @Expose
        public String attestation;
        @Expose
        public List<Credential> excludeCredentials;
        @Expose
        public JsonObject extensions;
        @Expose
        public List<PubKeyCredParam> pubKeyCredParams;
        @Expose
        public Rp rp;
        /**
         * Milliseconds; stays 0.0 when absent, which the activity treats as no timeout.
         */
        @Expose
        public double timeout;
        @Expose
        public User user;
        @Expose
        public String rpId;
        @Expose
        public List<Credential> allowCredentials;
    }

    public static class AuthenticatorSelectionCriteria {
        @Expose
        public String authenticatorAttachment;
    }

    public static class Credential {
        @Expose
        public String type;
        @Expose
        public String id;
        @Expose
        public List<String> transports;
    }

    public static class PubKeyCredParam {
        @Expose
        public String type;
        /**
         * COSE algorithm identifier passed unchanged to PublicKeyCredentialParameters.
         */
        @Expose
        public int alg;
    }

    public static class Rp {
        @Expose
        public String id;
        @Expose
        public String name;
    }

    /**
     * name and displayName can be replaced by intent extras before they are used.
     */
    public static class User {
        @Expose
        public String displayName;
        @Expose
        public String id;
        @Expose
        public String name;
    }
}
