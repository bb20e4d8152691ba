/*
 * akuaf: the FIDO UAF authenticator kernel of KSAuthenticatorKernel.
 *
 * It takes the Register, Sign and Deregister commands of the FIDO UAF Authenticator Commands
 * (TLV), checks the user verification token, has the Java ICryptoLayer make and use the keys,
 * builds the registration and authentication assertions and answers with the command's response
 * and its status code. The kernel's counters live in a wrapped blob the ASM keeps (AK_CONFIG of
 * the misc map).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#include "tlv.h"

#define AKUAF_VERSION "akuaf 1.0"

#define TAG_UAFV1_REGISTER_CMD 0x3402
#define TAG_UAFV1_SIGN_CMD 0x3403
#define TAG_UAFV1_DEREGISTER_CMD 0x3404
#define RESPONSE_TAGS 0x3600

#define TAG_KEYHANDLE 0x2801
#define TAG_USERNAME_AND_KEYHANDLE 0x3802
#define TAG_USERVERIFY_TOKEN 0x2803
#define TAG_KEYHANDLE_ACCESS_TOKEN 0x2805
#define TAG_USERNAME 0x2806
#define TAG_ATTESTATION_TYPE 0x2807
#define TAG_STATUS_CODE 0x2808
#define TAG_AUTHENTICATOR_INDEX 0x280D
#define TAG_AUTHENTICATOR_ASSERTION 0x280F
#define TAG_TRANSACTION_CONTENT 0x2810

#define TAG_UAFV1_REG_ASSERTION 0x3E01
#define TAG_UAFV1_AUTH_ASSERTION 0x3E02
#define TAG_UAFV1_KRD 0x3E03
#define TAG_UAFV1_SIGNED_DATA 0x3E04
#define TAG_SIGNATURE 0x2E06
#define TAG_ATTESTATION_BASIC_SURROGATE 0x3E08
#define TAG_KEYID 0x2E09
#define TAG_FINAL_CHALLENGE_HASH 0x2E0A
#define TAG_AAID 0x2E0B
#define TAG_PUB_KEY 0x2E0C
#define TAG_COUNTERS 0x2E0D
#define TAG_ASSERTION_INFO 0x2E0E
#define TAG_AUTHENTICATOR_NONCE 0x2E0F
#define TAG_TRANSACTION_CONTENT_HASH 0x2E10

#define STATUS_OK 0x00
#define STATUS_ERR_UNKNOWN 0x01
#define STATUS_ACCESS_DENIED 0x02
#define STATUS_CMD_NOT_SUPPORTED 0x06
#define STATUS_ATTESTATION_NOT_SUPPORTED 0x07
#define STATUS_PARAMS_INVALID 0x08
#define STATUS_KEY_DISAPPEARED_PERMANENTLY 0x09

#define AUTHENTICATOR_VERSION 1
#define MODE_USER_VERIFIED 0x01
#define MODE_TRANSACTION 0x02
#define NONCE_SIZE 8
#define MAX_ITEMS 64
#define MAX_USERNAME 128

#define CRYPTO_LAYER "com/dorrotro/android/client/asm/core/ICryptoLayer"
#define AK_DATA_KEYS "com/dorrotro/android/client/asm/sdk/IAuthenticatorKernel$AKDataKeys"
#define AK_UAF_INFO "Lcom/dorrotro/android/client/asm/authenticator/KsUafAuthenticatorKernel$AkUafInfo;"

typedef struct {
    uint8_t *data;
    size_t len;
} bytes_t;

typedef struct {
    JNIEnv *env;
    jobject kernel;
    jobject layer;
    jobject misc;
} ak_t;

/* What the kernel's AkUafInfo says about the authenticator. */
typedef struct {
    bytes_t aaid;
    uint16_t auth_alg;
    uint16_t key_encoding;
} info_t;

typedef struct {
    uint32_t reg;
    uint32_t sign;
} counters_t;

static void bytes_free(bytes_t *b) {
    free(b->data);
    b->data = NULL;
    b->len = 0;
}

static int span_equals(span_t a, const uint8_t *b, size_t len) {
    return a.len == len && memcmp(a.data, b, len) == 0;
}

