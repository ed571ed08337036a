/*
 * Stand-in for the device maker's libFTPAndroid, setup part: the natives with which OptionActivity and
 * AlbaOptionActivity fetch the device's setup file (the card's setup/setup.ini), send it back and set the
 * device's clock. The device's clock is the file "clock" on its card (seconds, as the phone sent them).
 * FTP_SETUP_NATIVES(Class) defines the natives of one class, each class keeping its own state.
 */
#ifndef NGUARD_FTP_SETUPINI_H
#define NGUARD_FTP_SETUPINI_H

#include "device.h"
#include <string.h>
#include <sys/stat.h>

/* state: 0 busy, 1 done, 2 done and reboot, -1 connect, -2 download, -3 upload, -4 set time, -5 file read */
struct setup_link {
	volatile int state;
	char phone[4096];
};

/* copies from -> to; -1 when from cannot be read, -2 when to cannot be written */
static int setup_copy(const char *from, const char *to)
{
	char buf[8192];
	size_t n;
	int ret = 0;
	FILE *in = fopen(from, "rb"), *out;
	if (!in)
		return -1;
	out = fopen(to, "wb");
	if (!out) {
		fclose(in);
		return -2;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0)
		if (fwrite(buf, 1, n, out) != n)
			ret = -2;
	fclose(in);
	if (fclose(out) != 0)
		ret = -2;
	return ret;
}

static int device_there(void)
{
	char dir[4096];
	struct stat st;
	return stat(device_path(dir, sizeof dir, ""), &st) == 0 && S_ISDIR(st.st_mode);
}

static void setup_init(JNIEnv *env, struct setup_link *l, jstring dir, jstring file)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	snprintf(l->phone, sizeof l->phone, "%s/%s", d, f);
	if (*d)
		mkdir(d, 0777);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	(*env)->ReleaseStringUTFChars(env, file, f);
}

static void setup_down(struct setup_link *l, int down)
{
	char ini[4096];
	int r;
	l->state = 0;
	if (!device_there()) {
		l->state = -1;
		return;
	}
	device_path(ini, sizeof ini, "setup/setup.ini");
	if (down)
		r = setup_copy(ini, l->phone);
	else
		r = setup_copy(l->phone, ini);
	if (r == 0)
		l->state = 1;
	else if (down)
		l->state = -2;
	else
		l->state = r == -1 ? -5 : -3;
}

static void setup_time(struct setup_link *l, jlong t)
{
	char clk[4096];
	FILE *out;
	l->state = 0;
	if (!device_there()) {
		l->state = -1;
		return;
	}
	out = fopen(device_path(clk, sizeof clk, "clock"), "w");
	if (!out || fprintf(out, "%lld\n", (long long) t) < 0 || fclose(out) != 0) {
		l->state = -4;
		return;
	}
	l->state = 1;
}

#define FTP_SETUP_NATIVES(Class) \
static struct setup_link Class##_link; \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniInitFTP(JNIEnv *env, jobject self, jstring dir, jstring file) \
{ setup_init(env, &Class##_link, dir, file); return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniUninitFTP(JNIEnv *env, jobject self) \
{ return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniDownSetupINI(JNIEnv *env, jobject self, jint down) \
{ setup_down(&Class##_link, down); return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniGetState(JNIEnv *env, jobject self) \
{ return Class##_link.state; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniStateOK(JNIEnv *env, jobject self) \
{ Class##_link.state = 0; return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniSetTime(JNIEnv *env, jobject self, jlong t) \
{ setup_time(&Class##_link, t); return 0; }

#endif
