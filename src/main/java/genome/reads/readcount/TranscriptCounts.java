/*
 * Counts reads for one transcript: it passes the transcript id, the parent gene's chromosome and
 * strand, and the region vector to IsoformCounts, and toString adds the gene name, biotype, total,
 * intronic and distinct counts.
 */
package genome.reads.readcount;

import genome.Transcript;

public class TranscriptCounts extends IsoformCounts {
	public Transcript t;
	public TranscriptCounts(Transcript t) {
		super(t.id, t.parentGene.chr, t.parentGene.strand, t.getRegionVector(true));
		this.t = t;
	}
	@Override
	public String toString() {
		return String.format("%s (%s:%s) frags/reads: %d/%d intronic: %d/%d distinct: %d/%d",
				t.id, t.parentGene.name, t.biotype,
				fr2counts.getNfrags(), fr2counts.getSumCounts(),
				intron_fr2counts.getNfrags(), intron_fr2counts.getSumCounts(),
				distinct_frags,distinct_reads);
	}

}
