/* Stand-in for the payload parsers libUtils: forwards the DataBar and SGTIN helpers to the Java
 * stand-in stubs.natives.Utils. The simple-product and expanded-fresh layouts are proprietary and
 * not shown: those helpers answer null ("not this kind of payload"). */
#include <jni.h>

static jstring forward(JNIEnv *env, const char *name, jstring value) {
  jclass c = (*env)->FindClass(env, "stubs/natives/Utils");
  return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, name, "(Ljava/lang/String;)Ljava/lang/String;"), value);
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_payload_DataBarInfo_databarHelper(JNIEnv *env, jclass cls, jstring value) {
  return forward(env, "databar", value);
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_payload_SgtinInfo_sgtinHelper(JNIEnv *env, jclass cls, jstring value) {
  return forward(env, "sgtin", value);
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_payload_SimpleProductInfo_simpleProductHelper(JNIEnv *env, jclass cls, jstring value) {
  return NULL;
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_payload_ExpandedFreshInfo_expandedFreshHelper(JNIEnv *env, jclass cls, jstring value) {
  return NULL;
}
