#!/usr/bin/env bash
# Builds the JNI libraries that arcade.util.solvers binds, into stubs/native/build/ (git-ignored):
#   libMiniSat64.so - MiniSat.java's natives on Debian's minisat (MiniSat 2.2 C++ API), real solving
#   libJYices64.so  - a plain stand-in for Yices.java's natives (no Yices 1 library is served)
# Needs gcc/g++, a JDK (javac, JNI headers) and the minisat package (apt-get install minisat).
# The tests find the libraries with -Djava.library.path=<repo>/stubs/native/build.
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
repo="$(cd "$here/../.." && pwd)"
out="$here/build"
solvers="$repo/001_arcade/src/main/java/arcade/util/solvers"

java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
jni_include=(-I"$java_home/include" -I"$java_home/include/linux")

minisat_lib=""
for candidate in /usr/lib/libminisat.so.2.1.0 /usr/lib/*/libminisat.so.2.1.0 /usr/lib/libminisat.a /usr/lib/*/libminisat.a; do
    if [ -f "$candidate" ]; then
        minisat_lib="$candidate"
        break
    fi
done
if [ -z "$minisat_lib" ] || [ ! -d /usr/include/minisat ]; then
    echo "build.sh: Debian's minisat package is missing (apt-get install minisat)" >&2
    exit 1
fi

mkdir -p "$out/gen" "$out/classes" "$out/shim/arcade/exceptions"

# JNI headers from the Java bindings themselves, so the C signatures cannot drift from them.
# MiniSat.java and Yices.java are compiled alone; only their exception type is shimmed here.
cat > "$out/shim/arcade/exceptions/StaticAnalyzerException.java" <<'JAVA'
package arcade.exceptions;
public class StaticAnalyzerException extends RuntimeException {
    public StaticAnalyzerException(String message) {
        super(message);
    }
}
JAVA
javac -nowarn -h "$out/gen" -d "$out/classes" \
    "$out/shim/arcade/exceptions/StaticAnalyzerException.java" \
    "$solvers/MiniSat.java" "$solvers/Yices.java"

g++ -std=c++11 -O2 -fPIC -shared -Wall -D__STDC_LIMIT_MACROS -D__STDC_FORMAT_MACROS \
    "${jni_include[@]}" -I"$out/gen" -I/usr/include \
    -o "$out/libMiniSat64.so" "$here/minisat_jni.cpp" "$minisat_lib" -Wl,-rpath,/usr/lib

gcc -O2 -fPIC -shared -Wall \
    "${jni_include[@]}" -I"$out/gen" \
    -o "$out/libJYices64.so" "$here/yices_standin.c"

echo "build.sh: built $out/libMiniSat64.so and $out/libJYices64.so"
