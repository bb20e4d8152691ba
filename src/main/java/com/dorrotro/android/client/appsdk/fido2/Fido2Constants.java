/*
 * Holds the shared strings for FIDO2 request and response JSON and Intent extras. The two enums'
 * name() strings are the Intent extra keys passed between the proxy and the helper Activity.
 */
package com.dorrotro.android.client.appsdk.fido2;

public class Fido2Constants {
    /**
     * PLATFORM and CROSS_PLATFORM are compared against the request's authenticatorAttachment
     * values.
     */
    public static final String PLATFORM = "platform";
    public static final String CROSS_PLATFORM = "cross-platform";

    public static final String KEY_IS_ALLOWED = "isAllowed";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_AUTHENTICATOR_ATTACHMENT = "authenticatorAttachment";

    public static final String KEY_AUTHENTICATORS = "authenticators";
    public static final String KEY_EXTENSIONS = "extensions";
    public static final String KEY_CREDENTIAL_IDS = "credentialIds";
    public static final String KEY_FIDO2_CREDENTIAL_IDS = "fido2CredentialIds";

    /**
     * These descriptions appear in each authenticator entry of a policy-only result.
     */
    public static final String CROSS_PLATFORM_DESCRIPTION = "Security Key";
    public static final String PLATFORM_DESCRIPTION = "Platform Authenticator";

    public enum ResponseParam {
        FIDO2_Response,
        FIDO2_Status
    }

    public enum RequestParam {
        FIDO2_Request,
        FIDO2_Operation,
        FIDO2_DisplayName,
        FIDO2_UserName
    }
}
