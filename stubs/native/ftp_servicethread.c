/*
 * Stand-in for the device maker's libFTPAndroid, natives of emergency.ServiceThread: the device's link and its
 * g-sensor. The device is there while its memory card (NGUARD_DEVICE_DIR) is; the g-sensor reads are the lines
 * "x y z" of the card's gsensor file, one per call, the last line repeating.
 */
#include "device.h"

static int linked;		/* jniInitFTP opened the link */
static int next_line;	/* the gsensor line the next read gives */

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_emergency_ServiceThread_jniInitFTP(JNIEnv *env, jobject self)
{
	linked = 1;
	next_line = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_emergency_ServiceThread_jniUninitFTP(JNIEnv *env, jobject self)
{
	linked = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_emergency_ServiceThread_jniStateOK(JNIEnv *env, jobject self)
{
	if (!linked || !device_there())
		return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_emergency_ServiceThread_jniGetGsensor(JNIEnv *env, jobject self, jintArray sensor)
{
	char path[1024], line[256];
	jint got[3], xyz[3];
	int n = 0, found = 0;
	FILE *f = fopen(device_path(path, sizeof path, "gsensor"), "r");

	if (!f)
		return -1;
	while (n <= next_line && fgets(line, sizeof line, f)) {
		if (sscanf(line, "%d %d %d", &got[0], &got[1], &got[2]) != 3)
			continue;
		xyz[0] = got[0]; xyz[1] = got[1]; xyz[2] = got[2];
		found = 1;
		n++;
	}
	fclose(f);
	if (!found)
		return -1;
	if (n > next_line)
		next_line++;
	(*env)->SetIntArrayRegion(env, sensor, 0, 3, xyz);
	return 0;
}
