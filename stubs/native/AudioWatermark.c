/* Stand-in for the proprietary audio watermark engine libAudioWatermark: forwards AudioNative's
 * natives to the Java stand-in stubs.natives.AudioWatermark (the handle is a global reference to
 * one) and calls AudioNative.parseResultString back with each answer it gives. */
#include <jni.h>
#include <stdint.h>
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_talbemex_dms_internal_readers_audioreader_AudioNative_##name

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
  return (*env)->GetMethodID(env, (*env)->FindClass(env, "stubs/natives/AudioWatermark"), name, sig);
}

NATIVE(jlong, nativeInitialize)(JNIEnv *env, jobject self) {
  jobject o = (*env)->NewObject(env, (*env)->FindClass(env, "stubs/natives/AudioWatermark"), method(env, "<init>", "()V"));
  return (jlong)(intptr_t)(*env)->NewGlobalRef(env, o);
}

NATIVE(void, nativeReceiveData)(JNIEnv *env, jobject self, jlong h, jobject buffer, jint size) {
  jstring r = (*env)->CallObjectMethod(env, (jobject)(intptr_t)h, method(env, "receive", "(Ljava/nio/ByteBuffer;I)Ljava/lang/String;"), buffer, size);
  if (r != NULL) {
    jmethodID parse = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "parseResultString", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, parse, r);
  }
}

NATIVE(void, nativeReset)(JNIEnv *env, jobject self, jlong h) {
  (*env)->CallVoidMethod(env, (jobject)(intptr_t)h, method(env, "reset", "()V"));
}

/* Idle frames make no difference to the stand-in. */
NATIVE(void, nativeSetIdle)(JNIEnv *env, jobject self, jlong h, jint idleFrames) {
}

NATIVE(void, nativeDeinitialize)(JNIEnv *env, jobject self, jlong h) {
  (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)h);
}
