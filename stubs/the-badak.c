/*
 * Stand-in for the native library "the-badak" that App loads and Nux calls.
 * The real library holds the maker's hidden values, which can't be had here.
 * This one holds none: each function refuses by throwing a Java exception, so
 * Nux.getSignatures returns null and the upload's key check stays in force.
 */
#include <jni.h>

static void refuse(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/SecurityException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, "the-badak stand-in: no keys here");
}

JNIEXPORT jbyteArray JNICALL Java_raltalix_core_Nux_vk(JNIEnv *env, jclass cls, jobject context,
                                                      jstring packageName, jboolean att, jboolean beg) {
    refuse(env);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_raltalix_core_Nux_cipher(JNIEnv *env, jclass cls, jbyteArray key) {
    refuse(env);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_raltalix_core_Nux_byTst(JNIEnv *env, jclass cls, jbyteArray bytes) {
    refuse(env);
    return NULL;
}
