/* Stands for the licence server that checks an activation code: it refuses every code (403). */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_AuthHandler_TS09FCFBDE(
    JNIEnv *env, jobject thiz, jstring email, jstring code, jstring ini, jstring app, jstring devId)
{
    return 403;
}
