#!/bin/bash
# submit script of the LOCAL executor (LocalProcessManager): local_submit.sh <stdout file> <stderr file> <command...>
# starts the command in the background in its own session and prints its pid as the last line
out=$1 err=$2
shift 2
nohup setsid "$@" >"$out" 2>"$err" </dev/null &
echo $!
