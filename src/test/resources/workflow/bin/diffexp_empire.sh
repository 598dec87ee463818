#!/bin/bash
# test stand-in of the EmpiRe differential expression: diffexp.sh -method empire (writes a2a.tsv)
exec "$(dirname "$0")/diffexp.sh" -method empire "$@"
