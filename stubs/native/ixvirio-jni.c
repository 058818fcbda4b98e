/* Stand-in for the DS hotspot library libixvirio-jni.so (com.ixvirio.hotspot.core.Hotspot): it writes
 * the Java side's log lines to the platform log (android.util.Log) and always refuses the licence
 * (no handle), so Hotspot's constructor throws its IllegalStateException. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "ixvirio-jni"), message);
}

JNIEXPORT jlong JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotInit(JNIEnv *env, jobject self,
        jstring license, jstring storageDir, jstring deviceId, jint state, jobjectArray keys, jobjectArray values,
        jobject context, jstring locale, jstring libState, jint maxGreyShade, jstring extraHeader, jboolean passiveMode) {
    return 0;
}
