#!/usr/bin/env bash
# Builds the stand-in for the native trace library (hntr2si64j.c) and
# installs it at the path that HntrJniNativeLibraryLoader loads.
set -e
cd "$(dirname "$0")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p /opt/hitachi/common/lib
gcc -shared -fPIC -Wall -I"$jdk/include" -I"$jdk/include/linux" \
	-o /opt/hitachi/common/lib/libhntr2si64j.so hntr2si64j.c
