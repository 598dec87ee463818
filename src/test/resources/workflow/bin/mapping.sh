#!/bin/bash
# test stand-in of a read mapper: places each read of -1 at the place its name gives (id:chr:pos:strand)
# and writes the sorted and indexed bam -o (other options are taken and ignored)
. "$(dirname "$0")/common.sh"
{ awk '/^>/ { if (n) printf "@SQ\tSN:%s\tLN:%d\n", n, l; n = substr($1, 2); l = 0; next } { l += length($0) }
	END { printf "@SQ\tSN:%s\tLN:%d\n", n, l }' "$G/small.fa"
  cat_any "${o[1]}" | awk -v OFS='\t' 'NR % 4 == 1 { split(substr($1, 2), f, ":") } NR % 4 == 2 { s = $1 }
	NR % 4 == 0 { print f[1], f[4] == "-" ? 16 : 0, f[2], f[3], 60, length(s) "M", "*", 0, 0, s, $1 }'
} | samtools sort -o "${o[o]}" - 2>/dev/null && samtools index "${o[o]}"
