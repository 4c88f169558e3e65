/*
 * Stand-in for the native trace library libhntr2si64j.so that
 * HntrJniTrace loads. The real library is not available here; this one
 * holds only the native methods HntrJniTrace calls and hands each of
 * them on, through JNI, to the project's own engine HntrPureTrace,
 * which writes the same trace files.
 * Strings come as bytes already encoded by HntrJniTrace: they are turned
 * into Strings with ISO-8859-1, and the engine writes with ISO-8859-1,
 * so the bytes reach the file unchanged.
 */
#include <jni.h>

#define PURE_TRACE "jp/co/elbelio/soft/hntrlibM/HntrPureTrace"
#define ERR_CODE "Ljp/co/elbelio/soft/hntrlibM/HntrErrCode;"
#define STR "Ljava/lang/String;"
#define FN(name) Java_jp_co_elbelio_soft_hntrlibM_HntrJniTrace_jni_1##name

/* lock values set with instance 0, applied at the next start */
enum { LOCK_BLOCK_TIME, LOCK_SLEEP_TIME, LOCK_RETRY_TIMES };
static const char *s_lockSetters[] = {
    "setLockBlockTime", "setLockSleepTime", "setLockRetryTimes" };
static jlong s_lockValues[] = { 10, 1, 20 };

static jstring toString(JNIEnv *env, jbyteArray bytes)
{
    jclass cls;
    jmethodID init;

    if (bytes == NULL) {
        return NULL;
    }
    cls = (*env)->FindClass(env, "java/lang/String");
    init = (*env)->GetMethodID(env, cls, "<init>", "([B" STR ")V");
    return (jstring)(*env)->NewObject(env, cls, init, bytes,
                                      (*env)->NewStringUTF(env, "ISO-8859-1"));
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, (*env)->FindClass(env, PURE_TRACE), name, sig);
}

static jobject newEngine(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, PURE_TRACE);
    return (*env)->NewObject(env, cls, method(env, "<init>", "()V"));
}

/* with instance 0 the value is kept for the next start, else it is set now */
static jint setLock(JNIEnv *env, jlong inst, int which, jlong value)
{
    if (inst == 0) {
        s_lockValues[which] = value;
    } else if (which == LOCK_RETRY_TIMES) {
        (*env)->CallVoidMethod(env, (jobject)inst,
            method(env, s_lockSetters[which], "(I)V"), (jint)value);
    } else {
        (*env)->CallVoidMethod(env, (jobject)inst,
            method(env, s_lockSetters[which], "(J)V"), value);
    }
    return 0;
}

JNIEXPORT jobject JNICALL FN(startTrace)(JNIEnv *env, jobject self,
    jbyteArray appName, jbyteArray baseName, jint nFile, jint fileSize,
    jint mode, jint internalOption)
{
    jobject engine = newEngine(env);
    jobject ret;
    int i;

    (*env)->CallObjectMethod(env, engine, method(env, "setEncoding", "(" STR ")" ERR_CODE),
                             (*env)->NewStringUTF(env, "ISO-8859-1"));
    for (i = LOCK_BLOCK_TIME; i <= LOCK_RETRY_TIMES; i++) {
        setLock(env, (jlong)engine, i, s_lockValues[i]);
    }
    ret = (*env)->CallObjectMethod(env, engine,
        method(env, "startTrace", "(" STR STR "III)" ERR_CODE),
        toString(env, appName), toString(env, baseName), nFile, fileSize, mode);
    if (ret == NULL) {
        jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self),
                                         "m_jniInstance", "J");
        (*env)->SetLongField(env, self, id, (jlong)(*env)->NewGlobalRef(env, engine));
    }
    return ret;
}

JNIEXPORT jobject JNICALL FN(endTrace)(JNIEnv *env, jobject self, jlong inst)
{
    jobject ret = (*env)->CallObjectMethod(env, (jobject)inst,
        method(env, "endTrace", "()" ERR_CODE));
    (*env)->DeleteGlobalRef(env, (jobject)inst);
    return ret;
}

