/*
 * Stand-in for the dash camera (the device) behind the maker's JNI libraries: the device's memory card
 * is the folder named by the environment variable NGUARD_DEVICE_DIR.
 */
#ifndef NGUARD_DEVICE_H
#define NGUARD_DEVICE_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

/* the path of a file on the device's memory card, e.g. device_path(buf, sizeof buf, "setup/setup.ini") */
static inline const char *device_path(char *buf, size_t size, const char *name)
{
	const char *dir = getenv("NGUARD_DEVICE_DIR");
	snprintf(buf, size, "%s/%s", dir ? dir : ".", name);
	return buf;
}

/* copies from -> to; -1 when from cannot be read, -2 when to cannot be written */
static inline int copy_file(const char *from, const char *to)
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

static inline int device_there(void)
{
	char dir[4096];
	struct stat st;
	return stat(device_path(dir, sizeof dir, ""), &st) == 0 && S_ISDIR(st.st_mode);
}

#endif
