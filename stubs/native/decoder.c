/*
 * Stand-in for the native video decoder and renderer behind BRDecode (library "decoder").
 * It decodes nothing: init/destroy keep the channel count, decode accepts a non-empty frame for
 * a channel in range, and draw draws nothing (a GL renderer is not rebuilt here).
 */
#include <jni.h>

static int channel_count = 0;

JNIEXPORT jboolean JNICALL Java_com_belrebex_android_bluriver_jni_BRDecode_init(JNIEnv *env, jclass cls, jint count, jint flag)
{
	channel_count = count;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrebex_android_bluriver_jni_BRDecode_destroy(JNIEnv *env, jclass cls)
{
	channel_count = 0;
	return JNI_TRUE;
}

/* The callers pass the channel first, then the key-frame flag, the size, the data and its length. */
JNIEXPORT jboolean JNICALL Java_com_belrebex_android_bluriver_jni_BRDecode_decode(JNIEnv *env, jclass cls,
		jint channel, jint keyFrame, jint width, jint height, jbyteArray buffer, jint size,
		jint outWidth, jint outHeight, jint codec)
{
	if (channel < 0 || channel >= channel_count || buffer == NULL || size <= 0)
		return JNI_FALSE;
	return size <= (*env)->GetArrayLength(env, buffer) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belrebex_android_bluriver_jni_BRDecode_draw(JNIEnv *env, jclass cls, jint channel)
{
}
