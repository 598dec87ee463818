#!/bin/bash
# overview script of the SUNGRID executor (SGEManager.loadInfos): sge_overview.sh <file>
# writes the queue listing of this user (qstat's fixed-width table) to the file
qstat -u "$(id -un)" >"$1"
