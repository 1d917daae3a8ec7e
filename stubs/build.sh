#!/bin/bash
# Builds stubs/libtaos.so with javac's JDK.
set -e
cd "$(dirname "$0")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" -o libtaos.so taos.c
