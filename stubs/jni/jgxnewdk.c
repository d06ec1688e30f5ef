/*
 * Stand-in for the game's native engine, libjgxnewdk (the engine is not rebuilt here). It only
 * logs, through android.util.Log under the tag "jgxnewdk", what DuokuPlatform tells it.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "jgxnewdk"), (*env)->NewStringUTF(env, text));
}

static const char *chars(JNIEnv *env, jstring text) {
	return text == NULL ? "" : (*env)->GetStringUTFChars(env, text, NULL);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_setJavaObject(JNIEnv *env, jobject platform) {
	logLine(env, "setJavaObject");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_nativeOnLoginDone(JNIEnv *env, jobject platform, jint status) {
	char line[64];
	snprintf(line, sizeof line, "nativeOnLoginDone %d", (int) status);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_duoku_DuokuPlatform_nativeOnPayDone(JNIEnv *env, jobject platform, jint status, jstring productId, jstring orderId, jstring userData) {
	char line[1024];
	snprintf(line, sizeof line, "nativeOnPayDone %d %s %s %s", (int) status, chars(env, productId), chars(env, orderId), chars(env, userData));
	logLine(env, line);
}
