#!/bin/bash
# kill script of the LOCAL executor: local_kill.sh <pid>; stops the process with its children and prints true
kill -TERM -- "-$1" 2>/dev/null || kill -TERM "$1" 2>/dev/null
echo true
