/* Stand-in for libHvJni, the native image library behind com.galnovio.graphlibray (jni.BeautyJni, jni.GrabCut,
 * effect.EffectBase). Every call does plain pixel work on the RGBA Mats the Java side hands in, and every output
 * has the size its caller reads back: colour filters and the slider adjustments, a whitening/smoothing "beauty",
 * disk warps for slim / enlarge, a ring-colour fill for acne, a row stretch for "heighten", an alpha matte from the
 * cut's mask image, and a cut-out grown from the user's marks and outline over the kept picture. Face checks use
 * OpenCV's own cascade classifier. */
#include <math.h>
#include "../common/hv_mat.h"

/* ---------- shared pixel work ---------- */

static void gray_pixel(unsigned char *p) {
    unsigned char y = (unsigned char) ((p[0] * 77 + p[1] * 150 + p[2] * 29) >> 8);
    p[0] = p[1] = p[2] = y;
}

static void sepia_pixel(unsigned char *p) {
    double r = p[0], g = p[1], b = p[2];
    p[0] = hv_clamp(0.393 * r + 0.769 * g + 0.189 * b);
    p[1] = hv_clamp(0.349 * r + 0.686 * g + 0.168 * b);
    p[2] = hv_clamp(0.272 * r + 0.534 * g + 0.131 * b);
}

/* One colour filter by FilterPresets.FilterType ordinal, on an RGBA Mat in place. */
static void apply_filter_type(hv_mat *m, int type) {
    double cx = m->cols / 2.0, cy = m->rows / 2.0, reach = sqrt(cx * cx + cy * cy);
    for (int row = 0; row < m->rows; row++) {
        for (int col = 0; col < m->cols; col++) {
            unsigned char *p = hv_px(m, row, col);
            double shade = 1 - 0.6 * pow(sqrt((col - cx) * (col - cx) + (row - cy) * (row - cy)) / reach, 2);
            switch (type) {
                case 0: break;                                                   /* Original */
                case 4: case 9: case 18: gray_pixel(p); break;                  /* BlackWhite, Sketch, Inkwell */
                case 3: case 7: case 8: case 13: case 16: sepia_pixel(p); break; /* Sepia, Vintage, Film, 1977, Earlybird */
                case 2: case 10:                                                 /* Whiten, Highlight */
                    for (int c = 0; c < 3; c++) p[c] = hv_clamp(p[c] + (255 - p[c]) * 0.25);
                    break;
                case 11: case 12:                                                /* LOMO, GradientLomo: vignette */
                    for (int c = 0; c < 3; c++) p[c] = hv_clamp(p[c] * shade);
                    break;
                case 1: case 5: case 6: case 19:                                 /* Skin, Sofina, Natural, LordKelvin: warm */
                    p[0] = hv_clamp(p[0] * 1.08 + 6);
                    p[2] = hv_clamp(p[2] * 0.92);
                    break;
                default:                                                         /* Hudson, Walden, Amaro, Lightleaks: cool */
                    p[0] = hv_clamp(p[0] * 0.94);
                    p[2] = hv_clamp(p[2] * 1.08 + 6);
                    break;
            }
        }
    }
}

/* The edit sliders, each 0..255 with 127 meaning "unchanged". */
static void adjust(hv_mat *m, int lum, int contrast, int saturation, int hue) {
    double gain = contrast / 127.0, sat = saturation / 127.0, angle = (hue - 127) / 127.0 * M_PI;
    double cosA = cos(angle), sinA = sin(angle);
    for (int row = 0; row < m->rows; row++) {
        for (int col = 0; col < m->cols; col++) {
            unsigned char *p = hv_px(m, row, col);
            double rgb[3];
            for (int c = 0; c < 3; c++) rgb[c] = (p[c] - 128) * gain + 128 + (lum - 127);
            /* YIQ: saturation scales the chroma, hue turns it. */
            double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
            double i = 0.596 * rgb[0] - 0.274 * rgb[1] - 0.322 * rgb[2];
            double q = 0.211 * rgb[0] - 0.523 * rgb[1] + 0.312 * rgb[2];
            double i2 = (i * cosA - q * sinA) * sat, q2 = (i * sinA + q * cosA) * sat;
            p[0] = hv_clamp(y + 0.956 * i2 + 0.621 * q2);
            p[1] = hv_clamp(y - 0.272 * i2 - 0.647 * q2);
            p[2] = hv_clamp(y - 1.106 * i2 + 1.703 * q2);
        }
    }
}

