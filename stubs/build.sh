#!/bin/bash
# Builds stubs/libtaos.so with the JDK that javac belongs to.
set -e
cd "$(dirname "$0")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o libtaos.so taos.c
