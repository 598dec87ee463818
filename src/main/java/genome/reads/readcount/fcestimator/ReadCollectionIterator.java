/*
 * Gathers samples and registers each one's BAM file, index and strandedness with one BAMIterator
 * built on the shared GFF-based annotation. compile only sets a flag.
 */
package genome.reads.readcount.fcestimator;

import genome.reads.BAMIterator;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class ReadCollectionIterator<A> implements Iterator<ReadCollection<A>> {
	
	Vector<A> samples = new Vector<A>();
	BAMIterator<A> bam_it = null;
	GFFBasedIsoformRegionGetter annotation = null;
	boolean compiled = false;
	
	public ReadCollectionIterator(GFFBasedIsoformRegionGetter annotation) {
		this.annotation  = annotation;
		bam_it = new BAMIterator<A>(this.annotation);
	}
	
	public void addSample(A sample, File bam, File bami, Boolean strandedness) {
		// samples keeps the order in which BAMs reach bam_it, under the same sample object.
		samples.add(sample);
		bam_it.addBAM(sample, bam, bami, strandedness);
	}
	
	/**
	 * call when done adding samples; only marks the iterator as compiled
	 */
	public void compile() {
		this.compiled=true;
	}
	
	@Override
	public ReadCollection next() {
		return null;
	}

	@Override
	public boolean hasNext() {
		return true;
	}

}
