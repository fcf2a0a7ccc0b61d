/* Stand-in for the game's native library libsamp.so (not rebuilt here): it implements the eight natives
   of com.aries.core.GTASA by printing what each received on Java's System.out, one line a call, such as
   "setClientIp 127.0.0.1" or "setClientPort 7777"; a byte above 0x7F is printed as \xNN. isAPAKAndLibSame returns false, since there is no
   package to compare. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void sayBytes(JNIEnv *env, const char *name, jbyteArray bytes) {
    char line[512];
    if (bytes == NULL) {
        snprintf(line, sizeof line, "%s null", name);
    } else {
        jsize n = (*env)->GetArrayLength(env, bytes);
        unsigned char value[100];
        int at = snprintf(line, sizeof line, "%s ", name);
        if (n > (jsize) sizeof value) n = sizeof value;
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) value);
        for (jsize i = 0; i < n; i++) {
            at += snprintf(line + at, sizeof line - at, value[i] > 0x7F ? "\\x%02X" : "%c", value[i]);
        }
    }
    say(env, line);
}

static void sayInt(JNIEnv *env, const char *name, jint value) {
    char line[128];
    snprintf(line, sizeof line, "%s %d", name, (int) value);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientIp(JNIEnv *env, jobject self, jbyteArray ip) {
    sayBytes(env, "setClientIp", ip);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientUuid(JNIEnv *env, jobject self, jbyteArray uuid) {
    sayBytes(env, "setClientUuid", uuid);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientPort(JNIEnv *env, jobject self, jint v) {
    sayInt(env, "setClientPort", v);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientLauncherVersion(JNIEnv *env, jobject self, jint v) {
    sayInt(env, "setClientLauncherVersion", v);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientModpackVersion(JNIEnv *env, jobject self, jint v) {
    sayInt(env, "setClientModpackVersion", v);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientMajorVersion(JNIEnv *env, jobject self, jint v) {
    sayInt(env, "setClientMajorVersion", v);
}

JNIEXPORT void JNICALL Java_com_aries_core_GTASA_setClientMinorVersion(JNIEnv *env, jobject self, jint v) {
    sayInt(env, "setClientMinorVersion", v);
}

JNIEXPORT jboolean JNICALL Java_com_aries_core_GTASA_isAPAKAndLibSame(JNIEnv *env, jobject self, jint mode) {
    sayInt(env, "isAPAKAndLibSame", mode);
    return JNI_FALSE;
}
