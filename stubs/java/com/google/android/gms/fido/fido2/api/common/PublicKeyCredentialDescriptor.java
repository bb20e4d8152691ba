// Stand-in for Play services' FIDO2 credential descriptor (play-services-fido).
package com.google.android.gms.fido.fido2.api.common;

import com.google.android.gms.fido.common.Transport;

import java.util.List;

public class PublicKeyCredentialDescriptor {
    private final String type;
    private final byte[] id;
    private final List<Transport> transports;

    /**
     * @throws IllegalArgumentException for a type other than public-key
     */
    public PublicKeyCredentialDescriptor(String type, byte[] id, List<Transport> transports) {
        if (!"public-key".equals(type)) {
            throw new IllegalArgumentException("Credential type " + type + " not supported");
        }
        this.type = type;
        this.id = id;
        this.transports = transports;
    }

    public byte[] getId() {
        return id;
    }
}
