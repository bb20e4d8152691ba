/*
 * Builds and reads FIFO UAF authenticator commands and responses as little-endian TLV byte arrays.
 * tlv() concatenates already-encoded child items under one header, so each encode method builds a
 * list of items and wraps it in the command tag. Items splits one TLV level into values by tag,
 * and nested() descends into a child's value. Responses are read by parsing the outer level,
 * descending into the command tag plus RESPONSE, and checking the status item before reading
 * anything else. prepareGetInfoResponse and parseGetInfoResponse share one metadata layout, so the
 * byte offsets in the two must change together.
 */
package com.dorrotro.android.uaf.asmcore;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.asm.api.uaf.json.DisplayPNGCharacteristicsDescriptor;
import com.dorrotro.android.client.asm.authenticator.KsUafAuthenticatorKernel;
import com.dorrotro.android.client.utils.Charsets;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FIDO UAF authenticator commands in TLV: each item is a 2-byte tag and a 2-byte length, both
 * little-endian, then the value. A tag with bit 0x1000 holds further items.
 */
public class TLVCommandEncoder {
    public static final int TAG_UAFV1_GETINFO_CMD = 0x3401;
    public static final int TAG_UAFV1_REGISTER_CMD = 0x3402;
    public static final int TAG_UAFV1_SIGN_CMD = 0x3403;
    public static final int TAG_UAFV1_DEREGISTER_CMD = 0x3404;
    /** A response's tag is its command's tag plus this. */
    public static final int RESPONSE = 0x0200;

    public static final int TAG_KEYHANDLE = 0x2801;
    /**
     * Tags such as 0x3802, 0x3811 and 0x3E01 carry bit 0x1000 and hold further items; the 0x28xx
     * and 0x2Exx tags hold plain values.
     */
    public static final int TAG_USERNAME_AND_KEYHANDLE = 0x3802;
    public static final int TAG_USERVERIFY_TOKEN = 0x2803;
    public static final int TAG_APPID = 0x2804;
    public static final int TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805;
    public static final int TAG_USERNAME = 0x2806;
    public static final int TAG_ATTESTATION_TYPE = 0x2807;
    public static final int TAG_STATUS_CODE = 0x2808;
    public static final int TAG_AUTHENTICATOR_METADATA = 0x2809;
    public static final int TAG_ASSERTION_SCHEME = 0x280A;
    public static final int TAG_TC_DISPLAY_PNG_CHARACTERISTICS = 0x280B;
    public static final int TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
    public static final int TAG_AUTHENTICATOR_INDEX = 0x280D;
    public static final int TAG_API_VERSION = 0x280E;
    public static final int TAG_AUTHENTICATOR_ASSERTION = 0x280F;
    public static final int TAG_TRANSACTION_CONTENT = 0x2810;
    public static final int TAG_AUTHENTICATOR_INFO = 0x3811;
    public static final int TAG_SUPPORTED_EXTENSION_ID = 0x2812;

    public static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    public static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    public static final int TAG_UAFV1_KRD = 0x3E03;
    public static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    public static final int TAG_SIGNATURE = 0x2E06;
    public static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    public static final int TAG_KEYID = 0x2E09;
    public static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    public static final int TAG_AAID = 0x2E0B;
    public static final int TAG_PUB_KEY = 0x2E0C;
    public static final int TAG_COUNTERS = 0x2E0D;
    public static final int TAG_ASSERTION_INFO = 0x2E0E;

    /** UAF_CMD_STATUS_* */
    public static final short STATUS_OK = 0x00;
    public static final short STATUS_ACCESS_DENIED = 0x02;
    public static final short STATUS_USER_NOT_ENROLLED = 0x03;
    public static final short STATUS_CANNOT_RENDER_TRANSACTION_CONTENT = 0x04;
    public static final short STATUS_USER_CANCELLED = 0x05;
    public static final short STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09;
    public static final short STATUS_USER_NOT_RESPONSIVE = 0x0e;
    public static final short STATUS_USER_LOCKOUT = 0x10;

    /**
     * Bits of the 2-byte authenticator type at the start of the metadata value.
     */
    private static final int AUTHENTICATOR_TYPE_SECOND_FACTOR = 0x0001;
    private static final int AUTHENTICATOR_TYPE_ROAMING = 0x0002;

