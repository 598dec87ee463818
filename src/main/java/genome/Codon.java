/*
 * Models one codon as a three-base window that starts exon_offset bases into an exon region and,
 * when next_exon is set, spills into the start of that next exon. All coordinate methods derive
 * positions from the exon bounds plus the offset rather than storing them. Those are
 * getRegionVector, getFirstRegion, getSecondRegion and toString.
 */
package genome;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

import protein.aminoacid.AminoAcidType;

public class Codon{
     int idx;
    char aa;
    char[] codon = new char[3];

    public Region1D exon;
    public Region1D next_exon;
    String codon_str = null;
    
   
    //relative position in exon_1 / exon_region!!!
    public int exon_offset;

    public int getIdx() { return idx;}
    public char getAA() { return aa;}  


    public boolean isAdjacent(Codon c , int maxdiff) { 
	// Exons are compared by reference, so codons on equal but distinct Region1D objects never
	// count as adjacent.
	if (exon != c.exon) return false;
	//only correct for unspliced codons!!!
	return Math.abs(idx - c.idx) <= maxdiff;
    }

    public String getCodonStr() { 
	// The string is built once from the char array and cached, so later changes to codon are not
	// reflected.
	if (codon_str != null) return codon_str;
	StringBuffer sb = new StringBuffer();
	sb.append(codon);
	return codon_str = sb.toString();	
    }

    public char[] getCodon() { return codon;}

    //offset relative to zero, can be arbitrary if exon is shifted (for exon "duplication"!)
    public RegionVector getRegionVector() {
	RegionVector rv = new RegionVector();
	// An unsplit codon covers offset to offset+3. A split codon runs from its start to the exon
	// end, and the rest comes from next_exon.
	rv.addRegion( exon.getX1() + exon_offset, isSplit() ? exon.getX2()  : ( exon.getX1() + exon_offset + 3 ));
	if (!isSplit()) return rv;
	//next exon relative to genomic position 
	int leftover = exon.getX2() - (exon.getX1() + exon_offset); 
	rv.addRegion(next_exon.getX1(), (next_exon.getX1()) + 3 - leftover );
	return rv;
    }
    
    public Pair<Integer, Integer> getFirstRegion() { 	
	return new Pair<Integer, Integer>( exon.getX1() + exon_offset, isSplit() ? exon.getX2()  : ( exon.getX1() + exon_offset + 3 ));
    }
    
    public Pair<Integer, Integer> getSecondRegion() { 	
	if (!isSplit()) return null;
	// Uses the same leftover arithmetic as getRegionVector, so the two methods always agree on the
	// second piece.
	int leftover = exon.getX2() - (exon.getX1() + exon_offset); 
	return new Pair<Integer, Integer>(next_exon.getX1(),(next_exon.getX1()) + 3 - leftover);
    }

    public Codon(int idx, Region1D exon, int pos) {
	this.idx = idx;
	this.exon = exon;
	this.exon_offset = pos;
    }

    public boolean isSplit() {return next_exon != null;}
    
    public String toString() {
	if (isSplit()) {
	    int leftover = exon.getX2() - (exon.getX1() + exon_offset);
	    return String.format("%d-%d, %d-%d: %c %c%c%c(%c) (e1: %d-%d, e2: %d-%d)", exon.getX1() + exon_offset, exon.getX2(), 
				 next_exon.getX1(),  
				 next_exon.getX1() + 3 - leftover,
				 aa, codon[0], codon[1], codon[2],
				 AminoAcidType.get(codon, 0),  
				 exon.getX1(), exon.getX2(), next_exon.getX1(), next_exon.getX2());
	}
	return String.format("%d-%d:%c: %c%c%c(%c) (e: %d-%d)", 
			     exon.getX1() + exon_offset,  
			     exon.getX1() + exon_offset  + 3,
			     aa, codon[0], codon[1], codon[2], AminoAcidType.get(codon, 0),  
			     exon.getX1(), exon.getX2());
    }

}
