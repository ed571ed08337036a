#!/usr/bin/env bash
# Builds the stand-ins for the device maker's JNI libraries into $1 (JDK at $2):
# libCpuabi from cpuabi*.c, libFTPAndroid from ftp*.c, libRtspAndroid from rtsp*.c.
set -e
out=$1; jdk=$2; here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
inc="-I$jdk/include -I$jdk/include/linux -I$here"
for lib in Cpuabi:cpuabi FTPAndroid:ftp RtspAndroid:rtsp; do
	name=${lib%%:*}; prefix=${lib##*:}
	gcc -shared -fPIC -O1 -Wall $inc -o "$out/lib$name.so" "$here"/$prefix*.c -lpthread
done
