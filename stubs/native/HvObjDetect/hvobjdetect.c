/* Stand-in for libHvObjDetect, the native side of com.galnovio.objectdetect.FaceDetect and HandDetect (neural
 * detectors whose models are not rebuilt). Each detector is a plain skin-colour finder: it returns, as MatOfRect
 * rows (x, y, width, height), the bounding box of the skin-coloured pixels of the frame when they cover at least
 * 1/100 of it, at most classNum boxes, and no box for a frame without them (or without colour). */
#include "../common/hv_mat.h"

typedef struct { int width, height, count; } hv_detector;

static jlong create_detector(jint width, jint height, jint count) {
    hv_detector *d = calloc(1, sizeof(hv_detector));
    d->width = width;
    d->height = height;
    d->count = count;
    return (jlong) (intptr_t) d;
}

static int is_skin(const unsigned char *p, int bgr) {
    int r = bgr ? p[2] : p[0], g = p[1], b = bgr ? p[0] : p[2];
    double y = 0.299 * r + 0.587 * g + 0.114 * b;
    double cr = (r - y) * 0.713 + 128, cb = (b - y) * 0.564 + 128;
    return y > 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
}

static void detect(JNIEnv *env, jlong handle, jlong frame, jlong result) {
    hv_detector *d = (hv_detector *) (intptr_t) handle;
    hv_mat m, out;
    int left = -1, top = -1, right = -1, bottom = -1;
    long hits = 0;
    if (d != NULL && d->count > 0 && hv_mat_get(env, frame, &m) && m.channels >= 3) {
        /* 3-channel frames are OpenCV's BGR, 4-channel ones the camera's RGBA. */
        for (int row = 0; row < m.rows; row++) {
            for (int col = 0; col < m.cols; col++) {
                if (!is_skin(hv_px(&m, row, col), m.channels == 3)) continue;
                hits++;
                if (left < 0 || col < left) left = col;
                if (col > right) right = col;
                if (top < 0) top = row;
                bottom = row;
            }
        }
    }
    if (hits == 0 || hits * 100 < (long) m.rows * m.cols) {
        hv_mat_create(env, result, 0, 1, HV_CV_32SC4);
        return;
    }
    hv_mat_create(env, result, 1, 1, HV_CV_32SC4);
    if (hv_mat_get(env, result, &out)) {
        jint *box = (jint *) out.data;
        box[0] = left;
        box[1] = top;
        box[2] = right - left + 1;
        box[3] = bottom - top + 1;
    }
}

JNIEXPORT jlong JNICALL Java_com_galnovio_objectdetect_FaceDetect_nativeCreateObject(JNIEnv *env, jclass cls,
        jint width, jint height, jint count, jstring modelPath) {
    return create_detector(width, height, count);
}

JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_FaceDetect_nativeDestroyObject(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_FaceDetect_nativeDetect(JNIEnv *env, jclass cls, jlong h,
        jlong frame, jlong result) {
    detect(env, h, frame, result);
}

JNIEXPORT jlong JNICALL Java_com_galnovio_objectdetect_HandDetect_nativeCreateObject(JNIEnv *env, jclass cls,
        jint width, jint height, jint count, jstring modelPath) {
    return create_detector(width, height, count);
}

JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_HandDetect_nativeDestroyObject(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_galnovio_objectdetect_HandDetect_nativeDetect(JNIEnv *env, jclass cls, jlong h,
        jlong frame, jlong result) {
    detect(env, h, frame, result);
}
