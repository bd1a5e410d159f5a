/*
 * librawdecode: the native side of app.jalvenex.raw.RawDecoder, built on LibRaw.
 * decode(path, half)  -> linear RGBA_F16 Bitmap in GL orientation (rows bottom-up), or null
 * metadata(path)      -> {width, height} with orientation applied, or null
 * uploadF16(bitmap)   -> the bitmap's half floats into the texture bound to GL_TEXTURE_2D
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libraw.h>
#include <GLES3/gl3.h>

static uint16_t to_half(float f) {
    union { float f; uint32_t u; } v = { f };
    uint32_t sign = (v.u >> 16) & 0x8000;
    int32_t exp = (int32_t)((v.u >> 23) & 0xff) - 127 + 15;
    uint32_t mant = v.u & 0x7fffff;
    if (exp <= 0) {
        if (exp < -10) return (uint16_t)sign;
        mant |= 0x800000;
        return (uint16_t)(sign | (mant >> (14 - exp)));
    }
    if (exp >= 31) return (uint16_t)(sign | 0x7c00);
    return (uint16_t)(sign | ((uint32_t)exp << 10) | (mant >> 13));
}

static libraw_data_t *open_raw(JNIEnv *env, jstring path) {
    libraw_data_t *lr = libraw_init(0);
    if (!lr) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int err = libraw_open_file(lr, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (err != LIBRAW_SUCCESS) { libraw_close(lr); return NULL; }
    return lr;
}

static jobject new_bitmap(JNIEnv *env, int w, int h, const char *config) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (!bitmapClass || !configClass) return NULL;
    jfieldID cfgField = (*env)->GetStaticFieldID(env, configClass, config, "Landroid/graphics/Bitmap$Config;");
    jobject cfg = (*env)->GetStaticObjectField(env, configClass, cfgField);
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
        "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, w, h, cfg);
}

JNIEXPORT jintArray JNICALL
Java_app_jalvenex_raw_RawDecoder_metadata(JNIEnv *env, jclass cls, jstring path) {
    libraw_data_t *lr = open_raw(env, path);
    if (!lr) return NULL;
    jintArray out = NULL;
    if (libraw_adjust_sizes_info_only(lr) == LIBRAW_SUCCESS) {
        jint dims[2] = { lr->sizes.iwidth, lr->sizes.iheight };
        out = (*env)->NewIntArray(env, 2);
        (*env)->SetIntArrayRegion(env, out, 0, 2, dims);
    }
    libraw_close(lr);
    return out;
}

JNIEXPORT jobject JNICALL
Java_app_jalvenex_raw_RawDecoder_decode(JNIEnv *env, jclass cls, jstring path, jboolean half) {
    libraw_data_t *lr = open_raw(env, path);
    if (!lr) return NULL;
    lr->params.half_size = half ? 1 : 0;
    lr->params.output_bps = 16;
    lr->params.gamm[0] = 1.0;
    lr->params.gamm[1] = 1.0;
    lr->params.no_auto_bright = 1;
    lr->params.adjust_maximum_thr = 0.0f;
    lr->params.use_camera_wb = 1;
    lr->params.output_color = 1; /* sRGB primaries */
    jobject bitmap = NULL;
    libraw_processed_image_t *img = NULL;
    int err = 0;
    if (libraw_unpack(lr) == LIBRAW_SUCCESS && libraw_dcraw_process(lr) == LIBRAW_SUCCESS
        && (img = libraw_dcraw_make_mem_image(lr, &err)) != NULL
        && img->type == LIBRAW_IMAGE_BITMAP && img->bits == 16 && img->colors >= 3) {
        int w = img->width, h = img->height, n = img->colors;
        size_t bytes = (size_t)w * h * 8;
        uint16_t *px = malloc(bytes);
        const uint16_t *src = (const uint16_t *)img->data;
        if (px) {
            for (int y = 0; y < h; y++) {
                /* GL orientation: the bitmap's first row is the image's bottom row. */
                const uint16_t *row = src + (size_t)(h - 1 - y) * w * n;
                uint16_t *dst = px + (size_t)y * w * 4;
                for (int x = 0; x < w; x++) {
                    for (int c = 0; c < 3; c++) dst[x * 4 + c] = to_half(row[x * n + c] / 65535.0f);
                    dst[x * 4 + 3] = to_half(1.0f);
                }
            }
            bitmap = new_bitmap(env, w, h, "RGBA_F16");
            if (bitmap) {
                jobject buf = (*env)->NewDirectByteBuffer(env, px, (jlong)bytes);
                jclass bc = (*env)->GetObjectClass(env, bitmap);
                jmethodID copy = (*env)->GetMethodID(env, bc, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
                (*env)->CallVoidMethod(env, bitmap, copy, buf);
            }
            free(px);
        }
    }
    if (img) libraw_dcraw_clear_mem(img);
    libraw_close(lr);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return bitmap;
}

JNIEXPORT void JNICALL
Java_app_jalvenex_raw_RawDecoder_uploadF16(JNIEnv *env, jclass cls, jobject bitmap) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    size_t bytes = (size_t)w * h * 8;
    void *px = malloc(bytes);
    if (!px) return;
    jobject buf = (*env)->NewDirectByteBuffer(env, px, (jlong)bytes);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buf);
    if (!(*env)->ExceptionCheck(env)) {
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA16F, w, h, 0, GL_RGBA, GL_HALF_FLOAT, px);
    }
    free(px);
}
