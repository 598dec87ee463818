# sourced by the test stand-ins of the pipeline programs (the real mappers and counters are not part of
# this project): puts the options (-name value ...) into the array o; G is the small test genome
declare -A o
while [ $# -gt 1 ]; do o[${1#-}]=$2; shift 2; done
G=$(cd "$(dirname "${BASH_SOURCE[0]}")/../../genome" && pwd)
cat_any() { case $1 in *.bz2) bzip2 -dc "$1";; *.gz) gzip -dc "$1";; *) cat "$1";; esac; }
# per read of the bam in a gene: the gene its start lies in, 1 if in an exon of it (else 0), 1 if it lies on
# the gene's strand (else 0)
assign() {
	samtools view "$1" | awk -F'\t' -v gtf="${2:-$G/small.gtf}" 'BEGIN {
		while ((getline l < gtf) > 0) { split(l, f, "\t"); match(f[9], /gene_id "[^"]*"/); id = substr(f[9], RSTART + 9, RLENGTH - 10)
			if (f[3] == "gene") { n++; gc[n] = f[1]; gs[n] = f[4]; ge[n] = f[5]; gi[n] = id; gt[n] = f[7] }
			if (f[3] == "exon") { m++; ec[m] = f[1]; es[m] = f[4]; ee[m] = f[5] } } }
		{ g = ""; x = 0
		for (i = 1; i <= n; i++) if (gc[i] == $3 && $4 >= gs[i] && $4 <= ge[i]) { g = gi[i]; t = gt[i] }
		for (i = 1; i <= m; i++) if (ec[i] == $3 && $4 >= es[i] && $4 <= ee[i]) x = 1
		if (g != "") print g "\t" x "\t" ((int($2 / 16) % 2 ? "-" : "+") == t) }'
}
