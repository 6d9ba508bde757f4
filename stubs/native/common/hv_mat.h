/* Shared helpers for the native-library stand-ins: they reach an OpenCV Mat (a native address handed in from Java)
 * through org.opencv.core.Mat's own JNI entry points in the openpnp OpenCV natives, so plain C can read,
 * create and copy the images the Java side passes. */
#ifndef HV_MAT_H
#define HV_MAT_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HV_CV_8UC1 0
#define HV_CV_8UC3 16
#define HV_CV_8UC4 24
#define HV_CV_32SC4 28

typedef struct {
    int rows, cols, type, channels;
    long step;
    unsigned char *data;
} hv_mat;

static inline jclass hv_mat_class(JNIEnv *env) {
    return (*env)->FindClass(env, "org/opencv/core/Mat");
}

static inline jlong hv_mat_call_long(JNIEnv *env, const char *name, jlong addr) {
    jclass cls = hv_mat_class(env);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, name, "(J)J");
    jlong value = (*env)->CallStaticLongMethod(env, cls, id, addr);
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static inline jint hv_mat_call_int(JNIEnv *env, const char *name, jlong addr) {
    jclass cls = hv_mat_class(env);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, name, "(J)I");
    jint value = (*env)->CallStaticIntMethod(env, cls, id, addr);
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* Fills m with the Mat's size, type and pixel memory; returns 0 for an empty or missing Mat. */
static inline int hv_mat_get(JNIEnv *env, jlong addr, hv_mat *m) {
    memset(m, 0, sizeof(*m));
    if (addr == 0 || addr == -1) return 0;
    m->rows = hv_mat_call_int(env, "n_rows", addr);
    m->cols = hv_mat_call_int(env, "n_cols", addr);
    m->type = hv_mat_call_int(env, "n_type", addr);
    m->channels = ((m->type >> 3) & 511) + 1;
    m->step = (long) hv_mat_call_long(env, "n_step1", addr);
    m->data = (unsigned char *) (intptr_t) hv_mat_call_long(env, "n_dataAddr", addr);
    return m->rows > 0 && m->cols > 0 && m->data != NULL;
}

static inline void hv_mat_create(JNIEnv *env, jlong addr, int rows, int cols, int type) {
    jclass cls = hv_mat_class(env);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, "n_create", "(JIII)V");
    (*env)->CallStaticVoidMethod(env, cls, id, addr, (jint) rows, (jint) cols, (jint) type);
    (*env)->DeleteLocalRef(env, cls);
}

static inline void hv_mat_copy(JNIEnv *env, jlong src, jlong dst) {
    jclass cls = hv_mat_class(env);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, "n_copyTo", "(JJ)V");
    (*env)->CallStaticVoidMethod(env, cls, id, src, dst);
    (*env)->DeleteLocalRef(env, cls);
}

static inline void hv_mat_delete(JNIEnv *env, jlong addr) {
    jclass cls = hv_mat_class(env);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, "n_delete", "(J)V");
    (*env)->CallStaticVoidMethod(env, cls, id, addr);
    (*env)->DeleteLocalRef(env, cls);
}

static inline unsigned char *hv_px(const hv_mat *m, int row, int col) {
    return m->data + (long) row * m->step + (long) col * m->channels;
}

/* Luminance of one pixel of an 8-bit Mat of 1, 3 or 4 channels. */
static inline int hv_luma(const hv_mat *m, int row, int col) {
    unsigned char *p = hv_px(m, row, col);
    if (m->channels < 3) return p[0];
    return (p[0] * 77 + p[1] * 150 + p[2] * 29) >> 8;
}

static inline unsigned char hv_clamp(double v) {
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) (v + 0.5);
}

#endif
