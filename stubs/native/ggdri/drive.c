/* Stands for the cloud drive (Google Drive) sign-in and backup download reached through
 * AuthHandler: tokens and backup files are made from the call's own arguments. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) Java_com_dalnonia_transfer_line_jni_AuthHandler_##name

/* copies a Java string into buf; 0 when it is null or empty */
static int get(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *c;
    buf[0] = 0;
    if (!s) return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf[0] != 0;
}

static unsigned long long hash(unsigned long long h, const char *s) {
    for (; *s; s++) h = (h ^ (unsigned char) *s) * 1099511628211ULL;
    return h;
}

/* 0 with a backup file made from gmail and mid in tempDir; 201 for a missing argument; 225 when
 * tempDir is missing */
static jint download(JNIEnv *env, jstring a[9]) {
    char v[9][1024], path[4096];
    struct stat st;
    FILE *fp;
    for (int i = 0; i < 9; i++) if (!get(env, a[i], v[i], sizeof v[i])) return 201;
    if (stat(v[3], &st) != 0 || !S_ISDIR(st.st_mode)) return 225;
    snprintf(path, sizeof path, "%s/%s_%s.backup", v[3], v[0], v[2]);
    fp = fopen(path, "w");
    if (!fp) return 225;
    fprintf(fp, "backup\naccount=%s\nmid=%s\ndevice=%s\n", v[0], v[2], v[4]);
    fclose(fp);
    return 0;
}

JNIEXPORT jint JNICALL FN(downloadDB)(JNIEnv *env, jobject thiz, jstring s1, jstring s2, jstring s3,
        jstring s4, jstring s5, jstring s6, jstring s7, jstring s8, jstring s9) {
    jstring a[9] = {s1, s2, s3, s4, s5, s6, s7, s8, s9};
    return download(env, a);
}

JNIEXPORT jint JNICALL FN(downloadDB2)(JNIEnv *env, jobject thiz, jstring s1, jstring s2, jstring s3,
        jstring s4, jstring s5, jstring s6, jstring s7, jstring s8, jstring s9) {
    jstring a[9] = {s1, s2, s3, s4, s5, s6, s7, s8, s9};
    return download(env, a);
}

/* a token from account, mid, device and pwd (or key); NULL when account, mid or pwd/key is empty */
static jstring token(JNIEnv *env, jstring account, jstring mid, jstring dev, jstring secret) {
    char acc[1024], m[1024], d[1024], s[1024], out[64];
    if (!get(env, account, acc, sizeof acc) || !get(env, mid, m, sizeof m) || !get(env, secret, s, sizeof s))
        return NULL;
    get(env, dev, d, sizeof d);
    snprintf(out, sizeof out, "tk.%016llx",
             hash(hash(hash(hash(1469598103934665603ULL, acc), m), d), s));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL FN(getToken)(JNIEnv *env, jobject thiz, jstring account, jstring mid,
        jstring dev, jstring ver, jstring sku, jstring pkg, jstring pwd) {
    return token(env, account, mid, dev, pwd);
}

JNIEXPORT jstring JNICALL FN(getToken2)(JNIEnv *env, jobject thiz, jstring account, jstring mid,
        jstring dev, jstring ver, jstring key, jstring iv, jstring ini) {
    return token(env, account, mid, dev, key);
}
