#!/bin/bash
# test stand-in of the strandness check: strandness.sh -bam bam -o file writes pos, neg or unspec, as at
# least 80 % of the reads in genes lie on the gene's strand, on the other one, or neither
. "$(dirname "$0")/common.sh"
assign "${o[bam]}" | awk '{ n++; s += $3 } END { print s >= 0.8 * n ? "pos" : s <= 0.2 * n ? "neg" : "unspec" }' >"${o[o]}"
