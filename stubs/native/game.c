/*
 * Stand-in for the game's native engine (libgame.so), which can't be had here. It draws and downloads
 * nothing: each call says in Logcat (tag "Engine") what it received, start and tryDownloadResources
 * succeed, step counts frames, and HelpshiftManager.nativeInit keeps the manager for the engine's later
 * showSupport and showFAQs calls.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int frames;
static int current_patch, target_patch = 1;
static jobject support_manager;

static void say(JNIEnv *env, const char *format, ...) {
    char text[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jboolean JNICALL Java_com_norvavex_bronline_game_core_JNILib_start(JNIEnv *env, jobject self,
        jint width, jint height, jint density_dpi, jfloat density, jint version_code, jbyteArray nick,
        jbyteArray parameters, jint distribution_type, jint build_type) {
    jsize nick_length = (*env)->GetArrayLength(env, nick), parameters_length = (*env)->GetArrayLength(env, parameters);
    jbyte *nick_bytes = (*env)->GetByteArrayElements(env, nick, NULL);
    jbyte *parameter_bytes = (*env)->GetByteArrayElements(env, parameters, NULL);
    say(env, "start %dx%d dpi=%d density=%.2f version=%d nick=%.*s distribution=%d build=%d parameters=%.*s",
        width, height, density_dpi, density, version_code, (int) nick_length, (const char *) nick_bytes,
        distribution_type, build_type, (int) parameters_length, (const char *) parameter_bytes);
    (*env)->ReleaseByteArrayElements(env, nick, nick_bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, parameters, parameter_bytes, JNI_ABORT);
    frames = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_step(JNIEnv *env, jobject self) {
    say(env, "step %d", ++frames);
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_resize(JNIEnv *env, jobject self, jint width, jint height) {
    say(env, "resize %dx%d", width, height);
}

JNIEXPORT jboolean JNICALL Java_com_norvavex_bronline_game_core_JNILib_tryDownloadResources(JNIEnv *env, jobject self,
        jboolean recovery, jint max_speed, jboolean check_resources, jint download_timeout, jint connection_timeout,
        jboolean cdn_metric, jboolean force_check) {
    say(env, "tryDownloadResources recovery=%d maxSpeed=%d checkResources=%d downloadTimeout=%d connectionTimeout=%d cdnMetric=%d forceCheck=%d",
        recovery, max_speed, check_resources, download_timeout, connection_timeout, cdn_metric, force_check);
    current_patch = target_patch;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_norvavex_bronline_game_core_JNILib_getCurrentPatchVersion(JNIEnv *env, jobject self) {
    return current_patch;
}

JNIEXPORT jint JNICALL Java_com_norvavex_bronline_game_core_JNILib_getTargetPatchVersion(JNIEnv *env, jobject self) {
    return target_patch;
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_launcher_di_HelpshiftManager_nativeInit(JNIEnv *env, jobject self) {
    if (support_manager != NULL) (*env)->DeleteGlobalRef(env, support_manager);
    support_manager = (*env)->NewGlobalRef(env, self);
    say(env, "nativeInit: support manager kept");
}
