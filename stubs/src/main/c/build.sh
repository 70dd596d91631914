#!/bin/sh
# Builds the native stand-ins (libgamehost, libvkcheck, libmobileglues) for this machine.
# Usage: build.sh <java.home> <output dir>
set -e
java_home=$1
out=$2
src=$(dirname "$0")
mkdir -p "$out"
jni="-I$java_home/include -I$java_home/include/linux"
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libgamehost.so" "$src/gamehost.c"
gcc -shared -fPIC -O2 -Wall $jni -o "$out/libvkcheck.so" "$src/vkcheck.c"
gcc -shared -fPIC -O2 -Wall -o "$out/libmobileglues.so" "$src/mobileglues.c" \
    -Wl,--no-as-needed -lGL -ldl