static void gaussian_blur(JNIEnv *env, jlong addr, int radius) {
    if (radius <= 0) return;
    jclass cls = (*env)->FindClass(env, "org/opencv/imgproc/Imgproc");
    jmethodID id = (*env)->GetStaticMethodID(env, cls, "GaussianBlur_2", "(JJDDD)V");
    (*env)->CallStaticVoidMethod(env, cls, id, addr, addr, (jdouble) (2 * radius + 1), (jdouble) (2 * radius + 1), 0.0);
}

/* Whitening (0..100) lifts every channel toward white; ruddy lifts red alone. */
static void lighten(hv_mat *m, int whiten, int ruddy) {
    for (int row = 0; row < m->rows; row++) {
        for (int col = 0; col < m->cols; col++) {
            unsigned char *p = hv_px(m, row, col);
            for (int c = 0; c < 3; c++) p[c] = hv_clamp(p[c] + (255 - p[c]) * whiten / 250.0);
            p[0] = hv_clamp(p[0] + (255 - p[0]) * ruddy / 250.0);
        }
    }
}

/* Copies in to out and returns out's pixels, or 0 when in is empty. */
static int copy_in(JNIEnv *env, jlong in, jlong out, hv_mat *m) {
    hv_mat src;
    if (!hv_mat_get(env, in, &src)) return 0;
    hv_mat_copy(env, in, out);
    return hv_mat_get(env, out, m);
}

/* Moves the pixels of the disk (cx, cy, radius): each output pixel takes the source pixel at map(). */
typedef void (*warp_map)(double dx, double dy, double radius, const double *arg, double *sx, double *sy);

static void warp(JNIEnv *env, jlong in, hv_mat *out, int cx, int cy, int radius, warp_map map, const double *arg) {
    hv_mat src;
    if (radius <= 0 || !hv_mat_get(env, in, &src)) return;
    for (int row = cy - radius; row <= cy + radius; row++) {
        for (int col = cx - radius; col <= cx + radius; col++) {
            double dx = col - cx, dy = row - cy, sx, sy;
            if (row < 0 || col < 0 || row >= out->rows || col >= out->cols || dx * dx + dy * dy >= (double) radius * radius)
                continue;
            map(dx, dy, radius, arg, &sx, &sy);
            int srow = (int) lround(cy + sy), scol = (int) lround(cx + sx);
            if (srow < 0 || scol < 0 || srow >= src.rows || scol >= src.cols) continue;
            memcpy(hv_px(out, row, col), hv_px(&src, srow, scol), out->channels);
        }
    }
}

/* Bulge: pixels near the centre come from closer in, by up to arg[0] of the distance. */
static void bulge_map(double dx, double dy, double radius, const double *arg, double *sx, double *sy) {
    double k = 1 - arg[0] * (1 - (dx * dx + dy * dy) / (radius * radius));
    *sx = dx * k;
    *sy = dy * k;
}

/* Push (liquify): the disk follows the drag (arg[0], arg[1]), strongest at its centre. */
static void push_map(double dx, double dy, double radius, const double *arg, double *sx, double *sy) {
    double r2 = radius * radius, d2 = dx * dx + dy * dy, m2 = arg[0] * arg[0] + arg[1] * arg[1];
    double k = (r2 - d2) / (r2 - d2 + m2);
    *sx = dx - k * k * arg[0];
    *sy = dy - k * k * arg[1];
}

/* ---------- BeautyJni ---------- */

