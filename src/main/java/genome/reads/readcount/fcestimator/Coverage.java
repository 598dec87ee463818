/*
 * Walks the reads of one BAM file through a BAMIterator built on the GFF-based annotation. It
 * keeps only reads classed as transcriptomic and checks how many genes each one maps to. The
 * result map is keyed by a string.
 */
package genome.reads.readcount.fcestimator;

import genome.reads.BAMIterator;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class Coverage {
	
	String gene;
	int[] coverages;
	
	boolean transcriptomic=true;
	GFFBasedIsoformRegionGetter annot=null;
	
	public static HashMap<String,Coverage> readCoverages(File bam_file, GFFBasedIsoformRegionGetter annot, Boolean strandedness) {
		HashMap<String,Coverage> result = new HashMap<String,Coverage>();
		BAMIterator<Integer> bam_it = new BAMIterator<Integer>(annot);
		// The file is registered under sample key 0 with no index file, so the multi-BAM iterator
		// below yields reads from this file alone.
		bam_it.addBAM(0, bam_file, null, strandedness);
		Iterator<BAMIterator.AnnotatedRead> it = bam_it.getMultiBamIterator();
		while(it.hasNext()) {
			BAMIterator.AnnotatedRead read = it.next();
			if (read.getType()!=BAMIterator.READTYPE.TRANSCRIPTOMIC) {
				continue;
			}
			BAMIterator.ReadAnnotInfo rai = read.info;
			if (rai.TR_GENES.size()>1) {
			}
		}
		return result;
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser();
		if (!OptionParser.parseParams(args, false, true, true, cmd)) { return; }
		
	}
}
