/*
 * common.c - stand-in for the "common" part of the app's native video engine.
 *
 * The real engine (hardware decoder into a GL surface, frame source, encoder) cannot run on
 * these build/test machines. This library only answers the small helper calls of RedubLib:
 * whether it was built for NEON, and two hooks that have nothing to do here.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_rensazo_redub_RedubLib_isNeon(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
#ifdef __ARM_NEON
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}

/* Frame-available events would wake the native decoder; the stand-in has none. */
JNIEXPORT void JNICALL
Java_com_rensazo_redub_RedubLib_surfaceTextureFrameAvailable(JNIEnv *env, jclass cls,
		jlong listener)
{
	(void)env; (void)cls; (void)listener;
}

/* Profiling switch; nothing is profiled in the stand-in. */
JNIEXPORT void JNICALL
Java_com_rensazo_redub_RedubLib_toggleProf(JNIEnv *env, jclass cls, jboolean on)
{
	(void)env; (void)cls; (void)on;
}