    /**
     * The items of one TLV level, by tag, in their order; unknown tags are kept and skipped by
     * the readers.
     */
    public static class Items {
        private final Map<Integer, List<byte[]>> mItems = new LinkedHashMap<>();

        /**
         * @throws IllegalArgumentException when an item's length runs past the data
         */
        public Items(byte[] data) {
            // Example: bytes 08 28 02 00 00 00 read as tag 0x2808, length 2 and value 00 00, and
            // offset ends at 6, the array length, so the loop stops. Empty data gives no items.
            int offset = 0;
            while (offset < data.length) {
                // A header needs 4 bytes, so 1 to 3 leftover bytes are rejected rather than read
                // past the end.
                if (data.length - offset < 4)
                    throw new IllegalArgumentException("Truncated TLV header at " + offset);
                int tag = u16(data, offset);
                int length = u16(data, offset + 2);
                offset += 4;
                if (length > data.length - offset)
                    throw new IllegalArgumentException("TLV 0x" + Integer.toHexString(tag) + " longer than its data");
                byte[] value = new byte[length];
                System.arraycopy(data, offset, value, 0, length);
                offset += length;
                // A tag seen again is appended to its list, so repeated items keep their order for
                // getAll.
                List<byte[]> values = mItems.get(tag);
                if (values == null)
                    mItems.put(tag, values = new ArrayList<>());
                values.add(value);
            }
        }

        public byte[] get(int tag) {
            List<byte[]> values = mItems.get(tag);
            // Only the first value of a repeated tag is returned.
            return values == null ? null : values.get(0);
        }

        public List<byte[]> getAll(int tag) {
            List<byte[]> values = mItems.get(tag);
            // Gives the stored list itself, or an immutable empty list when the tag is absent.
            return values == null ? Collections.<byte[]>emptyList() : values;
        }

        public byte[] require(int tag) {
            byte[] value = get(tag);
            if (value == null)
                throw new IllegalArgumentException("Missing TLV 0x" + Integer.toHexString(tag));
            return value;
        }

        public Items nested(int tag) {
            return new Items(require(tag));
        }
    }

    /**
     * The items of a response whose outer tag must be expectedTag.
     */
    public static Items parseResponse(byte[] response, int expectedTag) {
        Items outer = new Items(response);
        // Other items at the outer level are ignored; a missing expected tag throws
        // IllegalArgumentException from require.
        return outer.nested(expectedTag);
    }

    public static short getStatus(Items response) {
        // The status is the first two value bytes, little-endian.
        return (short) u16(response.require(TAG_STATUS_CODE), 0);
    }

    static int u16(byte[] data, int offset) {
        // Example: bytes 0x01, 0x34 give 0x3401; masking with 0xff stops negative bytes from
        // spreading sign bits.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    private static long u32(byte[] data, int offset) {
        // The cast to long keeps a high half of 0x8000 or more from turning negative: 00 00 00 80
        // gives 0x80000000 rather than a negative int.
        return u16(data, offset) | (long) u16(data, offset + 2) << 16;
    }

