/* Stand-in for the iPhone behind the USB cable (Android2Ios): TsUsbInit(dir) gives the device its
 * storage dir, the UDID is derived from that dir, and TsUsbRestore copies the given backup dir
 * into <dir>/iphone, advancing GetProgress to 100 over its files. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static char root[4096];
static int device_fd = -1;
static volatile double progress;

static const char *utf(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, 0) : 0; }
static void release(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

static void mkdirs(const char *path) {
    char tmp[4096];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(tmp, 0755); *p = '/'; }
    mkdir(tmp, 0755);
}

static int count_files(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return -1;
    int n = 0;
    struct dirent *e;
    char path[4096];
    struct stat st;
    while ((e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) == 0) n += S_ISDIR(st.st_mode) ? count_files(path) : 1;
    }
    closedir(d);
    return n;
}

/* Copies dir into dst; each file takes a little transfer time and moves the progress. */
static void copy_tree(const char *dir, const char *dst, int *done, int total) {
    DIR *d = opendir(dir);
    if (!d) return;
    mkdirs(dst);
    struct dirent *e;
    char s[4096], t[4096], buf[8192];
    struct stat st;
    while ((e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        snprintf(s, sizeof s, "%s/%s", dir, e->d_name);
        snprintf(t, sizeof t, "%s/%s", dst, e->d_name);
        if (stat(s, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) { copy_tree(s, t, done, total); continue; }
        FILE *in = fopen(s, "rb"), *out = fopen(t, "wb");
        size_t n;
        if (in && out) while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
        if (in) fclose(in);
        if (out) fclose(out);
        usleep(200000);
        progress = 100.0 * ++*done / total;
    }
    closedir(d);
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsUsbInit(JNIEnv *env, jobject thiz, jstring dir) {
    const char *d = utf(env, dir);
    int rc = d && *d ? 0 : -1;
    if (!rc) { snprintf(root, sizeof root, "%s", d); mkdirs(root); }
    release(env, dir, d);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsUsbAddDevice(JNIEnv *env, jobject thiz, jint fd) {
    if (!*root || fd < 0) return -1;
    device_fd = fd;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsGetDeviceUdid(JNIEnv *env, jobject thiz) {
    if (device_fd < 0) return 0;
    /* 40 hex digits: five rounds of FNV-1a over the storage dir. */
    char udid[41];
    unsigned int h = 2166136261u;
    for (int i = 0; i < 5; i++) {
        for (const char *p = root; *p; p++) h = (h ^ (unsigned char) *p) * 16777619u;
        h = (h ^ i) * 16777619u;
        snprintf(udid + i * 8, 9, "%08x", h);
    }
    return (*env)->NewStringUTF(env, udid);
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsDeviceAppExist(JNIEnv *env, jobject thiz, jint app) {
    return device_fd < 0 ? 0x10000001 : 1;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsDeviceRestoreAppdata(
        JNIEnv *env, jobject thiz, jstring path, jstring u1, jstring u2, jint app) {
    const char *p = utf(env, path);
    int n = p ? count_files(p) : -1;
    release(env, path, p);
    return n > 0 ? 0 : 0x24000000;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsUsbRestore(JNIEnv *env, jobject thiz, jstring dir) {
    const char *d = utf(env, dir);
    int total = d ? count_files(d) : -1, done = 0;
    char dst[4200];
    progress = 0;
    if (total > 0) {
        snprintf(dst, sizeof dst, "%s/iphone", root);
        copy_tree(d, dst, &done, total);
    }
    release(env, dir, d);
    return total > 0 ? 0 : -1;
}

JNIEXPORT jdouble JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_GetProgress(JNIEnv *env, jobject thiz) {
    return progress;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_And2IosLogCreater(JNIEnv *env, jobject thiz, jstring s) { return 0; }
JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_And2IosLogDiposer(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsUsbRemoveDevice(JNIEnv *env, jobject thiz) { device_fd = -1; return 0; }
JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConnectLoader_TsUsbExit(JNIEnv *env, jobject thiz) { return 0; }
