package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One authenticator in the ASM's GetInfo answer (FIDO UAF ASM API).
 */
public class AuthenticatorInfo {
    @Expose
    public Short authenticatorIndex;
    @Expose
    public List<Version> asmVersions;
    @Expose
    public Boolean isUserEnrolled;
    @Expose
    public Boolean hasSettings;
    @Expose
    public String aaid;
    @Expose
    public String assertionScheme;
    @Expose
    public Short authenticationAlgorithm;
    @Expose
    public List<Short> attestationTypes;
    @Expose
    public Long userVerification;
    @Expose
    public Short keyProtection;
    @Expose
    public Short matcherProtection;
    @Expose
    public Long attachmentHint;
    @Expose
    public Boolean isSecondFactorOnly;
    @Expose
    public Boolean isRoamingAuthenticator;
    @Expose
    public List<String> supportedExtensionIDs;
    @Expose
    public Short tcDisplay;
    @Expose
    public String tcDisplayContentType;
    @Expose
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String icon;
}
