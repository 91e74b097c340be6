/*
 * Native methods of com.renvolin.osmetrics.SysUtil: the process id and a monotonic clock in
 * milliseconds. Built as libSysUtil.so, loaded by System.loadLibrary("SysUtil").
 */
#include <jni.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_renvolin_osmetrics_SysUtil_getPid(JNIEnv *env, jclass cls)
{
	return (jint) getpid();
}

JNIEXPORT jlong JNICALL Java_com_renvolin_osmetrics_SysUtil_getElapsedTime(JNIEnv *env, jclass cls)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}
