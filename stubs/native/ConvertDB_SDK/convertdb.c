/* Stand-in for the chat-backup conversion engine (ConvertDB_SDK): ConvertLine walks the source
 * dir, copies each file into the destination, lists each copied file as one app-data row (JSON)
 * in the third argument's file and reports (done, total) to the listener. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define NO_SUCH_FILE 9
#define STOPPED 16
#define NOT_INIT 17

static char work_dir[4096];
static volatile int stop_flag;

static void mkdirs(const char *path) {
    char tmp[4096];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(tmp, 0755); *p = '/'; }
    mkdir(tmp, 0755);
}

static int count_files(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return 0;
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

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = fopen(to, "wb");
    char buf[8192];
    size_t n;
    if (in && out) while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    if (in) fclose(in);
    if (out) fclose(out);
    return in && out ? 0 : -1;
}

typedef struct {
    JNIEnv *env; jobject listener; jmethodID cb; FILE *rows; int done, total;
} walk_t;

static int walk(walk_t *w, const char *src, const char *dst, const char *rel) {
    DIR *d = opendir(src);
    if (!d) return NO_SUCH_FILE;
    mkdirs(dst);
    struct dirent *e;
    char s[4096], t[4096], r[4096];
    struct stat st;
    int rc = 0;
    while (!rc && (e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (stop_flag) { rc = STOPPED; break; }
        snprintf(s, sizeof s, "%s/%s", src, e->d_name);
        snprintf(t, sizeof t, "%s/%s", dst, e->d_name);
        snprintf(r, sizeof r, "%s%s%s", rel, *rel ? "/" : "", e->d_name);
        if (stat(s, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) { rc = walk(w, s, t, r); continue; }
        if (copy_file(s, t) != 0) { rc = NO_SUCH_FILE; break; }
        if (w->rows)
            fprintf(w->rows, "%s{\"local_path\":\"%s\",\"ios_domain\":\"AppDomainGroup-group.line\","
                    "\"ios_relative_path\":\"Library/%s\",\"ios_type\":1}", w->done ? "," : "", t, r);
        w->done++;
        if (w->listener)
            (*w->env)->CallVoidMethod(w->env, w->listener, w->cb, (jdouble) w->done, (jdouble) w->total);
    }
    closedir(d);
    return rc;
}

JNIEXPORT void JNICALL Java_com_dalnonia_transfer_line_jni_ConvertDB_InitRestoreData(
        JNIEnv *env, jobject thiz, jstring s1, jstring s2) {
    const char *w = s1 ? (*env)->GetStringUTFChars(env, s1, 0) : "";
    snprintf(work_dir, sizeof work_dir, "%s", w);
    if (s1) (*env)->ReleaseStringUTFChars(env, s1, w);
    if (*work_dir) mkdirs(work_dir);
}

JNIEXPORT void JNICALL Java_com_dalnonia_transfer_line_jni_ConvertDB_StopConvert(JNIEnv *env, jobject thiz) {
    stop_flag = 1;
}

JNIEXPORT jint JNICALL Java_com_dalnonia_transfer_line_jni_ConvertDB_ConvertLine(
        JNIEnv *env, jobject thiz, jstring src, jstring dst, jstring rows, jint mode, jobject listener) {
    if (!*work_dir) return NOT_INIT;
    if (!src || !dst) return NO_SUCH_FILE;
    stop_flag = 0;
    const char *s = (*env)->GetStringUTFChars(env, src, 0);
    const char *t = (*env)->GetStringUTFChars(env, dst, 0);
    const char *r = rows ? (*env)->GetStringUTFChars(env, rows, 0) : 0;
    walk_t w = { env, listener, 0, r ? fopen(r, "w") : 0, 0, count_files(s) };
    if (listener)
        w.cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "OnProgressChange", "(DD)V");
    if (w.rows) fputc('[', w.rows);
    int rc = walk(&w, s, t, "");
    if (w.rows) { fputc(']', w.rows); fclose(w.rows); }
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dst, t);
    if (r) (*env)->ReleaseStringUTFChars(env, rows, r);
    return rc;
}