/* Clears a pending Java exception; returns whether there was one. */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jbyteArray to_java(JNIEnv *env, const uint8_t *data, size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
    return array;
}

/* Copies a Java byte[] (null is an error). */
static int from_java(JNIEnv *env, jbyteArray array, bytes_t *out) {
    out->data = NULL;
    out->len = 0;
    if (array == NULL)
        return -1;
    out->len = (size_t) (*env)->GetArrayLength(env, array);
    out->data = malloc(out->len ? out->len : 1);
    if (out->data == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) out->len, (jbyte *) out->data);
    return 0;
}

/* Calls an ICryptoLayer method answering byte[]; 0 with a copy in out, -1 on null or exception. */
static int call_bytes(ak_t *ak, bytes_t *out, const char *name, const char *sig, ...) {
    JNIEnv *env = ak->env;
    out->data = NULL;
    out->len = 0;
    jclass cls = (*env)->FindClass(env, CRYPTO_LAYER);
    if (cls == NULL) {
        failed(env);
        return -1;
    }
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL) {
        failed(env);
        return -1;
    }
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, ak->layer, method, args);
    va_end(args);
    if (failed(env))
        return -1;
    int rc = from_java(env, (jbyteArray) result, out);
    if (result != NULL)
        (*env)->DeleteLocalRef(env, result);
    return rc;
}

/* Calls an ICryptoLayer method taking one byte[]. */
static int call_with_bytes(ak_t *ak, bytes_t *out, const char *name, const uint8_t *data, size_t len) {
    jbyteArray array = to_java(ak->env, data, len);
    if (array == NULL) {
        failed(ak->env);
        return -1;
    }
    int rc = call_bytes(ak, out, name, "([B)[B", array);
    (*ak->env)->DeleteLocalRef(ak->env, array);
    return rc;
}

static int sign_data(ak_t *ak, bytes_t *out, span_t key_id, const uint8_t *data, size_t len) {
    JNIEnv *env = ak->env;
    jbyteArray id = to_java(env, key_id.data, key_id.len);
    jbyteArray signed_data = to_java(env, data, len);
    int rc = -1;
    if (id != NULL && signed_data != NULL)
        rc = call_bytes(ak, out, "sign", "([B[B)[B", id, signed_data);
    else
        failed(env);
    if (id != NULL)
        (*env)->DeleteLocalRef(env, id);
    if (signed_data != NULL)
        (*env)->DeleteLocalRef(env, signed_data);
    return rc;
}

static void remove_key(ak_t *ak, span_t key_id) {
    JNIEnv *env = ak->env;
    jclass cls = (*env)->FindClass(env, CRYPTO_LAYER);
    jmethodID method = cls == NULL ? NULL : (*env)->GetMethodID(env, cls, "removeKey", "([B)Z");
    jbyteArray id = method == NULL ? NULL : to_java(env, key_id.data, key_id.len);
    if (id != NULL) {
        (*env)->CallBooleanMethod(env, ak->layer, method, id);
        (*env)->DeleteLocalRef(env, id);
    }
    failed(env);
    if (cls != NULL)
        (*env)->DeleteLocalRef(env, cls);
}

static jobject ak_data_key(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, AK_DATA_KEYS);
    if (cls == NULL)
        return NULL;
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "L" AK_DATA_KEYS ";");
    jobject key = field == NULL ? NULL : (*env)->GetStaticObjectField(env, cls, field);
    (*env)->DeleteLocalRef(env, cls);
    return key;
}

