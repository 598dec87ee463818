#!/bin/bash
# test stand-in of the fastq conversion: fastqconvert.sh -1 fw [-2 rw] -od dir writes dir/fw.fastq.bz2
# (and rw.fastq.bz2) and the number of reads to dir/num.reads
. "$(dirname "$0")/common.sh"
cat_any "${o[1]}" | bzip2 -c >"${o[od]}/fw.fastq.bz2" || exit 1
[ -z "${o[2]}" ] || cat_any "${o[2]}" | bzip2 -c >"${o[od]}/rw.fastq.bz2" || exit 1
echo $(( $(cat_any "${o[1]}" | wc -l) / 4 )) >"${o[od]}/num.reads"
