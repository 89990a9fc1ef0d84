/*
 * hot_update_jni: extracts a zstd-compressed tar archive for cn.lanvibex.HotUpdateInstaller.
 * nativeExtractTarZst returns the relative path of every non-directory entry, one per line,
 * or "ERROR:" and a message. Hard-link entries carry no data: they name files that the update
 * keeps from the installed version, so they are listed but not written.
 */
#include <jni.h>
#include <zstd.h>

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define BLOCK 512

static volatile jlong extracted_bytes = 0;
static volatile jlong total_compressed_size = 0;

typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void buf_add(buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

typedef struct {
    const char *out_dir;
    unsigned char header[BLOCK];
    size_t header_fill;
    unsigned long long remaining; /* entry data bytes still to come */
    unsigned long long padding;   /* bytes after the data up to the next block */
    char type;
    char path[4096];
    FILE *file;      /* the regular file being written, if any */
    buffer meta;     /* data of a GNU long name or pax header */
    char next_path[4096];
    int zero_blocks;
    buffer list;
    char error[4352];
} tar_state;

static unsigned long long octal(const unsigned char *p, size_t n) {
    unsigned long long v = 0;
    for (size_t i = 0; i < n && p[i]; i++) {
        if (p[i] >= '0' && p[i] <= '7') v = v * 8 + (p[i] - '0');
    }
    return v;
}

static int make_parents(char *path) {
    for (char *p = strchr(path + 1, '/'); p; p = strchr(p + 1, '/')) {
        *p = '\0';
        int r = mkdir(path, 0755);
        *p = '/';
        if (r != 0 && errno != EEXIST) return -1;
    }
    return 0;
}

/* Reads "len key=value\n" records of a pax header for the path. */
static void pax_path(tar_state *t) {
    char *p = t->meta.data, *end = t->meta.data + t->meta.len;
    while (p && p < end) {
        char *next = p + strtoul(p, NULL, 10);
        char *key = strchr(p, ' ');
        if (next <= p || next > end || !key) break;
        if (strncmp(key + 1, "path=", 5) == 0) {
            size_t n = next - (key + 6) - 1;
            if (n >= sizeof(t->next_path)) n = sizeof(t->next_path) - 1;
            memcpy(t->next_path, key + 6, n);
            t->next_path[n] = '\0';
        }
        p = next;
    }
}

static int start_entry(tar_state *t) {
    const unsigned char *h = t->header;
    t->type = h[156];
    t->remaining = octal(h + 124, 12);
    t->padding = (BLOCK - t->remaining % BLOCK) % BLOCK;
    t->meta.len = 0;

    if (t->type == 'L' || t->type == 'K' || t->type == 'x' || t->type == 'g') return 0;

    char name[4096];
    if (t->next_path[0]) {
        snprintf(name, sizeof(name), "%s", t->next_path);
        t->next_path[0] = '\0';
    } else if (memcmp(h + 257, "ustar", 6) == 0 && h[345]) {
        snprintf(name, sizeof(name), "%.155s/%.100s", h + 345, h);
    } else {
        snprintf(name, sizeof(name), "%.100s", h);
    }
    const char *rel = strncmp(name, "./", 2) == 0 ? name + 2 : name;
    snprintf(t->path, sizeof(t->path), "%s/%s", t->out_dir, rel);

    if (t->type == '5') {
        make_parents(t->path);
        mkdir(t->path, 0755);
        return 0;
    }
    if (*rel == '\0') return 0;
    buf_add(&t->list, rel, strlen(rel));
    buf_add(&t->list, "\n", 1);
    if (t->type != '0' && t->type != '\0' && t->type != '7') return 0;

    if (make_parents(t->path) != 0 || !(t->file = fopen(t->path, "wb"))) {
        snprintf(t->error, sizeof(t->error), "Cannot create file %s: %s", t->path, strerror(errno));
        return -1;
    }
    return 0;
}

static int end_entry(tar_state *t) {
    if (t->file) {
        int failed = fclose(t->file) != 0;
        t->file = NULL;
        if (failed) {
            snprintf(t->error, sizeof(t->error), "Cannot write file %s: %s", t->path, strerror(errno));
            return -1;
        }
    }
    if (t->type == 'L') {
        snprintf(t->next_path, sizeof(t->next_path), "%s", t->meta.len ? t->meta.data : "");
    } else if (t->type == 'x') {
        pax_path(t);
    }
    return 0;
}

/* Feeds decompressed tar bytes; returns -1 on error, 1 at the end of the archive, else 0. */
static int tar_feed(tar_state *t, const unsigned char *p, size_t n) {
    while (n > 0) {
        if (t->remaining > 0) {
            size_t k = n < t->remaining ? n : (size_t) t->remaining;
            if (t->file && fwrite(p, 1, k, t->file) != k) {
                snprintf(t->error, sizeof(t->error), "Cannot write file %s: %s", t->path, strerror(errno));
                return -1;
            }
            if (t->type == 'L' || t->type == 'x') buf_add(&t->meta, (const char *) p, k);
            t->remaining -= k;
            p += k;
            n -= k;
            if (t->remaining == 0 && end_entry(t) != 0) return -1;
        } else if (t->padding > 0) {
            size_t k = n < t->padding ? n : (size_t) t->padding;
            t->padding -= k;
            p += k;
            n -= k;
        } else {
            size_t k = BLOCK - t->header_fill;
            if (k > n) k = n;
            memcpy(t->header + t->header_fill, p, k);
            t->header_fill += k;
            p += k;
            n -= k;
            if (t->header_fill < BLOCK) break;
            t->header_fill = 0;

            int zero = 1;
            for (int i = 0; i < BLOCK && zero; i++) zero = t->header[i] == 0;
            if (zero) {
                if (++t->zero_blocks == 2) return 1;
                continue;
            }
            t->zero_blocks = 0;
            if (start_entry(t) != 0) return -1;
            if (t->remaining == 0 && end_entry(t) != 0) return -1;
        }
    }
    return 0;
}

static jstring extract(JNIEnv *env, const char *archive, const char *out_dir) {
    extracted_bytes = 0;
    total_compressed_size = 0;

    FILE *in = fopen(archive, "rb");
    if (!in) {
        char msg[4352];
        snprintf(msg, sizeof(msg), "ERROR:Cannot open file %s: %s", archive, strerror(errno));
        return (*env)->NewStringUTF(env, msg);
    }
    struct stat st;
    if (fstat(fileno(in), &st) == 0) total_compressed_size = st.st_size;

    tar_state *t = calloc(1, sizeof(tar_state));
    t->out_dir = out_dir;
    buf_add(&t->list, "", 0);

    ZSTD_DStream *zs = ZSTD_createDStream();
    ZSTD_initDStream(zs);
    size_t in_size = ZSTD_DStreamInSize(), out_size = ZSTD_DStreamOutSize();
    unsigned char *in_buf = malloc(in_size), *out_buf = malloc(out_size);

    int state = 0;      /* -1 error, 1 end of archive */
    size_t frame = 1;   /* 0 once the last frame is complete */
    int eof = 0;
    ZSTD_inBuffer input = {in_buf, 0, 0};
    while (state == 0) {
        if (input.pos == input.size && !eof) {
            input.size = fread(in_buf, 1, in_size, in);
            input.pos = 0;
            extracted_bytes += input.size;
            eof = input.size == 0;
        }
        if (eof && frame == 0) break;
        ZSTD_outBuffer output = {out_buf, out_size, 0};
        frame = ZSTD_decompressStream(zs, &output, &input);
        if (ZSTD_isError(frame)) {
            snprintf(t->error, sizeof(t->error), "ZSTD error: %s", ZSTD_getErrorName(frame));
            state = -1;
        } else if (eof && output.pos == 0) {
            snprintf(t->error, sizeof(t->error), "Unexpected EOF in zstd frame");
            state = -1;
        } else {
            state = tar_feed(t, out_buf, output.pos);
        }
    }
    if (state == 0 && (t->remaining > 0 || t->padding > 0 || t->header_fill > 0)) {
        snprintf(t->error, sizeof(t->error), "Unexpected EOF in tar %s",
                 t->header_fill > 0 ? "header" : "entry");
        state = -1;
    }
    if (t->file) fclose(t->file);
    fclose(in);

    jstring result;
    if (state < 0) {
        char msg[4400];
        snprintf(msg, sizeof(msg), "ERROR:%s", t->error);
        result = (*env)->NewStringUTF(env, msg);
    } else {
        extracted_bytes = total_compressed_size;
        result = (*env)->NewStringUTF(env, t->list.data);
    }
    ZSTD_freeDStream(zs);
    free(in_buf);
    free(out_buf);
    free(t->list.data);
    free(t->meta.data);
    free(t);
    return result;
}

JNIEXPORT jstring JNICALL
Java_cn_lanvibex_HotUpdateInstaller_nativeExtractTarZst(JNIEnv *env, jclass cls, jstring archive, jstring out_dir) {
    const char *a = (*env)->GetStringUTFChars(env, archive, NULL);
    const char *o = (*env)->GetStringUTFChars(env, out_dir, NULL);
    jstring result = extract(env, a, o);
    (*env)->ReleaseStringUTFChars(env, archive, a);
    (*env)->ReleaseStringUTFChars(env, out_dir, o);
    return result;
}

JNIEXPORT jlong JNICALL
Java_cn_lanvibex_HotUpdateInstaller_nativeGetExtractedBytes(JNIEnv *env, jclass cls) {
    return extracted_bytes;
}

JNIEXPORT jlong JNICALL
Java_cn_lanvibex_HotUpdateInstaller_nativeGetTotalCompressedSize(JNIEnv *env, jclass cls) {
    return total_compressed_size;
}
