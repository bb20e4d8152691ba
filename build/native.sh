#!/usr/bin/env bash
# Builds the native library akuaf (the KeyStore authenticator kernel of KSAuthenticatorKernel) with
# the machine's gcc for the host architecture; pom.xml runs it and the tests load it from
# target/native through java.library.path.
# Usage: native.sh BASEDIR
set -euo pipefail
base=$1
if [ ! -f "${JAVA_HOME:-}/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  "$base"/src/main/c/akuaf/*.c -o "$base/target/native/libakuaf.so"
