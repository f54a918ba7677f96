/* Stand-in for the reader maker's native xkwltdecode: it does not decode WLT. Given a card's
   1024-byte photo and room for the picture, it fills the picture with the photo's bytes in turn. */
#include <jni.h>

#define WLT_LENGTH 1024
#define IMG_LENGTH (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_quanetia_android_IDReader_WLTDecoder_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray wltData, jbyteArray bmpData)
{
    if (wltData == NULL || bmpData == NULL || (*env)->GetArrayLength(env, wltData) != WLT_LENGTH
            || (*env)->GetArrayLength(env, bmpData) < IMG_LENGTH)
        return -1;
    jbyte *wlt = (*env)->GetByteArrayElements(env, wltData, NULL);
    jbyte *bmp = (*env)->GetByteArrayElements(env, bmpData, NULL);
    for (int i = 0; i < IMG_LENGTH; i++)
        bmp[i] = wlt[i % WLT_LENGTH];
    (*env)->ReleaseByteArrayElements(env, wltData, wlt, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bmpData, bmp, 0);
    return 1;
}
