/*
 * Represents one footprint region of a condition, holding its sequence, a checksum of that
 * sequence and its specific sub-footprints, each stored as shifts from the region's ends, with
 * fp_score kept as the lowest specific score. Motif hits and the annotation are not stored here
 * but read by index from the owning ConditionFootprints, so they are null until that object's
 * addMotifHits or annotate has run.
 */
package genome.dgf;

import genome.GenomicAnnot;
import genome.TFMotifHit;

import java.util.Vector;
import java.util.regex.Pattern;

import lmu.utils.CRCCalculator;
import lmu.utils.Region1D;

public class Footprint implements Comparable<Footprint> {

	public ConditionFootprints condition;

	public static class SpecificFootprint {
		public SpecificFootprint(int s_start, int s_end, double score) {
			super();
			this.shift_start = s_start;
			this.shift_end = s_end;
			this.score = score;
		}

		/**
		 * shift relative to the end of the containing region
		 */
		public int shift_end;
		public int shift_start;
		public double score;

		/**
		 * creates SpecificFootprint relative to the containing region from
		 * absolute coordinates
		 * 
		 * @param containing
		 * @param abs_spec
		 * @param score
		 */
		public SpecificFootprint(Region1D containing, Region1D abs_spec,
				double score) {
			this.score = score;
			// Gives the same shifts as addSpecific(int, int, double), but reads both positions
			// from regions.
			this.shift_start = abs_spec.getX1() - containing.getX1();
			this.shift_end = abs_spec.getX2() - containing.getX2();
		}

		@Override
		public String toString() {
			return String.format("[%d-%d:%2.3f]", shift_start, shift_end, score);
		}
	}

	public GenomicAnnot.RegionAnnotation getAnnot() {
		return condition.footprint_annots.get(this.index);
	}

	/**
	 * Returns the lowest p-value among the hits, or null when there are no hits or none have been
	 * attached yet.
	 */
	public Double getBestMotifPvalue() {
		Vector<TFMotifHit> hits = getMotifHits();
		if (hits == null || hits.size() == 0) {
			return null;
		}

		double minp = Double.MAX_VALUE;
		for (TFMotifHit h : hits) {
			if (minp >= h.pval) {
				minp = h.pval;
			}
		}

		return minp;
	}

	public Vector<TFMotifHit> getMotifHits() {
		if (condition.motif_hits == null)
			return null;
		return condition.motif_hits.get(this.index);
	}

	public String getAnnotStr() {
		return "index: " + this.index + "::" + this.getAnnot();
	}

	public int index = 0;

	static Pattern tabP = Pattern.compile("\t");

	public String chr;

	public Region1D region;
	public long seq_crc;
	public String seq;

	/**
	 * Starts at Double.MAX_VALUE and only decreases as specifics are added; a footprint with no
	 * specifics keeps that value.
	 */
	public double fp_score = Double.MAX_VALUE;

	public Vector<SpecificFootprint> spec_footprints = new Vector<SpecificFootprint>();

	/**
	 * Converts absolute coordinates to shifts from this region, e.g. region 9998-10186 and
	 * specific 10071-10099 give shifts 73 and -87.
	 */
	public void addSpecific(int s_start, int s_end, double score) {
		spec_footprints.add(new SpecificFootprint(s_start - region.getX1(),
				s_end - region.getX2(), score));

		fp_score = Math.min(fp_score, score);
	}

	/**
	 * Turns each of fp's shifts back into absolute coordinates using fp's own region, then
	 * re-expresses them relative to this region, so the two regions may differ; their scores can
	 * also lower fp_score.
	 */
	public void merge(Footprint fp) {
		for (SpecificFootprint sp : fp.spec_footprints) {
			this.addSpecific(
					new Region1D(sp.shift_start + fp.region.getX1(),
							sp.shift_end + fp.region.getX2(), null), sp.score);
		}
	}

	void addSpecific(Region1D spec_region, double score) {
		spec_footprints
				.add(new SpecificFootprint(region, spec_region, score));
		fp_score = Math.min(fp_score, score);
	}

	public Footprint(ConditionFootprints condition, int index, String chr,
			int start, int end, String seq) {
		this.condition = condition;
		this.index = index;
		this.chr = chr;
		// The region carries this footprint as its object, so region-based lookups can return to
		// it.
		region = new Region1D(start, end, this);
		this.seq = seq;
		// addMotifHits uses this checksum as its key, so footprints with equal sequences receive
		// the same hit list.
		seq_crc = CRCCalculator.getCrc32(seq);
	}

	public Footprint(ConditionFootprints condition, int index, String l) {
		// chr1 9998 10186 AACCCTAACCCTAACCCTAACCCTAACCCTA
		// 10071 10099
		this.condition = condition;
		String[] sp = tabP.split(l);
		chr = sp[0];

		region = new Region1D(Integer.parseInt(sp[1]), Integer.parseInt(sp[2]),
				this);
		this.index = index;

		seq = sp[3];
		// Because fp_score is set before addSpecific, the min there leaves the column-6 score
		// unchanged.
		fp_score = Double.parseDouble(sp[6]);

		seq_crc = CRCCalculator.getCrc32(seq);

		addSpecific(
				new Region1D(Integer.parseInt(sp[4]), Integer.parseInt(sp[5]),
						null), fp_score);

	}

	@Override
	public String toString() {

		return String.format("fp: %s %s %d-%d [l: %d] %2.3f (%s) i: %d",
				condition.condition, chr, region.getX1(), region.getX2(),
				region.getLength(), fp_score, ("" + spec_footprints), index);

	}

	@Override
	public int compareTo(Footprint fp) {

		// Ordering delegates to Region1D and does not look at chr here.
		return this.region.compareTo(fp.region);

	}

}
