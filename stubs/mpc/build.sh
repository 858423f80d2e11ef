#!/bin/sh
# Builds the stand-ins for the native libraries mpcv6 and mpcv6lite (com.cyderia.mpc.MpClnt and
# MpClntLite) from mpcstub.c with gcc, for the machine's own architecture.
# Usage: build.sh <outdir>   -> <outdir>/libmpcv6.so and <outdir>/libmpcv6lite.so
# JAVA_HOME is taken from the environment, else from the javac on the PATH.
set -e
if [ -z "$1" ]; then
	echo "usage: $0 <outdir>" >&2
	exit 2
fi
OUT=$1
SRC=$(cd "$(dirname "$0")" && pwd)/mpcstub.c
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVAC=$(command -v javac) || { echo "build.sh: javac not found and JAVA_HOME unset" >&2; exit 1; }
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	echo "build.sh: no jni.h under $JAVA_HOME/include" >&2
	exit 1
fi
mkdir -p "$OUT"
CFLAGS="-shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc $CFLAGS -o "$OUT/libmpcv6.so" "$SRC" -lm -lpthread
gcc $CFLAGS -DMPC_LITE -o "$OUT/libmpcv6lite.so" "$SRC" -lm -lpthread