/* Reads the kernel's AkUafInfo: AAID, authentication algorithm and public key encoding. */
static int read_info(ak_t *ak, info_t *info) {
    JNIEnv *env = ak->env;
    memset(info, 0, sizeof(*info));
    jclass cls = (*env)->GetObjectClass(env, ak->kernel);
    jfieldID field = (*env)->GetFieldID(env, cls, "mAkUafInfo", AK_UAF_INFO);
    (*env)->DeleteLocalRef(env, cls);
    if (field == NULL) {
        failed(env);
        return -1;
    }
    jobject object = (*env)->GetObjectField(env, ak->kernel, field);
    if (object == NULL)
        return -1;
    jclass info_cls = (*env)->GetObjectClass(env, object);
    jfieldID aaid_field = (*env)->GetFieldID(env, info_cls, "aaid", "Ljava/lang/String;");
    jfieldID alg_field = (*env)->GetFieldID(env, info_cls, "authenticationAlgorithm", "S");
    jfieldID encoding_field = (*env)->GetFieldID(env, info_cls, "pubKeyAlgAndEncoding", "S");
    int rc = -1;
    if (aaid_field != NULL && alg_field != NULL && encoding_field != NULL) {
        jstring aaid = (jstring) (*env)->GetObjectField(env, object, aaid_field);
        if (aaid != NULL) {
            jsize len = (*env)->GetStringUTFLength(env, aaid);
            info->aaid.data = malloc((size_t) len + 1);
            if (info->aaid.data != NULL) {
                (*env)->GetStringUTFRegion(env, aaid, 0, (*env)->GetStringLength(env, aaid), (char *) info->aaid.data);
                info->aaid.len = (size_t) len;
                info->auth_alg = (uint16_t) (*env)->GetShortField(env, object, alg_field);
                info->key_encoding = (uint16_t) (*env)->GetShortField(env, object, encoding_field);
                rc = 0;
            }
            (*env)->DeleteLocalRef(env, aaid);
        }
    }
    failed(env);
    (*env)->DeleteLocalRef(env, info_cls);
    (*env)->DeleteLocalRef(env, object);
    return rc;
}

