/*
 * Stand-in for the device maker's libFTPAndroid, setup part: the natives with which OptionActivity and
 * AlbaOptionActivity fetch the device's setup file (the card's setup/setup.ini), send it back and set the
 * device's clock. The device's clock is the file "clock" on its card (seconds, as the phone sent them);
 * setting it reports 2 (done, the device restarts).
 * A command is carried out by the device between the phone's polls: the next jniGetState runs it and reports.
 * FTP_SETUP_NATIVES(Class) defines the natives of one class, each class keeping its own state.
 */
#ifndef NGUARD_FTP_SETUPINI_H
#define NGUARD_FTP_SETUPINI_H

#include "device.h"
#include <string.h>
#include <pthread.h>

/* state: 0 busy, 1 done, 2 done and reboot, -1 connect, -2 download, -3 upload, -4 set time, -5 file read */
enum { CMD_NONE, CMD_UP, CMD_DOWN, CMD_TIME };

struct setup_link {
	pthread_mutex_t lock;
	int state;
	int cmd;
	long long time;
	char phone[4096];
};

static void setup_init(JNIEnv *env, struct setup_link *l, jstring dir, jstring file)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	pthread_mutex_lock(&l->lock);
	snprintf(l->phone, sizeof l->phone, "%s/%s", d, f);
	if (*d)
		mkdir(d, 0777);
	pthread_mutex_unlock(&l->lock);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	(*env)->ReleaseStringUTFChars(env, file, f);
}

static void setup_down(struct setup_link *l, int down)
{
	char ini[4096];
	int r;
	if (!device_there()) {
		l->state = -1;
		return;
	}
	device_path(ini, sizeof ini, "setup/setup.ini");
	if (down)
		r = copy_file(ini, l->phone);
	else
		r = copy_file(l->phone, ini);
	if (r == 0)
		l->state = 1;
	else if (down)
		l->state = -2;
	else
		l->state = r == -1 ? -5 : -3;
}

static void setup_time(struct setup_link *l, long long t)
{
	char clk[4096];
	FILE *out;
	if (!device_there()) {
		l->state = -1;
		return;
	}
	out = fopen(device_path(clk, sizeof clk, "clock"), "w");
	if (!out || fprintf(out, "%lld\n", (long long) t) < 0 || fclose(out) != 0) {
		l->state = -4;
		return;
	}
	l->state = 2;	/* done: the device restarts with its new clock */
}

/* the phone gives a command: the device is busy with it until the next poll */
static void setup_command(struct setup_link *l, int cmd, long long t)
{
	pthread_mutex_lock(&l->lock);
	l->cmd = cmd;
	l->time = t;
	l->state = 0;
	pthread_mutex_unlock(&l->lock);
}

/* the phone polls: the device carries out the command given and reports how it went */
static int setup_poll(struct setup_link *l)
{
	int state;
	pthread_mutex_lock(&l->lock);
	if (l->cmd == CMD_UP || l->cmd == CMD_DOWN)
		setup_down(l, l->cmd == CMD_DOWN);
	else if (l->cmd == CMD_TIME)
		setup_time(l, l->time);
	l->cmd = CMD_NONE;
	state = l->state;
	pthread_mutex_unlock(&l->lock);
	return state;
}

static void setup_ok(struct setup_link *l)
{
	pthread_mutex_lock(&l->lock);
	l->state = 0;
	pthread_mutex_unlock(&l->lock);
}

#define FTP_SETUP_NATIVES(Class) \
static struct setup_link Class##_link = { PTHREAD_MUTEX_INITIALIZER }; \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniInitFTP(JNIEnv *env, jobject self, jstring dir, jstring file) \
{ setup_init(env, &Class##_link, dir, file); return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniUninitFTP(JNIEnv *env, jobject self) \
{ return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniDownSetupINI(JNIEnv *env, jobject self, jint down) \
{ setup_command(&Class##_link, down ? CMD_DOWN : CMD_UP, 0); return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniGetState(JNIEnv *env, jobject self) \
{ return setup_poll(&Class##_link); } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniStateOK(JNIEnv *env, jobject self) \
{ setup_ok(&Class##_link); return 0; } \
JNIEXPORT jint JNICALL Java_com_tordetec_nguard_##Class##_jniSetTime(JNIEnv *env, jobject self, jlong t) \
{ setup_command(&Class##_link, CMD_TIME, t); return 0; }

#endif
