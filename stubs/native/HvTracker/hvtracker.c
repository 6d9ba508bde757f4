/* Stand-in for libHvTracker, the native side of com.galnovio.tracker.KCFTracker and com.galnovio.tracker.RectF.
 * RectF's handle is a plain C rectangle. The tracker keeps a grid of luminance samples of the box it was given
 * and, on each frame, moves the box to the nearby position whose samples differ least (a plain template search in
 * place of the correlation filter); it reports a loss when nothing nearby looks like the box. */
#include "../common/hv_mat.h"

#define GRID 24

long hv_sob_difference(const unsigned char *a, const unsigned char *b, int count);

typedef struct { float x, y, width, height; } hv_rect;

typedef struct {
    hv_rect box;
    int ready;
    unsigned char samples[GRID * GRID];
} hv_tracker;

static void sample_box(const hv_mat *m, float x, float y, float w, float h, unsigned char *out) {
    for (int j = 0; j < GRID; j++) {
        for (int i = 0; i < GRID; i++) {
            int col = (int) (x + (i + 0.5f) * w / GRID);
            int row = (int) (y + (j + 0.5f) * h / GRID);
            if (col < 0) col = 0;
            if (col >= m->cols) col = m->cols - 1;
            if (row < 0) row = 0;
            if (row >= m->rows) row = m->rows - 1;
            out[j * GRID + i] = (unsigned char) hv_luma(m, row, col);
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_galnovio_tracker_RectF_nativeCreateObject(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(hv_rect));
}

#define RECT_FIELD(Name, field) \
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeGet##Name(JNIEnv *env, jclass cls, jlong h) { \
    return h ? ((hv_rect *) (intptr_t) h)->field : 0; \
} \
JNIEXPORT jfloat JNICALL Java_com_galnovio_tracker_RectF_nativeSet##Name(JNIEnv *env, jclass cls, jlong h, jfloat v) { \
    if (h) ((hv_rect *) (intptr_t) h)->field = v; \
    return v; \
}
RECT_FIELD(X, x)
RECT_FIELD(Y, y)
RECT_FIELD(Width, width)
RECT_FIELD(Height, height)

JNIEXPORT jlong JNICALL Java_com_galnovio_tracker_KCFTracker_nativeCreateObject(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(hv_tracker));
}

JNIEXPORT void JNICALL Java_com_galnovio_tracker_KCFTracker_nativeDestroyObject(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_galnovio_tracker_KCFTracker_nativeInit(JNIEnv *env, jclass cls, jlong h, jlong frame,
        jlong rect, jboolean flag) {
    hv_tracker *t = (hv_tracker *) (intptr_t) h;
    hv_rect *r = (hv_rect *) (intptr_t) rect;
    hv_mat m;
    if (t == NULL || r == NULL) return;
    t->box = *r;
    t->ready = hv_mat_get(env, frame, &m) && r->width > 0 && r->height > 0;
    if (t->ready) sample_box(&m, r->x, r->y, r->width, r->height, t->samples);
}

JNIEXPORT jboolean JNICALL Java_com_galnovio_tracker_KCFTracker_nativeUpdate(JNIEnv *env, jclass cls, jlong h,
        jlong frame, jlong rect) {
    hv_tracker *t = (hv_tracker *) (intptr_t) h;
    hv_rect *r = (hv_rect *) (intptr_t) rect;
    hv_mat m;
    unsigned char probe[GRID * GRID];
    if (t == NULL || r == NULL || !t->ready || !hv_mat_get(env, frame, &m)) return JNI_FALSE;
    int reach = (int) ((t->box.width > t->box.height ? t->box.width : t->box.height) / 2);
    if (reach < 8) reach = 8;
    int stride = reach / 12 > 1 ? reach / 12 : 1;
    long best = -1;
    float bestX = t->box.x, bestY = t->box.y;
    for (int dy = -reach; dy <= reach; dy += stride) {
        for (int dx = -reach; dx <= reach; dx += stride) {
            float x = t->box.x + dx, y = t->box.y + dy;
            if (x < 0 || y < 0 || x + t->box.width > m.cols || y + t->box.height > m.rows) continue;
            sample_box(&m, x, y, t->box.width, t->box.height, probe);
            long difference = hv_sob_difference(t->samples, probe, GRID * GRID);
            if (best < 0 || difference < best || (difference == best && dx == 0 && dy == 0)) {
                best = difference;
                bestX = x;
                bestY = y;
            }
        }
    }
    /* More than 40 levels of mean difference: the box is lost and keeps its last place. */
    if (best < 0 || best / (GRID * GRID) > 40) {
        *r = t->box;
        return JNI_FALSE;
    }
    t->box.x = bestX;
    t->box.y = bestY;
    sample_box(&m, bestX, bestY, t->box.width, t->box.height, t->samples);
    *r = t->box;
    return JNI_TRUE;
}
