/* Stand-in for libFTPAndroid's natives of liveviewer.RemoteFormat: the device formats its memory card (empties the
 * card's blackbox/) and changes its access point's password (kept on the card in setup/wifi_password). */
#define _XOPEN_SOURCE 500
#include <ftw.h>
#include <string.h>
#include <sys/stat.h>
#include "device.h"

static int state;	/* 0 busy, 1 done, < 0 failed (see jniGetState in DESIGN.md) */

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_RemoteFormat_jniInitFTP(JNIEnv *env, jobject self)
{
	state = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_RemoteFormat_jniUninitFTP(JNIEnv *env, jobject self)
{
	return 0;
}

static const char *blackbox;

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
	if (strcmp(path, blackbox) == 0)
		return 0;
	return remove(path) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_RemoteFormat_jniFormat(JNIEnv *env, jobject self)
{
	char path[4096];
	blackbox = device_path(path, sizeof path, "blackbox");
	if (nftw(blackbox, remove_entry, 16, FTW_DEPTH | FTW_PHYS) != 0) {
		state = -1;
		return -1;
	}
	state = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_RemoteFormat_jniPassword(JNIEnv *env, jobject self, jstring cur, jstring change)
{
	char path[4096], kept[256] = "";
	const char *c = (*env)->GetStringUTFChars(env, cur, NULL);
	const char *n = (*env)->GetStringUTFChars(env, change, NULL);
	FILE *f = fopen(device_path(path, sizeof path, "setup/wifi_password"), "r");
	if (f) {
		if (!fgets(kept, sizeof kept, f))
			kept[0] = 0;
		kept[strcspn(kept, "\r\n")] = 0;
		fclose(f);
	}
	state = -1;
	if (!f || strcmp(kept, c) == 0) {	/* a card that keeps none takes any current password */
		f = fopen(path, "w");
		if (f) {
			fprintf(f, "%s\n", n);
			fclose(f);
			state = 1;
		}
	}
	(*env)->ReleaseStringUTFChars(env, cur, c);
	(*env)->ReleaseStringUTFChars(env, change, n);
	return state == 1 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_RemoteFormat_jniGetState(JNIEnv *env, jobject self)
{
	return state;
}
