/*
 * Converts between gene-relative positions and a condensed index space that keeps only the
 * positions covered by the gene's merged transcript. It uses that space to accumulate read
 * coverage. The constructor fills two inverse lookup arrays, gene2merged and cov2gene, walking the
 * merged regions in order. Coverage is built in three steps: initCoverageMap allocates one counter
 * per covered position, the update methods write start and end marks for each read pair's gene
 * regions, and summarize turns those marks into per-position depth, which getCov reads back by
 * gene position.
 */
package genome.reads;

import genome.Gene;
import genome.Transcript;

import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

public class CondensedTrMapping {
    Gene g;
    int[] gene2merged; // -1 = not ok, all other coordinates relative to the start of the gene
    /**
     * Inverse of gene2merged: entry k is the gene position of the k-th covered position, so
     * cov2gene[gene2merged[y]] == y for every covered y.
     */
    int[] cov2gene;
    RegionVector rv; // merged gene coordinates
    int covlength;

    public CondensedTrMapping(Gene g) {
        this.g = g;
        RegionVector rv = g.getMergedTranscript(false);
        int covlength = rv.getCoveredLength();
        gene2merged = new int[g.length + 1];
        // Every slot starts at -1, so positions outside all merged regions read as not covered;
        // e.g. regions [0,3) and [5,7) give gene2merged 0,1,2,-1,-1,3,4 and cov2gene 0,1,2,5,6.
        int i = 0;
        while (i < gene2merged.length) gene2merged[i++] = -1;
        cov2gene = new int[covlength];
        int offset = 0;
        for (Region1D r : rv.getRegions()) {
            for (int y = r.getX1(); y < r.getX2(); y++) {
                cov2gene[offset] = y;
                gene2merged[y] = offset;
                offset++;
            }
        }
    }

    public int getConsPos(int gene_pos) {
        return gene2merged[gene_pos];
    }

    /**
     * Scans from gene_pos upward (after) or downward until a covered position is found and returns
     * its condensed index, or -1 if the scan runs off the array; with the example above,
     * getFirstConPos(3, true) gives 3 and getFirstConPos(4, false) gives 2.
     */
    public int getFirstConPos(int gene_pos, boolean after) {
        int step = after ? 1 : -1;
        int halt = after ? gene2merged.length : -1;
        for (int i = gene_pos; i != halt; i += step) {
            if (gene2merged[i] >= 0) return gene2merged[i];
        }
        return -1;
    }

    public int getGenePos(int compressed_pos) {
        return cov2gene[compressed_pos];
    }

    public static RegionVector toRV(SAMRecord open, SAMRecord mate) {
        return RegionVector.merge(toRV(open), toRV(mate));
    }

    /**
     * Each aligned block becomes one region [reference start, start + length), so reference
     * stretches between blocks are left out.
     */
    public static RegionVector toRV(SAMRecord sr) {
        RegionVector rv = new RegionVector();
        for (AlignmentBlock ab : sr.getAlignmentBlocks()) {
            int s = ab.getReferenceStart();
            rv.addRegion(s, s + ab.getLength());
        }
        return rv;
    }

    /**
     * Returns 0 for uncovered positions; src must be indexed in condensed coordinates, as produced
     * by initCoverageMap and summarize.
     */
    public int getCov(int[] src, int gpos) {
        int p = gene2merged[gpos];
        if (p < 0) return 0;
        return src[p];
    }

    public double getCov(double[] src, int gpos) {
        int p = gene2merged[gpos];
        if (p < 0) return 0d;
        return src[p];
    }

    public int[] initCoverageMap() {
        return new int[cov2gene.length];
    }

    public RegionVector getMerged(Transcript t, SAMRecord fw_sr, SAMRecord rw_sr, int min_insert, int max_insert) {
        RegionVector fwrv = CondensedTrMapping.toRV(fw_sr);
        RegionVector rwrv = CondensedTrMapping.toRV(rw_sr);
        RegionVector merged = RegionVector.merge(fwrv, rwrv);
        // The pair is rejected with null when the merged length lies outside [min_insert,
        // max_insert], bounds included.
        if (merged.getLength() < min_insert || merged.getLength() > max_insert) return null;
        return merged;
    }

    /**
     * Writes a difference array: +1 at each region start and -1 one past its last covered position, to
     * be turned into coverage by summarize. Empty regions are skipped.
     */
    public boolean updateWithGeneRegions(int cov[], Vector<Region1D> gene_regs) {
        for (Region1D r : gene_regs) {
            if (r.getLength() == 0) continue;
            // Region ends are exclusive, so the last covered position is X2 - 1 and the -1 mark
            // goes one condensed slot after it, dropped when past the array; with the mapping
            // above, region [1,3) sets cov[1]++ and cov[3]--, and summarize gives 0,1,1,0,0.
            cov[gene2merged[r.getX1()]]++;
            int end = gene2merged[r.getX2() - 1] + 1;
            if (end < cov.length) cov[end]--;
        }
        return true;
    }

    public boolean update(int cov[], Transcript t, RegionVector merged) {
        return updateWithGeneRegions(cov, t.getGeneRegions(merged.getX1(), merged.getX2()));
    }

    /**
     * Returns false without touching cov when the pair fails the insert-size check.
     */
    public boolean update(int cov[], Transcript t, SAMRecord fw_sr, SAMRecord rw_sr, int min_insert, int max_insert) {
        RegionVector merged = getMerged(t, fw_sr, rw_sr, min_insert, max_insert);
        if (merged == null) return false;
        update(cov, t, merged);
        return true;
    }

    // apply a cumulative sum to the given array (inplace)
    public static int[] summarize(int[] cov) {
        // Example: [1,0,-1,0] becomes [1,1,0,0]; null passes through.
        if (cov == null) return null;
        for (int j = 1; j < cov.length; j++) {
            cov[j] += cov[j - 1];
        }
        return cov;
    }


}
