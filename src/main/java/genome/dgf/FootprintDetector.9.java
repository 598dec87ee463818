/*
 * Finds and summarizes places where two per-base cleavage tracks differ, and compares motif
 * coverage at chosen sites with random genomic sites. PositionwiseDifferentialCleavageIterator
 * walks the chromosomes in fixed-size regions, loads counts from two bigWig readers, and queues
 * window starts with a large log2 fold change; getNext then copies one window at a time into its
 * public arrays. writeDiffOligos turns each used site into a 10-mer oligo index and draws matching
 * random 10-mers. Every 10000 used sites it reports cumulative coverage of greedily selected
 * regexps, picked as getCleanedRegexps does. The remaining helpers pair flagged positions within a
 * distance and shuffle count arrays in overlapping blocks.
 */
package genome.dgf;

import genome.GenomeAnnotationHandler;
import genome.GenomeSequenceExtractor;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector {

	/**
	 * Divisor that turns natural logs into log2.
	 */
	static double log2 = Math.log(2);



	/**
	 * Accepts a window when the sum of the per-position maximum of the two tracks reaches
	 * min_cleveage_sum, 20 by default; for example, counts {5,0,9} and {2,8,1} give 5+8+9=22,
	 * which passes. start+width must not exceed either array's length.
	 */
	static class DefaultClevageValidator implements DiffClevageValidator {
		int min_cleveage_sum = 20;
		public DefaultClevageValidator() {
			this(20);
		}
		public DefaultClevageValidator(int mcs) {
			min_cleveage_sum = mcs;
		}
		@Override
		public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width) {
			int maxcsum = 0;
			int j = start;
			for (int k = 0; k < width; k++) {
				maxcsum += Math.max(chr_clev1[j], chr_clev2[j]);
				j++;		
			}
			return maxcsum >= min_cleveage_sum;
		}
	}

	public interface DiffClevageValidator {
		public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width);
	}

	

	/**
	 * Greedy cover: each round takes the regexp with the highest remaining count, with ties going
	 * to the lowest index because the test is strict. It then rereads hitfile and discounts every
	 * line credited to it. It stops when no count is positive or maxselected is reached.
	 */
	static Vector<Pair<Integer, TFRegexp>> getCleanedRegexps(String info, int ln, int maxselected, File hitfile,
			int[] occurences, Vector<TFRegexp> regexps, int[][] oligo2regexp) {
		
		boolean[] masked = new boolean[ln+1];
		// Works on a copy so the caller's counts stay unchanged.
		int[] cleaned_occurences = new int[occurences.length];
		for (int i = 0; i < cleaned_occurences.length; i++) {
			cleaned_occurences[i] = occurences[i];			
		}

		Vector<Pair<Integer, TFRegexp>> selected = new Vector<Pair<Integer,TFRegexp>>();
		while (true) {
			int nextbest = -1;
			int nextnumocc = 0;

			for (int i = 0; i < cleaned_occurences.length; i++) {
				if (cleaned_occurences[i]>nextnumocc) {
					nextnumocc = cleaned_occurences[i];
					nextbest = i;
				}
			}
			if (nextbest<0) return selected;
			TFRegexp n = regexps.get(nextbest);
			selected.add(new Pair<Integer, TFRegexp>(nextnumocc,n));


			int chln = 0;
			FileUtils.FileFieldSetIterator checkIt = new FileUtils.FileFieldSetIterator(hitfile, "\t");
			// Only the first ln lines of the hit file take part, and the file is reread once per
			// selection.
			while (checkIt.hasNext() && chln<ln) {
				int chindex=chln; chln++;

				String[] ssp = checkIt.next();
				// A masked line was already credited to an earlier pick and must not lower counts
				// again.
				if (masked[chindex]) continue;
				int oligo = Integer.parseInt(ssp[ssp.length-1]);
				int[] prefs = oligo2regexp[oligo];

				boolean relevant = false;
				int pi = 0;
				while (!relevant && pi<prefs.length) {
					relevant = (prefs[pi]==nextbest);
					pi++;
				}
				if (!relevant) continue;
				// Lowers every regexp sharing this oligo; for an oligo linked to regexps 3 and 7
				// with 3 chosen, both counts drop by one, so later picks count only unexplained
				// lines.
				for (int p = 0; p < prefs.length; p++) {
					cleaned_occurences[prefs[p]]--;
				}

				masked[chindex] = true;
			}
			checkIt.close();
			// The limit is checked after adding, so a maxselected of 0 or 1 still yields one
			// selection.
			if (selected.size()>=maxselected) break;
		}
		return selected;

	}


	/**
	 * Reads sites as chromosome, start, two scores and a trailing rmsd field. Only sites whose
	 * first score does not exceed the second are used; each one adds its real oligo count and one
	 * random oligo count per pool.
	 */
	static void writeDiffOligos(Iterator<String[]> it, GenomeSequenceExtractor gex, GenomeAnnotationHandler annot, File out) throws IOException {
		RegexSearcher rsearch = new RegexSearcher();


		Vector<TFRegexp> regexps = rsearch.tfregexps;
		int[][] oligo2regexp = rsearch.oligo2regexp;

		final int NUM_RANDOMS = 1;


		int[] oligo2count = new int[oligo2regexp.length];
		int[][] RND_oligo2count = new int[NUM_RANDOMS][oligo2regexp.length];

		int[][] regexp2oligo = rsearch.getRegexp2oligoref();


		int nrefs = 0;
		for (int i = 0; i < oligo2regexp.length; i++) {
			nrefs+=oligo2regexp[i].length;
		}

		System.out.printf("got %d regexps to %d oligos, total %d oligo2regexp refs\n", 
				regexps.size(), oligo2regexp.length, nrefs);

		int[] occurences = new int[regexps.size()];
		int[] random_occurences = new int[regexps.size()];

		HashMap<Integer, PrintWriter> num_regexp2writer = new HashMap<Integer, PrintWriter>();

		// One output file per rank; a row is written only when the rank of a selected regexp
		// equals a key, so ranks beyond the selection size leave their file empty.
		int[] tf_limits = {10,20,50,75,100,150,200,250,300,350,400,450,500};
		for (int tf : tf_limits) {
			File tf_out = new File(out, String.format("tf_%d.out", tf));

			PrintWriter pw = new PrintWriter(tf_out);
			num_regexp2writer.put(tf, pw);
		}

		int[] mapping = rsearch.mapping;
		int shiftbase = rsearch.shiftbase;
		int powbase = 4;
		HashMap<String, Integer> chr2l = new HashMap<String, Integer>();

		// Chromosome lengths bound the random draws below.
		Iterator<Pair<String, Integer>> chit = annot.getChromosomeLengths();
		while (chit.hasNext()) {
			Pair<String, Integer> p = chit.next();
			chr2l.put(p.getFirst(), p.getSecond());

		}



		int ln = 0;
		int used = 0;
		int last_used = 0;
		int width = 10;
		while (it.hasNext()) {
			ln++;
			String[] sp = it.next();
			int start = Integer.parseInt(sp[1]);
			double abs1 = Double.parseDouble(sp[2]);
			double abs2 = Double.parseDouble(sp[3]);
			// The report runs before the current line is counted, when used is a positive multiple
			// of 10000; last_used stops it repeating while skipped lines leave used unchanged.
			if (used!=last_used && used%10000==0) {
				last_used = used;
				Vector<Pair<Integer, TFRegexp>> selected = getCleanedRegexps("real", 500, oligo2count, occurences, regexps,oligo2regexp,regexp2oligo);
				double rmsd = Double.parseDouble(sp[sp.length-1]);
				System.out.printf("processed %d sites, used: %d... current rmsd: %2.3f check enrichements\n", 
						ln, used, rmsd);

				Vector<Vector<Pair<Integer, TFRegexp>>> rnd_selected = new Vector<Vector<Pair<Integer, TFRegexp>>>();					
				for (int i = 0; i < NUM_RANDOMS; i++) {
					rnd_selected.add(getCleanedRegexps("rnd "+(i+1), 500, RND_oligo2count[i], random_occurences,regexps,oligo2regexp,regexp2oligo));
				}
				// Converts counts to percent of used sites; with used 10000, a cumulative 2500
				// becomes 25%.
				double norm = 100.0/used;
				int real_total=0;
				int rnd_total = 0;

				Vector<Vector<Double>> rnd_coverages = new Vector<Vector<Double>>();
				for (int i = 0; i < selected.size(); i++) rnd_coverages.add(new Vector<Double>());
				// Each random selection must have at least as many entries as the real one, or
				// get(i) throws.
				for (int j = 0; j < NUM_RANDOMS; j++) {
					rnd_total = 0;
					for (int i = 0; i < selected.size(); i++) {
						int rnd_inc = rnd_selected.get(j).get(i).getFirst();
						rnd_total+=rnd_inc;
						rnd_coverages.get(i).add(norm*rnd_total);
					}
				}

				for (int i = 0; i < selected.size(); i++) {
					int real_inc = selected.get(i).getFirst();
					real_total+=real_inc;
					Vector<Double> rd = rnd_coverages.get(i);
					// Sorting lets the first and last entries serve as range bounds and the middle
					// one as the median; with one pool, all three are that single value.
					Collections.sort(rd);
					double meanrnd = 0;
					for (Double rrd : rd) meanrnd+=rrd;
					meanrnd/=rd.size();

					double median = rd.get((int)(0.5*rd.size()));
					PrintWriter pw = num_regexp2writer.get(i+1);
					if (pw!=null) {
						pw.printf("%d\t%2.3f\t%2.3f\t%2.3f\n", used, rmsd, norm*real_total, median);
						pw.flush();
					}


					int rnd_inc = rnd_selected.get(0).get(i).getFirst();
					rnd_total+=rnd_inc;
					// The fold change is a natural log with pseudocount 1, e.g. real 30 and random
					// 14 give ln(31/15) ≈ 0.726.
					System.out.printf("\tafter %d cumulative to %d-th real: %2.2f%% (%d) rnd (%d pools, mean: %2.3f median :%2.3f) range : %2.2f%% - %2.2f%% (%d) log fc: %2.3f realp: %s rndp: %s\n", 
							used, i+1,norm*real_total,real_total,rd.size(), meanrnd, median,rd.get(0), rd.get(rd.size()-1),rnd_total, Math.log((1.0+real_inc)/(1.0+rnd_inc)), 
									selected.get(i).getSecond().regexp, rnd_selected.get(0).get(i).getSecond().regexp);			
				}
				System.out.println();
			}

			if (abs1>abs2) continue;

			used++;

			String seq = gex.getGenomeSeq(sp[0], start, start+10);
			int oref = FootprintDetector.getValue(seq, rsearch.mapping, 0, 10, shiftbase, 4);
			oligo2count[oref]++;

			// Subtracting 10 keeps every random 10-mer inside the chromosome.
			int maxl = chr2l.get(sp[0])-10;

			for (int ri = 0; ri < NUM_RANDOMS; ri++) {
				boolean gotN = true;
				int rnd_oref=-1;
				// Redraws until every character of the random 10-mer has a non-negative mapping
				// entry, so getValue only sees encodable sequence.
				while (gotN) {
					int rnd_start = (int)(Math.random()*maxl);
					gotN = false;
					String rnd_seq = gex.getGenomeSeq(sp[0], rnd_start, rnd_start+10);	

					int j = 0;
					while (!gotN && j<10) {
						char ch = rnd_seq.charAt(j);
						int c = ((int)ch)-shiftbase;
						gotN = (c>=rsearch.mapping.length || rsearch.mapping[c]<0);
						j++;
					}
					if (gotN) continue;
					rnd_oref = FootprintDetector.getValue(rnd_seq, rsearch.mapping, 0, 10, shiftbase, 4);					
				}
				RND_oligo2count[ri][rnd_oref]++;
			}
		}
		for (PrintWriter pw : num_regexp2writer.values()) pw.close();
	}
		
	
	/**
	 * Iterates over windows of width bases whose start shows a strong log2 fold change between the
	 * two tracks, region by region and chromosome by chromosome.
	 */
	static class PositionwiseDifferentialCleavageIterator {
		Logger log = LogConfig.getLogger(); 
		BBFileReader bb1;
		BBFileReader bb2;
		int width;
		/**
		 * Added to both counts so zero counts still give a finite ratio.
		 */
		double PSEUDO = 2.0;
		double MINLOGFC = 2.0;
		int MINPOSDIFF_TO_START = 10;
		public int[] pat1;
		public int[] pat2;
		public double[] logpat;
		String cur_chr = null;
		Integer cur_chr_length = null;

		Iterator<Pair<String, Integer>> it = null;
		Integer current_pattern_start = null;

		int[] minclev_tresholds = {2,5,10,15,25,30};	
		/**
		 * Histogram rows match minclev_tresholds; the column is floor(10*|log2 fold change|), so
		 * only changes below 10 are recorded.
		 */
		int[][] minclev2fcdistrib = new int[minclev_tresholds.length][100];


		Pair<Integer, Integer> current_region = null;
		int[] chr_clev1, chr_clev2;
		double[] log_fc_clevs;
		boolean[] log_fc_set;
		DiffClevageValidator clevage_validator = new DefaultClevageValidator();

		Vector<Integer> chr_cleavages = new Vector<Integer>();
		LinkedList<Integer> pat_starts = new LinkedList<Integer>();
		int region_width = 100000;
		LinkedList<Pair<Integer, Integer>> regions = new LinkedList<Pair<Integer, Integer>>();

		/**
		 * Region bounds are inclusive and target must hold end-base+1 cells. The array is zeroed
		 * first because it is reused across regions, and each item writes only its start base,
		 * truncated to int.
		 */
		void addCleavages(BBFileReader bb, String chr, int[] target, Pair<Integer, Integer> r) {
			int base = r.getFirst();
			int end = r.getSecond();
			Iterator<WigItem> wit = bb.getBigWigIterator(chr, base, chr, end+1, true);

			for (int i = 0; i < target.length; i++) target[i] = 0;
			while (wit.hasNext()) {
				WigItem wi = wit.next();
				int pos = wi.getStartBase();
				int value = (int)wi.getWigValue();
				target[pos-base] = value;
			}			
		}


		/**
		 * end is exclusive: start 100 and end 110 give 10 cells for bases 100 to 109.
		 */
		public int[] getCleavages(BBFileReader bb, String chr, int start, int end) {
			int[] target = new int[end-start];
			addCleavages(bb, chr, target, 
					new Pair<Integer, Integer>(start, end-1));
			return target;
		}

		
		
		boolean init_next_region() {
			// chromosomes shorter than one region yield no regions, so skip on to the next one
			while (regions.size()==0) {
				if (!initNextChr()) return false;
			}
			current_region = regions.poll();
			chr_cleavages.clear();
			pat_starts.clear();
			int base = current_region.getFirst();
			// Last start whose window still fits, e.g. region (99990,200000) with width 10 gives
			// 199989.
			int max_pstart = current_region.getSecond()-width-1;
			
			log.debug(String.format("init next region: %s %d-%d\n", cur_chr, current_region.getFirst(), current_region.getSecond()));

			
			addCleavages(bb1, cur_chr, chr_clev1,current_region);
			addCleavages(bb2, cur_chr, chr_clev2,current_region);

			// Flags are reset because the arrays carry the previous region's values.
			for (int i = 0; i < log_fc_set.length; i++) log_fc_set[i]=false;

			//just for stats
			for (int i = 0; i < chr_clev1.length; i++) {
				int maxv = Math.max(chr_clev1[i], chr_clev2[i]);
				if (maxv>=minclev_tresholds[0]) {
					double alog = Math.abs(Math.log((PSEUDO+chr_clev1[i])/ (PSEUDO+chr_clev2[i]))/log2);
					int pos = (int)(alog*10.0);
					if (pos<100) {
						// Thresholds ascend, so the loop stops at the first one above maxv; counts
						// 12 and 2 give log2(14/4) ≈ 1.81, bin 18, and raise rows 0 to 2.
						for (int j = 0; j < minclev_tresholds.length && minclev_tresholds[j]<=maxv; j++) {
							minclev2fcdistrib[j][pos]++;
						}
					}
				}
			}

			int TRESH = MINPOSDIFF_TO_START;
			for (int i = 0; i < chr_clev1.length; i++) {
				int abs_diff = Math.abs(chr_clev1[i]-chr_clev2[i]);
				// A position differing by at least 10 opens a window of width positions; the set
				// flags compute each position once, so overlapping windows add no duplicate starts
				// and starts stay ascending.
				if (abs_diff>=TRESH) {
					int k = 0;
					for (int j = i; j<log_fc_clevs.length && k<width; j++, k++) {
						if (log_fc_set[j]) continue;
						log_fc_set[j] = true;
						
						log_fc_clevs[j] = Math.log((PSEUDO+chr_clev1[j]) / (PSEUDO+chr_clev2[j])) / log2;
						// Counts 30 and 2 give log2(32/4)=3 and are queued, while changes below 2
						// in size are not.
						if (Math.abs(log_fc_clevs[j])<MINLOGFC) continue;

						if  (base+j>max_pstart) continue;						
						chr_cleavages.add(j+base);
						pat_starts.add(base+j);
					}
				}
			}
			// Positions outside any window read as zero in logpat.
			for (int i = 0; i < log_fc_clevs.length; i++) {
				if (!log_fc_set[i]) log_fc_clevs[i] = 0;
			}

			return true;
		}


		boolean initNextChr() {

			if (!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			cur_chr = p.getFirst();
			if (!cur_chr.startsWith("chr")) cur_chr = "chr"+cur_chr;
			cur_chr_length = p.getSecond();
			
			//split the chromosome into regions
			regions.clear();
			int last = 0;
			// Only whole regions are made, each reaching back width bases so windows near a
			// boundary are found; a length of 250000 gives (0,100000) and (99990,200000), and a
			// length below 100000 gives none.
			for (int i = 0; i < cur_chr_length-region_width+1; i+=region_width) {
				regions.add(new Pair<Integer, Integer>(
						Math.max(i-width,0), i+region_width
						));
			}
			log.debug("will init chr "+cur_chr+" length: "+cur_chr_length+" regions: "+regions.size());
			return true;
		}

		public PositionwiseDifferentialCleavageIterator(GenomeAnnotationHandler handler, BBFileReader bf1, BBFileReader bf2, int w) {
			width = w;

			bb1 = bf1;
			bb2 = bf2;
			pat1 = new int[w];
			pat2 = new int[w];
			logpat = new double[w];
			
			// Sized for the longest region: 100000-99990+1 = region_width+w+1 cells.
			int alength = region_width+w+1;
			chr_clev1 = new int[alength];
			chr_clev2 = new int[alength];
			log_fc_clevs = new double[alength];
			log_fc_set = new boolean[alength];

			it = handler.getChromosomeLengths();
			// Prepares the first chromosome's regions; getNext must succeed before the pattern
			// arrays hold data.
			initNextChr();
		}

		/**
		 * Returns false once every chromosome is exhausted, leaving the pattern arrays unchanged.
		 */
		public boolean getNext() {
			while (pat_starts.size()==0) {
				if (!init_next_region()) {
					return false;
				}
			}
			current_pattern_start = pat_starts.poll();
			int i = current_pattern_start-current_region.getFirst();
			
			for (int j = 0; j < width; j++) {
				pat1[j] = chr_clev1[i];
				pat2[j] = chr_clev2[i];
				logpat[j] = log_fc_clevs[i];
				i++;
			}
			return true;
		}
	}

	/**
	 * Pairs each true index with every earlier true index at most width before it; true at 0, 3
	 * and 8 with width 5 gives (0,3) and (3,8), since 0 falls out of range at 8.
	 */
	static Vector<Pair<Integer,Integer>> getMaxWidthPairs(boolean[] v, int width) {
		Vector<Pair<Integer,Integer>> rv = new Vector<Pair<Integer,Integer>>();
		
		LinkedList<Integer> open = new LinkedList<Integer>();
		for (int i = 0; i < v.length; i++) {			
			if (v[i]) {
				int minv=i-width;
				while (open.size()>0 && open.peek()<minv) open.poll();
				for (int o : open) {
					rv.add(new Pair<Integer, Integer>(o, i));
				}
				open.add(i);
			}
		}		
		return rv;
	}

	/**
	 * Shuffles copies of windows of width+overlap values starting every width positions, so values
	 * can move past a block boundary and the input stays untouched; length 10, width 4 and overlap
	 * 2 give windows [0,6), [4,10) and [8,10). width must be positive for the loop to advance.
	 */
	static int[] randomize(int[] clev, int width, int overlap) {
		int[] rnd = new int[clev.length];
		for (int i = 0; i < clev.length; i++) {
			rnd[i] = clev[i];
		}
		
		int maxw = width+overlap;
		
		for (int i = 0; i < clev.length; i+=width) {
			Vector<Integer> v =  new Vector<Integer>();
			int k = 0;
			int j = i;
			while (j<clev.length && k<maxw) {
				v.add(rnd[j]);
				j++;
				k++;
			}
			Collections.shuffle(v);
			int k1 = 0;
			j=i;
			while (j<clev.length && k1<maxw) {
				rnd[j] = v.get(k1);
				j++;
				k1++;
			}
		}
		return rnd;
	}

}
