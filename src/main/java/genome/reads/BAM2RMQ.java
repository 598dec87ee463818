package genome.reads;

import java.io.File;
import java.util.HashSet;

import lmu.utils.ObjectGetter;

public class BAM2RMQ {
	public static class Config {
		boolean paired=false;
		boolean strand_specific=false;
		boolean inverse_specific=false;//for strand specific protocol at least the second reads represent the sense strand
	}
	/**
	 * Holds "1" to "23" (mapIndex over 24 indices with 0 dropped or kept as the library maps it)
	 * plus X and Y added below; names carry no "chr" prefix.
	 */
	static HashSet<String> valid_chrs=ObjectGetter.toSet(ObjectGetter.mapIndex(1+23, (i)->""+i)); //TODO genericize
	static {valid_chrs.add("X");valid_chrs.add("Y");}
	
	/**
	 * Callback fed one read region at a time with chromosome, strand and begin/end coordinates.
	 */
	public static interface Checker {
		public void update(String chr, boolean strand, int rbegin, int rend);
	}
	
    static void test(File outf) {
    }
}
