#!/usr/bin/env bash
# Developer helper: runs the given surefire test pattern (e.g. 'FeedbackTest' or 'com.x.**') under
# the same lock as check.sh; the log goes to target/test-<pattern>.log, the summary to stdout.
cd "$(dirname "$0")/.." || exit 1
exec 9>/tmp/transfer-line-build.lock
flock 9
log=/tmp/test-$(echo "$1" | tr -c 'A-Za-z0-9' '_').log
mvn -o -B test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false > "$log" 2>&1
grep -E 'Tests run:|FAIL|ERROR|^e: ' "$log" | head -60
echo "full log: $log"
