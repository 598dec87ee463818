#!/bin/bash
# test stand-in of the downsampling: downsample.sh -samples table -o dir [-basedir d] counts the reads per
# gene of each bam of the table (columns name, path; a relative path is below -basedir) into dir/GENE.tsv
# (reads, fragments and counts scaled to the smallest library: <name>.reads .frags .ds; last line TOTAL)
# and the exonic ones into dir/TRANSCRIPTOME.tsv
. "$(dirname "$0")/common.sh"
mkdir -p "${o[o]}" || exit 1
tail -n +2 "${o[samples]}" | while IFS=$'\t' read -r name path _; do
	[[ $path = /* ]] || path=${o[basedir]}/$path
	assign "$path" | awk -v s="$name" '{ print s "\t" $1 "\t" $2 }'
done | awk -F'\t' -v od="${o[o]}" -v gtf="$G/small.gtf" '
	{ if (!($1 in seen)) { seen[$1] = 1; s[++ns] = $1 } r[$1, $2]++; t[$1]++; if ($3) x[$1, $2]++ }
	END { while ((getline l < gtf) > 0) { split(l, f, "\t"); if (f[3] != "gene") continue
			match(f[9], /gene_id "[^"]*"/); g[++ng] = substr(f[9], RSTART + 9, RLENGTH - 10)
			match(f[9], /gene_name "[^"]*"/); sym[ng] = substr(f[9], RSTART + 11, RLENGTH - 12); len[ng] = f[5] - f[4] + 1 }
		min = -1; for (i = 1; i <= ns; i++) if (min < 0 || t[s[i]] < min) min = t[s[i]]
		h = "geneid\tsymbol\ttype\tcovered_or_annotated_length"; ht = "geneid"
		for (i = 1; i <= ns; i++) { h = h "\t" s[i] ".reads\t" s[i] ".frags\t" s[i] ".ds"; ht = ht "\t" s[i] ".reads\t" s[i] ".frags\t" s[i] ".ds" }
		print h > od "/GENE.tsv"; print ht > od "/TRANSCRIPTOME.tsv"
		for (j = 1; j <= ng; j++) { l = g[j] "\t" sym[j] "\tprotein_coding\t" len[j]; lt = g[j]
			for (i = 1; i <= ns; i++) { c = r[s[i], g[j]] + 0; e = x[s[i], g[j]] + 0; d = int(c * min / t[s[i]] + 0.5)
				l = l "\t" c "\t" c "\t" d; lt = lt "\t" e "\t" e "\t" int(e * min / t[s[i]] + 0.5) }
			print l > od "/GENE.tsv"; print lt > od "/TRANSCRIPTOME.tsv" }
		l = "TOTAL\t\t\t0"; for (i = 1; i <= ns; i++) l = l "\t" t[s[i]] "\t" t[s[i]] "\t" min; print l > od "/GENE.tsv" }'
