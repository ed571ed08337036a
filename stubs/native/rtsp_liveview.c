/*
 * Stand-in for the device maker's libRtspAndroid behind the live viewer (MySurfaceView, ChannelSelect,
 * ImageCapture): the device's cameras and its clock. Each camera 0..3 gives RGB565 frames drawn from the camera
 * number and a frame counter (a bar that moves from one frame to the next); other cameras have no picture.
 * Camera 3 is as wide as cameras 1 and 2 but less high.
 * The device clock is the file "clock" on the device's card (seconds when it was set, as ftp_setupini.h keeps it)
 * and runs on from the file's time; without the file it is the phone's clock. ChannelSelect.setPlayBackTime sets it.
 */
#include "device.h"
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#define CAMERAS 4

static const int cam_width[CAMERAS] = { 640, 320, 320, 320 };
static const int cam_height[CAMERAS] = { 360, 240, 240, 180 };
static unsigned int frame_count[CAMERAS];

static int has_camera(int cam)
{
	return cam >= 0 && cam < CAMERAS;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_MySurfaceView_msleep(JNIEnv *env, jobject self, jint ms)
{
	usleep(ms * 1000);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_MySurfaceView_GetImage(JNIEnv *env, jobject self,
	jint cam, jbyteArray buf)
{
	if (!has_camera(cam) || buf == NULL)
		return -1;
	int w = cam_width[cam], h = cam_height[cam], size = w * h * 2;
	if ((*env)->GetArrayLength(env, buf) < size)
		return -1;
	jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
	if (p == NULL)
		return -1;
	unsigned int n = frame_count[cam]++;
	int bar = (n * 8) % w;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			unsigned int r, g, b;
			if (x >= bar && x < bar + 16) {
				r = 31; g = 63; b = 31;		/* the moving bar */
			} else {
				r = (cam * 8 + x * 31 / w) & 31;
				g = (y * 63 / h) & 63;
				b = (cam * 10 + n) & 31;
			}
			unsigned int px = (r << 11) | (g << 5) | b;
			p[(y * w + x) * 2] = px & 0xff;		/* little endian, as Bitmap.copyPixelsFromBuffer reads it */
			p[(y * w + x) * 2 + 1] = px >> 8;
		}
	}
	(*env)->ReleaseByteArrayElements(env, buf, p, 0);
	return size;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_MySurfaceView_getChannelNumber(JNIEnv *env, jobject self,
	jint cam)
{
	return cam;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_MySurfaceView_getWidth(JNIEnv *env, jobject self, jint cam)
{
	return has_camera(cam) ? cam_width[cam] : 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_MySurfaceView_getHeight(JNIEnv *env, jobject self, jint cam)
{
	return has_camera(cam) ? cam_height[cam] : 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_ChannelSelect_InitDecoder(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_ChannelSelect_setPlayBackTime(JNIEnv *env, jobject self,
	jlong sec)
{
	char path[4096];
	FILE *out = fopen(device_path(path, sizeof path, "clock"), "w");
	if (!out)
		return -1;
	fprintf(out, "%lld\n", (long long) sec);
	return fclose(out) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tordetec_nguard_liveviewer_ImageCapture_getDvrSeconds(JNIEnv *env, jobject self)
{
	char path[4096];
	long long set;
	struct stat st;
	time_t now = time(NULL);
	FILE *in = fopen(device_path(path, sizeof path, "clock"), "r");
	if (!in)
		return (jint) now;
	int ok = fscanf(in, "%lld", &set) == 1 && fstat(fileno(in), &st) == 0;
	fclose(in);
	return (jint) (ok ? set + (now - st.st_mtime) : now);
}
