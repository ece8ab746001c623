/* Stand-in for the barcode engine libImageBarcode: forwards ReaderBarcode's natives to the Java
 * stand-in stubs.natives.ImageBarcode (zxing); the handle is a global reference to one of them. */
#include <jni.h>
#include <stdint.h>
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_talbemex_dms_internal_readers_barcodereader_ReaderBarcode_##name

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
  return (*env)->GetMethodID(env, (*env)->FindClass(env, "stubs/natives/ImageBarcode"), name, sig);
}

NATIVE(jlong, nativeInitialize)(JNIEnv *env, jobject self, jint symbologies) {
  jobject o = (*env)->NewObject(env, (*env)->FindClass(env, "stubs/natives/ImageBarcode"), method(env, "<init>", "(I)V"), symbologies);
  return (jlong)(intptr_t)(*env)->NewGlobalRef(env, o);
}

NATIVE(void, nativeSetOptions)(JNIEnv *env, jobject self, jlong h, jint invertedReadInterval, jboolean requireConsecutive) {
  (*env)->CallVoidMethod(env, (jobject)(intptr_t)h, method(env, "setOptions", "(IZ)V"), invertedReadInterval, requireConsecutive);
}

NATIVE(void, nativeUninitialize)(JNIEnv *env, jobject self, jlong h) {
  (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)h);
}

NATIVE(jstring, nativeReadImage)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint width, jint height, jint lineSize,
                                 jint offsetX, jint offsetY, jint regionWidth, jint regionHeight, jint pixelFormat, jint frame) {
  return (*env)->CallObjectMethod(env, (jobject)(intptr_t)h, method(env, "read", "([BIIIIIIIII)Ljava/lang/String;"), data, width,
                                  height, lineSize, offsetX, offsetY, regionWidth, regionHeight, pixelFormat, frame);
}
