#!/bin/bash
# test stand-in of the differential expression tools: diffexp.sh -dirlist list [-stamp file] [-method empire]
# reads exprs.txt, p_data.txt and f_data.txt of each directory of the list (one column, or the absolute path
# as third column) and writes gene<TAB>log2((mean2+1)/(mean1+1)) to limma.out, DESeq.out and edgeR.out
# (a2a.tsv with -method empire); then the stamp file
. "$(dirname "$0")/common.sh"
out="limma.out DESeq.out edgeR.out"; [ "${o[method]}" = empire ] && out=a2a.tsv
while IFS=$'\t' read -r a _ c; do
	d=${c:-$a}
	paste "$d/f_data.txt" "$d/exprs.txt" | awk -F'\t' -v pd="$d/p_data.txt" '
		BEGIN { while ((getline l < pd) > 0) { split(l, f, "\t"); k++; cond[k] = f[2] } }
		{ s0 = s1 = n0 = n1 = 0; for (i = 1; i <= k; i++) if (cond[i]) { s1 += $(i + 2); n1++ } else { s0 += $(i + 2); n0++ }
		printf "%s\t%.3f\n", $1, log((s1 / n1 + 1) / (s0 / n0 + 1)) / log(2) }' >"$d/lfc.$$" || exit 1
	for f in $out; do cp "$d/lfc.$$" "$d/$f"; done; rm "$d/lfc.$$"
done <"${o[dirlist]}"
[ -z "${o[stamp]}" ] || date >"${o[stamp]}"
