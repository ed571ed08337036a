/* Stand-in for libFTPAndroid's natives of ftpfileview.ThxFTP: opening and closing the link to the device (the FTP
 * transfer itself is done in Java against the device's FTP server). */
#include "device.h"

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_ftpfileview_ThxFTP_jniInitFTP(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_ftpfileview_ThxFTP_jniUninitFTP(JNIEnv *env, jobject self)
{
	return 0;
}
