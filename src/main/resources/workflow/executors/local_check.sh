#!/bin/bash
# check script of the LOCAL executor: local_check.sh <pid>; prints true once the process has ended, else false
s=$(sed 's/.*) //' "/proc/$1/stat" 2>/dev/null | cut -c1)
if [ -n "$s" ] && [ "$s" != Z ]; then echo false; else echo true; fi
