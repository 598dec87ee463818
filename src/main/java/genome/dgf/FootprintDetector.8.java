/*
 * Turns per-base cleavage counts into coded letter patterns, then reports which patterns and motif
 * regexps explain the most regions. detectCleavagePatterns reads bigWig values over ten bases per
 * input region and maps each count to letters through CleveageAlphabetMatcher. It writes each
 * region with a comma list of base-BASE codes, one per letter combination. enrichClevagePatterns
 * tallies those codes per line and periodically picks patterns greedily with getCleanedPatterns,
 * decoding them with i2p. enrichClevageDiffPatterns counts how many real versus randomized
 * sequences contain each RegexSearcher regexp, and getDiffMotifInstances writes positions where
 * one regexp matches. Several methods close the PrintWriter they are given, so callers cannot
 * write to it afterwards.
 */
package genome.dgf;

import genome.GenomeAnnotationHandler;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;
import lmu.utils.FileUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector {

	/**
	 * Splits the comma lists of pattern codes parsed by toOligos.
	 */
	static Pattern commaP = Pattern.compile(",");
	
	
	/**
	 * Maps integer values, such as cleavage counts, to the letters of possibly overlapping value
	 * ranges; addRange must be called for every range before compile, and compile before getIV.
	 */
	static class CleveageAlphabetMatcher {
		/**
		 * Indexed by value; each entry lists, in ascending order, the indexes of all letters whose
		 * range contains that value.
		 */
		int[][] pos2letters = (int[][]) null;
		int maxletter = -1;
		/**
		 * Number of leading values getIV turns into dimensions.
		 */
		int dimension = 10;
		Logger log = LogConfig.getLogger();
		Vector<Pair<Integer,Integer>> ranges = new Vector<Pair<Integer,Integer>>();
		
		/**
		 * gives the summed gap over all dimensions in which iv1 and iv2 do not overlap
		 */
		int isOverlapping(IncrementableVector iv1, IncrementableVector iv2, boolean verbose) {
			int dist = 0;
			for (int i = 0; i < iv1.dimensions.size(); i++) {
				int maxstart = Math.max(iv1.startdimensions.get(i), iv2.startdimensions.get(i));
				int minend = Math.min(iv1.dimensions.get(i), iv2.dimensions.get(i));
				// Example: ranges 2-5 and 7-9 give maxstart 7 and minend 5, so this dimension adds
				// 1 + 7 - 5 = 3; a result of 0 means the vectors overlap in every dimension.
				if (minend <= maxstart) {
					dist += 1 + maxstart - minend;
					if (verbose) System.out.printf("not overlaping due to dimension %d (%d-%d) vs (%d-%d)\n", 
						i,iv1.startdimensions.get(i),iv1.dimensions.get(i),
						iv2.startdimensions.get(i),iv2.dimensions.get(i));
				}
			}
			return dist;
		}
		
		
		/**
		 * Letter indexes are positions in the sorted range list, so they are fixed only once
		 * compile has sorted it.
		 */
		void compile() {
			Collections.sort(this.ranges);
			this.maxletter = this.ranges.size() - 1;
			int maxv = 0;
			for (int letter = 0; letter < this.ranges.size(); letter++) {
				maxv = Math.max(maxv,this.ranges.get(letter).getSecond());
			}
			// Makes the largest range end a valid index, so pos2letters covers every value from 0
			// to that end.
			maxv++;
			this.log.info("will compile " + this.ranges.size() + " ranges maxv: " + maxv + " ranges: " + ranges);
			this.pos2letters = new int[maxv][];
			for (int letter = 0; letter < this.ranges.size(); letter++) {
				Pair<Integer,Integer> p = this.ranges.get(letter);
				// A range whose end is below its start, such as (80,-1), marks no value here but
				// still counts as a letter toward maxletter.
				for (int i = p.getFirst(); i <= p.getSecond(); i++) {
					if (this.pos2letters[i] == null) {
						this.pos2letters[i] = new int[1];
						this.pos2letters[i][0] = letter;
					} else {
						int[] old = this.pos2letters[i];
						int[] n = new int[old.length + 1];
						for (int j = 0; j < old.length; j++) 
							n[j] = old[j];
						n[old.length] = letter;
						this.pos2letters[i] = n;
					}	
				}
			}
			// Every value from 0 to the largest end must fall into some range, otherwise getIV
			// would read a null entry.
			for (int i = 0; i < this.pos2letters.length; i++) 
				if (this.pos2letters[i] == null) 
					throw new RuntimeException("value " + i + " is not assigned to any of the ranges: " + this.ranges);
		}
		
		/**
		 * Sets dimension j to the span from the smallest to one past the largest letter covering
		 * values[start + j], stopping after dimension values or at the end of the array.
		 */
		public void getIV(IncrementableVector iv, int[] values, int start) {
			int j = 0; 
			for (int i = start; ((i < values.length) && (j < this.dimension)); i++, j++) {
				// Values above every range end are given the single letter maxletter.
				if (values[i] >= this.pos2letters.length) {
					iv.setDimensionRange(j, this.maxletter, this.maxletter+1);
				} else {
					int[] r = this.pos2letters[values[i]];
					iv.setDimensionRange(j, r[0], r[r.length-1]+1);
				}
			}
			
		}
		
		public void addRange(int start, int end) {
			this.ranges.add(new Pair<Integer,Integer>(start,end));
		}
	}
	
	static String c2s(int[] c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.length; i++) 
			sb.append(String.format("% 4d", c[i]));
		return sb.toString();
	}
	static String l2s(double[] c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.length; i++) 
			sb.append(String.format("% 3.1f", c[i]));
		return sb.toString();
	}
	
	/**
	 * Parses a comma list into target and returns how many values it holds; target must have room
	 * for all of them, or an index exception is thrown.
	 */
	static int toOligos(String s, int[] target) {
		String[] sp = FootprintDetector.commaP.split(s);
		for (int i = 0; i < sp.length; i++) 
			target[i] = Integer.parseInt(sp[i]);
		return sp.length;
	}
	
	/**
	 * Greedy cover over the first maxl + 1 lines of infile: repeatedly picks the pattern with the
	 * highest remaining count, marks every unmasked line containing it as covered, and subtracts
	 * those lines from the counts of all their patterns. Returns (pattern, count at pick time)
	 * pairs; it stops when all lines are covered, 200 patterns are picked, or no count stays
	 * positive. npatterns itself is left unchanged.
	 */
	static Vector<Pair<Integer,Integer>> getCleanedPatterns(File infile, int maxl, int width, int[] npatterns, boolean[] masked_oligos) {
		int[] wnpatterns = new int[npatterns.length];
		// Holds the codes of one line; 1 + 2^width matches the buffer size used for the same lines
		// in enrichClevagePatterns.
		int[] oligos = new int[1 + (int) Math.pow(2.0, width)];

		for (int i = 0; i < npatterns.length; i++) 
			wnpatterns[i] = npatterns[i];
		
		boolean[] masked = new boolean[maxl+1];
		int unmasked = masked.length;
		int nnew = unmasked;
		Vector<Pair<Integer,Integer>> epatterns = new Vector<Pair<Integer,Integer>>();
		while ((unmasked > 0) && (epatterns.size() < 200)) {
			int maxv = 0;
			int maxp = -1;
			for (int i = 0; i < wnpatterns.length; i++) { 
				// Strict comparison keeps the lowest pattern index on ties.
				if (wnpatterns[i] > maxv) {
					maxv = wnpatterns[i];
					maxp = i;
				}
			}
			if (maxp < 0) break;
			epatterns.add(new Pair<Integer,Integer>(maxp, maxv));
			
			FileUtils.FileFieldSetIterator fsi = new FileUtils.FileFieldSetIterator(infile,"\t");
			int nfound = 0;
			int testl = -1;
			// The line is read before the mask check, so testl stays aligned with the line index
			// that masked uses.
			while (fsi.hasNext() && (++testl <= maxl)) {	
				String[] sp = fsi.next();
				if (masked[testl]) continue;
				int nref = FootprintDetector.toOligos(sp[4],oligos);
				boolean gotref = false;
				// A line counts as containing the picked pattern only through oligos not flagged
				// in masked_oligos.
				for (int i = 0; (!gotref && (i < nref)); i++) {
					if (!masked_oligos[oligos[i]]) gotref = (maxp == oligos[i]);
				}
				if (!gotref) continue;
				masked[testl] = true;
				unmasked--;
				nfound++;
				for (int i = 0; i < nref; i++) { 
					if (!masked_oligos[oligos[i]]) wnpatterns[oligos[i]] -- ;
				}
			}
			fsi.close();
		}
		return epatterns;
	}
	
	/**
	 * Writes i as width digits in base, most significant first; for example i = 6, width 3, base 4
	 * gives [0, 1, 2].
	 */
	static Vector<Integer> i2p(int i, int width, int base) {
		Vector<Integer> v = new Vector<Integer>();
		double mod = 1;
		for (int decwidth = 0; decwidth < width; decwidth++) {
			int test = (int) (i / mod);
			v.add(test % base);
			mod = mod * base;
		}
		Collections.reverse(v);
		int check = 0;
		int b = 1;
		for (int idx = v.size() - 1; idx >= 0; b = b * base, idx--) 
			check += b * v.get(idx);
		
		return v;
	}
	
	
	
	
	/**
	 * Adds one hit to every regexp referencing the oligo; negative oligos are ignored.
	 */
	static void updateOligoHits(int oligo, int[][] oligo2regexp, int[] regexp2count) {
		if (oligo < 0) return;
		int[] regexps = oligo2regexp[oligo];
		for (int i = 0; i < regexps.length; i++)
			regexp2count[regexps[i]]++;
	}
		
	/**
	 * Counts each regexp at most once per call, however many of the given oligos reference it, so
	 * regexp2count becomes the number of calls (sequences) that contain it.
	 */
	static void updateOligoHits(Collection<Integer> oligos, int[][] oligo2regexp, int[] regexp2count) {
		HashSet<Integer> regexp_hits = new HashSet<Integer>();
		for (int o : oligos) {
			if (o < 0) continue;
			int[] regexps = oligo2regexp[o];
			for (int i = 0; i < regexps.length; i++)
				regexp_hits.add(regexps[i]);
		}
		for (int r : regexp_hits) {
			regexp2count[r]++;
		}
		
	}

	/**
	 * Keeps regexps counted at least mincoverage times, sorts the pairs by Pair's natural ordering
	 * and reverses that order.
	 */
	static Vector<Pair<Integer,TFRegexp>> getBestExplainingPatterns(Vector<TFRegexp> regexps, int[] regexps2count, int mincoverage) {
		Vector<Pair<Integer,TFRegexp>> rv = new Vector<Pair<Integer,TFRegexp>>();
		for (int i = 0; i < regexps2count.length; i++) {
			if (regexps2count[i] >= mincoverage) 
				rv.add(new Pair<Integer,TFRegexp>(regexps2count[i], regexps.get(i)));
		}
		Collections.sort(rv);
		Collections.reverse(rv);
		return rv;
	}
	
	
	/**
	 * For each data line after the header, up to max_lines, finds the first offset in the sequence
	 * column (index 7) where the regexp or its reverse complement verifies, and writes chromosome,
	 * hit start, hit end, column 3 and the regexp; pw is closed at the end.
	 */
	public static void getDiffMotifInstances(File inf, int max_lines, String regexp, BBFileReader bb1, BBFileReader bb2, PrintWriter pw) {
		Iterator<String[]> it = FileUtils.getFieldSetIterator(inf, "\t");
		String[] header = it.next();
		TFRegexp tf = new TFRegexp();
		tf.regexp = regexp;
		tf.rcregexp = revcomp(tf.regexp);

		System.out.println("check matching to " + tf.regexp + " rc: " + tf.rcregexp + " in max " + max_lines + " lines");
		int ln = 0;
		int nvalid = 0;
		while ((ln < max_lines)&&(it.hasNext())) {
			ln++;
			String[] sp = it.next();
			String seq = sp[7];
			int valid = -1;
			Integer hitAt = null;
			// Stops at the first offset where verify returns a positive value; lines without a hit
			// are skipped.
			for (int i = 0; ((valid < 1) && (i < seq.length() - tf.regexp.length())); i++) { 
				if ((valid = tf.verify(seq, i, tf.regexp.length(),true)) > 0) 
					hitAt = i;
			}
			if (valid <= 0) continue;
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);
			
			// Hit coordinates are offsets added to the region start in column 1, with the forward
			// regexp length as the hit length.
			pw.printf("%s\t%d\t%d\t%s\t%s\n", sp[0], start + hitAt, start + hitAt + tf.regexp.length(), sp[3], tf.regexp);
			nvalid++;
			System.out.println("found valid " + nvalid + " at line " + ln + " : " + seq + " to " + (valid==1 ? tf.regexp : tf.rcregexp));

		}
		pw.close();
		
	}

	
	
	/**
	 * Compares, per regexp, how many real sequences (column 7) and randomized sequences (column 8)
	 * contain at least one of its oligos, reporting both rankings side by side.
	 */
	static void enrichClevageDiffPatterns(File infile, PrintWriter pw) {
		Iterator<String[]> it = FileUtils.getFieldSetIterator(infile, "\t");
		RegexSearcher rsearch = new RegexSearcher();
		Vector<TFRegexp> regexps = rsearch.tfregexps;
		int[][] oligo2regexp = rsearch.oligo2regexp;
		int[] oligo2count = new int[oligo2regexp.length];
		int[] RND_oligo2count = new int[oligo2regexp.length];
		rsearch.getRegexp2oligoref();
		
		int nrefs = 0;
		for (int i = 0; i < oligo2regexp.length; i++) nrefs += oligo2regexp[i].length;
		
		System.out.printf("got %d regexps to %d oligos, total %d oligo2regexp refs\n",regexps.size(), oligo2regexp.length, nrefs);
		
		int[] occurences = new int[regexps.size()];
		int[] random_occurences = new int[regexps.size()];
		String[] header = it.next();
		int ln = 0;
		int rwidth = rsearch.nwidth;
		boolean gotnext;
		
		do {
			gotnext = it.hasNext();
			if (gotnext) {
				String[] sp = it.next();
				String seq = sp[7];
				String rnd_seq = sp[8];
				HashSet<Integer> real_oligos = new HashSet<Integer>();
				HashSet<Integer> rnd_oligos = new HashSet<Integer>();
				
				for (int i = 0; i < seq.length() - rwidth; i++) {
					int oligo = rsearch.getValue(seq, i);
					int rnd_oligo = rsearch.getValue(rnd_seq, i);
					// A position is used only if both sequences give a valid oligo there, so real
					// and random sets come from the same positions.
					if ((oligo < 0)||(rnd_oligo < 0)) continue;
					real_oligos.add(oligo); 
					rnd_oligos.add(rnd_oligo); 
				}
				updateOligoHits(real_oligos,oligo2regexp,occurences);
				updateOligoHits(rnd_oligos,oligo2regexp,random_occurences);
				ln++;
			}
			// report every 10000 lines and once more at the end of the input
			if (!gotnext || (ln % 10000 == 0)) {
				System.out.printf("after %d lines\n", ln);
				pw.printf(">%d\n", ln);
				Vector<Pair<Integer,TFRegexp>> best_hits = getBestExplainingPatterns(regexps, occurences,500);
				Vector<Pair<Integer,TFRegexp>> rnd_hits = getBestExplainingPatterns(regexps, random_occurences,500);
				// Writes at most 1000 rows with two tab-separated columns, leaving a column empty
				// once its list is shorter; only regexps seen in at least 500 lines are listed.
				for (int i = 0; ((i < 1000) &&((i < best_hits.size())||(i < rnd_hits.size()))); i++) {
					Pair<Integer,TFRegexp> real = best_hits.size() <= i ? null : best_hits.get(i);
					Pair<Integer,TFRegexp> rnd = rnd_hits.size() <= i ? null : rnd_hits.get(i);
					if (real != null) {
						pw.printf("%s:%d",real.getSecond().regexp,real.getFirst());
					}
					pw.printf("\t");
					if (rnd != null) {
						pw.printf("%s:%d",rnd.getSecond().regexp,rnd.getFirst());
					}
					pw.printf("\n");
				}
				pw.flush();
			}
		} while (gotnext);
		pw.close();
			
	}
	
	
	/**
	 * Counts how many lines carry each pattern code in column 4, the format of the code lists
	 * detectCleavagePatterns writes, and every 100000 lines prints the greedy cover of all lines
	 * read so far.
	 */
	static void enrichClevagePatterns(File infile, PrintWriter pw, GenomeAnnotationHandler annot) {
		int width = 10;
		int base = 4;
		// 1 + 4^10 = 1048577 slots, enough for every ten-letter base-4 code, whose largest value
		// is 4^10 - 1.
		int maxpattern = 1 + (int) Math.pow(base, width);
		int[] oligos = new int[1 + (int) Math.pow(2.0,width)];
		System.out.printf("will look for enriched patterns width: %d maxp: %d max oligos per position :%d\n", width, maxpattern, oligos.length);
		int[] npatterns = new int[maxpattern];
		int[] cleaned_patterns = new int[maxpattern];
		boolean[] masked_patterns = new boolean[maxpattern];
		Iterator<String[]> it = FileUtils.getFieldSetIterator(infile, "\t");
		boolean gotunmasked = false;
		int nvalid = 0;
		int ln = 0;
		while (it.hasNext()) {
			String[] s = it.next();
			gotunmasked = false;
			int nrefs = FootprintDetector.toOligos(s[4], oligos);
			for (int i = 0; i < nrefs; i++) {
				npatterns[oligos[i]]++;
				gotunmasked = true;
			}
			if (gotunmasked) nvalid++;
			ln++;
			if (ln % 100000 == 0) {
				double rmsd = Double.parseDouble(s[3]);
				System.out.printf("eval enrichment after: %d lines valid: %d rmsd: %2.3f\n", ln, nvalid, rmsd);
				Vector<Pair<Integer,Integer>> cleaned = getCleanedPatterns(infile, ln, width, npatterns,masked_patterns);
				StringBuffer sb = new StringBuffer();
				int total = 0;
				for (int i = 0; i < cleaned.size(); i++) {
					if (sb.length() > 0) {							
					}
					// Percentages are relative to lines with at least one code; each count is the
					// one remaining when the pattern was picked, after earlier picks subtracted
					// the lines they covered.
					int np = cleaned.get(i).getSecond();
					total += np;
					sb.append(String.format("\t%d (%s)(%2.3f%%)\n", np, i2p(cleaned.get(i).getFirst(),width,base),100.0*np/nvalid));
				}
				sb.append(String.format("\ttotal: %d (%2.3f%%)\n",total,100.0*total/nvalid));
				System.out.println(sb.toString());
			}
		}
	}
	

	
	
	
	/**
	 * For each input region (chromosome in column 0, start in column 1, rmsd in column 3) reads
	 * ten per-base values, maps them to letter ranges and enumerates every letter combination.
	 * Regions whose only combination is all letter 0 are counted but not written; other regions
	 * are written with all input columns plus their comma list of codes.
	 */
	static void detectCleavagePatterns(BBFileReader data, Iterator<String[]> in_iterator, PrintWriter pw, boolean shuffle) {
		IncrementableVector iv = new IncrementableVector(new int[] { 0});
		int width = 10;

		iv.setNumDimensions(width);
		CleveageAlphabetMatcher cam = new CleveageAlphabetMatcher();
		// Adjacent ranges overlap, so a count near a boundary, such as 10, maps to two letters and
		// yields combinations for both.
		cam.addRange(  0, 16);
		cam.addRange(  6, 40);
		cam.addRange( 25,150);
		cam.addRange( 80, -1);
		cam.compile();
		
		System.out.printf("maxletter: %d\n", cam.maxletter);
		// The number of letters is the base for encoding one letter per position.
		int BASE = cam.maxletter + 1;
		
		int[] pattern = new int[width];
		int[] shuffled = new int[width];
		Vector<Integer> positions = new Vector<Integer>();
		for (int i = 0; i < width; i++) 
			positions.add(i);
		
		int onlyzero = 0;
		int[] npatterns = new int[1 + (int) Math.pow(2.0,width)];
		int nprocessed = 0;
		
		while (in_iterator.hasNext()) {
			String[] s = in_iterator.next();
			int start = Integer.parseInt(s[1]);
			Iterator<WigItem> wit= data.getBigWigIterator(s[0], start,s[0], start + width, true);
			for (int i = 0; i < width; i++)
				pattern[i] = 0;
			while (wit.hasNext()) {
				WigItem wi = wit.next();
				// Positions without a wig item stay at zero, because pattern is cleared for
				// each input line.
				pattern[wi.getStartBase()-start]=(int)wi.getWigValue();
			}
			// Shuffling permutes the ten values before mapping, giving a position-independent
			// control from the same counts.
			if (shuffle) {
				Collections.shuffle(positions);
				for (int i = 0; i < width; i++)
					shuffled[i] = pattern[positions.get(i)];
				cam.getIV(iv,shuffled,0);
			} else {
				cam.getIV(iv,pattern,0);
			}
			int npat = 0;
			iv.reset();
			boolean gotzero = true;
			StringBuffer hits = new StringBuffer();
			do {
				// encode the current letter combination as a number in base BASE
				int v = 0;
				int p = 1;
				// Position 0 is the most significant digit; with BASE 4, letters ending in
				// ...0,1,2 give v = 1*4 + 2 = 6, and i2p(v, 10, 4) recovers the letters.
				for (int j = width - 1; j >= 0; p = p * BASE, j--) 
					v += p * iv.v.get(j);
				// The all-zero code is left out of the hit list.
				if (v != 0) {
					if (hits.length() > 0) hits.append(',');
					hits.append("" + v);
				}
				npat++;
			} while (iv.increment());
			
			if (hits.length() == 0) { 
				onlyzero++; 
			} else { 
				pw.print(s[0]);
				for (int i = 1; i < s.length; i++) {
					pw.print('\t');
					pw.print(s[i]);
				}
				pw.print('\t');
				pw.print(hits.toString());
				pw.print('\n');
				// Histogram keyed by how many combinations the region produced.
				npatterns[npat]++;
			}
			nprocessed++;
			if (nprocessed % 10000 == 0) {
				pw.flush();
				double rmsd = Double.parseDouble(s[3]);
				System.out.printf("after %d current rmsd: %2.3f processed only zero: %d: \n", nprocessed, rmsd, onlyzero);
				for (int i = 0; i < npatterns.length; i++) {
					if (npatterns[i] == 0) continue;
					System.out.printf("\tpattern with %d variants: %d\n", i, npatterns[i]);
				}
			}
		}
		pw.close();		
	}	
	
	/**
	 * Greedy cover over oligo counts: fills occurences with each regexp's summed oligo counts,
	 * then repeatedly picks the regexp with the most remaining hits and zeroes every oligo it
	 * references, subtracting that oligo's count from all regexps that share it. The caller's
	 * occurences array is overwritten; oligo_occurences is only read.
	 */
	static Vector<Pair<Integer,TFRegexp>> getCleanedRegexps(String info, int maxselected, 
			int[] oligo_occurences, int[] occurences, 
			Vector<TFRegexp> regexps, int[][]  oligo2regexp, int[][] regexp2oligo) {
			int[] occ = new int[oligo_occurences.length];
			for (int i = 0; i < oligo_occurences.length;) {
				occ[i] = oligo_occurences[i++];
			}
			// Clears occurences so earlier contents do not add to the sums.
			for (int z = 0; z < occurences.length; occurences[z++] = 0);
			for (int k = 0; k < occ.length; k++) { 
				if (occ[k] == 0) continue;
				int c = occ[k];
				int[] refs = oligo2regexp[k];
				for (int j = 0; j < refs.length; j++) 
					occurences[refs[j]] += c;
			}
			Vector<Pair<Integer,TFRegexp>> selected = new Vector<Pair<Integer,TFRegexp>>();
		do {
			int nextbest = -1;
			int nextnumocc = 0;
			//find max regexp
			for (int k = 0; k < occurences.length; k++) {
				if (occurences[k] > nextnumocc) {
					nextnumocc = occurences[k];
					nextbest = k;
				}
			}
			// Stops early once no regexp has positive remaining hits; ties keep the lowest index.
			if (nextbest < 0) break;
			TFRegexp n = regexps.get(nextbest);
			System.out.printf("\t\t%s iter: %d next num hits: %d regexp: %s\n", info, selected.size()+1, nextnumocc,n.regexp);
			selected.add(new Pair<Integer,TFRegexp>(nextnumocc,n));
			//remove references to this regexp at all oligos
			int[] oligo_refs = regexp2oligo[nextbest];
			int check = 0;
			for (int k = 0; k < oligo_refs.length; k++) {
				int o = oligo_refs[k];
				int c = occ[o];
				// Oligos already removed by an earlier pick are skipped so their counts are not
				// subtracted twice.
				if (c == 0) continue;
				occ[o] = 0;
				//decrement occurences
				int[] refs = oligo2regexp[o];
				for (int ri = 0; ri < refs.length; ri++) 
					occurences[refs[ri]] -= c;
			}
			System.out.printf("\t\t%s after removing references to %d got %d refs to it.\n", info, nextbest, occurences[nextbest]);
			
		} while (selected.size() < maxselected);
		return selected;
	}
	
}
