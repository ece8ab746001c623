/* Stand-in for the proprietary image watermark engine libImageWatermark: forwards ReaderCpm's
 * natives to the Java stand-in stubs.natives.ImageWatermark, which keeps no state per instance. */
#include <jni.h>
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_talbemex_dms_internal_readers_imagereader_ReaderCpm_##name

NATIVE(jlong, nativeInitialize)(JNIEnv *env, jobject self, jint symbologyMask, jint pixelFormat, jint readType, jboolean distance) {
  return 1;
}

NATIVE(void, nativeUninitialize)(JNIEnv *env, jobject self, jlong h) {
}

NATIVE(jstring, nativeReadImage)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint width, jint height, jint stride,
                                 jint pixelFormat, jint frame) {
  jclass c = (*env)->FindClass(env, "stubs/natives/ImageWatermark");
  return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "read", "([BIIIII)Ljava/lang/String;"), data,
                                        width, height, stride, pixelFormat, frame);
}
