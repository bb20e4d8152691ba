/* FIDO UAF TLV reading and writing for the akuaf kernel. */
#include <stdlib.h>
#include <string.h>

#include "tlv.h"

uint16_t get_u16(const uint8_t *p) {
    return (uint16_t) (p[0] | p[1] << 8);
}

uint32_t get_u32(const uint8_t *p) {
    return (uint32_t) get_u16(p) | (uint32_t) get_u16(p + 2) << 16;
}

int tlv_parse(const uint8_t *data, size_t len, tlv_t *items, int max) {
    size_t offset = 0;
    int count = 0;
    while (offset < len) {
        if (len - offset < 4 || count == max)
            return -1;
        uint16_t tag = get_u16(data + offset);
        size_t item_len = get_u16(data + offset + 2);
        offset += 4;
        if (item_len > len - offset)
            return -1;
        items[count].tag = tag;
        items[count].value.data = data + offset;
        items[count].value.len = item_len;
        count++;
        offset += item_len;
    }
    return count;
}

const tlv_t *tlv_find(const tlv_t *items, int count, uint16_t tag) {
    for (int i = 0; i < count; i++)
        if (items[i].tag == tag)
            return &items[i];
    return NULL;
}

void buf_free(buf_t *b) {
    free(b->data);
    memset(b, 0, sizeof(*b));
}

void buf_put(buf_t *b, const void *data, size_t len) {
    if (b->failed)
        return;
    if (b->len + len > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + len)
            cap *= 2;
        uint8_t *grown = realloc(b->data, cap);
        if (grown == NULL) {
            b->failed = 1;
            return;
        }
        b->data = grown;
        b->cap = cap;
    }
    if (len)
        memcpy(b->data + b->len, data, len);
    b->len += len;
}

void buf_u8(buf_t *b, uint8_t v) {
    buf_put(b, &v, 1);
}

void buf_u16(buf_t *b, uint16_t v) {
    uint8_t le[2] = {(uint8_t) v, (uint8_t) (v >> 8)};
    buf_put(b, le, 2);
}

void buf_u32(buf_t *b, uint32_t v) {
    buf_u16(b, (uint16_t) v);
    buf_u16(b, (uint16_t) (v >> 16));
}

size_t tlv_begin(buf_t *b, uint16_t tag) {
    buf_u16(b, tag);
    buf_u16(b, 0);
    return b->len;
}

void tlv_end(buf_t *b, size_t start) {
    if (b->failed)
        return;
    size_t len = b->len - start;
    if (len > 0xffff) {
        b->failed = 1;
        return;
    }
    b->data[start - 2] = (uint8_t) len;
    b->data[start - 1] = (uint8_t) (len >> 8);
}

void tlv_put(buf_t *b, uint16_t tag, const void *value, size_t len) {
    size_t start = tlv_begin(b, tag);
    buf_put(b, value, len);
    tlv_end(b, start);
}
