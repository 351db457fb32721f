/* The app's native library "system": com.garvaza.myiphide.System. */
#include <jni.h>
#include <stdlib.h>

/* Runs the command line with the shell and waits for it. */
JNIEXPORT void JNICALL Java_com_garvaza_myiphide_System_exec(JNIEnv *env, jclass cls, jstring cmd)
{
	const char *line = (*env)->GetStringUTFChars(env, cmd, NULL);
	system(line);
	(*env)->ReleaseStringUTFChars(env, cmd, line);
}

/* The ABI this library was built for, as Android names it. */
JNIEXPORT jstring JNICALL Java_com_garvaza_myiphide_System_getABI(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
	return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
	return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__x86_64__)
	return (*env)->NewStringUTF(env, "x86_64");
#elif defined(__i386__)
	return (*env)->NewStringUTF(env, "x86");
#else
	return (*env)->NewStringUTF(env, "unknown");
#endif
}
