/*
 * Stand-in for the dash camera (the device) behind the maker's JNI libraries: the device's memory card
 * is the folder named by the environment variable NGUARD_DEVICE_DIR.
 */
#ifndef NGUARD_DEVICE_H
#define NGUARD_DEVICE_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* the path of a file on the device's memory card, e.g. device_path(buf, sizeof buf, "setup/setup.ini") */
static inline const char *device_path(char *buf, size_t size, const char *name)
{
	const char *dir = getenv("NGUARD_DEVICE_DIR");
	snprintf(buf, size, "%s/%s", dir ? dir : ".", name);
	return buf;
}

#endif
