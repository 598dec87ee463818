/*
 * Holds one exon of a gene with both absolute and gene-relative coordinates;
 * Gene.convertGlobalToLocalPosition fills the relative ones and the length.
 */
package genome;

import lmu.utils.Pair;

public class Exon implements Comparable<Exon>{
    public Gene parentGene = null;
    public int abs_start,  abs_end;
    // relative positions within gene corresponding to abs start/stop depending on strand
    public int start,  end;
    public Integer phase =  null;
    int length = -1;
    public String id;

    int coverage[] = null;
    int snps[] = null;

    public String toString() { 
	return String.format(" %s %d-%d l: %d (%d-%d)",id, start, end, length, abs_start, abs_end);
    }

    public Exon(Gene g, String id) {
	parentGene = g;
	this.id = id;
    }

    public int getLength() {return length; }

    /**
     * When length is not yet set (negative), it is derived from the relative coordinates, so start
     * and end must already be converted.
     */
    void init_coverage() {
	if (coverage != null) return;
	if (length < 0)
	    length = end - start + 1;
    }
    
    public Pair<Integer, Integer> getSpliceSignalStarts(Exon ex2, boolean relative) { 
	// Only relative mode is supported: it returns the position two bases past this exon's end and
	// two before ex2's start.
	if (relative) return new Pair<Integer, Integer>(end+2, ex2.start-2);
	throw new RuntimeException("not yet implemented!");
    }

    void update_mismatches(int pos)  {
    }

    void update_coverage(int start, int end) {
	init_coverage();
    }	    	

    /**
     * Orders exons by relative start; subtraction is fine for the non-negative local positions
     * used here.
     */
    public int compareTo(Exon e) { return start - e.start;}
}
