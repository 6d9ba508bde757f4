#!/bin/bash
# Builds the native-library stand-ins (stubs/native/<lib>/*.c) into <buildDir>/native/lib<lib>.so, where surefire's
# -Djava.library.path and the start command look for them.
# Usage: build.sh <buildDir> [javaHome]   (javaHome: a JDK with include/jni.h; default $JAVA_HOME, else javac's)
set -e
here="$(cd "$(dirname "$0")" && pwd)"
out="$1/native"
jdk="${2:-$JAVA_HOME}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
$cc -o "$out/libopencv_java3.so" "$here/opencv_java3/opencv_java3.c"
$cc -o "$out/libHvSob.so" "$here/HvSob/hvsob.c"
$cc -o "$out/libHvTracker.so" "$here/HvTracker/hvtracker.c" -L"$out" -lHvSob -Wl,-rpath,'$ORIGIN'
$cc -o "$out/libHvObjDetect.so" "$here/HvObjDetect/hvobjdetect.c"
$cc -o "$out/libHVVideo.so" "$here/HVVideo/hvvideo.c" -lpthread
$cc -o "$out/libHvJni.so" "$here/HvJni/hvjni.c" -lm
$cc -o "$out/libpanorama_stitcher_v1.8.so" "$here/panorama_stitcher_v1.8/stitcher.c"
