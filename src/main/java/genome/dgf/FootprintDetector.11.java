/*
 * Looks for DNA footprint patterns in cleavage data. updateCutp turns each record's cut positions
 * into windows that hold pairs of cut offsets. CombinedCutEnrichment counts, for each regexp of a
 * RegexSearcher, how many records show cuts at each pair of its defined positions.
 * evalCombinedCutEnrichment then repeatedly reports the top regexp and cut pair, masks that regexp
 * and the records it explains, and recounts the rest. OpenChromatin compares per-base cleavage
 * counts of two BigWig/BigBed tracks over one region by log2 fold change, and getFactorAndRMSD
 * fits a single scale factor between two profiles.
 */
package genome.dgf;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import java.io.File;
import java.util.Collections;
import java.util.TreeSet;
import java.util.Vector;
import lmu.utils.FileUtils;
import lmu.utils.Pair;
import lmu.utils.StringUtils;

import org.broad.igv.bbfile.BBFileReader;

public class FootprintDetector {

	/**
	 * One window of rs.nwidth bases: its start in the sequence, the oligo index RegexSearcher
	 * gives for that start, and every ordered pair of cut offsets inside it.
	 */
	static class CuttedSeq {
		int startat;
		int oligoidx;
		Vector<Pair<Integer, Integer>> cuts = new Vector<Pair<Integer,Integer>>();
		public String toString() {
			return String.format("%d (o: %d) cuts: %s\n", startat, oligoidx, ""+cuts);
		}
	}
	
 
	/**
	 * Collects every window of rs.nwidth positions holding at least two cuts
	 * and records all pairs of cut offsets within that window.
	 */
	static void updateCutp(String seq, final RegexSearcher rs, String poslist, Vector<CuttedSeq> rv) {
		// A null or empty list adds nothing to rv, so records without a second cut column are
		// harmless.
		if (poslist == null || poslist.length() == 0)
			return;
		int [] v = StringUtils.convert_int(poslist, ",");
		// Every listed position must lie in [0, seq.length()), or the marking step throws.
		boolean [] cutp = new boolean[seq.length()];
		for (int i=0; i<v.length; i++)
			cutp[v[i]] = true;
		// Start positions run from 0 to length-nwidth-1.
		int maxstart = cutp.length - rs.nwidth;
		for (int i = 0; i < maxstart; i++) {
			Vector<Integer> cuts = new Vector<Integer>();
			int j = i;
			for (int k=0; k<rs.nwidth; k++) {
				if (cutp[j])
					cuts.add(k);
				j++;
			}
			if (cuts.size() >= 2) {
				CuttedSeq cs = new CuttedSeq();
				rv.add(cs);
				cs.startat = i;
				cs.oligoidx = rs.getValue(seq, i);
				// Pairs keep first < second. For nwidth 3 and cuts at 1 and 2, the window at 0
				// gives (1,2), the window at 1 gives (0,1), and the window at 2 holds one cut and
				// is dropped.
				for (int j1 = 0; j1 < cuts.size()-1; j1++) {
					for (int k = j1+1; k < cuts.size(); k++) {
						cs.cuts.add(new Pair<Integer, Integer>(cuts.get(j1), cuts.get(k)));
					}
				}
			}
		}
	}

	/**
	 * A regexp paired with two defined-position indices and a count. It serves as a sorted hit and
	 * as a mutable running maximum.
	 */
	static class TFWithCut implements Comparable<TFWithCut> {
		public TFWithCut(TFRegexp tf, int nocc, int cut1, int cut2) {
			this.tf = tf;
			this.noccurence = nocc;
			this.cut1 = cut1;
			this.cut2 = cut2;
		}
		public void reset() {
			noccurence = 0;
			tf = null;
			cut1 = 0;
			cut2 = 0;
		}
		public TFRegexp tf;
		public int noccurence;
		public int cut1;
		public int cut2;
		public int compareTo(TFWithCut tf) {
			// Larger counts sort first.
			return tf.noccurence - noccurence;
		}
	}
	
