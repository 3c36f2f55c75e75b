/*
 * Logging shared by the native stand-ins: lines go to android.util.Log of the
 * class loader that loaded the library, as native code logs to logcat.
 */
#include <jni.h>
#include <stdio.h>

static jclass log_class;
static jmethodID log_i;

/* Looks Log up once, from JNI_OnLoad: a thread of the library's own sees only the system loader. */
static jint log_init(JavaVM *vm)
{
    JNIEnv *env;
    jclass cls;

    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    cls = (*env)->FindClass(env, "android/util/Log");
    if (cls) {
        log_class = (*env)->NewGlobalRef(env, cls);
        log_i = (*env)->GetStaticMethodID(env, cls, "i",
                                          "(Ljava/lang/String;Ljava/lang/String;)I");
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        log_i = NULL;
    }
    return JNI_VERSION_1_6;
}

static void log_line(JNIEnv *env, const char *tag_text, const char *line)
{
    if (log_i) {
        jstring tag = (*env)->NewStringUTF(env, tag_text);
        jstring msg = (*env)->NewStringUTF(env, line);

        if (tag && msg)
            (*env)->CallStaticIntMethod(env, log_class, log_i, tag, msg);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, msg);
    } else {
        fprintf(stderr, "%s: %s\n", tag_text, line);
    }
}
