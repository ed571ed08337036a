/* Stand-in for libFTPAndroid's natives of firmwareupgrade.FirmwareUpgradeActivity: the device takes the firmware file
 * named by jniInitFTP(dir, file) from the phone and stores it at the root of its memory card. */
#include "device.h"

static char firmware[4096], name[1024];
static int state;	/* 0 busy, 1 done, -3 upload failed, -5 file read failed */

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_firmwareupgrade_FirmwareUpgradeActivity_jniInitFTP(JNIEnv *env, jobject self, jstring dir, jstring file)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	snprintf(firmware, sizeof firmware, "%s/%s", d, f);
	snprintf(name, sizeof name, "%s", f);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	(*env)->ReleaseStringUTFChars(env, file, f);
	state = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_firmwareupgrade_FirmwareUpgradeActivity_jniUninitFTP(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_firmwareupgrade_FirmwareUpgradeActivity_jniUploadFirmware(JNIEnv *env, jobject self)
{
	char path[4096];
	int r = copy_file(firmware, device_path(path, sizeof path, name));
	state = r == 0 ? 1 : r == -1 ? -5 : -3;
	return r == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_firmwareupgrade_FirmwareUpgradeActivity_jniGetState(JNIEnv *env, jobject self)
{
	return state;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_firmwareupgrade_FirmwareUpgradeActivity_jniStateOK(JNIEnv *env, jobject self)
{
	state = 0;
	return 0;
}
