#!/bin/sh
# Runs one hook once and prints how long it took: measure-command <argument> <hook>
START=$(date +%s%N)
"$2" "$1"
RC=$?
END=$(date +%s%N)
echo "$2: exit code $RC, $(( (END - START) / 1000000 )) ms"
exit $RC