static float *featureTmp, *featureCommitted;
static int featureTmpCount, featureCommittedCount;
static unsigned char *heightenSource;
static int heightenRows, heightenCols, heightenType;
static long heightenStep;

static void set_features(float **target, int *count, const float *values, int n) {
    free(*target);
    *target = n > 0 ? malloc(sizeof(float) * n) : NULL;
    if (n > 0) memcpy(*target, values, sizeof(float) * n);
    *count = n;
}

/* Each local edit records the square it changed (x, y, width, height) among the feature rectangles. */
static void add_feature(int x, int y, int radius) {
    float rect[4] = {(float) (x - radius), (float) (y - radius), (float) (2 * radius), (float) (2 * radius)};
    float *grown = malloc(sizeof(float) * (featureTmpCount + 4));
    if (featureTmpCount > 0) memcpy(grown, featureTmp, sizeof(float) * featureTmpCount);
    memcpy(grown + featureTmpCount, rect, sizeof(rect));
    free(featureTmp);
    featureTmp = grown;
    featureTmpCount += 4;
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_beautySkin(JNIEnv *env, jobject self, jlong in,
        jlong out, jint skinSmooth, jint whitenSkin, jint ruddy) {
    hv_mat m;
    if (!copy_in(env, in, out, &m)) return;
    /* Levels run 0..10 (the camera asks smoothing 10, whitening 3): level 10 blurs by 1% of the shorter side. */
    int radius = skinSmooth * (m.rows < m.cols ? m.rows : m.cols) / 1000;
    gaussian_blur(env, out, skinSmooth > 0 && radius < 1 ? 1 : radius);
    hv_mat_get(env, out, &m);
    lighten(&m, whitenSkin * 25, ruddy * 25);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_slimming(JNIEnv *env, jobject self, jlong in,
        jlong out, jint startX, jint startY, jint endX, jint endY, jint radius) {
    hv_mat m;
    double drag[2] = {endX - startX, endY - startY};
    if (!copy_in(env, in, out, &m)) return;
    warp(env, in, &m, startX, startY, radius, push_map, drag);
    add_feature(startX, startY, radius);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_breast(JNIEnv *env, jobject self, jlong in,
        jlong out, jint x1, jint y1, jint r1, jint x2, jint y2, jint r2, jint value) {
    hv_mat m;
    double strength[1] = {value / 200.0};
    if (!copy_in(env, in, out, &m)) return;
    warp(env, in, &m, x1, y1, r1, bulge_map, strength);
    warp(env, in, &m, x2, y2, r2, bulge_map, strength);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_dealFilter(JNIEnv *env, jobject self, jlong in,
        jlong out, jint lum, jint contrast, jint saturation, jint hue, jint type) {
    hv_mat m;
    if (!copy_in(env, in, out, &m)) return;
    apply_filter_type(&m, type);
    adjust(&m, lum, contrast, saturation, hue);
}

/* top and bottom bound the rows that stretch by extra rows. isHD hands in the image, which is kept for the
 * following calls (releaseHeighten drops it); without it the kept image is used. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_heighten(JNIEnv *env, jobject self, jlong in,
        jlong out, jint top, jint bottom, jint extra, jboolean isHD) {
    hv_mat src, m;
    if (isHD && hv_mat_get(env, in, &src)) {
        free(heightenSource);
        heightenRows = src.rows;
        heightenCols = src.cols;
        heightenType = src.type;
        heightenStep = (long) src.cols * src.channels;
        heightenSource = malloc((size_t) heightenRows * heightenStep);
        for (int row = 0; row < src.rows; row++) memcpy(heightenSource + row * heightenStep, hv_px(&src, row, 0), heightenStep);
    }
    if (heightenSource == NULL) return;
    if (top < 0) top = 0;
    if (bottom > heightenRows) bottom = heightenRows;
    if (bottom < top) bottom = top;
    if (extra < top - bottom) extra = top - bottom;
    int band = bottom - top, newBand = band + extra;
    hv_mat_create(env, out, heightenRows + extra, heightenCols, heightenType);
    if (!hv_mat_get(env, out, &m)) return;
    for (int row = 0; row < m.rows; row++) {
        int from = row < top ? row : row < top + newBand ? top + (int) ((long) (row - top) * band / newBand) : row - extra;
        memcpy(hv_px(&m, row, 0), heightenSource + from * heightenStep, heightenStep);
    }
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_setDealType(JNIEnv *env, jobject self, jint type) {
}

/* Fills the disk with the mean colour of the ring just outside it. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_acne(JNIEnv *env, jobject self, jlong in,
        jint x, jint y, jint radius) {
    hv_mat m;
    long sum[4] = {0, 0, 0, 0}, count = 0;
    if (radius <= 0 || !hv_mat_get(env, in, &m)) return;
    for (int pass = 0; pass < 2; pass++) {
        for (int row = y - radius - 2; row <= y + radius + 2; row++) {
            for (int col = x - radius - 2; col <= x + radius + 2; col++) {
                if (row < 0 || col < 0 || row >= m.rows || col >= m.cols) continue;
                long d2 = (long) (col - x) * (col - x) + (long) (row - y) * (row - y);
                unsigned char *p = hv_px(&m, row, col);
                if (pass == 0 && d2 > (long) radius * radius) {
                    for (int c = 0; c < m.channels; c++) sum[c] += p[c];
                    count++;
                } else if (pass == 1 && d2 <= (long) radius * radius && count > 0) {
                    for (int c = 0; c < 3; c++) p[c] = (unsigned char) (sum[c] / count);
                }
            }
        }
    }
    add_feature(x, y, radius);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_dealAuto(JNIEnv *env, jobject self, jlong in,
        jlong out, jint whiten, jint blur, jint acne, jint slimming, jint enlarger) {
    hv_mat m;
    if (!copy_in(env, in, out, &m)) return;
    gaussian_blur(env, out, blur / 20);
    hv_mat_get(env, out, &m);
    lighten(&m, whiten, 0);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_enlarger(JNIEnv *env, jobject self, jlong in,
        jlong out, jint x, jint y, jint radius) {
    hv_mat m;
    double strength[1] = {0.3};
    if (!copy_in(env, in, out, &m)) return;
    warp(env, in, &m, x, y, radius, bulge_map, strength);
    add_feature(x, y, radius);
}

/* True when OpenCV's frontal-face cascade in cascadePath (a directory or the file) finds a face. */
JNIEXPORT jboolean JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_detectFace(JNIEnv *env, jobject self, jlong in,
        jstring cascadePath) {
    hv_mat m;
    char file[4096];
    if (cascadePath == NULL || !hv_mat_get(env, in, &m)) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, cascadePath, NULL);
    snprintf(file, sizeof(file), strstr(path, ".xml") ? "%s" : "%s/haarcascade_frontalface_alt2.xml", path);
    (*env)->ReleaseStringUTFChars(env, cascadePath, path);
    FILE *check = fopen(file, "rb");
    if (check == NULL) return JNI_FALSE;
    fclose(check);
    jclass cc = (*env)->FindClass(env, "org/opencv/objdetect/CascadeClassifier");
    jlong classifier = (*env)->CallStaticLongMethod(env, cc,
            (*env)->GetStaticMethodID(env, cc, "CascadeClassifier_1", "(Ljava/lang/String;)J"), (*env)->NewStringUTF(env, file));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jclass mc = hv_mat_class(env);
    jlong gray = (*env)->CallStaticLongMethod(env, mc, (*env)->GetStaticMethodID(env, mc, "n_Mat", "()J"));
    jlong faces = (*env)->CallStaticLongMethod(env, mc, (*env)->GetStaticMethodID(env, mc, "n_Mat", "()J"));
    jclass ic = (*env)->FindClass(env, "org/opencv/imgproc/Imgproc");
    /* COLOR_RGBA2GRAY = 11 */
    (*env)->CallStaticVoidMethod(env, ic, (*env)->GetStaticMethodID(env, ic, "cvtColor_1", "(JJI)V"), in, gray, (jint) 11);
    (*env)->CallStaticVoidMethod(env, cc, (*env)->GetStaticMethodID(env, cc, "detectMultiScale_5", "(JJJ)V"),
            classifier, gray, faces);
    jboolean found = !(*env)->ExceptionCheck(env) && hv_mat_call_int(env, "n_rows", faces) > 0;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->CallStaticVoidMethod(env, cc, (*env)->GetStaticMethodID(env, cc, "delete", "(J)V"), classifier);
    hv_mat_delete(env, gray);
    hv_mat_delete(env, faces);
    return found;
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_resetFeatureTmp(JNIEnv *env, jobject self) {
    set_features(&featureTmp, &featureTmpCount, featureCommitted, featureCommittedCount);
}

JNIEXPORT jfloatArray JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_getFeatureTmp(JNIEnv *env, jobject self) {
    jfloatArray values = (*env)->NewFloatArray(env, featureTmpCount);
    if (featureTmpCount > 0) (*env)->SetFloatArrayRegion(env, values, 0, featureTmpCount, featureTmp);
    return values;
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_commitFeatureTmp(JNIEnv *env, jobject self) {
    set_features(&featureCommitted, &featureCommittedCount, featureTmp, featureTmpCount);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_setFeatureTmp(JNIEnv *env, jobject self,
        jfloatArray rects) {
    int n = rects == NULL ? 0 : (*env)->GetArrayLength(env, rects);
    float *values = n > 0 ? (*env)->GetFloatArrayElements(env, rects, NULL) : NULL;
    set_features(&featureTmp, &featureTmpCount, values, n);
    if (values != NULL) (*env)->ReleaseFloatArrayElements(env, rects, values, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_BeautyJni_releaseHeighten(JNIEnv *env, jobject self) {
    free(heightenSource);
    heightenSource = NULL;
}

/* ---------- EffectBase ---------- */

/* The filter mask files there are not read: the stand-in filters are computed. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_effect_EffectBase_setFilterPath(JNIEnv *env, jclass cls,
        jstring path) {
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_effect_EffectBase_applyEffect(JNIEnv *env, jobject self,
        jlong in, jlong out, jint type) {
    hv_mat m;
    if (copy_in(env, in, out, &m)) apply_filter_type(&m, type);
}

/* ---------- GrabCut ---------- */

/* The picture hvGrabCutInit keeps (RGBA rows), and the mask classes of OpenCV's grabCut. */
static unsigned char *cutPicture;
static int cutRows, cutCols;
enum { CUT_BGD, CUT_FGD, CUT_PR_BGD, CUT_PR_FGD };
#define CUT_IS_FG(label) ((label) & 1)
/* The cut's overlay on the mask image: the colour the editor's brush paints (GraphColors.PRIMARY_COLOR). */
static const unsigned char cutOverlay[4] = {0x00, 0x81, 0xe5, 0xa6};

/* Matting: the trimap's painted part (its alpha, stretched to the strongest; without alpha its brightness) becomes
 * the image's alpha. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvMatting(JNIEnv *env, jobject self, jlong img,
        jlong tri, jlong alpha, jint w, jint h, jstring path, jint angle) {
    hv_mat m, t;
    int top = 0;
    if (!copy_in(env, img, alpha, &m) || !hv_mat_get(env, tri, &t) || m.channels < 4) return;
    for (int row = 0; row < t.rows && t.channels == 4; row++)
        for (int col = 0; col < t.cols; col++)
            if (hv_px(&t, row, col)[3] > top) top = hv_px(&t, row, col)[3];
    for (int row = 0; row < m.rows; row++) {
        for (int col = 0; col < m.cols; col++) {
            int trow = row * t.rows / m.rows, tcol = col * t.cols / m.cols;
            hv_px(&m, row, col)[3] = (unsigned char) (t.channels == 4
                    ? (top > 0 ? hv_px(&t, trow, tcol)[3] * 255 / top : 0) : hv_luma(&t, trow, tcol));
        }
    }
}

/* Where the drawing has paint, the image's own alpha is cleared: the strokes erase. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvUpdateByCurve(JNIEnv *env, jobject self, jlong src,
        jlong drawing, jint radius) {
    hv_mat m, d;
    if (!hv_mat_get(env, src, &m) || !hv_mat_get(env, drawing, &d) || m.channels < 4 || d.channels < 4) return;
    for (int row = 0; row < m.rows && row < d.rows; row++)
        for (int col = 0; col < m.cols && col < d.cols; col++)
            if (hv_px(&d, row, col)[3] > 0) memset(hv_px(&m, row, col), 0, 4);
}

/* Keeps a copy of the picture the cut works on. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCutInit(JNIEnv *env, jobject self, jlong input) {
    hv_mat m;
    free(cutPicture);
    cutPicture = NULL;
    cutRows = cutCols = 0;
    if (!hv_mat_get(env, input, &m) || m.channels != 4) return;
    cutPicture = malloc((size_t) m.rows * m.cols * 4);
    for (int row = 0; row < m.rows; row++) memcpy(cutPicture + (size_t) row * m.cols * 4, hv_px(&m, row, 0), m.cols * 4);
    cutRows = m.rows;
    cutCols = m.cols;
}

/* Mode 1 with an outline (drawn into input, which may be larger by an even margin): inside the outline is probable
 * foreground, outside it background. Mode 2 with the mask image: its painted part is probable foreground, and a
 * mask of that size keeps the user's marks that agree with it. Otherwise: all probable background, at the size of
 * the mask there is, else of the kept picture. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCutInitMask(JNIEnv *env, jobject self,
        jlong input, jlong mask, jint mode) {
    hv_mat in, k;
    int haveInput = hv_mat_get(env, input, &in) && in.channels == 4;
    int haveMask = hv_mat_get(env, mask, &k) && k.channels == 1;
    int rows = haveMask ? k.rows : cutRows, cols = haveMask ? k.cols : cutCols;
    if (mode == 2 && haveInput) {
        haveMask = haveMask && k.rows == in.rows && k.cols == in.cols;
        rows = in.rows;
        cols = in.cols;
    }
    if (rows <= 0 || cols <= 0) return;
    hv_mat_create(env, mask, rows, cols, HV_CV_8UC1);
    if (!hv_mat_get(env, mask, &k)) return;
    if (mode == 2 && haveInput) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                unsigned char *label = hv_px(&k, row, col);
                int fg = hv_px(&in, row, col)[3] > 0;
                *label = haveMask && *label == (fg ? CUT_FGD : CUT_BGD) ? *label : fg ? CUT_PR_FGD : CUT_PR_BGD;
            }
        }
    } else if (mode == 1 && haveInput) {
        /* Everything the outline's border reaches without crossing paint is outside. */
        int *queue = malloc(sizeof(int) * in.rows * in.cols), head = 0, tail = 0;
        unsigned char *outside = calloc((size_t) in.rows * in.cols, 1);
        for (int row = 0; row < in.rows; row++)
            for (int col = 0; col < in.cols; col++)
                if ((row == 0 || col == 0 || row == in.rows - 1 || col == in.cols - 1) && !hv_px(&in, row, col)[3]) {
                    outside[row * in.cols + col] = 1;
                    queue[tail++] = row * in.cols + col;
                }
        while (head < tail) {
            int at = queue[head++], row = at / in.cols, col = at % in.cols;
            int next[4][2] = {{row - 1, col}, {row + 1, col}, {row, col - 1}, {row, col + 1}};
            for (int n = 0; n < 4; n++) {
                int r = next[n][0], c = next[n][1];
                if (r < 0 || c < 0 || r >= in.rows || c >= in.cols || outside[r * in.cols + c] || hv_px(&in, r, c)[3]) continue;
                outside[r * in.cols + c] = 1;
                queue[tail++] = r * in.cols + c;
            }
        }
        int top = (in.rows - rows) / 2, left = (in.cols - cols) / 2;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int r = row + top, c = col + left;
                int out = r < 0 || c < 0 || r >= in.rows || c >= in.cols || outside[r * in.cols + c];
                *hv_px(&k, row, col) = out ? CUT_BGD : CUT_PR_FGD;
            }
        }
        free(queue);
        free(outside);
    } else {
        for (int row = 0; row < rows; row++) memset(hv_px(&k, row, 0), CUT_PR_BGD, cols);
    }
}

/* Reads the mask image into the mask: the select pen's green strokes become foreground and the clear pen's blue
 * ones background; elsewhere the image's painted part (the cut so far, or the brush's) is probable foreground.
 * True when a stroke changed the mask. */
JNIEXPORT jboolean JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGenMask(JNIEnv *env, jobject self, jlong input,
        jlong mask, jint mode) {
    hv_mat in, k;
    jboolean changed = JNI_FALSE;
    if (!hv_mat_get(env, input, &in) || in.channels < 4) return JNI_FALSE;
    if (!hv_mat_get(env, mask, &k) || k.rows != in.rows || k.cols != in.cols) {
        hv_mat_create(env, mask, in.rows, in.cols, HV_CV_8UC1);
        if (!hv_mat_get(env, mask, &k)) return JNI_FALSE;
        for (int row = 0; row < k.rows; row++) memset(hv_px(&k, row, 0), CUT_PR_BGD, k.cols);
    }
    for (int row = 0; row < in.rows; row++) {
        for (int col = 0; col < in.cols; col++) {
            unsigned char *p = hv_px(&in, row, col), *label = hv_px(&k, row, col);
            int painted = p[3] > 0;
            if (painted && p[1] > p[0] + p[2]) {
                changed |= !CUT_IS_FG(*label);
                *label = CUT_FGD;
            } else if (painted && p[2] > 2 * p[1] + p[0]) {
                changed |= CUT_IS_FG(*label);
                *label = CUT_BGD;
            } else if (CUT_IS_FG(*label) != painted) {
                *label = painted ? CUT_PR_FGD : CUT_PR_BGD;
            }
        }
    }
    return changed;
}

/* Share of the pixels counted in hist whose colour lies within one level (of 16 a channel) of bin's. */
static double cut_share(const int *hist, int total, int bin) {
    long sum = 0;
    if (total == 0) return 0;
    for (int dr = -1; dr <= 1; dr++)
        for (int dg = -1; dg <= 1; dg++)
            for (int db = -1; db <= 1; db++) {
                int r = (bin >> 8) + dr, g = (bin >> 4 & 15) + dg, b = (bin & 15) + db;
                if (r >= 0 && g >= 0 && b >= 0 && r < 16 && g < 16 && b < 16) sum += hist[r << 8 | g << 4 | b];
            }
    return (double) sum / total;
}

/* The cut: colour models of each mask class come from the kept picture; a colour looks like foreground when it is
 * more common among the marked or probable foreground than among the background. The foreground then grows from
 * the foreground marks (and from the probable foreground that still looks so) over neighbours that look like
 * foreground, never into background marks; the rest becomes probable background. Twice, as the models follow.
 * The mask image (input) then shows the foreground in the brush's colour and nothing elsewhere. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGrabCut(JNIEnv *env, jobject self, jlong input,
        jlong mask) {
    hv_mat in, k;
    if (!hv_mat_get(env, input, &in) || !hv_mat_get(env, mask, &k) || in.channels < 4) return;
    int rows = k.rows, cols = k.cols;
    if (cutPicture != NULL) {
        int *bins = malloc(sizeof(int) * rows * cols), *queue = malloc(sizeof(int) * rows * cols);
        int (*hist)[4096] = malloc(sizeof(int[4][4096]));
        unsigned char *grown = malloc((size_t) rows * cols), looksFg[4096];
        for (int at = 0; at < rows * cols; at++) {
            unsigned char *p = cutPicture + ((size_t) (at / cols * cutRows / rows) * cutCols + at % cols * cutCols / cols) * 4;
            bins[at] = (p[0] >> 4) << 8 | (p[1] >> 4) << 4 | p[2] >> 4;
        }
        for (int pass = 0; pass < 2; pass++) {
            int total[4] = {0, 0, 0, 0}, head = 0, tail = 0;
            memset(hist, 0, sizeof(int[4][4096]));
            for (int at = 0; at < rows * cols; at++) {
                int label = *hv_px(&k, at / cols, at % cols) & 3;
                hist[label][bins[at]]++;
                total[label]++;
            }
            for (int bin = 0; bin < 4096; bin++)
                looksFg[bin] = fmax(cut_share(hist[CUT_FGD], total[CUT_FGD], bin), cut_share(hist[CUT_PR_FGD], total[CUT_PR_FGD], bin))
                        > fmax(cut_share(hist[CUT_BGD], total[CUT_BGD], bin), cut_share(hist[CUT_PR_BGD], total[CUT_PR_BGD], bin));
            for (int at = 0; at < rows * cols; at++) {
                int label = *hv_px(&k, at / cols, at % cols);
                grown[at] = label == CUT_FGD || ((label & 3) == CUT_PR_FGD && looksFg[bins[at]]);
                if (grown[at]) queue[tail++] = at;
            }
            while (head < tail) {
                int at = queue[head++], row = at / cols, col = at % cols;
                int next[4][2] = {{row - 1, col}, {row + 1, col}, {row, col - 1}, {row, col + 1}};
                for (int n = 0; n < 4; n++) {
                    int r = next[n][0], c = next[n][1], to = r * cols + c;
                    if (r < 0 || c < 0 || r >= rows || c >= cols || grown[to] || !looksFg[bins[to]]
                            || *hv_px(&k, r, c) == CUT_BGD) continue;
                    grown[to] = 1;
                    queue[tail++] = to;
                }
            }
            for (int at = 0; at < rows * cols; at++) {
                unsigned char *label = hv_px(&k, at / cols, at % cols);
                if (*label >= CUT_PR_BGD) *label = grown[at] ? CUT_PR_FGD : CUT_PR_BGD;
            }
        }
        free(bins);
        free(queue);
        free(hist);
        free(grown);
    }
    for (int row = 0; row < in.rows && row < rows; row++)
        for (int col = 0; col < in.cols && col < cols; col++)
            if (CUT_IS_FG(*hv_px(&k, row, col))) memcpy(hv_px(&in, row, col), cutOverlay, 4);
            else memset(hv_px(&in, row, col), 0, 4);
}

/* A white dashed line along the edge of the image's visible (alpha > 0) part. */
JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvGenDash(JNIEnv *env, jobject self, jlong input,
        jlong output) {
    hv_mat in, out;
    if (!hv_mat_get(env, input, &in) || !hv_mat_get(env, output, &out) || in.channels < 4 || out.channels < 4) return;
    for (int row = 0; row < in.rows && row < out.rows; row++) {
        for (int col = 0; col < in.cols && col < out.cols; col++) {
            if (hv_px(&in, row, col)[3] == 0 || ((row + col) / 4) % 2) continue;
            int edge = row == 0 || col == 0 || row == in.rows - 1 || col == in.cols - 1
                    || !hv_px(&in, row - 1, col)[3] || !hv_px(&in, row + 1, col)[3]
                    || !hv_px(&in, row, col - 1)[3] || !hv_px(&in, row, col + 1)[3];
            if (edge) memset(hv_px(&out, row, col), 255, 4);
        }
    }
}

JNIEXPORT void JNICALL Java_com_galnovio_graphlibray_jni_GrabCut_hvRelease(JNIEnv *env, jobject self) {
    free(cutPicture);
    cutPicture = NULL;
    cutRows = cutCols = 0;
}
