/* Stand-in for the device maker's libCpuabi: the phone's CPU always has NEON, so libRtspAndroid is loaded. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_RtspLibManager_getCPUType(JNIEnv *env, jobject self)
{
	return 1;
}
