/* Stand-in for libopencv_java3 (OpenCV 3's Java bindings, loaded by name with System.loadLibrary("opencv_java3")).
 * The served org.openpnp:opencv jar carries OpenCV's desktop natives under another name, so this library only asks
 * it to load them (nu.pattern.OpenCV.loadLocally) when the JVM loads this one. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass cls = (*env)->FindClass(env, "nu/pattern/OpenCV");
    if (cls != NULL) {
        jmethodID load = (*env)->GetStaticMethodID(env, cls, "loadLocally", "()V");
        if (load != NULL) (*env)->CallStaticVoidMethod(env, cls, load);
    }
    /* A missing jar or a failed load shows later as an UnsatisfiedLinkError from org.opencv.core.Mat. */
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}
