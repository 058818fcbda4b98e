/* Stand-in for the dynamic-credential library libdyncred-jni.so (com.cytaren.aca.AcaDynamicPasswordJni):
 * a password of the asked length, hex digits of an FNV-1a digest of all the inputs. */
#include "fnv.h"
#include <stdlib.h>

/* callers hand the platform id (0) as the length: then the digest's 16 digits */
static jstring password(JNIEnv *env, unsigned long long h, jstring a, jstring b, jint len, jstring c, jstring d) {
    int n = len > 0 ? len : 16;
    h = mix(env, mix(env, mix(env, mix(env, h, a), b), c), d);
    char *out = malloc(n + 1);
    for (int i = 0; i < n; i++) {
        h = (h ^ i) * 1099511628211ULL;
        out[i] = "0123456789abcdef"[h >> 60];
    }
    out[n] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_cytaren_aca_AcaDynamicPasswordJni_generateDynamicPassword(JNIEnv *env, jclass cls,
        jstring command, jstring secret, jint len, jstring subscriberId, jstring deviceId) {
    return password(env, 14695981039346656037ULL, command, secret, len, subscriberId, deviceId);
}

JNIEXPORT jstring JNICALL Java_com_cytaren_aca_AcaDynamicPasswordJni_generateOTP(JNIEnv *env, jclass cls,
        jstring challenge, jstring subIdSha1Hash, jint len, jstring subscriberId, jstring deviceId) {
    return password(env, 14695981039346656037ULL ^ 1, challenge, subIdSha1Hash, len, subscriberId, deviceId);
}
