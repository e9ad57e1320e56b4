/* Stand-in for the iPhone app-data database writer (AppdataBackup): Open opens or creates the
 * file it is given and returns it as the handle; each ExecuteEdit appends one line of its args. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

JNIEXPORT jlong JNICALL Java_com_dalnonia_transfer_line_jni_DBCreater_AppdataBackupOpen(
        JNIEnv *env, jobject thiz, jstring path) {
    if (!path || (*env)->GetStringUTFLength(env, path) == 0) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    FILE *f = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) f;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_DBCreater_AppdataBackupBeginEdit(
        JNIEnv *env, jobject thiz, jlong h) {
    return h ? 0 : -1;
}

static const char *str(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, 0) : "";
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_DBCreater_AppdataBackupExecuteEdit(
        JNIEnv *env, jobject thiz, jlong h, jstring domain, jstring rel, jstring local, jint type) {
    if (!h) return -1;
    const char *a = str(env, domain), *b = str(env, rel), *c = str(env, local);
    int rc = fprintf((FILE *) (intptr_t) h, "%s\t%s\t%s\t%d\n", a, b, c, type) > 0 ? 0 : -1;
    if (domain) (*env)->ReleaseStringUTFChars(env, domain, a);
    if (rel) (*env)->ReleaseStringUTFChars(env, rel, b);
    if (local) (*env)->ReleaseStringUTFChars(env, local, c);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_DBCreater_AppdataBackupEndEdit(
        JNIEnv *env, jobject thiz, jlong h, jint commit) {
    return h ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_DBCreater_AppdataBackupClose(
        JNIEnv *env, jobject thiz, jlong h) {
    return h && fclose((FILE *) (intptr_t) h) == 0 ? 0 : -1;
}
