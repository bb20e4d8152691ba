// Stand-in helper: the byte form in which the FIDO2 stand-in's responses cross the activity result.
package com.google.android.gms.fido.fido2.api.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Length-prefixed fields; a null field is written as length -1.
 */
final class Wire {
    private Wire() {
    }

    static byte[] write(byte[]... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (byte[] field : fields) {
                out.writeInt(field == null ? -1 : field.length);
                if (field != null) {
                    out.write(field);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static byte[][] read(byte[] serialized, int count) {
        byte[][] fields = new byte[count][];
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                if (length >= 0) {
                    fields[i] = new byte[length];
                    in.readFully(fields[i]);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed response bytes", e);
        }
        return fields;
    }
}
