/*
 * STAND-IN for libmsae_android, the native game runtime and renderer that NativeBridge loads.
 * The real runtime is a whole engine and is not rebuilt here. This small JNI library implements
 * every `external` of com.calnetra.android.NativeBridge and keeps honest state from what it is
 * given: the GPU driver paths, the session (started, running, stopped) with its arguments and
 * environment, the surface size, and the last gamepad, touch pointer and touch pad state. It
 * renders no frames, so the FPS is 0, and this machine has no Adreno GPU for custom drivers.
 * When the environment variable MSAE_STUB_LOG names a file, each call appends one line to it,
 * "<call> key=value ...", so a run shows what reached the runtime.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI_FN(name) Java_com_calnetra_android_NativeBridge_##name
#define PATH_MAX_LEN 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char driver_paths[4][PATH_MAX_LEN];
static char session_args[4][PATH_MAX_LEN];
static char backend[64];
static int session_running;
static int paused;
static int surface_width, surface_height;
static int pad_state[2][8];
static float touch_x, touch_y;
static int touch_down;
static int touch_pad_state[8];

static void log_call(const char *format, ...) {
    const char *path = getenv("MSAE_STUB_LOG");
    if (path == NULL || path[0] == '\0') return;
    FILE *out = fopen(path, "a");
    if (out == NULL) return;
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    fclose(out);
}

/* Copies a Java string into a fixed buffer; null becomes "". */
static void copy_string(JNIEnv *env, jstring value, char *dest, size_t size) {
    dest[0] = '\0';
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    snprintf(dest, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL JNI_FN(nativeInitLogging)(JNIEnv *env, jclass cls) {
    log_call("nativeInitLogging");
}

JNIEXPORT void JNICALL JNI_FN(nativeConfigureGpuDriver)(JNIEnv *env, jclass cls, jstring hookLibDir,
        jstring customDriverDir, jstring customDriverName, jstring fileRedirectDir) {
    pthread_mutex_lock(&lock);
    copy_string(env, hookLibDir, driver_paths[0], PATH_MAX_LEN);
    copy_string(env, customDriverDir, driver_paths[1], PATH_MAX_LEN);
    copy_string(env, customDriverName, driver_paths[2], PATH_MAX_LEN);
    copy_string(env, fileRedirectDir, driver_paths[3], PATH_MAX_LEN);
    log_call("nativeConfigureGpuDriver hookLibDir=%s customDriverDir=%s customDriverName=%s fileRedirectDir=%s",
            driver_paths[0], driver_paths[1], driver_paths[2], driver_paths[3]);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeStartSession)(JNIEnv *env, jclass cls, jstring elfPath,
        jstring cdImagePathOrFd, jstring mcRootDir, jstring customMusicDir, jobjectArray envKeys,
        jobjectArray envVals) {
    char args[4][PATH_MAX_LEN];
    copy_string(env, elfPath, args[0], PATH_MAX_LEN);
    copy_string(env, cdImagePathOrFd, args[1], PATH_MAX_LEN);
    copy_string(env, mcRootDir, args[2], PATH_MAX_LEN);
    copy_string(env, customMusicDir, args[3], PATH_MAX_LEN);

    /* The environment as one "K=V,K=V" list for the log, and the backend the session asks for. */
    char environment[8192] = "";
    char session_backend[64] = "";
    jsize count = envKeys == NULL ? 0 : (*env)->GetArrayLength(env, envKeys);
    for (jsize i = 0; i < count; i++) {
        char key[256], value[PATH_MAX_LEN];
        copy_string(env, (jstring) (*env)->GetObjectArrayElement(env, envKeys, i), key, sizeof key);
        copy_string(env, (jstring) (*env)->GetObjectArrayElement(env, envVals, i), value, sizeof value);
        size_t used = strlen(environment);
        snprintf(environment + used, sizeof environment - used, "%s%s=%s", i == 0 ? "" : ",", key, value);
        if (strcmp(key, "MSAE_GS_BACKEND") == 0) snprintf(session_backend, sizeof session_backend, "%s", value);
    }

    /* A session needs a readable executable and a disc image. */
    jboolean started = access(args[0], R_OK) == 0 && args[1][0] != '\0';
    pthread_mutex_lock(&lock);
    if (started) {
        memcpy(session_args, args, sizeof args);
        snprintf(backend, sizeof backend, "%s", session_backend);
        session_running = 1;
        paused = 0;
    }
    log_call("nativeStartSession elf=%s cd=%s mc=%s music=%s env=%s started=%d",
            args[0], args[1], args[2], args[3], environment, started);
    pthread_mutex_unlock(&lock);
    return started;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsSessionRunning)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean running = session_running;
    log_call("nativeIsSessionRunning running=%d", running);
    pthread_mutex_unlock(&lock);
    return running;
}

JNIEXPORT void JNICALL JNI_FN(nativeRequestStop)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    session_running = 0;
    log_call("nativeRequestStop");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeStopSession)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    session_running = 0;
    backend[0] = '\0';
    log_call("nativeStopSession");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativePause)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    paused = 1;
    log_call("nativePause");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeResume)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    paused = 0;
    log_call("nativeResume");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSurfaceCreated)(JNIEnv *env, jclass cls, jobject surface,
        jint width, jint height) {
    pthread_mutex_lock(&lock);
    surface_width = width;
    surface_height = height;
    log_call("nativeSurfaceCreated width=%d height=%d", width, height);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height) {
    pthread_mutex_lock(&lock);
    surface_width = width;
    surface_height = height;
    log_call("nativeSurfaceChanged width=%d height=%d", width, height);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSurfaceDestroyed)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    surface_width = 0;
    surface_height = 0;
    log_call("nativeSurfaceDestroyed");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetActiveBackendInfo)(JNIEnv *env, jclass cls) {
    char info[128];
    pthread_mutex_lock(&lock);
    if (session_running) {
        snprintf(info, sizeof info, "%s (stand-in runtime%s)", backend[0] ? backend : "default",
                paused ? ", paused" : "");
    } else {
        snprintf(info, sizeof info, "No session running");
    }
    log_call("nativeGetActiveBackendInfo info=%s", info);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jfloat JNICALL JNI_FN(nativeGetFps)(JNIEnv *env, jclass cls) {
    log_call("nativeGetFps fps=0.0");
    return 0.0f;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsAdrenoCustomDriverSupported)(JNIEnv *env, jclass cls) {
    log_call("nativeIsAdrenoCustomDriverSupported supported=0");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(nativeSetGamepadState)(JNIEnv *env, jclass cls, jint port,
        jboolean connected, jint buttonsActiveLow, jint lx, jint ly, jint rx, jint ry,
        jint l2Pressure, jint r2Pressure) {
    pthread_mutex_lock(&lock);
    int *pad = pad_state[port == 0 ? 0 : 1];
    int values[8] = {connected, buttonsActiveLow, lx, ly, rx, ry, l2Pressure, r2Pressure};
    memcpy(pad, values, sizeof values);
    log_call("nativeSetGamepadState port=%d connected=%d buttons=0x%04X lx=%d ly=%d rx=%d ry=%d l2=%d r2=%d",
            port, connected, buttonsActiveLow, lx, ly, rx, ry, l2Pressure, r2Pressure);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetTouchPointer)(JNIEnv *env, jclass cls, jfloat x, jfloat y,
        jboolean down, jboolean clicked) {
    pthread_mutex_lock(&lock);
    touch_x = x;
    touch_y = y;
    touch_down = down;
    log_call("nativeSetTouchPointer x=%.1f y=%.1f down=%d clicked=%d", x, y, down, clicked);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetTouchPadState)(JNIEnv *env, jclass cls, jboolean active,
        jint buttonsActiveLow, jint lx, jint ly, jint rx, jint ry, jint l2Pressure, jint r2Pressure) {
    pthread_mutex_lock(&lock);
    int values[8] = {active, buttonsActiveLow, lx, ly, rx, ry, l2Pressure, r2Pressure};
    memcpy(touch_pad_state, values, sizeof values);
    log_call("nativeSetTouchPadState active=%d buttons=0x%04X lx=%d ly=%d rx=%d ry=%d l2=%d r2=%d",
            active, buttonsActiveLow, lx, ly, rx, ry, l2Pressure, r2Pressure);
    pthread_mutex_unlock(&lock);
}
