/* Stand-in for libpanorama_stitcher_v1.8, the native side of com.torrodor.panorama.Stitcher (a feature-matching
 * panorama stitcher, not rebuilt). stitch reads the JPEG files in order with OpenCV, scales each to the height of
 * the first and lays them side by side into the given Mat (BGR), returning 1, or 0 when a file cannot be read.
 * crop trims the all-black rows and columns at the edges in place. */
#include "../common/hv_mat.h"

static jlong read_image(JNIEnv *env, jstring path) {
    jclass cls = (*env)->FindClass(env, "org/opencv/imgcodecs/Imgcodecs");
    /* IMREAD_COLOR = 1 */
    return (*env)->CallStaticLongMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "imread_0", "(Ljava/lang/String;I)J"),
            path, (jint) 1);
}

static void resize(JNIEnv *env, jlong src, jlong dst, int cols, int rows) {
    jclass cls = (*env)->FindClass(env, "org/opencv/imgproc/Imgproc");
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "resize_3", "(JJDD)V"),
            src, dst, (jdouble) cols, (jdouble) rows);
}

JNIEXPORT jint JNICALL Java_com_torrodor_panorama_Stitcher_stitch(JNIEnv *env, jclass cls, jlong out,
        jobjectArray paths, jint size) {
    int count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    if (count == 0) return 0;
    jlong *images = calloc(count, sizeof(jlong));
    int height = 0, width = 0, ok = 1;
    for (int i = 0; i < count && ok; i++) {
        hv_mat m;
        images[i] = read_image(env, (*env)->GetObjectArrayElement(env, paths, i));
        if ((*env)->ExceptionCheck(env) || !hv_mat_get(env, images[i], &m)) {
            (*env)->ExceptionClear(env);
            ok = 0;
            break;
        }
        if (i == 0) height = m.rows;
        int scaled = (int) ((long) m.cols * height / m.rows);
        if (m.rows != height) resize(env, images[i], images[i], scaled, height);
        width += scaled;
    }
    if (ok) {
        hv_mat dst, part;
        hv_mat_create(env, out, height, width, HV_CV_8UC3);
        hv_mat_get(env, out, &dst);
        int left = 0;
        for (int i = 0; i < count; i++) {
            hv_mat_get(env, images[i], &part);
            for (int row = 0; row < part.rows && row < dst.rows; row++)
                memcpy(hv_px(&dst, row, left), hv_px(&part, row, 0), (size_t) part.cols * 3);
            left += part.cols;
        }
    }
    for (int i = 0; i < count; i++)
        if (images[i]) hv_mat_delete(env, images[i]);
    free(images);
    return ok ? 1 : 0;
}

static int black_line(const hv_mat *m, int index, int isRow) {
    int length = isRow ? m->cols : m->rows;
    for (int i = 0; i < length; i++) {
        unsigned char *p = isRow ? hv_px(m, index, i) : hv_px(m, i, index);
        for (int c = 0; c < m->channels; c++) if (p[c] > 8) return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_torrodor_panorama_Stitcher_crop(JNIEnv *env, jclass cls, jlong img) {
    hv_mat m;
    if (!hv_mat_get(env, img, &m)) return;
    int top = 0, bottom = m.rows - 1, left = 0, right = m.cols - 1;
    while (top < bottom && black_line(&m, top, 1)) top++;
    while (bottom > top && black_line(&m, bottom, 1)) bottom--;
    while (left < right && black_line(&m, left, 0)) left++;
    while (right > left && black_line(&m, right, 0)) right--;
    if (top == 0 && left == 0 && bottom == m.rows - 1 && right == m.cols - 1) return;
    int rows = bottom - top + 1, rowBytes = (right - left + 1) * m.channels;
    unsigned char *kept = malloc((size_t) rows * rowBytes);
    for (int row = 0; row < rows; row++) memcpy(kept + (long) row * rowBytes, hv_px(&m, top + row, left), rowBytes);
    hv_mat_create(env, img, rows, right - left + 1, m.type);
    hv_mat_get(env, img, &m);
    for (int row = 0; row < rows; row++) memcpy(hv_px(&m, row, 0), kept + (long) row * rowBytes, rowBytes);
    free(kept);
}
