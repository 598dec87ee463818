#!/bin/bash
# test stand-in of the read counter: owncount.sh -bam bam -o dir writes dir/summary.xml with the number of
# reads and the reads per gene
. "$(dirname "$0")/common.sh"
mkdir -p "${o[o]}" && assign "${o[bam]}" | sort | awk -v bam="${o[bam]}" '{ c[$1]++; n++ }
	END { printf "<summary bam=\"%s\" reads=\"%d\">\n", bam, n; for (g in c) printf "\t<gene id=\"%s\" reads=\"%d\"/>\n", g, c[g]
	print "</summary>" }' >"${o[o]}/summary.xml"
