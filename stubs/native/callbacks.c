/*
 * Plain stand-in for the game's native side: every native method that is a callback into the
 * game reports through UnityPlayer.UnitySendMessage with the Java class's simple name, the
 * method's name and its arguments as text, so a run prints it and a test can see it.
 */
#include <jni.h>
#include <stdio.h>
#include "unity.h"

void unity_send(JNIEnv *env, const char *object, const char *method, const char *message) {
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring o = (*env)->NewStringUTF(env, object);
    jstring m = (*env)->NewStringUTF(env, method);
    jstring t = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, player, send, o, m, t);
    (*env)->DeleteLocalRef(env, o);
    (*env)->DeleteLocalRef(env, m);
    (*env)->DeleteLocalRef(env, t);
    (*env)->DeleteLocalRef(env, player);
}

void float_text(JNIEnv *env, float value, char *out, size_t size) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(F)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, value);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, string);
}

static void send_int(JNIEnv *env, const char *object, const char *method, long long value) {
    char text[32];
    snprintf(text, sizeof text, "%lld", value);
    unity_send(env, object, method, text);
}

static void send_string(JNIEnv *env, const char *object, const char *method, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    unity_send(env, object, method, chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

#define BOOL_TEXT(b) ((b) ? "true" : "false")

/* PoputarActivity */
JNIEXPORT void JNICALL Java_com_gt_poputar_PoputarActivity_payresult(JNIEnv *env, jclass c, jint type) {
    send_int(env, "PoputarActivity", "payresult", type);
}

/* BLEHelper */
JNIEXPORT void JNICALL Java_com_gt_poputar_helper_BLEHelper_stateCallBack(JNIEnv *env, jclass c, jint state) {
    send_int(env, "BLEHelper", "stateCallBack", state);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_helper_BLEHelper_connectCallBack(JNIEnv *env, jclass c, jboolean connected) {
    unity_send(env, "BLEHelper", "connectCallBack", BOOL_TEXT(connected));
}

JNIEXPORT void JNICALL Java_com_gt_poputar_helper_BLEHelper_electricityCallBack(JNIEnv *env, jclass c, jfloat value) {
    char text[32];
    float_text(env, value, text, sizeof text);
    unity_send(env, "BLEHelper", "electricityCallBack", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_helper_BLEHelper_bleInfoCallBack(JNIEnv *env, jclass c, jstring json) {
    send_string(env, "BLEHelper", "bleInfoCallBack", json);
}

/* Mp3Decoder */
JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_notifyPCMPlayPercent(JNIEnv *env, jclass c, jint percent) {
    send_int(env, "Mp3Decoder", "notifyPCMPlayPercent", percent);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_mixEvent(JNIEnv *env, jclass c, jint event) {
    send_int(env, "Mp3Decoder", "mixEvent", event);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_Mp3Decoder_notifyHeadSetConnected(JNIEnv *env, jclass c, jboolean on) {
    unity_send(env, "Mp3Decoder", "notifyHeadSetConnected", BOOL_TEXT(on));
}

/* AudioRecordHelper */
JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_notifyHeadSet(JNIEnv *env, jclass c, jboolean plugin) {
    unity_send(env, "AudioRecordHelper", "notifyHeadSet", BOOL_TEXT(plugin));
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_notifyStart(JNIEnv *env, jclass c) {
    unity_send(env, "AudioRecordHelper", "notifyStart", "");
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_notifyStop(JNIEnv *env, jclass c) {
    unity_send(env, "AudioRecordHelper", "notifyStop", "");
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_notifyRecPlay(JNIEnv *env, jclass c, jint current, jint bgm) {
    char text[48];
    snprintf(text, sizeof text, "%d %d", current, bgm);
    unity_send(env, "AudioRecordHelper", "notifyRecPlay", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_notifyMgrFirstRun(JNIEnv *env, jclass c, jint status) {
    send_int(env, "AudioRecordHelper", "notifyMgrFirstRun", status);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_exoCallBack(JNIEnv *env, jclass c, jint offset) {
    send_int(env, "AudioRecordHelper", "exoCallBack", offset);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_exoOffsetGot(JNIEnv *env, jclass c, jlong offset) {
    send_int(env, "AudioRecordHelper", "exoOffsetGot", offset);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_delayDone(JNIEnv *env, jclass c, jint start, jint delay) {
    char text[48];
    snprintf(text, sizeof text, "%d %d", start, delay);
    unity_send(env, "AudioRecordHelper", "delayDone", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_delaytimecall(JNIEnv *env, jclass c, jint start, jint length, jint playtime) {
    char text[64];
    snprintf(text, sizeof text, "%d %d %d", start, length, playtime);
    unity_send(env, "AudioRecordHelper", "delaytimecall", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_getPcmIndex(JNIEnv *env, jclass c, jfloat index) {
    char text[32];
    float_text(env, index, text, sizeof text);
    unity_send(env, "AudioRecordHelper", "getPcmIndex", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_recordAECHeader(JNIEnv *env, jclass c, jshortArray buffer, jint length) {
    char text[48];
    snprintf(text, sizeof text, "short[%d] %d", buffer ? (*env)->GetArrayLength(env, buffer) : 0, length);
    unity_send(env, "AudioRecordHelper", "recordAECHeader", text);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_checkKeepingData(JNIEnv *env, jclass c) {
    unity_send(env, "AudioRecordHelper", "checkKeepingData", "");
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_closeKeepingData(JNIEnv *env, jclass c) {
    unity_send(env, "AudioRecordHelper", "closeKeepingData", "");
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_setMicTestOut(JNIEnv *env, jclass c, jstring path) {
    send_string(env, "AudioRecordHelper", "setMicTestOut", path);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_setRefTestOut(JNIEnv *env, jclass c, jstring path) {
    send_string(env, "AudioRecordHelper", "setRefTestOut", path);
}

JNIEXPORT void JNICALL Java_com_gt_poputar_AudioRecordHelper_setpParameter(JNIEnv *env, jclass c, jint width, jint shift, jboolean bypass) {
    char text[64];
    snprintf(text, sizeof text, "%d %d %s", width, shift, BOOL_TEXT(bypass));
    unity_send(env, "AudioRecordHelper", "setpParameter", text);
}