/* The counters from the wrapped AK config of misc; zero before the first registration. */
static int load_counters(ak_t *ak, counters_t *counters) {
    JNIEnv *env = ak->env;
    memset(counters, 0, sizeof(*counters));
    if (ak->misc == NULL)
        return STATUS_OK;
    jobject key = ak_data_key(env, "AK_CONFIG");
    jclass map = (*env)->FindClass(env, "java/util/Map");
    if (key == NULL || map == NULL) {
        failed(env);
        return STATUS_ERR_UNKNOWN;
    }
    jmethodID get = (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jobject config = (*env)->CallObjectMethod(env, ak->misc, get, key);
    (*env)->DeleteLocalRef(env, map);
    (*env)->DeleteLocalRef(env, key);
    if (failed(env))
        return STATUS_ERR_UNKNOWN;
    if (config == NULL)
        return STATUS_OK;
    bytes_t wrapped, plain;
    int rc = from_java(env, (jbyteArray) config, &wrapped);
    (*env)->DeleteLocalRef(env, config);
    if (rc != 0)
        return STATUS_ERR_UNKNOWN;
    rc = call_with_bytes(ak, &plain, "unwrapObject", wrapped.data, wrapped.len);
    bytes_free(&wrapped);
    if (rc != 0 || plain.len != 8) {
        bytes_free(&plain);
        return STATUS_KEY_DISAPPEARED_PERMANENTLY;
    }
    counters->reg = get_u32(plain.data);
    counters->sign = get_u32(plain.data + 4);
    bytes_free(&plain);
    return STATUS_OK;
}

/* Wraps the counters and puts them in misc as the new AK config. */
static int save_counters(ak_t *ak, const counters_t *counters) {
    JNIEnv *env = ak->env;
    if (ak->misc == NULL)
        return STATUS_OK;
    uint8_t plain[8];
    for (int i = 0; i < 4; i++) {
        plain[i] = (uint8_t) (counters->reg >> (8 * i));
        plain[4 + i] = (uint8_t) (counters->sign >> (8 * i));
    }
    bytes_t wrapped;
    if (call_with_bytes(ak, &wrapped, "wrapObject", plain, sizeof(plain)) != 0)
        return STATUS_ERR_UNKNOWN;
    jobject key = ak_data_key(env, "AK_CONFIG");
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jbyteArray value = to_java(env, wrapped.data, wrapped.len);
    bytes_free(&wrapped);
    if (key == NULL || map == NULL || value == NULL) {
        failed(env);
        return STATUS_ERR_UNKNOWN;
    }
    jmethodID put = (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject previous = (*env)->CallObjectMethod(env, ak->misc, put, key, value);
    if (previous != NULL)
        (*env)->DeleteLocalRef(env, previous);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, map);
    (*env)->DeleteLocalRef(env, key);
    return failed(env) ? STATUS_ERR_UNKNOWN : STATUS_OK;
}

/*
 * The user verification token must be the AAID followed by the command's FinalChallengeHash
 * (UVTHelper). Without one in the command, the crypto layer runs the matcher.
 */
static int check_uvt(ak_t *ak, const info_t *info, const tlv_t *uvt, span_t fch, int reg) {
    bytes_t from_layer = {0};
    span_t token;
    if (uvt != NULL) {
        token = uvt->value;
    } else {
        if (call_bytes(ak, &from_layer, "verifyUser", "(ZLjava/util/Map;)[B", (jboolean) reg, ak->misc) != 0)
            return STATUS_ACCESS_DENIED;
        token.data = from_layer.data;
        token.len = from_layer.len;
    }
    int ok = token.len == info->aaid.len + fch.len
             && memcmp(token.data, info->aaid.data, info->aaid.len) == 0
             && memcmp(token.data + info->aaid.len, fch.data, fch.len) == 0;
    bytes_free(&from_layer);
    return ok ? STATUS_OK : STATUS_ACCESS_DENIED;
}

/* An item that must be there with a length in [min, max]. */
static const tlv_t *required(const tlv_t *items, int count, uint16_t tag, size_t min, size_t max) {
    const tlv_t *item = tlv_find(items, count, tag);
    if (item == NULL || item->value.len < min || item->value.len > max)
        return NULL;
    return item;
}

/* The unwrapped content of a key handle: key id, KHAccessToken and username. */
typedef struct {
    bytes_t plain;
    tlv_t items[3];
    const tlv_t *key_id;
    const tlv_t *khat;
    const tlv_t *username;
    span_t handle;
} key_handle_t;

static int open_key_handle(ak_t *ak, span_t handle, key_handle_t *kh) {
    memset(kh, 0, sizeof(*kh));
    kh->handle = handle;
    if (call_with_bytes(ak, &kh->plain, "unwrapObject", handle.data, handle.len) != 0)
        return -1;
    int count = tlv_parse(kh->plain.data, kh->plain.len, kh->items, 3);
    if (count < 0)
        return -1;
    kh->key_id = tlv_find(kh->items, count, TAG_KEYID);
    kh->khat = tlv_find(kh->items, count, TAG_KEYHANDLE_ACCESS_TOKEN);
    kh->username = tlv_find(kh->items, count, TAG_USERNAME);
    return kh->key_id && kh->khat && kh->username ? 0 : -1;
}

static int do_register(ak_t *ak, const info_t *info, const tlv_t *items, int count, buf_t *body) {
    const tlv_t *index = required(items, count, TAG_AUTHENTICATOR_INDEX, 1, 1);
    const tlv_t *fch = required(items, count, TAG_FINAL_CHALLENGE_HASH, 1, 64);
    const tlv_t *username = required(items, count, TAG_USERNAME, 1, MAX_USERNAME);
    const tlv_t *attestation = required(items, count, TAG_ATTESTATION_TYPE, 2, 2);
    const tlv_t *khat = required(items, count, TAG_KEYHANDLE_ACCESS_TOKEN, 1, 64);
    if (!index || index->value.data[0] != 0 || !fch || !username || !attestation || !khat)
        return STATUS_PARAMS_INVALID;
    if (get_u16(attestation->value.data) != TAG_ATTESTATION_BASIC_SURROGATE)
        return STATUS_ATTESTATION_NOT_SUPPORTED;
    int status = check_uvt(ak, info, tlv_find(items, count, TAG_USERVERIFY_TOKEN), fch->value, 1);
    if (status != STATUS_OK)
        return status;
    counters_t counters;
    if ((status = load_counters(ak, &counters)) != STATUS_OK)
        return status;

    bytes_t key_id = {0}, pub = {0}, signature = {0}, handle = {0};
    buf_t krd = {0}, plain = {0};
    span_t id;
    status = STATUS_ERR_UNKNOWN;
    if (call_bytes(ak, &key_id, "generateKey", "()[B") != 0)
        goto done;
    id.data = key_id.data;
    id.len = key_id.len;
    if (call_with_bytes(ak, &pub, "getPublicKey", key_id.data, key_id.len) != 0)
        goto remove;
    counters.reg++;

    size_t start = tlv_begin(&krd, TAG_UAFV1_KRD);
    tlv_put(&krd, TAG_AAID, info->aaid.data, info->aaid.len);
    size_t assertion_info = tlv_begin(&krd, TAG_ASSERTION_INFO);
    buf_u16(&krd, AUTHENTICATOR_VERSION);
    buf_u8(&krd, MODE_USER_VERIFIED);
    buf_u16(&krd, info->auth_alg);
    buf_u16(&krd, info->key_encoding);
    tlv_end(&krd, assertion_info);
    tlv_put(&krd, TAG_FINAL_CHALLENGE_HASH, fch->value.data, fch->value.len);
    tlv_put(&krd, TAG_KEYID, key_id.data, key_id.len);
    size_t counters_start = tlv_begin(&krd, TAG_COUNTERS);
    buf_u32(&krd, counters.sign);
    buf_u32(&krd, counters.reg);
    tlv_end(&krd, counters_start);
    tlv_put(&krd, TAG_PUB_KEY, pub.data, pub.len);
    tlv_end(&krd, start);
    if (krd.failed)
        goto remove;
    /* Surrogate basic attestation: the KRD signed with the new key itself. */
    if (sign_data(ak, &signature, id, krd.data, krd.len) != 0)
        goto remove;

    tlv_put(&plain, TAG_KEYID, key_id.data, key_id.len);
    tlv_put(&plain, TAG_KEYHANDLE_ACCESS_TOKEN, khat->value.data, khat->value.len);
    tlv_put(&plain, TAG_USERNAME, username->value.data, username->value.len);
    if (plain.failed || call_with_bytes(ak, &handle, "wrapObject", plain.data, plain.len) != 0)
        goto remove;
    if ((status = save_counters(ak, &counters)) != STATUS_OK)
        goto remove;

    size_t assertion = tlv_begin(body, TAG_AUTHENTICATOR_ASSERTION);
    size_t reg_assertion = tlv_begin(body, TAG_UAFV1_REG_ASSERTION);
    buf_put(body, krd.data, krd.len);
    size_t attestation_start = tlv_begin(body, TAG_ATTESTATION_BASIC_SURROGATE);
    tlv_put(body, TAG_SIGNATURE, signature.data, signature.len);
    tlv_end(body, attestation_start);
    tlv_end(body, reg_assertion);
    tlv_end(body, assertion);
    tlv_put(body, TAG_KEYHANDLE, handle.data, handle.len);
    status = body->failed ? STATUS_ERR_UNKNOWN : STATUS_OK;
    if (status == STATUS_OK)
        goto done;
remove:
    if (status == STATUS_OK)
        status = STATUS_ERR_UNKNOWN;
    remove_key(ak, id);
done:
    bytes_free(&key_id);
    bytes_free(&pub);
    bytes_free(&signature);
    bytes_free(&handle);
    buf_free(&krd);
    buf_free(&plain);
    return status;
}

static int do_sign(ak_t *ak, const info_t *info, const tlv_t *items, int count, buf_t *body) {
    const tlv_t *index = required(items, count, TAG_AUTHENTICATOR_INDEX, 1, 1);
    const tlv_t *fch = required(items, count, TAG_FINAL_CHALLENGE_HASH, 1, 64);
    const tlv_t *khat = required(items, count, TAG_KEYHANDLE_ACCESS_TOKEN, 1, 64);
    const tlv_t *transaction = tlv_find(items, count, TAG_TRANSACTION_CONTENT);
    int handles = 0;
    for (int i = 0; i < count; i++)
        if (items[i].tag == TAG_KEYHANDLE)
            handles++;
    if (!index || index->value.data[0] != 0 || !fch || !khat || handles == 0)
        return STATUS_PARAMS_INVALID;
    int status = check_uvt(ak, info, tlv_find(items, count, TAG_USERVERIFY_TOKEN), fch->value, 0);
    if (status != STATUS_OK)
        return status;

    key_handle_t *matching = calloc((size_t) handles, sizeof(key_handle_t));
    if (matching == NULL)
        return STATUS_ERR_UNKNOWN;
    int found = 0;
    for (int i = 0; i < count; i++) {
        if (items[i].tag != TAG_KEYHANDLE)
            continue;
        key_handle_t *kh = &matching[found];
        if (open_key_handle(ak, items[i].value, kh) == 0 && span_equals(kh->khat->value, khat->value.data, khat->value.len))
            found++;
        else
            bytes_free(&kh->plain);
    }

    bytes_t tc_hash = {0}, nonce = {0}, signature = {0};
    buf_t signed_data = {0};
    counters_t counters;
    if (found == 0) {
        status = STATUS_ACCESS_DENIED;
    } else if (found > 1) {
        /* Several users: the ASM lets the user choose and sends the chosen key handle again. */
        for (int i = 0; i < found; i++) {
            size_t start = tlv_begin(body, TAG_USERNAME_AND_KEYHANDLE);
            tlv_put(body, TAG_USERNAME, matching[i].username->value.data, matching[i].username->value.len);
            tlv_put(body, TAG_KEYHANDLE, matching[i].handle.data, matching[i].handle.len);
            tlv_end(body, start);
        }
        status = body->failed ? STATUS_ERR_UNKNOWN : STATUS_OK;
    } else if ((status = load_counters(ak, &counters)) == STATUS_OK) {
        status = STATUS_ERR_UNKNOWN;
        uint8_t mode = MODE_USER_VERIFIED;
        if (transaction != NULL && transaction->value.len > 0) {
            mode = MODE_TRANSACTION;
            if (call_with_bytes(ak, &tc_hash, "hash", transaction->value.data, transaction->value.len) != 0)
                goto done;
        }
        if (call_bytes(ak, &nonce, "getRandom", "(I)[B", (jint) NONCE_SIZE) != 0)
            goto done;
        counters.sign++;
        const tlv_t *key_id = matching[0].key_id;
        size_t start = tlv_begin(&signed_data, TAG_UAFV1_SIGNED_DATA);
        tlv_put(&signed_data, TAG_AAID, info->aaid.data, info->aaid.len);
        size_t assertion_info = tlv_begin(&signed_data, TAG_ASSERTION_INFO);
        buf_u16(&signed_data, AUTHENTICATOR_VERSION);
        buf_u8(&signed_data, mode);
        buf_u16(&signed_data, info->auth_alg);
        tlv_end(&signed_data, assertion_info);
        tlv_put(&signed_data, TAG_AUTHENTICATOR_NONCE, nonce.data, nonce.len);
        tlv_put(&signed_data, TAG_FINAL_CHALLENGE_HASH, fch->value.data, fch->value.len);
        tlv_put(&signed_data, TAG_TRANSACTION_CONTENT_HASH, tc_hash.data, tc_hash.len);
        tlv_put(&signed_data, TAG_KEYID, key_id->value.data, key_id->value.len);
        size_t counters_start = tlv_begin(&signed_data, TAG_COUNTERS);
        buf_u32(&signed_data, counters.sign);
        tlv_end(&signed_data, counters_start);
        tlv_end(&signed_data, start);
        if (signed_data.failed)
            goto done;
        /* The key of a deregistered or lost registration is gone from the KeyStore. */
        if (sign_data(ak, &signature, key_id->value, signed_data.data, signed_data.len) != 0) {
            status = STATUS_KEY_DISAPPEARED_PERMANENTLY;
            goto done;
        }
        if ((status = save_counters(ak, &counters)) != STATUS_OK)
            goto done;
        size_t assertion = tlv_begin(body, TAG_AUTHENTICATOR_ASSERTION);
        size_t auth_assertion = tlv_begin(body, TAG_UAFV1_AUTH_ASSERTION);
        buf_put(body, signed_data.data, signed_data.len);
        tlv_put(body, TAG_SIGNATURE, signature.data, signature.len);
        tlv_end(body, auth_assertion);
        tlv_end(body, assertion);
        status = body->failed ? STATUS_ERR_UNKNOWN : STATUS_OK;
    }
done:
    for (int i = 0; i < found; i++)
        bytes_free(&matching[i].plain);
    free(matching);
    bytes_free(&tc_hash);
    bytes_free(&nonce);
    bytes_free(&signature);
    buf_free(&signed_data);
    return status;
}

static int do_deregister(ak_t *ak, const tlv_t *items, int count) {
    const tlv_t *index = required(items, count, TAG_AUTHENTICATOR_INDEX, 1, 1);
    const tlv_t *key_id = required(items, count, TAG_KEYID, 1, 64);
    const tlv_t *khat = required(items, count, TAG_KEYHANDLE_ACCESS_TOKEN, 1, 64);
    const tlv_t *handle = tlv_find(items, count, TAG_KEYHANDLE);
    if (!index || index->value.data[0] != 0 || !key_id || !khat || !handle)
        return STATUS_PARAMS_INVALID;
    key_handle_t kh;
    int status = STATUS_ACCESS_DENIED;
    if (open_key_handle(ak, handle->value, &kh) == 0
        && span_equals(kh.khat->value, khat->value.data, khat->value.len)
        && span_equals(kh.key_id->value, key_id->value.data, key_id->value.len)) {
        remove_key(ak, key_id->value);
        status = STATUS_OK;
    }
    bytes_free(&kh.plain);
    return status;
}

JNIEXPORT jstring JNICALL
Java_com_dorrotro_android_client_asm_authenticator_KSAuthenticatorKernel_initJni(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, AKUAF_VERSION);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dorrotro_android_client_asm_authenticator_KSAuthenticatorKernel_processJni(
        JNIEnv *env, jobject thiz, jobject crypto_layer, jbyteArray input, jobject misc) {
    ak_t ak = {env, thiz, crypto_layer, misc};
    bytes_t command = {0};
    buf_t body = {0}, response = {0};
    tlv_t outer;
    tlv_t items[MAX_ITEMS];
    info_t info = {0};
    int status;
    uint16_t tag = 0;

    if (from_java(env, input, &command) != 0 || crypto_layer == NULL) {
        status = STATUS_PARAMS_INVALID;
    } else {
        if (command.len >= 2)
            tag = get_u16(command.data);
        int count;
        if (tlv_parse(command.data, command.len, &outer, 1) != 1
            || (count = tlv_parse(outer.value.data, outer.value.len, items, MAX_ITEMS)) < 0) {
            status = STATUS_PARAMS_INVALID;
        } else if (tag != TAG_UAFV1_REGISTER_CMD && tag != TAG_UAFV1_SIGN_CMD && tag != TAG_UAFV1_DEREGISTER_CMD) {
            status = STATUS_CMD_NOT_SUPPORTED;
        } else if (tag == TAG_UAFV1_DEREGISTER_CMD) {
            status = do_deregister(&ak, items, count);
        } else if (read_info(&ak, &info) != 0) {
            status = STATUS_ERR_UNKNOWN;
        } else if (tag == TAG_UAFV1_REGISTER_CMD) {
            status = do_register(&ak, &info, items, count, &body);
        } else {
            status = do_sign(&ak, &info, items, count, &body);
        }
    }

    /* The response's tag is the command's with 0x36 for 0x34 in its high byte. */
    size_t start = tlv_begin(&response, (uint16_t) (RESPONSE_TAGS | (tag & 0xff)));
    size_t status_start = tlv_begin(&response, TAG_STATUS_CODE);
    buf_u16(&response, (uint16_t) status);
    tlv_end(&response, status_start);
    if (status == STATUS_OK)
        buf_put(&response, body.data, body.len);
    tlv_end(&response, start);

    jbyteArray result = response.failed ? NULL : to_java(env, response.data, response.len);
    bytes_free(&command);
    bytes_free(&info.aaid);
    buf_free(&body);
    buf_free(&response);
    return result;
}
