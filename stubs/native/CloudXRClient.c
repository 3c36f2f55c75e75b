/*
 * libCloudXRClient stand-in: a plain stand-in for the native library of that
 * name, not a rebuild. It implements the natives of
 * ai.nreal.cloudxrclient.NativeThread: every call is logged through
 * android.util.Log, and setServerIp opens a TCP connection to port 48010
 * whose state, line rate and connect time the query calls report. While
 * connected, each log line is also sent to the server.
 */
#include "log.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TAG "CloudXRClient"
#define PORT "48010"
#define TIMEOUT_MS 3000

enum { IDLE, CONNECTING, FAILED, CONNECTED, CLOSED, EXITED };

static JavaVM *jvm;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int state = IDLE;
static int sock = -1;      /* connected socket, -1 when none */
static int generation;     /* bumped by every setServerIp */
static int error_code;
static jlong handles;
static int latency_us;     /* time the last connect took */
static long rate_sec;      /* second the current count belongs to */
static int rate_count, rate_last;

static double now_ms(void)
{
    struct timespec ts;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Reads one int of shared state. */
static int get(const int *p)
{
    int v;

    pthread_mutex_lock(&lock);
    v = *p;
    pthread_mutex_unlock(&lock);
    return v;
}

/* Logs a line through android.util.Log and, while connected, to the server. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[256];
    va_list ap;
    int len;

    va_start(ap, fmt);
    vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    log_line(env, TAG, line);
    len = strlen(line);
    line[len++] = '\n';
    pthread_mutex_lock(&lock);
    if (sock >= 0)
        send(sock, line, len, MSG_NOSIGNAL | MSG_DONTWAIT);
    pthread_mutex_unlock(&lock);
}

/* Ends the current connection, if any; its reader thread closes the socket. */
static void drop_connection(void)
{
    if (sock >= 0)
        shutdown(sock, SHUT_RDWR);
    sock = -1;
    generation++;
}

/* Connects to ip:48010 within TIMEOUT_MS; returns the socket or -1. */
static int open_socket(const char *ip)
{
    struct addrinfo hints = { 0 }, *ai;
    struct pollfd pfd;
    int fd, err = 0;
    socklen_t len = sizeof err;

    hints.ai_flags = AI_NUMERICHOST;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(ip, PORT, &hints, &ai) != 0)
        return -1;
    fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            pfd.fd = fd;
            pfd.events = POLLOUT;
            if (errno != EINPROGRESS || poll(&pfd, 1, TIMEOUT_MS) != 1
                || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err) {
                close(fd);
                fd = -1;
            }
        }
    }
    freeaddrinfo(ai);
    if (fd >= 0)
        fcntl(fd, F_SETFL, 0);
    return fd;
}

/* Counts one line from the server toward the frame rate. */
static void count_line(void)
{
    long sec = (long)(now_ms() / 1000);

    if (sec != rate_sec) {
        rate_last = sec == rate_sec + 1 ? rate_count : 0;
        rate_sec = sec;
        rate_count = 0;
    }
    rate_count++;
}

/* Reads lines until the server closes or sends "exit"; returns the new state. */
static int read_lines(int fd, int gen)
{
    char buf[512], *p, *nl;
    size_t len = 0;
    ssize_t n;

    while ((n = recv(fd, buf + len, sizeof buf - len, 0)) > 0) {
        len += n;
        p = buf;
        while ((nl = memchr(p, '\n', buf + len - p))) {
            *nl = 0;
            if (nl > p && nl[-1] == '\r')
                nl[-1] = 0;
            pthread_mutex_lock(&lock);
            if (gen == generation)
                count_line();
            pthread_mutex_unlock(&lock);
            if (strcmp(p, "exit") == 0)
                return EXITED;
            p = nl + 1;
        }
        len -= p - buf;
        memmove(buf, p, len);
        if (len == sizeof buf)
            len = 0;  /* overlong line: drop it */
    }
    return CLOSED;
}

struct job {
    int gen;
    char ip[64];
};

