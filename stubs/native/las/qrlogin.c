/* Stands for the chat-account login server (QR link, PIN, login, contacts and groups), reached
 * through QrLogin; every answer is computed from the call's own arguments. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

/* status of the last call, read by getStatus */
static int last_status = 0;

#define FN(name) Java_com_dalnonia_transfer_line_jni_QrLogin_##name

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static int is_dir(const char *p) { struct stat st; return p && stat(p, &st) == 0 && S_ISDIR(st.st_mode); }

/* a non-zero handle from the configuration directory's path; empty path -> 0, status 1 */
JNIEXPORT jlong JNICALL FN(initialize)(JNIEnv *env, jobject thiz, jstring dir) {
    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    unsigned long long h = 1469598103934665603ULL;
    if (!d || !*d) {
        if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
        last_status = 1;
        return 0;
    }
    for (const char *c = d; *c; c++) h = (h ^ (unsigned char) *c) * 1099511628211ULL;
    (*env)->ReleaseStringUTFChars(env, dir, d);
    last_status = 0;
    return (jlong) ((h & 0x7fffffffffffffffULL) | 1);
}

/* the link the phone scans, made from the handle; no session -> "", status 7 */
JNIEXPORT jstring JNICALL FN(requestQr)(JNIEnv *env, jobject thiz, jlong h) {
    char buf[80];
    if (h == 0) { last_status = 7; return str(env, ""); }
    snprintf(buf, sizeof buf, "https://chat.example/qr/login/%016llx", (unsigned long long) h);
    last_status = 0;
    return str(env, buf);
}

/* true once a login has written a session into the file, false before (the PIN path) */
JNIEXPORT jboolean JNICALL FN(checkQrCodeVerified)(JNIEnv *env, jobject thiz, jlong h, jstring file) {
    const char *f = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
    FILE *fp = f ? fopen(f, "r") : NULL;
    int has = fp && fgetc(fp) != EOF;
    if (fp) fclose(fp);
    if (f) (*env)->ReleaseStringUTFChars(env, file, f);
    last_status = h == 0 ? 7 : 0;
    return has ? JNI_TRUE : JNI_FALSE;
}

/* six digits from the handle */
JNIEXPORT jstring JNICALL FN(createPinCode)(JNIEnv *env, jobject thiz, jlong h) {
    char buf[8];
    if (h == 0) { last_status = 7; return str(env, ""); }
    snprintf(buf, sizeof buf, "%06llu", (unsigned long long) h % 1000000ULL);
    last_status = 0;
    return str(env, buf);
}

/* a mid derived from the handle, written into the session file */
JNIEXPORT jstring JNICALL FN(login)(JNIEnv *env, jobject thiz, jlong h, jstring file) {
    char mid[40];
    const char *f;
    FILE *fp;
    if (h == 0) { last_status = 7; return str(env, ""); }
    snprintf(mid, sizeof mid, "u%016llx", (unsigned long long) h * 31ULL);
    f = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
    fp = f ? fopen(f, "w") : NULL;
    if (f) (*env)->ReleaseStringUTFChars(env, file, f);
    if (!fp) { last_status = 1; return str(env, ""); }
    fprintf(fp, "mid=%s\n", mid);
    fclose(fp);
    last_status = 0;
    return str(env, mid);
}

JNIEXPORT jint JNICALL FN(getStatus)(JNIEnv *env, jobject thiz) { return last_status; }

static jlong count(jlong h, int salt) {
    if (h == 0) { last_status = 7; return 0; }
    last_status = 0;
    return (jlong) (((unsigned long long) h >> salt) % 20ULL + 1);
}

JNIEXPORT jlong JNICALL FN(requestContactsInfo)(JNIEnv *env, jobject thiz, jlong h) { return count(h, 3); }

JNIEXPORT jlong JNICALL FN(requestGroupsInfo)(JNIEnv *env, jobject thiz, jlong h) { return count(h, 7); }

/* writes n rows into dir/name; a missing dir -> status 1 */
static void save_rows(JNIEnv *env, jlong h, jstring dir, jlong n, const char *name) {
    char path[4096];
    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    FILE *fp;
    int ok = is_dir(d);
    if (ok) snprintf(path, sizeof path, "%s/%s", d, name);
    if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
    fp = ok ? fopen(path, "w") : NULL;
    if (!fp) { last_status = 1; return; }
    for (jlong i = 0; i < n; i++) fprintf(fp, "%s %lld of %016llx\n", name, (long long) i + 1, (unsigned long long) h);
    fclose(fp);
    last_status = 0;
}

JNIEXPORT void JNICALL FN(saveContactsInfo)(JNIEnv *env, jobject thiz, jlong h, jstring dir, jlong n) {
    save_rows(env, h, dir, n, "contacts.txt");
}

JNIEXPORT void JNICALL FN(saveGroupsInfo)(JNIEnv *env, jobject thiz, jlong h, jstring dir, jlong n) {
    save_rows(env, h, dir, n, "groups.txt");
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject thiz, jlong h) { last_status = 0; }

JNIEXPORT void JNICALL FN(free)(JNIEnv *env, jobject thiz, jlong h) { last_status = 0; }

JNIEXPORT jobject JNICALL FN(setProxy)(JNIEnv *env, jobject thiz, jlong h, jstring ip) {
    last_status = 0;
    return NULL;
}
