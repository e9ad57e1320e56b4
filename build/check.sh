#!/usr/bin/env bash
# Developer helper: compiles main sources (aapt, protoc, natives, Kotlin) under a lock so that
# parallel callers don't share target/; prints aapt, gcc and Kotlin errors as path:line:col text.
cd "$(dirname "$0")/.." || exit 1
exec 9>/tmp/transfer-line-build.lock
flock 9
mvn -o -q -B -Dstyle.color=never ${1:-process-sources} 2>&1 |
  grep -E '^\[ERROR\] (file|/)|error|^e: |BUILD FAILURE|Could not' |
  sed -e "s#^\[ERROR\] file://$(pwd)/##" -e "s#$(pwd)/##g"