	/**
	 * Lists every regexp and cut-pair cell whose count is at least MINLEVEL, sorted by count.
	 */
	static Vector<TFWithCut> evalCombinedCut(final int [][] regexp2cutpattern, final TFRegexp [] regexps, final int MINLEVEL, final int ndef) {
		Vector<TFWithCut> rv = new Vector<TFWithCut>();
		for (int i=0; i<regexp2cutpattern.length; i++) {
			int [] rs = regexp2cutpattern[i];
			for (int j=0; j<rs.length; j++) {
				if (rs[j] >= MINLEVEL) {
					// Cells are flattened as cut1*ndef+cut2, so with ndef 6 cell 10 decodes to
					// cuts 1,4.
					int cut2 = j % ndef;
					int cut1 = j / ndef;
					rv.add(new TFWithCut(regexps[i], rs[j], cut1, cut2));
				}
			}
		}
		Collections.sort(rv);
		System.out.printf("got %d hits over %d occurences\n", rv.size(), MINLEVEL);
		int hitno = 0;
		for (TFWithCut twc : rv) {
			System.out.printf("#%d occ: %d  %s cut: %d,%d\n", hitno, twc.noccurence, twc.tf.regexp, twc.cut1, twc.cut2);
			// The loop stops once hitno passes 500, so at most 501 hits, #0 to #500, are printed.
			if (++hitno > 500)
				break;
		}
		return rv;
	}
	
	/**
	 * Shared count tables for all regexps. regexp2validcuts maps a window offset to the index of a
	 * defined, non-'.', regexp position, or -1. regexp2cutpattern holds ndef*ndef counters per
	 * regexp.
	 */
	static class CombinedCutEnrichment {
		RegexSearcher rs;
		TFRegexp [] regexps;
		int [][] regexp2validcuts;
		int [][] regexp2cutpattern;
		
		public CombinedCutEnrichment(final RegexSearcher rs) {
			this.rs = rs;
			Vector<TFRegexp> regexpsv = rs.tfregexps; 
			int NREGEXP = regexpsv.size(); 
			regexps = new TFRegexp[NREGEXP];
			regexp2validcuts = new int[NREGEXP][rs.nwidth]; 
			int NCUTPATTERN = rs.ndef * rs.ndef;
			regexp2cutpattern = new int[NREGEXP][NCUTPATTERN];
			for (int i=0; i<NREGEXP; i++) {
				TFRegexp tf = regexpsv.get(i);
				regexps[i] = tf;
				int [] target = regexp2validcuts[i];
				for (int j=0; j<target.length; j++)
					target[j] = -1;
				// For "AC.G" the row becomes 0,1,-1,2 and then -1 for the rest. A regexp longer
				// than nwidth would overflow the row.
				int tfdefpos = 0;
				for (int j=0; j<tf.regexp.length(); j++) {
					if (tf.regexp.charAt(j) != '.')
						target[j] = tfdefpos++;
				}
			}
		}

		
		/**
		 * Zeroes the counts but keeps the offset maps, so counting can restart on fewer records.
		 */
		public void reset() {
			for (int i=0; i<regexp2cutpattern.length; i++) {
				for (int j=0; j<regexp2cutpattern[i].length; j++) {
					regexp2cutpattern[i][j] = 0; 
				}
			}
		}

