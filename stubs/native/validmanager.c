/*
 * Plain stand-in for the game's libvalidmanager, which is not here. PoputarActivity.onCreate
 * loads it and hands it the context; this stand-in keeps nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_gt_poputar_PoputarActivity_nativeSetContext(
        JNIEnv *env, jclass cls, jobject context, jobject assets) {
}
