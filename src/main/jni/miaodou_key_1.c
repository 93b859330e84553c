/*
 * libmiaodou_key_1: the SDK's native methods that its Java code calls.
 * On a device the NDK builds this file; here pom.xml builds it with gcc against OpenSSL's libcrypto.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

/* AES-128-ECB without padding of len bytes (a whole number of blocks); returns the plain length or -1. */
static int aes128_ecb_decrypt(const unsigned char *key, const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int outlen = 0, finallen = 0, ok;

    if (ctx == NULL)
        return -1;
    ok = EVP_DecryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL)
         && EVP_CIPHER_CTX_set_padding(ctx, 0)
         && EVP_DecryptUpdate(ctx, out, &outlen, in, len)
         && EVP_DecryptFinal_ex(ctx, out + outlen, &finallen);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? outlen + finallen : -1;
}

static jbyteArray to_byte_array(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) data);
    return result;
}

/*
 * NativeCryptUtil.nativeDecrypt: content (16 bytes) is the AES key, the first pwdlen bytes of
 * password are the data. The plain text ends at its zero padding, as a key server pads it.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_dalretec_miaodou_sdk_common_util_NativeCryptUtil_nativeDecrypt(JNIEnv *env, jclass clazz,
        jbyteArray content, jbyteArray password, jint pwdlen)
{
    unsigned char key[16] = {0};
    unsigned char data[1024], plain[1024 + 16];
    int len;

    (void) clazz;
    if (content == NULL || password == NULL || pwdlen <= 0 || pwdlen % 16 != 0
            || pwdlen > (jint) sizeof(data) || (*env)->GetArrayLength(env, password) < pwdlen)
        return NULL;
    len = (*env)->GetArrayLength(env, content);
    (*env)->GetByteArrayRegion(env, content, 0, len < 16 ? len : 16, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, password, 0, pwdlen, (jbyte *) data);

    len = aes128_ecb_decrypt(key, data, pwdlen, plain);
    if (len < 0)
        return NULL;
    while (len > 0 && plain[len - 1] == 0)
        len--;
    return to_byte_array(env, plain, len);
}

/*
 * MDKeyProtocol.parseNativeOpenData: decrypts the lock's answer under dataPwd (zero-padded or cut
 * to 16 bytes) and returns what follows commandCode, the status first; null when the answer is
 * not encrypted for this key.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_dalretec_miaodou_sdk_core_protocol_MDKeyProtocol_parseNativeOpenData(JNIEnv *env, jobject thiz,
        jbyteArray data, jint len, jstring server_ssid, jstring commandCode, jstring dataPwd)
{
    unsigned char key[16] = {0};
    unsigned char cipher[1024], plain[1024 + 16];
    const char *pwd, *code;
    size_t pwdlen, codelen;
    int plainlen;
    jbyteArray result = NULL;

    (void) thiz;
    (void) server_ssid;
    if (data == NULL || commandCode == NULL || dataPwd == NULL || len <= 0 || len % 16 != 0
            || len > (jint) sizeof(cipher) || (*env)->GetArrayLength(env, data) < len)
        return NULL;

    pwd = (*env)->GetStringUTFChars(env, dataPwd, NULL);
    pwdlen = strlen(pwd);
    memcpy(key, pwd, pwdlen < 16 ? pwdlen : 16);
    (*env)->ReleaseStringUTFChars(env, dataPwd, pwd);

    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) cipher);
    plainlen = aes128_ecb_decrypt(key, cipher, len, plain);

    code = (*env)->GetStringUTFChars(env, commandCode, NULL);
    codelen = strlen(code);
    if (plainlen > (int) codelen && memcmp(plain, code, codelen) == 0)
        result = to_byte_array(env, plain + codelen, plainlen - (int) codelen);
    (*env)->ReleaseStringUTFChars(env, commandCode, code);
    return result;
}
