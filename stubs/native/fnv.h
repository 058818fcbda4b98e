/* Shared by the native stand-ins: FNV-1a of a Java string (null as ""), closed by 0xff. */
#include <jni.h>

static unsigned long long mix(JNIEnv *env, unsigned long long h, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    for (const char *p = c; *p; p++) h = (h ^ (unsigned char) *p) * 1099511628211ULL;
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
    return (h ^ 0xff) * 1099511628211ULL;
}
