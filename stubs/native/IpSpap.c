/* Stand-in for the iSEEL library libIpSpap.so (com.cytaren.iSEEL.SpapJniHelper): encrypt XORs the
 * password with a key stream drawn from the public key, ecc and counter, and hands it back in hex
 * followed by the stream's 16-digit digest. */
#include "fnv.h"
#include <stdlib.h>
#include <string.h>

JNIEXPORT jobject JNICALL Java_com_cytaren_iSEEL_SpapJniHelper_encrypt(JNIEnv *env, jobject self, jstring algorithm,
        jstring publicKey, jstring password, jstring ecc, jstring counter, jstring smartcard, jstring point) {
    unsigned long long h = mix(env, mix(env, mix(env, mix(env, 14695981039346656037ULL, algorithm), publicKey), ecc), counter);
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    size_t n = strlen(pw);
    char *out = malloc(2 * n + 17);
    for (size_t i = 0; i < n; i++) {
        h = (h ^ i) * 1099511628211ULL;
        sprintf(out + 2 * i, "%02x", (unsigned char) (pw[i] ^ (h >> 56)));
    }
    sprintf(out + 2 * n, "%016llx", h);
    (*env)->ReleaseStringUTFChars(env, password, pw);
    jclass cls = (*env)->FindClass(env, "com/cytaren/iSEEL/IpSpapReturnInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, cls, "setReturnInfo",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
            0, (*env)->NewStringUTF(env, out), NULL, point, NULL);
    free(out);
    return info;
}
