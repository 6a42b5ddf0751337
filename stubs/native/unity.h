/*
 * Part of the plain stand-in for the game's native side: how the stand-in reports to the game.
 */
#ifndef UNITY_H
#define UNITY_H
#include <jni.h>

/* Calls UnityPlayer.UnitySendMessage(object, method, message), so a run prints it. */
void unity_send(JNIEnv *env, const char *object, const char *method, const char *message);

/* Java's text for a float (300.0, 0.25), as Unity would receive it. */
void float_text(JNIEnv *env, float value, char *out, size_t size);

#endif
