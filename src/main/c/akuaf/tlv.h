/* FIDO UAF TLV: 2-byte tag and 2-byte length, both little-endian, then the value. */
#ifndef AKUAF_TLV_H
#define AKUAF_TLV_H

#include <stddef.h>
#include <stdint.h>

typedef struct {
    const uint8_t *data;
    size_t len;
} span_t;

typedef struct {
    uint16_t tag;
    span_t value;
} tlv_t;

/* A growing output buffer; failed is set once an allocation or a length fails. */
typedef struct {
    uint8_t *data;
    size_t len;
    size_t cap;
    int failed;
} buf_t;

uint16_t get_u16(const uint8_t *p);
uint32_t get_u32(const uint8_t *p);

/* Splits data into its items. Returns their number, or -1 when an item runs past the data or
 * there are more than max. */
int tlv_parse(const uint8_t *data, size_t len, tlv_t *items, int max);

/* The first item with tag, or NULL. */
const tlv_t *tlv_find(const tlv_t *items, int count, uint16_t tag);

void buf_free(buf_t *b);
void buf_put(buf_t *b, const void *data, size_t len);
void buf_u8(buf_t *b, uint8_t v);
void buf_u16(buf_t *b, uint16_t v);
void buf_u32(buf_t *b, uint32_t v);

/* Starts an item whose value follows; returns where the value starts, for tlv_end. */
size_t tlv_begin(buf_t *b, uint16_t tag);
void tlv_end(buf_t *b, size_t start);
void tlv_put(buf_t *b, uint16_t tag, const void *value, size_t len);

#endif
