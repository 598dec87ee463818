# writes the DNase cut-count bigWigs A.bw and B.bw over the small genome (needs Debian's python3-pybigwig):
# /usr/bin/python3 make_bigwigs.py
import pyBigWig
regions = {"chr1": (850, 1250), "chr2": (400, 700)}
peaks = {"A": {"chr1": {1000: 40, 1015: 40, 1100: 35, 1112: 30}},
         "B": {"chr1": {1000: 38, 1015: 42}, "chr2": {500: 45, 518: 40}}}
for name, p in peaks.items():
    bw = pyBigWig.open(name + ".bw", "w")
    bw.addHeader([("chr1", 6000), ("chr2", 4000)])
    for chr, (s, e) in regions.items():
        pos = list(range(s, e))
        bw.addEntries([chr] * len(pos), pos, ends=[x + 1 for x in pos], values=[float(p.get(chr, {}).get(x, 2)) for x in pos])
    bw.close()