    static byte[] tlv(int tag, byte[]... values) {
        int length = 0;
        for (byte[] value : values)
            length += value.length;
        // The length field has only two bytes, so values longer than 65535 bytes cannot be
        // encoded.
        if (length > 0xffff)
            throw new IllegalArgumentException("TLV value too long");
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 4);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so tag then tag >> 8 writes
        // the little-endian order; tlv(0x3401) with no values gives 01 34 00 00.
        out.write(tag);
        out.write(tag >> 8);
        out.write(length);
        out.write(length >> 8);
        for (byte[] value : values)
            out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] le(long value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++)
            out[i] = (byte) (value >> (8 * i));
        return out;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(Charsets.utf8Charset);
    }

    public static boolean isGetInfo(byte[] command) {
        // Only the first two bytes are checked; the rest of the command is not parsed.
        return command != null && command.length >= 2 && u16(command, 0) == TAG_UAFV1_GETINFO_CMD;
    }

    public static byte[] encodeGetInfo() {
        return tlv(TAG_UAFV1_GETINFO_CMD);
    }

    public static byte[] prepareGetInfoResponse(KsUafAuthenticatorKernel.AkUafInfo info) {
        List<byte[]> items = new ArrayList<>();
        items.add(tlv(TAG_AUTHENTICATOR_INDEX, new byte[]{0}));
        items.add(tlv(TAG_AAID, utf8(info.aaid)));
        // Metadata is 15 bytes: type 2, max key handles 1, user verification 4, then key
        // protection, matcher protection, tcDisplay and algorithm at 2 bytes each, which is the
        // layout and minimum length parseGetInfoResponse expects.
        items.add(tlv(TAG_AUTHENTICATOR_METADATA, le(info.authenticatorType, 2), new byte[]{info.maxKeyHandleNum},
                le(info.userVerification, 4), le(info.keyProtection, 2), le(info.matcherProtection, 2),
                le(info.tcDisplay, 2), le(info.authenticationAlgorithm, 2)));
        // A content type is written only when a transaction display is declared.
        if (info.tcDisplay != 0 && info.tcDisplayContentType != null)
            items.add(tlv(TAG_TC_DISPLAY_CONTENT_TYPE, utf8(info.tcDisplayContentType)));
        if (info.tcDisplayPNGCharacteristics != null) {
            for (DisplayPNGCharacteristicsDescriptor png : info.tcDisplayPNGCharacteristics)
                items.add(tlv(TAG_TC_DISPLAY_PNG_CHARACTERISTICS, le(png.width, 4), le(png.height, 4),
                        new byte[]{(byte) png.bitDepth, (byte) png.colorType, (byte) png.compression,
                                (byte) png.filter, (byte) png.interlace}));
        }
        items.add(tlv(TAG_ASSERTION_SCHEME, utf8(info.assertionScheme)));
        // Only the single attestation type from info is written.
        items.add(tlv(TAG_ATTESTATION_TYPE, le(info.attestationType, 2)));
        // The response nests status, API version 1 and one authenticator info under 0x3601, and
        // the info holds the items built above.
        return tlv(TAG_UAFV1_GETINFO_CMD + RESPONSE,
                tlv(TAG_STATUS_CODE, le(STATUS_OK, 2)),
                tlv(TAG_API_VERSION, new byte[]{1}),
                tlv(TAG_AUTHENTICATOR_INFO, items.toArray(new byte[0][])));
    }

    /**
     * Reads the first authenticator of a GetInfo response into the fields the authenticator
     * reports; the ASM adds its own.
     *
     * @throws IllegalArgumentException when the response is not a successful GetInfo response
     */
    public static AuthenticatorInfo parseGetInfoResponse(byte[] response) {
        Items items = parseResponse(response, TAG_UAFV1_GETINFO_CMD + RESPONSE);
        if (getStatus(items) != STATUS_OK)
            throw new IllegalArgumentException("GetInfo failed with status " + getStatus(items));
        // Only the first authenticator info item is read; any further ones are ignored.
        Items authenticator = items.nested(TAG_AUTHENTICATOR_INFO);
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.aaid = new String(authenticator.require(TAG_AAID), Charsets.utf8Charset);
        byte[] metadata = authenticator.require(TAG_AUTHENTICATOR_METADATA);
        if (metadata.length < 15)
            throw new IllegalArgumentException("Short authenticator metadata");
        // Offset 2, the max key handle count, is skipped, and the other fields follow the 15-byte
        // layout written by prepareGetInfoResponse.
        int type = u16(metadata, 0);
        info.isSecondFactorOnly = (type & AUTHENTICATOR_TYPE_SECOND_FACTOR) != 0;
        info.isRoamingAuthenticator = (type & AUTHENTICATOR_TYPE_ROAMING) != 0;
        info.userVerification = u32(metadata, 3);
        info.keyProtection = (short) u16(metadata, 7);
        info.matcherProtection = (short) u16(metadata, 9);
        info.tcDisplay = (short) u16(metadata, 11);
        info.authenticationAlgorithm = (short) u16(metadata, 13);
        byte[] contentType = authenticator.get(TAG_TC_DISPLAY_CONTENT_TYPE);
        if (contentType != null)
            info.tcDisplayContentType = new String(contentType, Charsets.utf8Charset);
        // The PNG list stays null when no descriptor is present, and each value is read at the
        // 13-byte layout written above.
        for (byte[] value : authenticator.getAll(TAG_TC_DISPLAY_PNG_CHARACTERISTICS)) {
            if (info.tcDisplayPNGCharacteristics == null)
                info.tcDisplayPNGCharacteristics = new ArrayList<>();
            DisplayPNGCharacteristicsDescriptor png = new DisplayPNGCharacteristicsDescriptor();
            png.width = u32(value, 0);
            png.height = u32(value, 4);
            png.bitDepth = (short) (value[8] & 0xff);
            png.colorType = (short) (value[9] & 0xff);
            png.compression = (short) (value[10] & 0xff);
            png.filter = (short) (value[11] & 0xff);
            png.interlace = (short) (value[12] & 0xff);
            info.tcDisplayPNGCharacteristics.add(png);
        }
        info.assertionScheme = new String(authenticator.require(TAG_ASSERTION_SCHEME), Charsets.utf8Charset);
        // Attestation types and extension IDs always end up as lists, possibly empty, even when
        // the response lists none.
        info.attestationTypes = new ArrayList<>();
        for (byte[] value : authenticator.getAll(TAG_ATTESTATION_TYPE))
            info.attestationTypes.add((short) u16(value, 0));
        info.supportedExtensionIDs = new ArrayList<>();
        for (byte[] value : authenticator.getAll(TAG_SUPPORTED_EXTENSION_ID))
            info.supportedExtensionIDs.add(new String(value, Charsets.utf8Charset));
        return info;
    }

    public static byte[] encodeRegister(String appId, byte[] finalChallengeHash, String username,
                                        short attestationType, byte[] khAccessToken, byte[] uvt) {
        List<byte[]> items = new ArrayList<>();
        // Index 0 selects the first authenticator, matching the single-authenticator GetInfo
        // response.
        items.add(tlv(TAG_AUTHENTICATOR_INDEX, new byte[]{0}));
        items.add(tlv(TAG_APPID, utf8(appId)));
        items.add(tlv(TAG_FINAL_CHALLENGE_HASH, finalChallengeHash));
        items.add(tlv(TAG_USERNAME, utf8(username)));
        items.add(tlv(TAG_ATTESTATION_TYPE, le(attestationType, 2)));
        items.add(tlv(TAG_KEYHANDLE_ACCESS_TOKEN, khAccessToken));
        // The user verification token is optional and is left out when null.
        if (uvt != null)
            items.add(tlv(TAG_USERVERIFY_TOKEN, uvt));
        return tlv(TAG_UAFV1_REGISTER_CMD, items.toArray(new byte[0][]));
    }

    public static byte[] encodeSign(String appId, byte[] finalChallengeHash, byte[] transactionContent,
                                    byte[] khAccessToken, byte[] uvt, List<byte[]> keyHandles) {
        List<byte[]> items = new ArrayList<>();
        items.add(tlv(TAG_AUTHENTICATOR_INDEX, new byte[]{0}));
        items.add(tlv(TAG_APPID, utf8(appId)));
        items.add(tlv(TAG_FINAL_CHALLENGE_HASH, finalChallengeHash));
        // Transaction content and the token are sent only when present.
        if (transactionContent != null)
            items.add(tlv(TAG_TRANSACTION_CONTENT, transactionContent));
        items.add(tlv(TAG_KEYHANDLE_ACCESS_TOKEN, khAccessToken));
        if (uvt != null)
            items.add(tlv(TAG_USERVERIFY_TOKEN, uvt));
        // Each key handle becomes its own TAG_KEYHANDLE item in list order; an empty list sends
        // none.
        for (byte[] keyHandle : keyHandles)
            items.add(tlv(TAG_KEYHANDLE, keyHandle));
        return tlv(TAG_UAFV1_SIGN_CMD, items.toArray(new byte[0][]));
    }

    public static byte[] encodeDeregister(String appId, byte[] keyId, byte[] khAccessToken, byte[] keyHandle) {
        List<byte[]> items = new ArrayList<>();
        items.add(tlv(TAG_AUTHENTICATOR_INDEX, new byte[]{0}));
        items.add(tlv(TAG_APPID, utf8(appId)));
        items.add(tlv(TAG_KEYID, keyId));
        items.add(tlv(TAG_KEYHANDLE_ACCESS_TOKEN, khAccessToken));
        // The key handle is optional, and the key ID alone names the key to remove.
        if (keyHandle != null)
            items.add(tlv(TAG_KEYHANDLE, keyHandle));
        return tlv(TAG_UAFV1_DEREGISTER_CMD, items.toArray(new byte[0][]));
    }
}