JNIEXPORT jobject JNICALL FN(putMsg)(JNIEnv *env, jobject self, jlong inst,
    jint severity, jbyteArray sysName, jbyteArray msgId, jbyteArray msgType,
    jbyteArray msg)
{
    if (msgType == NULL) {
        return (*env)->CallObjectMethod(env, (jobject)inst,
            method(env, "putWithIdEx", "(I" STR STR STR ")" ERR_CODE), severity,
            toString(env, sysName), toString(env, msgId), toString(env, msg));
    }
    return (*env)->CallObjectMethod(env, (jobject)inst,
        method(env, "putWithMsgType", "(I" STR STR STR STR ")" ERR_CODE), severity,
        toString(env, sysName), toString(env, msgId), toString(env, msgType),
        toString(env, msg));
}

JNIEXPORT jobject JNICALL FN(flushBuffer)(JNIEnv *env, jobject self, jlong inst)
{
    return (*env)->CallObjectMethod(env, (jobject)inst,
        method(env, "flushBuffer", "()" ERR_CODE));
}

JNIEXPORT jobject JNICALL FN(traceBackup)(JNIEnv *env, jobject self, jlong inst,
    jbyteArray path, jint maxBackupGeneration)
{
    return (*env)->CallObjectMethod(env, (jobject)inst,
        method(env, "traceBackup", "(" STR "I)" ERR_CODE),
        toString(env, path), maxBackupGeneration);
}

JNIEXPORT jobject JNICALL FN(chFileAttr)(JNIEnv *env, jobject self, jlong inst,
    jint attribute)
{
    return (*env)->CallObjectMethod(env, (jobject)inst,
        method(env, "chFileAttr", "(I)" ERR_CODE), attribute);
}

static jint setLevel(JNIEnv *env, jlong inst, const char *name, jint level)
{
    return (*env)->CallIntMethod(env, (jobject)inst, method(env, name, "(I)I"), level);
}

JNIEXPORT jint JNICALL FN(setLogLevel)(JNIEnv *env, jobject self, jlong inst, jint level)
{
    return setLevel(env, inst, "setLogLevel", level);
}

JNIEXPORT jint JNICALL FN(setFileThreshold)(JNIEnv *env, jobject self, jlong inst, jint level)
{
    return setLevel(env, inst, "setFileThreshold", level);
}

JNIEXPORT jint JNICALL FN(setShmThreshold)(JNIEnv *env, jobject self, jlong inst, jint level)
{
    return setLevel(env, inst, "setShmThreshold", level);
}

JNIEXPORT jint JNICALL FN(setLockBlockTime)(JNIEnv *env, jobject self, jlong inst, jlong value)
{
    return setLock(env, inst, LOCK_BLOCK_TIME, value);
}

JNIEXPORT jint JNICALL FN(setLockSleepTime)(JNIEnv *env, jobject self, jlong inst, jlong value)
{
    return setLock(env, inst, LOCK_SLEEP_TIME, value);
}

JNIEXPORT jint JNICALL FN(setLockRetryTimes)(JNIEnv *env, jobject self, jlong inst, jint value)
{
    return setLock(env, inst, LOCK_RETRY_TIMES, value);
}

JNIEXPORT jobject JNICALL FN(logFileClearByNum)(JNIEnv *env, jclass cls,
    jbyteArray path, jint maxNum)
{
    return (*env)->CallObjectMethod(env, newEngine(env),
        method(env, "logFileClearByNum", "(" STR "I)" ERR_CODE),
        toString(env, path), maxNum);
}

JNIEXPORT jobject JNICALL FN(logFileClearByTime)(JNIEnv *env, jclass cls,
    jbyteArray path, jint maxTimes)
{
    return (*env)->CallObjectMethod(env, newEngine(env),
        method(env, "logFileClearByTime", "(" STR "I)" ERR_CODE),
        toString(env, path), maxTimes);
}
