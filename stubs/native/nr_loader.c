/*
 * libnr_loader stand-in: a plain stand-in for the native library of that
 * name, not a rebuild. It implements the natives of
 * com.beltetec.sparrow.util.ActivityLifecycleCallbacks and of the binder
 * Acceptor, Connection and Connector classes in
 * com.beltetec.framework.net.binder; each call is logged through
 * android.util.Log.
 */
#include "log.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define TAG "nr_loader"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint last_conn_id;

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[512];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    log_line(env, TAG, line);
}

/* Writes the bytes of data as text (others as \xNN), or "null". */
static const char *text(JNIEnv *env, jbyteArray data, char *out, size_t size)
{
    jsize n, i;
    size_t len = 0;
    jbyte *b;

    if (!data)
        return "null";
    n = (*env)->GetArrayLength(env, data);
    b = (*env)->GetByteArrayElements(env, data, NULL);
    out[0] = 0;
    for (i = 0; b && i < n && len + 8 < size; i++) {
        unsigned char c = b[i];
        len += snprintf(out + len, size - len, c >= 0x20 && c < 0x7f ? "%c" : "\\x%02x", c);
    }
    if (i < n)
        snprintf(out + len, size - len, "...");
    if (b)
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return out;
}

/* Writes obj.toString(), or "null". */
static const char *describe(JNIEnv *env, jobject obj, char *out, size_t size)
{
    jclass cls;
    jstring str;
    const char *s;

    if (!obj)
        return "null";
    cls = (*env)->FindClass(env, "java/lang/Object");
    str = (*env)->CallObjectMethod(env, obj,
        (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;"));
    s = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    snprintf(out, size, "%s", s ? s : "?");
    if (s)
        (*env)->ReleaseStringUTFChars(env, str, s);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    return out;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return log_init(vm);
}

#define LIFECYCLE(name) JNIEXPORT void JNICALL \
    Java_com_beltetec_sparrow_util_ActivityLifecycleCallbacks_##name
#define BINDER(ret, cls, name) JNIEXPORT ret JNICALL \
    Java_com_beltetec_framework_net_binder_##cls##_##name

LIFECYCLE(nativeOnActivityResumed)(JNIEnv *env, jobject self, jobject activity)
{
    char buf[256];

    say(env, "nativeOnActivityResumed activity=%s", describe(env, activity, buf, sizeof buf));
}

LIFECYCLE(nativeOnActivityPaused)(JNIEnv *env, jobject self, jobject activity)
{
    char buf[256];

    say(env, "nativeOnActivityPaused activity=%s", describe(env, activity, buf, sizeof buf));
}

/* Answers a handle derived from the name (FNV-1a), or 0 for an empty name. */
BINDER(jlong, Acceptor, nativeGetAcceptorHandle)(JNIEnv *env, jclass cls, jbyteArray data)
{
    char buf[256];
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0, i;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    unsigned long long h = 14695981039346656037ULL;
    jlong handle = 0;

    if (b) {
        for (i = 0; i < n; i++)
            h = (h ^ (unsigned char)b[i]) * 1099511628211ULL;
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
        handle = (jlong)(h >> 1) | 1;
    }
    say(env, "nativeGetAcceptorHandle data=%s handle=%lld",
        text(env, data, buf, sizeof buf), (long long)handle);
    return handle;
}

BINDER(void, Acceptor, nativePreNewConnection)(JNIEnv *env, jclass cls, jlong handle,
                                               jint connId, jobject conn)
{
    char buf[256];

    say(env, "nativePreNewConnection handle=%lld connId=%d connection=%s",
        (long long)handle, connId, describe(env, conn, buf, sizeof buf));
}

BINDER(void, Acceptor, nativePostNewConnection)(JNIEnv *env, jclass cls, jlong handle,
                                                jint connId)
{
    say(env, "nativePostNewConnection handle=%lld connId=%d", (long long)handle, connId);
}

BINDER(jint, Acceptor, nativeGetNewConnId)(JNIEnv *env, jclass cls, jlong handle)
{
    jint id;

    pthread_mutex_lock(&lock);
    id = ++last_conn_id;
    pthread_mutex_unlock(&lock);
    say(env, "nativeGetNewConnId handle=%lld id=%d", (long long)handle, id);
    return id;
}

BINDER(void, Connection, nativeOnMessage)(JNIEnv *env, jclass cls, jlong self, jlong conn,
                                          jint connId, jbyteArray data)
{
    char buf[256];

    say(env, "nativeOnMessage self=%lld conn=%lld connId=%d data=%s", (long long)self,
        (long long)conn, connId, text(env, data, buf, sizeof buf));
}

/* The fd is ours once received: log it, then close it. */
BINDER(void, Connection, nativeOnFd)(JNIEnv *env, jclass cls, jlong self, jlong conn,
                                     jint connId, jint fd, jbyteArray data)
{
    char buf[256];

    say(env, "nativeOnFd self=%lld conn=%lld connId=%d fd=%d data=%s", (long long)self,
        (long long)conn, connId, fd, text(env, data, buf, sizeof buf));
    if (fd >= 0)
        close(fd);
}

BINDER(void, Connection, nativeRemoveConnection)(JNIEnv *env, jclass cls, jlong self,
                                                 jlong conn, jint connId)
{
    say(env, "nativeRemoveConnection self=%lld conn=%lld connId=%d", (long long)self,
        (long long)conn, connId);
}

BINDER(void, Connector, nativeNewConnection)(JNIEnv *env, jclass cls, jlong self,
                                             jlong connector, jobject conn)
{
    char buf[256];

    say(env, "nativeNewConnection self=%lld connector=%lld connection=%s", (long long)self,
        (long long)connector, describe(env, conn, buf, sizeof buf));
}

BINDER(void, Connector, nativeConnectFailed)(JNIEnv *env, jclass cls, jlong self,
                                             jlong connector)
{
    say(env, "nativeConnectFailed self=%lld connector=%lld", (long long)self,
        (long long)connector);
}
