/*
 * Stand-in for the app's native "module" library: tells Module.load which decoder builds to
 * load. This stand-in is built for the host's CPU, so it never asks for the NEON builds.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_belrebex_android_bluriver_jni_Module_hasNeon(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}
