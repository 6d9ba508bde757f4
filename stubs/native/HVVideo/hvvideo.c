/* Stand-in for libHVVideo, the native FFmpeg encoder behind com.galnovio.media.record.MediaEncoder (not served,
 * not rebuilt). It writes the NV21 preview frames it is given to the output file as uncompressed YUV4MPEG2 video
 * (one "FRAME" of I420 planes each; the format holds no sound, so audio is taken and dropped) and reports back through MediaEncoder's own
 * complete / onCancel / error methods. init's arguments are read in the order its callers pass them
 * (rate, width, height, preset, rotate, sampleRate, channels, path, stopType, mode). A stream address
 * (rtmp://...) has no server here: its frames are taken and dropped. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *output;
static char *outputPath;
static int width, height, rate, rotate, paused, streaming;
static unsigned char *planes;

static void call_back(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "()V");
    if (id != NULL) (*env)->CallVoidMethod(env, self, id);
}

static void report_error(JNIEnv *env, jobject self, int index, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetMethodID(env, cls, "error", "(ILjava/lang/String;)V");
    if (id != NULL) (*env)->CallVoidMethod(env, self, id, (jint) index, (*env)->NewStringUTF(env, message));
}

static void close_output(int removeFile) {
    if (output != NULL) fclose(output);
    output = NULL;
    if (removeFile && outputPath != NULL && !streaming) unlink(outputPath);
    free(outputPath);
    outputPath = NULL;
    free(planes);
    planes = NULL;
}

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_init(JNIEnv *env, jobject self, jint frameRate,
        jint frameWidth, jint frameHeight, jstring preset, jint frameRotate, jint sampleRate, jint channels,
        jstring path, jint stopType, jint mode) {
    if (path == NULL || frameWidth <= 0 || frameHeight <= 0) {
        report_error(env, self, 0, "Missing size or output path.");
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    close_output(0);
    outputPath = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    width = frameWidth;
    height = frameHeight;
    rate = frameRate > 0 ? frameRate : 25;
    rotate = frameRotate;
    paused = 0;
    streaming = strstr(outputPath, "://") != NULL;
    if (!streaming) {
        output = fopen(outputPath, "wb");
        if (output == NULL) {
            close_output(0);
            pthread_mutex_unlock(&lock);
            /* ERROR_FAILED_CREATE_FILE */
            report_error(env, self, 4, "Cannot create the output file.");
            return 0;
        }
        fprintf(output, "YUV4MPEG2 W%d H%d F%d:1 Ip A1:1 C420jpeg XROTATE=%d\n", width, height, rate, rotate);
    }
    planes = malloc((size_t) width * height * 3 / 2);
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_encodeVideo(JNIEnv *env, jobject self,
        jbyteArray data, jlong timestamp) {
    if (data == NULL) return;
    pthread_mutex_lock(&lock);
    long size = (long) width * height;
    if (planes != NULL && !paused && (*env)->GetArrayLength(env, data) >= size * 3 / 2) {
        jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
        /* NV21 is the Y plane then interleaved V,U pairs; I420 wants the U plane, then the V plane. */
        memcpy(planes, nv21, size);
        for (long i = 0; i < size / 4; i++) {
            planes[size + i] = (unsigned char) nv21[size + 2 * i + 1];
            planes[size + size / 4 + i] = (unsigned char) nv21[size + 2 * i];
        }
        (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
        if (output != NULL) {
            fputs("FRAME\n", output);
            if (fwrite(planes, 1, size * 3 / 2, output) != (size_t) (size * 3 / 2)) {
                pthread_mutex_unlock(&lock);
                /* ERROR_FAILED_WRITE_FRAME */
                report_error(env, self, 7, "Cannot write the frame.");
                return;
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_encodeAudio(JNIEnv *env, jobject self,
        jbyteArray data, jint size) {
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_pause(JNIEnv *env, jobject self, jlong now) {
    paused = 1;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_resume(JNIEnv *env, jobject self, jlong now) {
    paused = 0;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_setVideoRotate(JNIEnv *env, jobject self,
        jint value) {
    rotate = value;
}

/* Frames are written as they come, so none wait in a queue. */
JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_getLeaveSize(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_getMaxLeaveSize(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int started = planes != NULL;
    close_output(0);
    pthread_mutex_unlock(&lock);
    if (started) call_back(env, self, "complete");
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_cancel(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int started = planes != NULL;
    close_output(1);
    pthread_mutex_unlock(&lock);
    if (started) call_back(env, self, "onCancel");
}

JNIEXPORT jstring JNICALL Java_com_galnovio_media_record_MediaEncoder_getABI(JNIEnv *env, jobject self) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#else
    return (*env)->NewStringUTF(env, "unknown");
#endif
}

/* The stand-in draws no watermark. */
JNIEXPORT jint JNICALL Java_com_galnovio_media_record_MediaEncoder_initWaterMark(JNIEnv *env, jobject self,
        jstring resource, jint resourceHeight, jint padding, jint position) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_galnovio_media_record_MediaEncoder_showWaterMark(JNIEnv *env, jobject self,
        jboolean show) {
}