		/**
		 * True if any window in one record maps to tfr and has a cut pair landing on defined
		 * positions cut1 and cut2.
		 */
		public boolean matches(TFRegexp tfr, int cut1, int cut2, Vector<CuttedSeq> cutted_seqs) {
			int [][] oligo2regexp = rs.oligo2regexp;
			// Indexed by regexp_id, while update indexes by position in rs.tfregexps. The two must
			// agree.
			int [] valid_cuts = regexp2validcuts[tfr.regexp_id];
			for (CuttedSeq cs : cutted_seqs) {
				if (cs.oligoidx < 0 || cs.oligoidx >= oligo2regexp.length)
					continue;
				int [] regexp_hits = oligo2regexp[cs.oligoidx];
				for (int ri : regexp_hits) {
					if (ri != tfr.regexp_id) 
						continue;
					for (Pair<Integer, Integer> cp : cs.cuts) {
						int c1 = valid_cuts[cp.getFirst()]; 
						int c2 = valid_cuts[cp.getSecond()];
						if (c1 >= 0 && c2 >= 0) {
							if (c1 == cut1 && c2 == cut2) return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Adds one record's evidence to the counts and raises maxcut whenever a cell exceeds its
		 * count.
		 */
		public void update(boolean [] masked_regexp, Vector<CuttedSeq> cutted_seqs, TFWithCut maxcut) {
			//update tf-hit counts
			int [][] oligo2regexp = rs.oligo2regexp;
			// The set holds each (regexp, cell) once, so a record adds at most 1 to a cell however
			// many windows or pairs hit it.
			TreeSet<Pair<Integer, Integer>> tf2cut = new TreeSet<Pair<Integer,Integer>>();
			for (CuttedSeq cs : cutted_seqs) {
				if (cs.oligoidx < 0 || cs.oligoidx >= oligo2regexp.length)
					continue;
				int [] regexp_hits = oligo2regexp[cs.oligoidx];
				for (int ri : regexp_hits) {
					if (masked_regexp[ri]) 
						continue;
				    TFRegexp tfr = regexps[ri];
				    int [] valid_cuts = regexp2validcuts[ri];
					int [] target = regexp2cutpattern[ri];
					for (Pair<Integer,Integer> cp : cs.cuts) {
						int c1 = valid_cuts[cp.getFirst()]; 
						int c2 = valid_cuts[cp.getSecond()];
						if (c1 >= 0 && c2 >= 0) {
							// c1 < c2 because offsets are ordered and valid_cuts rises with
							// offset. For ndef 6, c1 1 and c2 4 give cell 10.
							int cutidx = c1 * rs.ndef + c2;
							tf2cut.add(new Pair<Integer, Integer>(ri, cutidx));
						}
					}
				}
			}
			for (Pair<Integer, Integer> p : tf2cut) {
				int ri = p.getFirst();
				int cutidx = p.getSecond(); 
				int [] target = regexp2cutpattern[ri];
				// Strictly greater, so on a tie the cell that reached the count first stays best.
				if (++target[cutidx] > maxcut.noccurence) {
					maxcut.tf = regexps[ri];
					maxcut.cut1 = cutidx / rs.ndef;
					maxcut.cut2 = cutidx % rs.ndef;
					maxcut.noccurence = target[cutidx];
				}
			}
		}
	}
	
	/**
	 * Reads tab-separated records: field 2 is the sequence, field 3 holds the cut positions and
	 * the optional field 4 holds more. It then runs the greedy report-and-remove loop.
	 */
	public static void evalCombinedCutEnrichment(File fpin) {
		boolean inmemory = true;
		RegexSearcher rs = new RegexSearcher(10, 6, false);
		CombinedCutEnrichment cce = new CombinedCutEnrichment(rs);
		boolean [] masked_regexps = new boolean[cce.regexps.length]; 
		TFWithCut BESTCUT = new TFWithCut(null, 0, 0, 0);
		TFWithCut BESTCUT2 = new TFWithCut(null, 0, 0, 0);

		FileUtils.FileFieldSetIterator fsi = new FileUtils.FileFieldSetIterator(fpin, "\t");
		Vector<CuttedSeq> cutted_seqs = new Vector<CuttedSeq>();
		Vector<Vector<CuttedSeq>> cut_data = new Vector<Vector<CuttedSeq>>();
		int ln = 0;
		while (fsi.hasNext()) {
			String [] sp = fsi.next();
			ln++;
			// Lines with fewer than four fields are reported and skipped, so cut_data can be
			// shorter than ln.
			if (sp.length < 4) {
				System.err.printf("error at line: %d, got only %d fields\n", ln - 1, sp.length);
				for (int j=0; j<sp.length; j++)
					System.err.printf("\t%d: %s\n", j, sp[j]);
				System.err.flush();
				continue;
			}
			String seq = sp[2];
			String sp4 = (sp.length > 4? sp[4] : "");
			cutted_seqs.clear();
			updateCutp(seq, rs, sp[3], cutted_seqs);
			updateCutp(seq, rs, sp4, cutted_seqs);
			if (inmemory) {
				// cutted_seqs is cleared for every line, so without a copy every stored entry
				// would alias the same vector.
				Vector<CuttedSeq> cpy = new Vector<CuttedSeq>();
				cpy.addAll(cutted_seqs);
				cut_data.add(cpy);
			}
			cce.update(masked_regexps, cutted_seqs, BESTCUT);
			if (ln % 100000 == 0) {
				System.out.printf("after %d lines best hit: occ: %d pat %s cuts: %d,%d \n", ln, BESTCUT.noccurence, BESTCUT.tf.regexp, BESTCUT.cut1, BESTCUT.cut2);
			};
		}
		System.out.printf("FINAL:\n");
		boolean [] masked = new boolean[ln];
		int nhit = 0;
		// Each round reports the best cell, masks its regexp and recounts only the records that
		// don't match it. A masked regexp is never counted again, so each regexp is reported at
		// most once. The loop ends when no unmasked count is positive.
		while (BESTCUT.noccurence > 0) {
			nhit++;
			System.out.printf("#HIT: %d occurences: %d/%d regexp: %s cuts: %d,%d\n", nhit, BESTCUT.noccurence, cut_data.size(), BESTCUT.tf.regexp, BESTCUT.cut1, BESTCUT.cut2);
			cce.reset();
			masked_regexps[BESTCUT.tf.regexp_id] = true;
			int nfound = 0;
			BESTCUT2.reset();
			if (inmemory) {
				for (int i=0; i<cut_data.size(); i++) {
					if (masked[i]) 
						continue;
					Vector<CuttedSeq> csv = cut_data.get(i);
					// A record explained by the current best is masked and left out of all later
					// rounds. All others feed BESTCUT2.
					if (masked[i] = cce.matches(BESTCUT.tf, BESTCUT.cut1, BESTCUT.cut2, csv))
						nfound++;
					else
						cce.update(masked_regexps, csv, BESTCUT2);
				}
			} else {
				ln = -1;
				fsi = new FileUtils.FileFieldSetIterator(fpin, "\t");
				while (fsi.hasNext()) {
					ln++;
					String [] sp = fsi.next();
					if (masked[ln]) 
						continue;
					if (sp.length < 4) {
						System.err.printf("error at line: %d, got only %d fields\n", ln - 1, sp.length);
						for (int j=0; j<sp.length; j++)
							System.err.printf("\t%d: %s\n", j, sp[j]);
						System.err.flush();
						continue;
					}
					String seq = sp[2];
					String sp4 = (sp.length > 4? sp[4] : "");
					cutted_seqs.clear();
					updateCutp(seq, rs, sp[3], cutted_seqs);
					updateCutp(seq, rs, sp4, cutted_seqs);
					if (masked[ln] = cce.matches(BESTCUT.tf, BESTCUT.cut1, BESTCUT.cut2, cutted_seqs))
						nfound++;
					else
						cce.update(masked_regexps, cutted_seqs, BESTCUT2);
				}
			}
			System.out.printf("#HIT: %d check found: %d\n", nhit, nfound);
			// The fields are copied, not the reference, because BESTCUT2 is reset at the start of
			// the next round and would clobber BESTCUT if they were shared.
			BESTCUT.tf = BESTCUT2.tf;
			BESTCUT.noccurence = BESTCUT2.noccurence;
			BESTCUT.cut1 = BESTCUT2.cut1;
			BESTCUT.cut2 = BESTCUT2.cut2;
		}
	}


	/**
	 * Compares cleavage counts from two tracks base by base over one region and flags positions
	 * whose log2 fold change falls outside a band derived from well-covered positions.
	 */
	static public class OpenChromatin {
		String chr;
		int start;
		int length;
		int [] clev1 = null;
		int [] clev2 = null;
		Vector<Integer> common_high = new Vector<Integer>();
		Vector<Double> foldchanges = new Vector<Double>();
		Pair<Double, Double> INSIGNIF_FC_REGION = new Pair<Double, Double>(0.0,0.0);
		Vector<Pair<Integer,Double>> dir1_signif = new Vector<Pair<Integer,Double>>();
		Vector<Pair<Integer,Double>> dir2_signif = new Vector<Pair<Integer,Double>>();
		public double MEAN_FC = 0;;
		public double FC_SD = 0;
		int minlevel = 30;
		
		/**
		 * Returns an array padded by around on each side, with the marker value set at every
		 * flagged position of either direction.
		 */
		public int [] getHighlight(int around) {
			int [] v = new int[length+2*around];
			for (int i=0; i<dir1_signif.size(); i++)
				v[around + dir1_signif.get(i).getFirst() ] = 10000;
			for (int i=0; i<dir2_signif.size(); i++)
				v[around + dir2_signif.get(i).getFirst() ] = 10000;
			return v;
		}
		
		/**
		 * Loads counts for [start, start+length) from bbf1 into clev1 and from bbf2 into clev2,
		 * then rebuilds the statistics and flagged lists.
		 */
		public void reset(String chr, int start, int length, BBFileReader bbf1, BBFileReader bbf2) {
			this.chr = chr;
			this.start = start;
			this.length = length;
			this.clev1 = new int[length];
			this.clev2 = new int[length];
			this.dir1_signif.clear();
			this.dir2_signif.clear();
			Pair<Integer,Integer> region = new Pair<Integer, Integer>(start, start + length);
			DifferentialCleavageIterator.addCleavages(bbf1, chr, clev1, region);
			DifferentialCleavageIterator.addCleavages(bbf2, chr, clev2, region);
			foldchanges.clear();
			common_high.clear();
			MEAN_FC = 0;
			FC_SD = 0;
			for (int i=0; i<length; i++) {
				 // Only positions where both tracks reach minlevel shape the mean and SD.
				 if (clev1[i]>= minlevel && clev2[i]>=minlevel) {
					 common_high.add(i);
					 // Log2 fold change with a pseudocount of 1 so zero counts stay finite.
					 double fc = Math.log((clev1[i] + 1.0)/(clev2[i] + 1.0))/log2;
					 foldchanges.add(fc);
					 MEAN_FC += fc;
				 }
			}
			// With no such position, the lists stay empty and the band keeps its value from the
			// previous call. With exactly one, the band collapses to the mean and no position is
			// flagged.
			if (foldchanges.size() == 0)
				return;
			MEAN_FC /= foldchanges.size();
			INSIGNIF_FC_REGION.setFirst(MEAN_FC);
			INSIGNIF_FC_REGION.setSecond(MEAN_FC);
			if (foldchanges.size()==1)
				return;
			for (double fc : foldchanges) {
				 double d = fc - MEAN_FC;
				 FC_SD += d * d;
			}
			// Sample standard deviation with n-1.
			FC_SD = Math.sqrt(FC_SD/(foldchanges.size() - 1));
			// When mean±SD spans 0, the band reaches at least ±2 and two SDs past both the mean
			// and 0.
			if (MEAN_FC - FC_SD < 0 && MEAN_FC + FC_SD > 0) {
				INSIGNIF_FC_REGION.setFirst(Math.min(-2, Math.min(MEAN_FC,0) - 2 * FC_SD));
				INSIGNIF_FC_REGION.setSecond(Math.max(2, Math.max(0, MEAN_FC) + 2 * FC_SD));
			} else {
				INSIGNIF_FC_REGION.setFirst(Math.min(-2, MEAN_FC - 2 * FC_SD));
				INSIGNIF_FC_REGION.setSecond(Math.max(2, MEAN_FC + 2 * FC_SD));
				// Otherwise the side opposite the mean is opened to infinity. For mean 1.5 and SD
				// 0.5 the band is (-inf, 2.5], so only fold changes above 2.5 are flagged.
				if (MEAN_FC < 0)
					INSIGNIF_FC_REGION.setSecond(Double.POSITIVE_INFINITY);
				else
					INSIGNIF_FC_REGION.setFirst(Double.NEGATIVE_INFINITY);
			}
			// Flagging needs only one track at minlevel. Below the band goes to dir1_signif, above
			// to dir2_signif.
			for (int i=0; i<length; i++) {
				if (clev1[i] >= minlevel || clev2[i] >=minlevel) {
					double fc = Math.log((clev1[i] + 1.0)/(clev2[i] + 1.0))/log2;
					if (fc < INSIGNIF_FC_REGION.getFirst())
						dir1_signif.add(new Pair<Integer, Double>(i,fc));
					if (fc > INSIGNIF_FC_REGION.getSecond())
						dir2_signif.add(new Pair<Integer, Double>(i,fc));
				}
			}
		}
		
		/**
		 * One line per position: both counts and the fold change.
		 */
		StringBuffer printSignif(String n, Vector<Pair<Integer, Double>> v) {
			StringBuffer sb = new StringBuffer();
			sb.append(String.format("got %d %s\n", v.size(), n));
			for (int i=0; i<v.size(); i++) {
				Pair<Integer, Double> p = v.get(i);
				int pos = p.getFirst();
				sb.append(String.format("\t %d: %d -> %d (fc: %2.3f)\n", pos, clev1[pos], clev2[pos], p.getSecond()));
			}
			return sb;
		}
		
		/**
		 * The second number printed is the length, not the end. Lists are printed only when they
		 * hold more than one entry.
		 */
		void print() {
			System.out.printf("%s %d-%d num common high: %d mean: %2.3f SD: %2.3f insignif region: %2.3f-%2.3f\n", chr, start, length, common_high.size(), MEAN_FC, FC_SD, INSIGNIF_FC_REGION.getFirst(), INSIGNIF_FC_REGION.getSecond());
			if (dir1_signif.size() > 1) {
				System.out.println(printSignif("1->2", dir1_signif).toString());
			}
			if (dir2_signif.size() > 1) {
				System.out.println(printSignif("2->1", dir2_signif).toString());
			}
		}
	}
	
	/**
	 * Natural log of 2, used to turn Math.log into log2.
	 */
	static double log2 = Math.log(2);

	/**
	 * Least-squares scale factor f with f*v1 ≈ v2 over the window, because Colt's Algebra.solve on
	 * a length×1 matrix returns the least-squares solution. It also returns the root mean square
	 * of the residuals. For v1 1,2 and v2 2,4, f is 2 and the RMSD is 0.
	 */
	static Pair<Double, Double> getFactorAndRMSD(double [] v1, double [] v2, int start, int length) {
		Algebra alg = new Algebra(); 
		DenseDoubleMatrix2D dv1 = new DenseDoubleMatrix2D(length, 1);
		DenseDoubleMatrix2D dv2 = new DenseDoubleMatrix2D(length, 1);
		for (int i=0, k=start; i<length; i++, k++) {
			dv1.set(i,0, v1[k]);
			dv2.set(i,0, v2[k]);
		}
		DoubleMatrix2D res = alg.solve(dv1, dv2);
		double factor = res.get(0,0);
		double rmsd = 0;
		for (int i=0, k=start; i<length; i++, k++) {
			double diff = factor * v1[k] - v2[k];
			rmsd += diff * diff;
		}
		// Divides by length, so length must be at least 1.
		rmsd = Math.sqrt(rmsd/length);
		return new Pair<Double, Double>(factor, rmsd);
	}
	
}
