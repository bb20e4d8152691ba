// Stand-in for Play services' FIDO2 relying party entity (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

public class PublicKeyCredentialRpEntity {
    private final String id;
    private final String name;
    private final String icon;

    public PublicKeyCredentialRpEntity(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }
}
