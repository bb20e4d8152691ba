// Stand-in for Play services' FIDO2 user entity (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

/**
 * Unlike Play services, only the id is readable.
 */
public class PublicKeyCredentialUserEntity {
    private final byte[] id;
    private final String name;
    private final String icon;
    private final String displayName;

    public PublicKeyCredentialUserEntity(byte[] id, String name, String icon, String displayName) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.displayName = displayName;
    }

    public byte[] getId() {
        return id;
    }
}
