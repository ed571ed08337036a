/* Stand-in for libFTPAndroid's natives of firmwareupgrade.FirmwareUpgradeActivity: the device takes the firmware file
 * named by jniInitFTP(dir, file) from the phone and stores it at the root of its memory card. */
#include <string.h>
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
	char path[4096], buf[65536];
	size_t n;
	FILE *in = fopen(firmware, "rb"), *out;
	if (!in) {
		state = -5;
		return -1;
	}
	out = fopen(device_path(path, sizeof path, name), "wb");
	if (!out) {
		fclose(in);
		state = -3;
		return -1;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		fwrite(buf, 1, n, out);
	fclose(in);
	state = fclose(out) == 0 ? 1 : -3;
	return 0;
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