static void *connect_thread(void *arg)
{
    struct job *job = arg;
    JNIEnv *env;
    double start = now_ms();
    int fd = open_socket(job->ip), current, end;
    double ms = now_ms() - start;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
        env = NULL;
    pthread_mutex_lock(&lock);
    current = job->gen == generation;
    if (current) {
        state = fd >= 0 ? CONNECTED : FAILED;
        sock = fd;
        latency_us = fd >= 0 ? (int)(ms * 1000) : 0;
    }
    pthread_mutex_unlock(&lock);
    if (current && env)
        say(env, fd >= 0 ? "connected %s in %.1f ms" : "connect to %s failed",
            job->ip, ms);
    if (current && fd >= 0) {
        end = read_lines(fd, job->gen);
        pthread_mutex_lock(&lock);
        current = job->gen == generation;
        if (current) {
            state = end;
            sock = -1;
        }
        pthread_mutex_unlock(&lock);
        if (current && env)
            say(env, end == EXITED ? "server sent exit" : "server closed");
    }
    if (fd >= 0)
        close(fd);
    if (env)
        (*jvm)->DetachCurrentThread(jvm);
    free(job);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return log_init(vm);
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL \
    Java_ai_nreal_cloudxrclient_NativeThread_##name
/* A native that only logs its name. */
#define LOG_ONLY(name, msg) \
    NATIVE(void, name)(JNIEnv *env, jobject self) { say(env, msg); }

NATIVE(jlong, contextInit)(JNIEnv *env, jobject self, jobject am, jobject activity)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_prop = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                   "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "cxr.standin.error");
    jstring val = (*env)->CallStaticObjectMethod(env, sys, get_prop, key);
    const char *s = val ? (*env)->GetStringUTFChars(env, val, NULL) : NULL;
    int err = s ? (int)strtol(s, NULL, 10) : 0;
    jlong handle;

    if (s)
        (*env)->ReleaseStringUTFChars(env, val, s);
    pthread_mutex_lock(&lock);
    drop_connection();
    state = IDLE;
    error_code = err;
    handle = err ? 0 : ++handles;
    pthread_mutex_unlock(&lock);
    say(env, "contextInit error=%d handle=%lld", err, (long long)handle);
    return handle;
}

LOG_ONLY(contextPause, "contextPause")
LOG_ONLY(contextResume, "contextResume")
LOG_ONLY(teardownReceiver, "teardownReceiver")
LOG_ONLY(resetPoseOffset, "resetPoseOffset")
LOG_ONLY(resetWorld, "resetWorld")
LOG_ONLY(resetController, "resetController")
LOG_ONLY(takeAScreenshot, "takeAScreenshot")
LOG_ONLY(nativeToggleHandTracking, "toggleHandTracking")

/* Also ends the connection, if any. */
NATIVE(void, contextStop)(JNIEnv *env, jobject self)
{
    say(env, "contextStop");
    pthread_mutex_lock(&lock);
    drop_connection();
    state = IDLE;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, setServerIp)(JNIEnv *env, jobject self, jstring ip)
{
    struct job *job = calloc(1, sizeof *job);
    const char *s = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : NULL;
    pthread_t tid;

    say(env, "setServerIp %s", s ? s : "null");
    snprintf(job->ip, sizeof job->ip, "%s", s ? s : "null");
    if (s)
        (*env)->ReleaseStringUTFChars(env, ip, s);
    pthread_mutex_lock(&lock);
    drop_connection();
    job->gen = generation;
    state = CONNECTING;
    latency_us = 0;
    rate_count = rate_last = 0;
    if (pthread_create(&tid, NULL, connect_thread, job) == 0) {
        pthread_detach(tid);
    } else {
        state = FAILED;
        free(job);
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, setHmdHeight)(JNIEnv *env, jobject self, jfloat height)
{
    say(env, "setHmdHeight %.2f", height);
}

NATIVE(void, setConnectionInterface)(JNIEnv *env, jobject self, jint conn)
{
    say(env, "setConnectionInterface %d", conn);
}

/* Answers 1, 2 or 3 for the first of x, y, z outside -2..2, else 0. */
NATIVE(jint, setPoseOffset)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    int rc = !(x >= -2 && x <= 2) ? 1 : !(y >= -2 && y <= 2) ? 2
           : !(z >= -2 && z <= 2) ? 3 : 0;

    say(env, "setPoseOffset x=%.2f y=%.2f z=%.2f rc=%d", x, y, z, rc);
    return rc;
}

NATIVE(void, updateButtonDown)(JNIEnv *env, jobject self, jint id)
{
    say(env, "updateButtonDown id=%d", id);
}

NATIVE(void, updateButtonUp)(JNIEnv *env, jobject self, jint id)
{
    say(env, "updateButtonUp id=%d", id);
}

NATIVE(void, updateAnalogInput)(JNIEnv *env, jobject self, jint id, jfloat val)
{
    say(env, "updateAnalogInput id=%d value=%.2f", id, val);
}

/* The query calls are polled every second and so are not logged. */
NATIVE(jint, queryContextErrorCode)(JNIEnv *env, jobject self) { return get(&error_code); }
NATIVE(jint, queryClientState)(JNIEnv *env, jobject self) { return get(&state); }
NATIVE(jdouble, queryLatency)(JNIEnv *env, jobject self) { return get(&latency_us) / 1000.0; }

/* Lines the server sent during the last full second. */
NATIVE(jdouble, queryFrameRate)(JNIEnv *env, jobject self)
{
    long sec = (long)(now_ms() / 1000);
    int n;

    pthread_mutex_lock(&lock);
    n = sec == rate_sec ? rate_last : sec == rate_sec + 1 ? rate_count : 0;
    pthread_mutex_unlock(&lock);
    return n;
}
