#!/bin/bash
# test stand-in of the SRA dump: fastqprepare.sh dir/RUN.sra takes the run file (here a plain fastq) and
# writes dir/fw.fastq.bz2
d=$(dirname "$1")
cp "$1" "$d/fw.fastq" && bzip2 -f "$d/fw.fastq"
