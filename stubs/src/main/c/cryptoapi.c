/*
 * Stand-in for the native CryptoAPI bridge that jp.co.renriza.paytax.pki.CryptoAPI loads from the
 * resource /jni/cryptoAPI.dll (the real one, over Windows CryptoAPI and the IC-card providers,
 * cannot be had here). Built with gcc into an ELF shared object under that name; each function
 * hands the call on to the static method of the same name in stubs.CryptoAPICard.
 */
#include <jni.h>
#include <stdarg.h>

static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "stubs/CryptoAPICard");
    jmethodID mid;
    va_list args;
    jint result;

    if (cls == NULL) return 0;
    mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) return 0;
    va_start(args, sig);
    result = (*env)->CallStaticIntMethodV(env, cls, mid, args);
    va_end(args);
    return result;
}

#define NATIVE(name) JNIEXPORT jint JNICALL Java_jp_co_renriza_paytax_pki_CryptoAPI_##name

NATIVE(convertP12)(JNIEnv *env, jclass c, jbyteArray src, jbyteArray pass, jbyteArray dst)
{ return forward(env, "convertP12", "([B[B[B)I", src, pass, dst); }

NATIVE(getLastError)(JNIEnv *env, jclass c)
{ return forward(env, "getLastError", "()I"); }

NATIVE(cryptAcquireContext)(JNIEnv *env, jclass c, jint providerId)
{ return forward(env, "cryptAcquireContext", "(I)I", providerId); }

NATIVE(cryptAcquireContextByName)(JNIEnv *env, jclass c, jbyteArray providerName)
{ return forward(env, "cryptAcquireContextByName", "([B)I", providerName); }

NATIVE(cryptGetUserKey)(JNIEnv *env, jclass c, jint prov)
{ return forward(env, "cryptGetUserKey", "(I)I", prov); }

NATIVE(cryptGetCertificateValue)(JNIEnv *env, jclass c, jint key, jbyteArray cert)
{ return forward(env, "cryptGetCertificateValue", "(I[B)I", key, cert); }

NATIVE(cryptCreateHash)(JNIEnv *env, jclass c, jint prov)
{ return forward(env, "cryptCreateHash", "(I)I", prov); }

NATIVE(cryptHashData)(JNIEnv *env, jclass c, jint hash, jbyteArray data)
{ return forward(env, "cryptHashData", "(I[B)I", hash, data); }

NATIVE(cryptGetHashValue)(JNIEnv *env, jclass c, jint hash, jbyteArray value)
{ return forward(env, "cryptGetHashValue", "(I[B)I", hash, value); }

NATIVE(cryptSetHashValue)(JNIEnv *env, jclass c, jint hash, jbyteArray data)
{ return forward(env, "cryptSetHashValue", "(I[B)I", hash, data); }

NATIVE(cryptSignHash)(JNIEnv *env, jclass c, jint hash, jbyteArray sign)
{ return forward(env, "cryptSignHash", "(I[B)I", hash, sign); }

NATIVE(cryptDestroyHash)(JNIEnv *env, jclass c, jint hash)
{ return forward(env, "cryptDestroyHash", "(I)I", hash); }

NATIVE(cryptDestroyKey)(JNIEnv *env, jclass c, jint key)
{ return forward(env, "cryptDestroyKey", "(I)I", key); }

NATIVE(cryptReleaseContext)(JNIEnv *env, jclass c, jint prov)
{ return forward(env, "cryptReleaseContext", "(I)I", prov); }
