/* Stand-in for the device maker's libRtspAndroid (the device's video decoder). */
#include "device.h"

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_RtspLibManager_InitDecoder(JNIEnv *env, jobject self)
{
	return 0;
}
