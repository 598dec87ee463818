/*
 * Reads per-base DNase cleavage counts from bigWig tracks and runs one of many analyses, chosen by
 * the options given to main; each mode returns when it finishes. Most paths load counts through a
 * BBFileReader iterator into int arrays indexed by offset from a window start. From there they
 * either threshold the counts (Detector, ConsistentPeakIterator, getDiffClevagePatterns3), compare
 * two tracks through log2(1+count) profiles and RMSD or log2 fold changes (validdiff,
 * OpenChromatin, TFEnrichInfo), or map sequences to gapped motifs through RegexSearcher's oligo
 * index. Results go to tab-separated writers, to files read back by other modes (merge output by
 * readCombined, writeHits output by CleavageHits, enrichment blocks by getEnrichedPatterns) and to
 * PNG heat maps. Shared static state is the log2 constant and the REVERSE_DNA table, both filled
 * by the static initializer, plus the precompiled split patterns.
 */
package genome.dgf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.random.Normal;
import cern.jet.random.engine.DRand;
import genome.GenomeAnnotationHandler;
import genome.GenomeSequenceExtractor;
import genome.file.FilebasedGenomeAnnot;
import lmu.utils.ColorManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotYAxisImage;
import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

/**
 * lowlevel detection of binding sites based on the signal from DNase cuts
 * (or similar) 
 *
 */
public class FootprintDetector {
	/**
	 * PtoString writes this character for pattern positions holding a negative value, and
	 * TFRegexp.verify treats the same '.' as a wildcard that matches any base.
	 */
	static final char UNDEF_CHAR='.';
	
	static class FoldChangeDistrib {
		double [] posFCS=new double[100];
		double [] negFCS=new double[100];
		HashMap <Double, Integer> exception=new HashMap<Double, Integer> ();
	}
	static class Minlevel2Foldchange {
		
	}
	
	/**
	 * Yields every strictly increasing K-tuple of indices drawn from 0..N-1 in lexicographic
	 * order, e.g. K=2, N=3 gives [0,1], [0,2], [1,2]. next() returns a copy of the current
	 * tuple, so callers may keep it.
	 */
	static class KUnderNIterator implements Iterator<Vector<Integer>> {
		/**
		 * currentDim is the rightmost slot that increment may still raise. It starts at 0, so the
		 * constructor's first increment turns the all -1 vector into [0,1,...,K-1].
		 */
		int N,K,currentDim=0;
		Vector <Integer> current=new Vector<Integer>();
		public KUnderNIterator (int K, int N) {
			this.N=N; this.K=K;
			// Slots start at -1 so that raising slot 0 and filling the slots to its right with
			// consecutive values produces the first tuple.
			for (int i=0; i<K; i++) current.add(-1);
			increment();
		}
		boolean increment () {
			if (current==null) return false;
			while (currentDim>=0 && current.get(currentDim)+(K-currentDim)==N) currentDim--;
			// No slot can be raised any more, so the sequence is finished. current becomes null,
			// which hasNext reports and which makes later increment calls return false at once.
			if (currentDim<0) {current=null; return false;}
			// Raise the chosen slot, then reset every slot to its right to consecutive values; for
			// example [0,2] with N=3 becomes [1,2].
			int last=0; current.set(currentDim, last=current.get(currentDim)+1);
			for (int i=currentDim+1, j=last+1; i<current.size(); i++, j++) current.set(i, j);
			currentDim=current.size()-1;
			return true;
		}
		public boolean hasNext(){
			return current!=null;
		}
		public Vector<Integer> next() {
			// Copy before advancing, because increment changes the shared current vector in place.
			Vector<Integer> rv=new Vector<Integer>(current);
			increment();
			return rv;
		}
		public void remove() {
			throw new RuntimeException ("not implemented!");
		}
	}

	/**
	 * Node of the detector's two-way state machine: low is followed when a position's count is
	 * below the threshold, high otherwise. The callback flag is set only on SIGNALHL3.
	 */
	static class DetectorState {
		String name;
		DetectorState low;
		DetectorState high;
		boolean callback=false;
		public DetectorState(String name) {this.name=name;}
		public void setStates (DetectorState l, DetectorState h) {low=l; high=h;}
		public String toString(){return name;}
	}

	/**
	 * Consumes the cleavage stream item by item and keeps sliding windows of the last maxstack
	 * items. The named states are recorded in state_history, and printState shows them. The calls
	 * that update returns come from eval, which looks only at history and lasthigh: a run of at
	 * most three adjacent high positions whose 3-base flanks stay at or below 30% of its mean
	 * count.
	 */
	static class Detector {
		Logger log=LogConfig.getLogger();
		/**
		 * Length of the history, state_history and missing_history windows. eval indexes back into
		 * history, so a high run and its flanks must fit within these 9 items.
		 */
		int maxstack=9;
		/**
		 * Number of items received since the last item whose count reached treshold: 0 means the
		 * newest item was high, and -1 means no high item has been seen since the last eval.
		 */
		int lasthigh=-1;
		int treshold=20; // how much cleavages to consider it a peak
		int treshold2=6; // how much cleavages to consider it a peak in a 3bp region around high cleavages region
		/**
		 * Previous item, used to notice chromosome changes and to measure the gap in start bases
		 * before the next item.
		 */
		WigItem last=null;
		/**
		 * Holds at most one item, because update removes the old head before adding the new one.
		 */
		LinkedList <WigItem> stack=new LinkedList<WigItem>();
		LinkedList <WigItem> history=new LinkedList<WigItem>();
		/**
		 * state_history receives one entry per item, or two when a gap first forces a LOW reset
		 * state. missing_history keeps the gap that preceded each item. printState reads both
		 * lists.
		 */
		LinkedList <DetectorState> state_history=new LinkedList<DetectorState>();
		LinkedList <Integer> missing_history=new LinkedList<Integer>();

		/**
		 * LOW0..LOW3 indexed by gap length capped at 3, so a gap of n missing bases resets the
		 * machine to LOWS[min(3,n)].
		 */
		DetectorState [] LOWS=new DetectorState[4];
		DetectorState current=null;
		DetectorState initState=null;
		HashMap <String, DetectorState> states=new HashMap <String, DetectorState> ();
		
		/**
		 * Returns null for a name that add has not registered.
		 */
		DetectorState s (String n){
			return states.get(n);
		}
		
		void addn (String ...n) {
			for (String sn:n) add(sn);
		}

		void add (String n) {
			states.put(n, new DetectorState(n));
		}

		/**
		 * Wires the low and high successors of state n. All three names must already be
		 * registered, or setStates receives null or s(n) fails.
		 */
		void set (String n, String l, String h){
			s(n).setStates(s(l), s(h));
		}
		/**
		 * Registers thirteen states and wires their transitions. For example, two high items in a
		 * row from LOW0 lead LOW0->HIGH1->HIGH2, while a high item after two low ones goes
		 * LOW2->SIGNAL1.
		 */
		Detector() {
			addn (new String[]{"LOW0", "LOW1", "LOW2", "LOW3"});
			addn (new String[] {"HIGH1", "HIGH2", "HIGH3"});
			addn (new String[] {"SIGNAL1", "SIGNALH2", "SIGNALH3"});
			addn (new String[] {"SIGNALHL1", "SIGNALHL2", "SIGNALHL3"});

			set ("LOW0", "LOW1", "HIGH1");
			set ("LOW1", "LOW2", "HIGH1");
			set ("LOW2", "LOW3", "SIGNAL1");
			set ("LOW3", "LOW3", "SIGNAL1");
			set ("HIGH1", "SIGNALHL1", "HIGH2");
			set ("HIGH2", "SIGNALHL2", "HIGH3");
			set ("HIGH3", "SIGNALHL3", "HIGH3");
			set ("SIGNAL1", "SIGNALHL1", "SIGNALH2");
			set ("SIGNALHL1", "SIGNALHL2", "HIGH1");
			set ("SIGNALHL2", "SIGNALHL3", "HIGH1");
			set ("SIGNALH2", "SIGNALHL1", "SIGNALH3");
			set ("SIGNALH3", "SIGNALHL1", "HIGH3");
			set ("SIGNALHL3", "LOW3", "HIGH1");
			// SIGNALHL3 is the only state that carries the callback flag.
			states.get("SIGNALHL3").callback=true;

			LOWS[0]=initState=states.get("LOW0");
			LOWS[1]=states.get("LOW1");
			LOWS[2]=states.get("LOW2");
			LOWS[3]=states.get("LOW3");
			current=initState;
		}
		
		void initstate (int diff) {
		}

		/**
		 * Drops the oldest entries until history holds only lasthigh items, which are the low
		 * items that followed the last high one. The high run just evaluated is therefore never
		 * evaluated twice. lasthigh is reset to -1 and rv is passed through unchanged.
		 */
		Pair<Integer,Integer> cleanSignals (Pair<Integer,Integer> rv) {
			while (history.size()>lasthigh){
				history.poll();
				state_history.poll();
				missing_history.poll();	
			}
			lasthigh=-1;
			return rv;
		}
		
		/**
		 * Called before the current item enters history, so the newest high item sits lasthigh
		 * positions before the end of the window. Returns the start bases of the first and last
		 * high item of an accepted run, or null. Either way cleanSignals trims the window.
		 */
		Pair<Integer,Integer> eval (int missing, WigItem next) {
			int after_region_width=lasthigh+missing;
			int high_region_width=1;
			int pre_region_width=0;

			// The newest high item has already left the 9-item window; the window contents are
			// logged for inspection.
			if (history.size()-lasthigh-1<0) {
				StringBuffer sb=new StringBuffer();
				for (WigItem wi:history){
					sb.append(String.format("\t%s %d: %d\n", wi.getChromosome(), wi.getStartBase(), (int)wi.getWigValue()));
				}
				log.warn(String.format("invalid eval request: missing: %d history: %d lasthigh: %d\n%s", missing, history.size(), lasthigh, sb.toString()));
			}
			// The newest high item is at index size-lasthigh-1; for example, with 9 items and
			// lasthigh 2 it is index 6.
			WigItem lastItem=history.get(history.size()-lasthigh-1);
			WigItem lastHigh=lastItem;
			WigItem firstHigh=lastHigh;
			// Grow the high run leftwards over directly adjacent items (start bases differing by
			// 1) whose count reaches treshold. The span check runs before each step, so the walk
			// stops once the run spans more than 3 bases.
			for (int i=history.size()-lasthigh-2; i>=0; i--) {
				WigItem ph=history.get(i);
				if (lastItem.getStartBase()-ph.getStartBase()>1) break;
				if (treshold<=(int)ph.getWigValue() && lastHigh.getStartBase()-firstHigh.getStartBase()<=3) {
					firstHigh=ph;
					lastItem=ph;
					high_region_width++;
				}else break;
			}
			// Mean count of the high run, which sets the flank limit below.
			double avg_signal_value=0;
			for (int i=history.size()-lasthigh-high_region_width; i<history.size()-lasthigh; i++) {
				WigItem ph=history.get(i);
				avg_signal_value+=ph.getWigValue();
			}
			avg_signal_value/=high_region_width;
			int pre_region_start=history.size()-lasthigh-high_region_width-1;
			int pre_region_chr_pos=-1;
			WigItem firstLow=null;
			// Runs of more than three high items, or runs with no earlier item left in the window,
			// are rejected.
			if (high_region_width>3 || pre_region_start<0)return cleanSignals(null);
			for (int i=pre_region_start; i>=0; i--) {
				WigItem ph=history.get(i);
				if (treshold<(int)ph.getWigValue()) break;
				else firstLow=ph;
			}
			// Flank limit is 30% of the mean high count, truncated. For example, counts 40 and 50
			// give a mean of 45 and a limit of 13, so any flank count of 14 or more rejects the
			// call.
			int test=(int)(0.3*avg_signal_value);
			int maxafter=0;
			// Items up to 3 bases before firstHigh must all stay at or below the limit; the scan
			// stops at the first item further away.
			for (int i=history.size()-lasthigh-high_region_width-1; i>=0; i--) {
				WigItem ph=history.get(i);
				if (firstHigh.getStartBase()-ph.getStartBase()>3) break;
				if (test<(int)ph.getWigValue()) {return cleanSignals(null);} // potentiell einnull signal der entweder hoch geht oder runter
			}
			// The same check for items up to 3 bases after lastHigh. These are the lasthigh items
			// that followed the run in the window.
			for (int i=history.size()-lasthigh; i<history.size(); i++) {
				WigItem ph=history.get(i);
				if (ph.getStartBase()-lastHigh.getStartBase()>3) break;
				if (test<(int)ph.getWigValue()) {return cleanSignals(null);} // potentiell einnull signal der entweder hoch geht oder runter
			}
			// Accepted: report the first and last high start base. detect pairs these calls into
			// footprints.
			return cleanSignals(new Pair <Integer, Integer> (firstHigh.getStartBase(), lastHigh.getStartBase()));
		}

		/**
		 * Debug dump of the window. It reads state_history and missing_history at the same index
		 * as history.
		 */
		void printState (int missing, WigItem next) {
			System.out.printf("HISTORY: %d lasthigh: %d missing: %d next: %s %d:%d\n", history.size(), lasthigh, missing, next.getChromosome(), next.getStartBase(), (int)next.getWigValue());
			for (int i=0; i<history.size(); i++){
				WigItem w=history.get(i);
				DetectorState ds=state_history.get(i);
				int nm=missing_history.get(i);
				System.out.printf("\t%s: %d %d (state: %s, missing: %d)\n", w.getChromosome(), w.getStartBase(), (int)w.getWigValue(), ds.name, nm);
			}
		}

		/**
		 * Runs on a chromosome change. If a high item is still inside the window, eval resolves it
		 * first. Then every window is cleared and the machine restarts in LOW0, so no call spans
		 * two chromosomes.
		 */
		Pair<Integer,Integer> reinit (WigItem next) {
			System.out.printf("reinit due to chr change (%s -> %s)\n", last.getChromosome(), next.getChromosome());
			Pair <Integer, Integer> rv=null;
			if (lasthigh>=0 && lasthigh<history.size()) {
				System.out.printf("history: %d lasthigh: %d\n", history.size(), lasthigh);System.out.flush();
				// The gap value only feeds eval's log message; eval judges the run from history
				// alone.
				rv=eval(100, next);
			}
			last=null;
			current=initState;
			stack.clear();
			history.clear();
			state_history.clear();
			missing_history.clear();
			return rv;
		}

		/**
		 * Feeds one item and returns a call produced by reinit or eval for items seen before this
		 * one, or null. The call is always evaluated before the new item is appended.
		 */
		public Pair <Integer, Integer> update (WigItem wi) {
			Pair <Integer, Integer> rv=null;
			if (last!=null && !last.getChromosome().equals(wi.getChromosome())){
				rv=reinit(wi);
			}
			int num_missing=0;

			// Number of bases missing between this item and the previous one; 0 for adjacent items
			// and for the first item after a reset. For example, starts at 100 and 104 give 3
			// missing bases.
			if (last!=null) num_missing=wi.getStartBase()-last.getStartBase()-1;

			// Evaluate once the newest high item is followed by at least two bases that are low or
			// missing. Both the low items (lasthigh) and the gap before this item count; for
			// example, lasthigh 1 plus a gap of 1 triggers eval. Since lasthigh 2 always triggers,
			// the high item is still in the window.
			if (lasthigh>=0 && lasthigh<=2 && num_missing+lasthigh>=2) rv=eval(num_missing, wi);

			last=wi;
			history.add(wi);
			// Keep history at maxstack items by dropping the oldest.
			if (history.size()>maxstack) history.poll();
			missing_history.add(num_missing);

			// A gap resets the machine to the LOW state for that gap length before this item's own
			// transition is applied.
			if (num_missing>0) {
				current=LOWS[Math.min(3, num_missing)];
				state_history.add(current);
			}

			if (stack.size()>0) stack.poll();
			stack.add(wi);
			// Counts below treshold are low; with treshold 20, a count of 19 is low and 20 is
			// high.
			boolean l=( treshold>(int)wi.getWigValue() );
			current=(l?current.low:current.high);
			state_history.add(current);

			while (state_history.size()>maxstack) state_history.poll();
			while (missing_history.size()>maxstack) missing_history.poll();
			// A high item restarts the counter at 0. Low items advance it only once a high item
			// has been seen, so it stays -1 after eval until the next high item.
			if (l) {if (lasthigh>=0) lasthigh++;}
			else lasthigh=0;
			return rv;
		}
	}
	
	/**
	 * Prints the 201-slot histogram in bins of 20 count values, in thousands of positions,
	 * followed by the overflow slot for counts of 200 and more and the grand total.
	 */
	static void printDist (int c, long [] v) {
		System.out.printf("after %2.3f Mio positions\n", c/1000000.0);
		int step=20;
		int gt=0;
		for (int i=0; i<v.length; i++) gt+=v[i];
		// Bins cover values [0,20), [20,40) ... [180,200); the last slot, v[200], is printed
		// separately below.
		for (int i=0; i<v.length-1; i+=step) {
			int total=0;
			for (int j=i; j<i+step; j++) {
				total+=v[j];
			}
			System.out.printf("\t[%d-%d]=%2.3f K\n", i, i+step, total/1000.0);
		}
		System.out.printf("\t%d+ = %2.3f K\n", v.length-1, v[v.length-1]/1000.0);
		System.out.printf("\tALL: %2.3f K\n", gt/1000.0);
	}

	
	/**
	 * Identity object for a sample name. merge and readCombined create one per distinct name, and
	 * since equals is not overridden, HashSet membership works per object.
	 */
	static class CellLine {
		String name;
		public String toString(){return name;}
	}
	
	/**
	 * One footprint made from two detector calls: start is the earlier call and end the later one,
	 * each holding (first high base, last high base). main writes start.second and end.first, the
	 * inner edges. index is the position in the result list.
	 */
	static class CalledFP {
		int index;
		CellLine cl;
		String chr;
		Pair <Integer, Integer> start , end;
	}
	/**
	 * Streams every item of one bigWig through the given detector and tracks open-chromatin
	 * statistics. Each call is paired with earlier calls in the same open stretch whose last high
	 * base lies 7 to 24 bases before the new call's first high base. Returns the number of
	 * footprints appended. main passes one Detector for every file, so its state carries over
	 * between calls.
	 */
	public static int detect (File bigwigfile, String cellline, Detector d, LinkedList<CalledFP> called_footprints ) {
		CellLine cl=new CellLine();
		cl.name=cellline;
		int open_chrom_r=50;
		int min_fp_size=6;
		int max_fp_size=25;
		try {
			// open chromatin track: any read pos +/-50
			long npos_in_open_chrom=0;
			long npos_in_open_chrom_20=0;

			// histogram of cleavage counts per position
			long [] c=new long[201];
			BBFileReader bb=new BBFileReader (bigwigfile.getAbsolutePath());
			// The range runs from base 0 of chromosome id 0 to the end of the last chromosome id,
			// so one iterator covers the whole file.
			Iterator <WigItem> it=bb.getBigWigIterator(bb.getChromsomeFromId(0), 0, bb.getChromsomeFromId(bb.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
			int ndetected=0;
			int ndetected_fp=0;
			int nbases_in_fp=0;
			int counter=0;
			// Chromosome and padded start of the current open-chromatin stretch. Items join it
			// while they start within 100 bases of the previous item's end, because each side is
			// padded by open_chrom_r.
			Pair <String, Integer> openChrStart=null;
			int ncleav_in_oc=0;
			Integer lastpos=null;
			LinkedList <Pair<Integer, Integer>> footprint_starts=new LinkedList<Pair<Integer, Integer>> ();
			WigItem last=null;
			int REPORT_MOD=1000000000;
			while (it.hasNext()) {
				WigItem wi=it.next();
				int v=(int)wi.getWigValue();
				int ci=Math.min (c.length-1, v);
				int open_chr_start=wi.getStartBase()-open_chrom_r;
				// A new stretch starts on the first item, on a chromosome change, or on a gap. For
				// example, a previous end of 1000 gives lastpos 1050; a start of 1101 gives 1051
				// and opens a new stretch, while a start of 1100 stays in the old one.
				if (openChrStart==null 
						|| !openChrStart.getFirst().equals(wi.getChromosome()) 
						|| lastpos<open_chr_start) {
					// Close the previous stretch: its length runs from the padded start to the
					// padded end of its last item. It also counts towards the second total when it
					// held more than 20 items.
					if (openChrStart!=null){
						npos_in_open_chrom+=lastpos-openChrStart.getSecond();
						if (ncleav_in_oc>20){
							npos_in_open_chrom_20+=lastpos-openChrStart.getSecond();
						}
					}
					openChrStart=new Pair<String, Integer>(wi.getChromosome(), open_chr_start);
					ncleav_in_oc=0;
					// Calls are only paired within one stretch, so pending starts are discarded.
					footprint_starts.clear();
				}
				lastpos=wi.getEndBase()+open_chrom_r;
				ncleav_in_oc++;
				// A returned call belongs to items seen before wi, because Detector evaluates
				// before appending.
				Pair <Integer, Integer> detected=d.update(wi);
				if (detected!=null) {
					ndetected++;
					// Every pending start whose gap to the new call is strictly between
					// min_fp_size and max_fp_size yields a footprint. One call can therefore close
					// several footprints.
					for (Pair <Integer, Integer> sp: footprint_starts){
						int fsize=detected.getFirst()-sp.getSecond();
						if (fsize>min_fp_size && fsize<max_fp_size) {
							CalledFP cfp=new CalledFP();
							cfp.cl=cl;
							cfp.index=called_footprints.size();
							// The previous item's chromosome is the one the call was made on.
							cfp.chr=last.getChromosome();
							cfp.start=sp;
							cfp.end=detected;
							called_footprints.add(cfp);
							nbases_in_fp+=fsize;
							ndetected_fp++;
						}
					}
					// Drop leading starts more than max_fp_size before the new call. Calls arrive
					// in position order, so the list stays sorted and the scan stops at the first
					// start still in range.
					while (footprint_starts.size()>0){
						Pair<Integer,Integer> sp=footprint_starts.get(0);
						int diff=detected.getFirst()-sp.getSecond();
						if (diff>max_fp_size) footprint_starts.poll();
						else break;
					}
					// The new call becomes a potential start for later calls.
					footprint_starts.add(detected);
				}
				c[ci]++;
				last=wi;
				counter++;
				// Progress output every 10^9 items; with fewer items, only the final report below
				// is printed.
				if ( counter%REPORT_MOD==0) {
					printDist(counter, c);
					System.out.printf("detected signal change: %d detected fp: %d (total length: %d) open chrom pos: %d (>20 %d) fp lengths: %d\n", ndetected, ndetected_fp, nbases_in_fp, npos_in_open_chrom, npos_in_open_chrom_20, footprint_starts.size());					
				}
			}
			printDist(counter, c);
			if (openChrStart!=null) {
				npos_in_open_chrom+=lastpos-openChrStart.getSecond();
				System.out.printf("end open chromatin %s: %d-%d\n", openChrStart.getFirst(), openChrStart.getSecond(), lastpos);
			}
			System.out.printf("detected signal change: %d detected fp: %d (total length: %d) open chrom pos: %d (>20 %d)\n", ndetected, ndetected_fp, nbases_in_fp, npos_in_open_chrom, npos_in_open_chrom_20);					
			return ndetected_fp;
		} catch (IOException e) {
			throw new RuntimeException ("got i/o error: "+e.getMessage()+" at reading bigwig file: "+bigwigfile.getAbsolutePath(), e);
		}
	}

	
	/**
	 * Reads mapping as the digits of a number in base powbase, with the last element least
	 * significant. For example, {1,0,3} in base 4 gives 1*16+0*4+3=19.
	 */
	public static long getValue (int [] mapping, int powbase) {
		long rv=0;
		for (int i=mapping.length-1, b=1; i>=0; i--, b*=powbase) rv+=b*mapping[i];
		return rv;
	}
	
	/**
	 * The same base conversion over every character of s, each translated through mapping after
	 * subtracting shiftbase. With A=0, C=1, G=2, T=3 and base 4, "CT" gives 1*4+3=7.
	 */
	public static int getValue2 (String s, int [] mapping, int shiftbase, int powbase) {
		int rv=0;
		int sl=s.length();
		for (int i=sl-1, j=0, b=1; j<sl; i--,j++, b*=powbase) {
			int v=mapping[s.charAt(i)-shiftbase];
			rv+=b*v;
		}
		return rv;
	}

	/**
	 * Base-powbase value of length characters starting at start, with the first character most
	 * significant; positions past the end of s count as digit 0. With RegexSearcher's mapping, a
	 * character such as 'N' maps to -1 and adds a negative digit, so callers treat negative
	 * results as invalid.
	 */
	public static int getValue (String s, int [] mapping, int start, int length, int shiftbase, int powbase) {
		int rv=0;
		int sl=s.length();
		for (int i=start+length-1, j=0, b=1; j<length; i--,j++, b*=powbase) {
			int v=sl<=i?0:mapping[s.charAt(i)-shiftbase];
			rv+=b*v;
		}
		return rv;
	}
	
	
	/**
	 * For example, {0,-1,3} with backmap ACGT gives "A.T".
	 */
	public static String PtoString (int [] pattern, char [] backmap){
		StringBuffer sb=new StringBuffer();
		for (int i=0; i<pattern.length; i++) {
			if (pattern[i]<0) sb.append(UNDEF_CHAR);else sb.append(backmap[pattern[i]]);
		}
		return sb.toString();
	}
	
	/**
	 * Returns an independent copy, so callers can store it while reusing the source buffer.
	 */
	static int [] cpyarray (int [] v) {
		int [] rv=new int[v.length];
		// The left side rv[i] is evaluated before v[i++] increments i, so element i is copied to
		// slot i.
		for (int i=0; i<v.length; rv[i]=v[i++]);
		return rv;
	}
	
	/**
	 * Gapped motif: regexp uses '.' as a wildcard and rcregexp holds its reverse complement.
	 * regexp_id indexes RegexSearcher.tfregexps, and nref counts the oligo references assigned to
	 * this motif.
	 */
	static class TFRegexp {
		int regexp_id;
		String regexp;
		String rcregexp;
		int nref=0;

		public int verify (String seq, int start, int hit_length) {
			return verify (seq, start, hit_length, false);
		}
		/**
		 * Returns 1 if seq matches regexp from start, 2 if only the reverse complement matches
		 * there, and 0 if neither matches or the motif would run past the end of seq. Without
		 * force, a hit_length equal to the motif length returns 1 without comparing. For example,
		 * "AC.G" (rc "C.GT") at "CAGT" gives 2.
		 */
		public int verify (String seq, int start, int hit_length, boolean force) {
			if (start+regexp.length()>seq.length()) return 0;
			if (!force && regexp.length()==hit_length) return 1;
			boolean valid=true;
			boolean rc_valid=true;
			// The loop stops as soon as both strands have failed.
			for (int i=start, j=0; (valid || rc_valid) && j<regexp.length(); i++, j++) {
				if (valid && regexp.charAt(j)!='.') valid=(regexp.charAt(j)==seq.charAt(i));
				if (rc_valid && rcregexp.charAt(j)!='.') rc_valid=(rcregexp.charAt(j)==seq.charAt(i));
			}
			if (!valid && !rc_valid) return 0;
			return valid?1:2;
		}
	}

	/**
	 * n! in a long, exact up to 20!; values of n at or below 1 give 1.
	 */
	static long fact(int n){
		long rv=1;
		for (int i=n; i>1; i--) {rv*=i;}
		return rv;
	}


	static Pattern tabP=Pattern.compile("\t");
	static Pattern commaP=Pattern.compile(",");
	/**
	 * Matches the first line that RegexSearcher.write produces, capturing width, defined positions
	 * and motif count.
	 */
	static Pattern headerP=Pattern.compile("#width: (\\d+) def: (\\d+) motifs: (\\d+)");


	/**
	 * One line of the file that merge writes: location, length end-start, the genome sequence and
	 * the supporting cell lines.
	 */
	static class CombinedFootPrint {
		int index;
		String chr;
		int length;
		int start;
		int end;
		Vector<CellLine> celllines = new Vector<CellLine>();
		String sequence;
	}


	/**
	 * A motif placed inside combined footprints, with pre bases before it and post bases after it.
	 * length is the implied footprint length, and count is the number of footprints near that
	 * placement, as found by getValidModels.
	 */
	static class FpModel {
		int pre,post,length;
		TFRegexp r;
		int count;

		public FpModel(TFRegexp r,int pre,int post,int count){
			this.pre = pre;
			this.post = post;
			this.count = count;
			this.r = r;
			this.length = pre+r.regexp.length()+post;
		}
		public String toString(){

			return String.format("pattern: %s length: %d pre:%d post: %d count: %d\n",r.regexp,this.length,pre,post,count);
		}
	}




	/**
	 * Prints the scale value at the clicked row of the y-axis image.
	 */
	public static class PrintValueHandler implements ImageUtils.ImageClickHandler {
		PlotYAxisImage im;
		public PrintValueHandler(PlotYAxisImage im){
			this.im = im;
		}

		@Override
		public void onClicked(int x,int y, MouseEvent e) {
			System.out.printf("clicked: (%d,%d) value: %2.3f\n",x,y,im.getClicked(y));
		}

	}


	/**
	 * Turns tab-split lines into (chr, (start, end)) pairs using the first three fields. A null
	 * row from the wrapped iterator is passed on as null.
	 */
	static class RegionConverterIterator implements Iterator<Pair<String,Pair<Integer,Integer>>>{
		Iterator<String[]> it;
		RegionConverterIterator(Iterator<String[]> it){
			this.it = it;
		}

		@Override
		public Pair<String, Pair<Integer, Integer>> next() {
			String[] sp = it.next();
			if (sp == null)
				return null;
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);
			return new Pair<String,Pair<Integer,Integer>>(sp[0],
					new Pair<Integer,Integer>(start,end));
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public void remove() {
			it.remove();
		}

	}


	/**
	 * Dispatches on options. Each mode block returns after running, so at most one analysis runs,
	 * and the first matching block in this order wins. Only when none applies does execution reach
	 * footprint calling with detect over every loaded track, followed by optional motif counting
	 * on the called footprints.
	 */
	public static void main(String[] args) throws Exception {
		// Self-check run on every start: fits a scale factor between samples from normal
		// distributions with means 10 and 100 (SD 2 and 24). The expected factor is near 1000/104
		// ≈ 9.6, since E[v1*v2]=1000 and E[v1^2]=104.
		Algebra alg = new Algebra();
		int mn = 1000;
		double[] tv1 = new double[mn];
		double[] tv2 = new double[mn];
		int level1 = 10;
		int level2 = 100;

		double rndp = 0.1;
		DRand drand = new DRand();
		Normal normal = new Normal(level1, 2, drand);
		Normal normal1 = new Normal(level2, 24, drand);
		for (int i = 0; i < mn; i++) {
			double r1 = normal.nextDouble();
			double r2 = normal1.nextDouble();
			tv1[i] = r1;
			tv2[i] = r2;
		}
		Pair<Double,Double> tr = getFactorAndRMSD(tv1,tv2,0,tv1.length);
		System.out.printf("factor: %2.2f rmsd: %2.3f\n",tr.getFirst(),tr.getSecond());
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		log.info("start...");
		// The UK locale keeps '.' as the decimal separator in all printf output that other modes
		// parse back.
		Locale.setDefault(Locale.UK);
		int nwidth = 10;
		int ndef = 6;
		int minlevel = 12;
		int minsupport = 20;
		int take = 3;
		int maxln = 10000;
		int nmotifinstances = 1000;
		double minrmsd = 2.0;
		boolean hotspots = false;
		SimpleOptionParser cmd = new SimpleOptionParser("bb", "bbmap", "cellline",
				"genome", "patternf", "patternout", "nomotif", "fpout",
				"merge", "mergeout", "scan", "regexp", "regexpf", "modelout",
				"imout", "redraw", "checkpattern", "broadpeak", "multiredraw",
				"minlevel", "minsupport", "maxln", "motifhits", "chipseq", "o",
				"fimo", "annot", "checkcons", "checkdiff", "fpin", "allpairs",
				"od", "minrmsd", "take", "validdiff", "testdiffclevpat","detectCleavagePatterns", 
				"enrichCleavagePatterns", 
				"shuffle", "writediffoligo", "getdiffclev", "scala",
				"log", "getdiffmotifhits", "writeenrichedmotifcuts", "nmotif",
				"random", "checkcombenrich", "och", "testdiffoch", "hotspots");
		cmd.setSwitches("nomotif", "checkcons", "allpairs", "shuffle", "log",
				"random", "checkcombenrich","hotspots");
		cmd.setFile("bb", "bbmap", "patternf", "merge", "motifhits", "scan",
				"regexpf", "broadpeak", "redraw", "multiredraw", "chipseq",
				"annot", "fpin", "detectCleavagePatterns", "enrichCleavagePatterns");
		cmd.setOptional("od", "bb", "bbmap", "patternf", "patternout",
				"motifhits", "cellline", "fpout", "merge", "mergeout", "scan",
				"genome", "writediffoligo", "scala", "fpin", "checkdiff",
				"minlevel", "minsupport", "take", "detectCleavagePatterns", "enrichCleavagePatterns", "annot", "minrmsd", "validdiff", "testdiffclevpat", "getdiffclev", "getdiffmotifhits",
				"testdiffoch", "chipseq", "o", "fimo", "maxln", "nmotif",
				"writeenrichedmotifcuts", "regexp", "regexpf", "modelout",
				"broadpeak", "checkpattern", "redraw", "imout", "multiredraw",
				"och");
		cmd.setDir("genome", "od");
		cmd.setInt("minlevel", "minsupport", "take", "maxln", "nmotif");
		cmd.setDouble("minrmsd");
		// When parseParams returns false, main ends without running any mode.
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[] { cmd}))
			return;

		hotspots = cmd.isSet("hotspots"); 
		// rci is null without fpin, so allpairs and validdiff need fpin; checkdiff builds its own
		// regions when it is absent.
		Iterator<Pair<String,Pair<Integer,Integer>>> rci = cmd.isOptionSet("fpin") ? new RegionConverterIterator(
				cmd.getFieldSetIterator("fpin", "\t")) : null;

		nmotifinstances = cmd.getOptionalInt("nmotif", nmotifinstances);
		minlevel = cmd.getOptionalInt("minlevel", 12);
		minsupport = cmd.getOptionalInt("minsupport", 20);
		take = cmd.getOptionalInt("take", 3);
		minrmsd = cmd.getOptionalDouble("minrmsd", 2.0);
		maxln = cmd.getOptionalInt("maxln", maxln);

		GenomeSequenceExtractor gex = null;
		GenomeAnnotationHandler handler = null;

		// This mode reads only the fpin file and ignores the cleavage tracks.
		if (cmd.isSet("checkcombenrich")) {
			evalCombinedCutEnrichment(cmd.getFile("fpin"));
			return;
		}

		// Shows a y-axis scale image for the given range, optionally logarithmic; clicks print the
		// value under the cursor.
		if (cmd.isOptionSet("scala")) {
			String[] sc = cmd.getValue("scala").split(",");
			double scala_start = Double.parseDouble(sc[0]);
			double scala_end = Double.parseDouble(sc[1]);
			PlotYAxisImage paxi = new PlotYAxisImage(
					scala_start,scala_end,cmd.isSet("log"));
			ImageUtils.showImage(String.format("scala test %2.3f-%2.3f",
					scala_start,scala_end),paxi.getImage())
					.addHandler(new PrintValueHandler(paxi));
			return;
		}


		if (cmd.isOptionSet("annot")) { 
			handler = new FilebasedGenomeAnnot(cmd.getFile("annot"),false);
		}

		if (cmd.isOptionSet("genome"))
			gex = new GenomeSequenceExtractor(cmd.getFile("genome"));

		// Tracks come either from a bbmap file of name/path lines or from a single bb file named
		// by cellline ("unknown" by default).
		CleavageFiles cf = new CleavageFiles();

		if (cmd.isOptionSet("bbmap"))
			cf.init(cmd.getFile("bbmap"));
		else if (cmd.isOptionSet("bb")) { 
			String cn = cmd.isOptionSet("cellline") ? cmd.getValue("cellline") : "unknown";
			cf.names.add(cn);
			cf.bigwigs.add(cmd.getFile("bb"));
		}

		// For each input region, examines 200 bases starting 20 before its start, clamped at 0,
		// with OpenChromatin. A region is written when either direction has at least two
		// significant positions.
		if (cmd.isOptionSet("testdiffoch")) {
			String[] names = cmd.getValue("testdiffoch").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			Iterator<String[]> it = FileUtils.getFieldSetIterator(cmd.getFile("fpin"), "\t");
			OpenChromatin och = new OpenChromatin();
			int ntested = 0; int naccepted = 0;
			PrintWriter pw = cmd.getWriter("o");
			pw.printf("chr\tstart\tend\tmean\tSD\tc12\tc21\n");
			while (it.hasNext()) {
				ntested++;
				String[] sp = it.next();
				int start = Math.max(0, Integer.parseInt(sp[1])-20);
				och.reset(sp[0], start, 200, cond1, cond2);
				// Regions where both directions have fewer than two significant positions are
				// skipped.
				if (och.dir1_signif.size() < 2 && och.dir2_signif.size() < 2) continue;
				naccepted++;
				System.out.printf("got %d/%d: \n",naccepted,ntested);
				pw.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%d\t%d\n", sp[0],start,start+200,
						och.MEAN_FC,och.FC_SD, och.dir1_signif.size(),och.dir2_signif.size());
			}

			pw.close();
			return;
		} 

		// Builds count-pair matrices over regions open in both tracks, then writes four PNGs: the
		// observed matrix and the scaled fit, each raw and log-binned. The region table goes to o
		// when given.
		if (cmd.isOptionSet("getdiffmotifhits")) {
			String[] names = cmd.getValue("getdiffmotifhits").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			PrintWriter pwo = cmd.getWriter("o");
			SimpleBigWigAnalyzer sbw = new SimpleBigWigAnalyzer(handler, cond1, cond2,pwo);
			if (pwo != null)
				pwo.close();
			File od = cmd.getFile("od");
			BufferedImage bim = sbw.getImage(sbw.c12);
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_raw.png", names[0],names[1])));
			bim = sbw.getImage(SimpleBigWigAnalyzer.toLog(sbw.c12));
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_log.png", names[0],names[1])));
			bim = sbw.getImage(sbw.fitted);
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_fitted_raw.png", names[0],names[1])));
			bim = sbw.getImage(SimpleBigWigAnalyzer.toLog(sbw.fitted));
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_fitted_log.png", names[0],names[1])));
			return;
		} 

		// Here maxln selects the enrichment block (its ">N" header) and nmotif caps the number of
		// hits collected per motif; motifhits holds the enrichment file and fpin the oligo table.
		if (cmd.isOptionSet("writeenrichedmotifcuts")) {
			String[] names = cmd.getValue("writeenrichedmotifcuts").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			writeEnrichedMotifCutPatternImages(cmd.getFile("motifhits"), 
				cmd.getFile("fpin"), maxln, nmotifinstances, cond1, cond2, cmd.getFile("od"));
			return;

		}

		// Writes each fpin region with a similar-length flank of low RMSD; genome is needed for
		// the sequences.
		if (cmd.isOptionSet("writediffoligo")) {
			String[] names = cmd.getValue("writediffoligo").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			writeDiffRegionOligos(cmd.getFieldSetIterator("fpin", "\t"),gex,cond1,cond2,cmd.getWriter("o"));
			return;
		}
		else if (cmd.isOptionSet("getdiffclev")) {
			String[] names = cmd.getValue("getdiffclev").split(",");
			getDiffClevagePatterns3(cf,names[0],names[1],handler,gex,cmd.getWriter("o"),cmd.isSet("random"));
			return;
		}
		else if (cmd.isOptionSet("detectCleavagePatterns")) {
			Iterator<String[]> it = cmd.getFieldSetIterator("detectCleavagePatterns", "\t");
			cf.initReaders();
			detectCleavagePatterns(cf.readers.get(0),it,cmd.getWriter("o"),cmd.isSet("shuffle"));
			return;
		}
		else if (cmd.isOptionSet("enrichCleavagePatterns")) {
			// Counts gapped motifs in region sequences against comparison sequences;
			// getEnrichedPatterns reads its output blocks.
			enrichClevageDiffPatterns(cmd.getFile("enrichCleavagePatterns"),cmd.getWriter("o"));
			return;
		}

		else if (cmd.isOptionSet("testdiffclevpat")) {
			String[] names = cmd.getValue("testdiffclevpat").split(",");
			testDiffCleavagePatterns(cf,names[0],names[1],handler,cmd.getWriter("o"));
			return;
		}

		// For each region, writes the log2 RMSD between every pair of tracks in the order (0,1),
		// (0,2)... (1,2)...; four tracks give six columns.
		if (cmd.isSet("allpairs")) {
			PrintWriter pw = new PrintWriter(cmd.getFile("o"));
			cf.initReaders();
			int nprocessed = 0;
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> n = rci.next();
				String chr = n.getFirst();
				int start = n.getSecond().getFirst();
				int end = n.getSecond().getSecond();
				Vector<double[]> values = new Vector<double[]>();
				for (int i=0;i < cf.readers.size(); i++) {
					int[] v = getValues(cf.readers.get(i), chr, start, end);
					values.add(doLog(v));
				}
				pw.printf("%s\t%d\t%d",chr,start,end);
				for (int i=0;i < values.size(); i++) 
					for (int j=i+1;j < values.size(); j++) {
					double rmsd = getRMSD(values.get(i),values.get(j));
					pw.printf("\t%2.3f",rmsd);
				}
				pw.print('\n');
				nprocessed++;
				if (nprocessed % 1000 == 0){
					System.out.printf("processed: %d\n",nprocessed);
				}

			}
			pw.close();
			return;
		}

		// Writes regions whose log2 RMSD between the two named tracks reaches minrmsd. Each line
		// adds each condition's RMSD to an all-zero profile and its take-th closest RMSD to the
		// remaining tracks.
		if (cmd.isOptionSet("validdiff")) {
			String[] names = cmd.getValue("validdiff").split(",");
			int index1 = cf.getIndexbyName(names[0]);
			if (index1<0)
				throw new RuntimeException("unknown bigwig name: " + names[0] + " got: " + cf.names + "!");
			int index2 = cf.getIndexbyName(names[1]);
			if (index2<0)
				throw new RuntimeException("unknown bigwig name: " + names[1] + "!");
			// Each condition is compared against all tracks except the two conditions, so the
			// sorted lists hold names.size()-2 entries. get(take) therefore needs at least take+3
			// tracks, which this check ensures.
			if (cf.names.size() - 2 <= take)
				throw new RuntimeException("cannot use " + take + "-th replicate, got only " + cf.names.size() + " data");

			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			PrintWriter pw = cmd.getWriter("o");
			// All-zero reference: getRMSD takes its length from the first argument, so regions
			// must have end-start+1 ≤ 200 values to compare against it.
			double[] empty = new double[200];
			pw.printf("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n","chr","  start","end","RMSD",
					names[0],names[1],names[0]+"_repl",names[1]+"_repl");
			int nprocessed = 0;
			int naccepted = 0;
			int[] rmsdist = new int[51];
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> p = rci.next();
				String chr = p.getFirst();
				int start = p.getSecond().getFirst();
				int end = p.getSecond().getSecond();
				int[] c1v = getValues(cond1,chr,start,end);
				int[] c2v = getValues(cond2,chr,start,end);
				double rmsd = getRMSD(c1v,c2v);
				nprocessed++;
				// Histogram of RMSD in 0.1 steps over 51 bins; for example, 2.37 goes to bin 23,
				// and values of 5.1 or more are not binned.
				int rmsbin = (int)(rmsd/0.1);
				if (rmsbin < rmsdist.length)
					rmsdist[rmsbin]++;
				if (nprocessed % 10000 == 0){
					System.out.printf("%s vs %s after %d processed: %d accepted " +
								"RMSD distrib current: %s %d-%d\n",names[0],names[1],nprocessed,naccepted,
								chr,start,end);
					for (int ri = 0; ri < rmsdist.length; ri++){
						System.out.printf("%2.1f-%2.1f: %d ",ri*0.1,(ri+1)*0.1,rmsdist[ri]);
						if ((ri+1) % 10 == 0)
							System.out.printf("\n");
					}
					System.out.printf("\n");
				}
				// calculate the RMSD in differential mode for the actual data and
				// compare it versus the background
				if (rmsd < minrmsd)
					continue;
				double[] c1l = doLog(c1v);
				double[] c2l = doLog(c2v);
				// RMSD against all zeros measures how much log signal the region itself carries.
				double q1 = getRMSD(c1l,empty);
				double q2 = getRMSD(c2l,empty);
				Vector<Double> c1rmds = new Vector<Double>();
				Vector<Double> c2rmds = new Vector<Double>();
				for (int i=0;i < cf.readers.size(); i++) 
					if (i!=index1 && i!=index2) {
					double[] lv = doLog(getValues(cf.readers.get(i), chr, start, end));
					c1rmds.add(getRMSD(c1l, lv));
					c2rmds.add(getRMSD(c2l, lv));
				}

				// After ascending sorts, get(take) is the (take+1)-th closest other track; take 3
				// picks the fourth closest.
				Collections.sort(c1rmds);
				Collections.sort(c2rmds);
				naccepted++;
				pw.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\n",chr,start,end,rmsd,q1,q2,c1rmds.get(take),c2rmds.get(take));
			}
			pw.close();
			return;
		}

		// Writes regions whose log2 RMSD between the two named tracks reaches minrmsd.
		if (cmd.isOptionSet("checkdiff")) {
			String[] names = cmd.getValue("checkdiff").split(",");
			int index1 = cf.getIndexbyName(names[0]);
			if (index1<0)
				throw new RuntimeException("unknown bigwig name: " + names[0] + " got: " + cf.names + "!");
			int index2 = cf.getIndexbyName(names[1]);
			if (index2<0)
				throw new RuntimeException("unknown bigwig name: " + names[1] + "!");

			CleavageFiles diffcf = new CleavageFiles(cf,index1,index2);

			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);

			// Without fpin, candidate regions are all pairs of positions 6 to 30 bases apart where
			// at least one of the two tracks counts 12 or more (minsupport 1 over the two-track
			// subset).
			if (rci == null) {
				System.out.printf("no regions given, calculate all possible diff regions...\n");
				Vector<Pair<String,Pair<Integer,Integer>>> regions = new Vector<Pair<String,Pair<Integer,Integer>>>();
				rci = new ConsistentPeakIterator(handler,diffcf,12,1);
			}
			PrintWriter pw = cmd.getWriter("o");
			int nprocessed = 0; int naccepted = 0;
			int[] rmsdist = new int[51];
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> p = rci.next();
				String chr = p.getFirst();
				int start = p.getSecond().getFirst();
				int end = p.getSecond().getSecond();
				int[] c1v = getValues(cond1,chr,start,end);
				int[] c2v = getValues(cond2,chr,start,end);
				double rmsd = getRMSD(c1v,c2v);
				nprocessed++;
				int rmsbin = (int)(rmsd/0.1);
				if (rmsbin < rmsdist.length)
					rmsdist[rmsbin]++;
				if (nprocessed % 10000 == 0){
					System.out.printf("%s vs %s after %d processed: %d accepted " +
								"RMSD distrib current: %s %d-%d\n",names[0],names[1],nprocessed,naccepted,
								chr,start,end);
					for (int ri = 0; ri < rmsdist.length; ri++){
						System.out.printf("%2.1f-%2.1f: %d ",ri*0.1,(ri+1)*0.1,rmsdist[ri]);
						if ((ri+1) % 10 == 0)
							System.out.printf("\n");
					}
					System.out.printf("\n");
				}
				// keep only regions whose RMSD reaches the threshold
				if (rmsd < minrmsd)
					continue;
				naccepted++;
				if (pw != null)
					pw.printf("%s\t%d\t%d\t%2.3f\n",chr,start,end,rmsd);
			}
			if (pw != null)
				pw.close();
			return;
		}

		// Iterating runs the per-chromosome scan, whose side effect writes each pair to o. A
		// position needs a count of at least 12 in at least 20 tracks.
		if (cmd.isSet("checkcons")) {
			ConsistentPeakIterator cpi = new ConsistentPeakIterator(handler,cf, 12,20);
			cpi.pw = cmd.getWriter("o");
			while (cpi.hasNext()) 
				cpi.next();
			return;
		}


		// Writes a FASTA record per region, with the header built from chromosome, start, end and
		// the fifth column.
		if (cmd.isOptionSet("chipseq")) {
			PrintWriter pw = new PrintWriter(cmd.getFile("o"));
			Iterator<String[]> it = cmd.getFieldSetIterator("chipseq", "\\s+");
			while (it.hasNext()) {
				String[] sp = it.next();
				int start = Integer.parseInt(sp[1]); 
				int end = Integer.parseInt(sp[2]);
				String seq = gex.getGenomeSeq(sp[0], start, end);
				// Requires the genome option; gex is null otherwise.
				pw.printf(">%s_%d_%d_%s\n%s\n", sp[0],start,end,sp[4], seq);
			}
			pw.close();
			return;
		}

		// Reads a motif-hit table (header skipped) whose second column is an underscore-joined
		// name with chromosome and start first. Hits whose name occurs more than once are skipped.
		// For the others, every track's counts from 20 bases before to 20 bases after the hit are
		// collected.
		if (cmd.isOptionSet("fimo")) {
			Iterator<String[]> it = cmd.getFieldSetIterator("fimo", "\\s+");
			it.next();
			cf.initReaders();
			int nfimo = 0;
			int pwindow = -1;
			Vector<int[]> hitv = new Vector<int[]>();
			LinkedList<String[]> sps = new LinkedList<String[]>();
			// First pass: count how often each name occurs, so repeated names can be skipped in
			// the second pass.
			HashMap<String,Integer> s2c = new HashMap<String, Integer>();
			String last = null;
			while (it.hasNext()) {
				String[] sp = it.next();
				sps.add(sp);
				Integer c = s2c.get(sp[1]);
				if (c == null) {
					s2c.put(sp[1], 1); 
					continue;
				}

				s2c.put(sp[1], c+1);
			}
			int nskipped = 0;
			for (String[] sp : sps) {
				Integer c = s2c.get(sp[1]);
				if (c > 1) {
					nskipped++;
					continue;
				}
				String[] infos = sp[1].split("_");
				String chr = infos[0];
				int start = Integer.parseInt(infos[1]);
				int oend = Integer.parseInt(infos[2]);
				int stp = Integer.parseInt(sp[2]);
				int ste = Integer.parseInt(sp[3]);
				// Window relative to the name's start; for example, start 1000 with hit offsets
				// 5..14 gives bases 985..1034, a width of 50.
				int h_start = start + stp - 20;
				int h_end = start + ste + 20;
				pwindow = h_end-h_start+1;
				for (BBFileReader  bbr : cf.readers) {
					int[] hits = new int[pwindow];
					Iterator<WigItem> wit = bbr.getBigWigIterator(chr, h_start, chr, h_end, true);
					while (wit.hasNext()) {
						WigItem wi = wit.next();
						hits[wi.getStartBase()-h_start] = (int)wi.getWigValue();
					}
					hitv.add(hits);
				}
				// A null row separates consecutive hits when several tracks are drawn.
				if (cf.readers.size() >1 )
					hitv.add(null);
				nfimo++;
				if (nfimo % 100 != 0)
					continue;
				System.out.printf("processed %d peaks, skipped: %d, width %d to %d bigwigs score: %s\n", 
						nfimo,nskipped,pwindow,cf.readers.size(),infos[3]);
				Vector<int[]> nhitv = new Vector<int[]>();
				nhitv.addAll(hitv);
				// getImage draws the first row at the bottom, so reversing puts the earliest hits
				// at the top.
				Collections.reverse(nhitv);
				writeImage(nhitv,cmd.getFile("imout"));
				// Processing stops after 200 hits.
				if (nfimo == 200)
					break;
			}
			System.out.printf(cmd.getValue("fimo")+" processed %d peaks, skipped: %d, width %d to %d bigwigs\n", nfimo,nskipped,pwindow,cf.readers.size());
			Collections.reverse(hitv);
			writeImage(hitv,cmd.getFile("imout"));
			return;
		}
		log.info("will detect in " + cf.names.size() + " bigwigs");

		// Clusters the hits from the file with threshold 10 and redraws only the first cluster
		// across all tracks.
		if (cmd.isOptionSet("multiredraw")) {
			CleavageHits info = new CleavageHits(cmd.getFile("multiredraw"));
			info.calcClusters(10);
			writeMultiCelllineImage(info, info.clusters.get(0), cf, cmd.getFile("imout"));
			return;
		} 

		// Redraws the hits from the file, reordered by cluster.
		if (cmd.isOptionSet("redraw")) {
			CleavageHits info = new CleavageHits(cmd.getFile("redraw"));
			Vector<int[]>hits = info.getClusterSortedHits(10);
			Collections.reverse(hits);
			writeImage(hits,cmd.getFile("imout"));
			return;
		} 

		// Scans each region's sequence for the checkpattern motif on both strands. For hits with a
		// count of 10 or more somewhere in the window, stores counts from 20 bases before to 20
		// after the motif. Forward and reverse hits go to separate images and hit files, rewritten
		// every 100 hits and at the end.
		if (cmd.isOptionSet("broadpeak")) {
			TFRegexp tfr = new TFRegexp();
			tfr.regexp = cmd.getValue("checkpattern");
			tfr.rcregexp = revcomp(tfr.regexp);
			System.out.printf("will scan with %s (%s) in %s and %s\n", tfr.regexp,
					tfr.rcregexp,cmd.getValue("broadpeak"),cmd.getValue("bb"));
			File pim = new File("/tmp/pim.png");
			File nim = new File("/tmp/nim.png");
			File phits = new File("/tmp/pos.hits");
			File nhits = new File("/tmp/neg.hits");

			int around = 20;
			int[] cleavage_pattern = new int[2*around+tfr.regexp.length()];
			int[] lcp = new int[cleavage_pattern.length];
			StringBuffer header = new StringBuffer();
			StringBuffer rheader = new StringBuffer();
			for (int i=0; i<cleavage_pattern.length; i++){
				String p 
					= String.format("%5c",(i>=around && i < around+tfr.regexp.length()) ? 
						tfr.regexp.charAt(i-around) : ' ');
				header.append(p);
			}
			for (int i=cleavage_pattern.length-1; i>=0; i--){
				String p2 = String.format("%5c",(i>=around && i < around+tfr.regexp.length()) ? 
						tfr.rcregexp.charAt(i-around) : ' ');
				rheader.append(p2);
			}
			String h = header.toString(); 
			String rh = rheader.toString(); 
			String all = rh + h;
			String verify = rheader.toString();
			BBFileReader bb = new BBFileReader(cmd.getFile("bb").getAbsolutePath());
			Iterator<String[]> it = cmd.getFieldSetIterator("broadpeak","\t");
			// A hotspot file has a header line and one extra leading column, so the fields shift
			// by one.
			if (hotspots)
				it.next();
			int nhotspots = -1; 
			int plength = tfr.regexp.length();
			int pwindow = 2*around+plength;
			Vector<int[]> raw_signals_p = new Vector<int[]>();
			Vector<int[]> raw_signals_n = new Vector<int[]>();
			Vector<String> fwdseqs = new Vector<String>();
			Vector<String> rseqs = new Vector<String>();
			Vector<Pair<String,Integer>> pos_starts = new Vector<Pair<String,Integer>>();
			Vector<Pair<String,Integer>> neg_starts = new Vector<Pair<String,Integer>>();
			int starti = hotspots ? 2 : 1;
			int endi = hotspots ? 3 :  2;
			int chri = hotspots ? 1 : 0;
			while (it.hasNext()) {
				String[] sp = it.next();
				nhotspots++;
				if (nhotspots % 1000 == 0){
					System.out.printf("processed: %d hotspots got %d + and %d - hits\n",
							nhotspots,raw_signals_p.size(),raw_signals_n.size());

				}
				int start = Integer.parseInt(sp[starti]);
				int end = Integer.parseInt(sp[endi]);
				String seq = gex.getGenomeSeq(sp[chri], start, end);
				// Every start up to length-motif length-1 is tested with force, so both strands
				// are compared there.
				for (int i=0; i<seq.length()-plength; i++) {
					int ver = tfr.verify(seq, i, -1,true);
					if (ver != 0) {
						int maxc = 0;
						int j=0; 
						while (j < cleavage_pattern.length) { cleavage_pattern[j++] = 0;}
						int base = start+i-around;
						int maxcalllfp = 0;
						Iterator<WigItem> wit = bb.getBigWigIterator(sp[chri], start, sp[chri], end, true);
						while (wit.hasNext()){
							WigItem wi = wit.next();
							maxcalllfp = Math.max(maxcalllfp,(int)wi.getWigValue());										
						}
						// Counts are placed by offset from base, the window start 20 bases before
						// the motif.
						wit = bb.getBigWigIterator(sp[chri], base, sp[chri], base+pwindow, true);
						while (wit.hasNext()){
							WigItem wi = wit.next();
							cleavage_pattern[wi.getStartBase()-base] =(int)wi.getWigValue();										
							maxc = Math.max(maxc,(int)wi.getWigValue());										
						}
						// Hits whose window never reaches 10 cleavages are dropped.
						if (maxc >= 10) {
							if (ver == 1) {
								pos_starts.add(new Pair<String, Integer>(sp[chri],base));
								raw_signals_p.add(cpyarray(cleavage_pattern));
								if (raw_signals_p.size() % 100 == 0){
									writeImage(raw_signals_p,pim);
									writeHits(tfr,pwindow,true,raw_signals_p,pos_starts,phits);
								}
							}
							else {
								neg_starts.add(new Pair<String, Integer>(sp[chri],base));
								raw_signals_n.add(cpyarray(cleavage_pattern));
								if (raw_signals_n.size() % 100 == 0){
									writeImage(raw_signals_n,nim);
									writeHits(tfr,pwindow,false,raw_signals_n,neg_starts,nhits);
								}
							}
						}
					}
				}

			}
			writeImage(raw_signals_p,pim);
			writeImage(raw_signals_n,nim);
			writeHits(tfr,pwindow,true,raw_signals_p,pos_starts,phits);
			writeHits(tfr,pwindow,false,raw_signals_n,neg_starts,nhits);
			return;
		}
		// Merges called footprints across cell lines; the sequence column needs genome when
		// mergeout is set.
		if (cmd.isOptionSet("merge")) {
			PrintWriter out = cmd.isOptionSet("mergeout") ? new PrintWriter(cmd.getFile("mergeout")) : null;
			merge(cmd.getFile("merge"), out, gex);
			if (out != null)
				out.close();
			return;
		}

		RegexSearcher rsearch = null;
		// For every pattern line with count ≥ 500, finds its placements in the combined footprints
		// supported by at least 500 footprints. Each placement is written as pattern, pre, post
		// and count.
		if (cmd.isOptionSet("regexpf")) {
			PrintWriter out = cmd.isOptionSet("modelout") ? new PrintWriter(cmd.getFile("modelout")) : null;
			Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
			int mincount = 500;
			Vector<FpModel> allvalids = new Vector<FpModel>();
			Iterator<String[]> it = cmd.getFieldSetIterator("regexpf","\t");
			int patcount = 0;
			while (it.hasNext()) {
				String[] sp = it.next();
				int numrep = Integer.parseInt(sp[0]);
				patcount++;
				if (numrep < mincount)
					continue;
				System.out.println("next pattern: " + sp[1] + " count: " + numrep);
				TFRegexp tfr = new TFRegexp();
				tfr.regexp = sp[1];
				tfr.rcregexp = revcomp(tfr.regexp);

				Vector<FpModel> detected = getValidModels(tfr,vcfp,mincount);
				if (out != null){
					for (FpModel fpm : detected)
						out.printf("%s\t%d\t%d\t%d\n",fpm.r.regexp,fpm.pre,fpm.post,fpm.count);
					out.flush();
				}
				allvalids.addAll(detected);
				System.out.printf("after %d pattern got %d valid models\n",patcount,
						allvalids.size());
			}
			if (out != null) out.close();
			return;
		}
		// The same placement search for a single motif with no count limit; the results are only
		// printed.
		if (cmd.isOptionSet("regexp")) {
			TFRegexp tfr = new TFRegexp();
			tfr.regexp = cmd.getValue("regexp");
			tfr.rcregexp = revcomp(tfr.regexp);
			Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
			getValidModels(tfr,vcfp,0);

			return;
		}

		// Motifs are read from patternf or generated for width 10 with 6 defined bases; patternout
		// saves them in readPatterns' format.
		if (!cmd.isSet("nomotif")) {
			if (cmd.isOptionSet("patternf"))
				rsearch = new RegexSearcher(cmd.getFile("patternf"));
			else
				rsearch = new RegexSearcher(nwidth, ndef);
			System.out.printf("got %d motifs\n", rsearch.tfregexps.size());

			if (cmd.isOptionSet("patternout")) 
				rsearch.write(cmd.getFile("patternout"));

			// Counts motif hits over the combined footprint sequences and prints the count for
			// every motif in sorted order.
			if (cmd.isOptionSet("scan")) {
				Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
				for (int i=0;i < vcfp.size(); i++) {
					CombinedFootPrint cfp = vcfp.get(i);
					rsearch.updateHits(i, cfp.sequence);
				}
				Vector<Pair<Integer,Integer>> nocc2motif = new Vector<Pair<Integer,Integer>>();
				for (int i=0;i < rsearch.motif_occurences.size(); i++) {
					int nocc = rsearch.motif_occurences.get(i);
					nocc2motif.add(new Pair<Integer,Integer>(nocc,i));
				}
				Collections.sort(nocc2motif);
				Collections.reverse(nocc2motif);
				for (int i=0;i < nocc2motif.size(); i++) {
					int nocc = nocc2motif.get(i).getFirst();
					TFRegexp motif_regexp = rsearch.tfregexps.get(nocc2motif.get(i).getSecond()); 
					System.out.printf("%d\t%s\n", nocc,motif_regexp.regexp);
				}
				return;
			}
		}

		// Footprint calling over every loaded track. One Detector is shared across all files, so
		// its window continues from one file into the next until a chromosome change resets it.
		Detector detector = new Detector();
		LinkedList<CalledFP> result = new LinkedList<CalledFP>();
		PrintWriter pw = null;
		if (cmd.isOptionSet("fpout"))
			pw = new PrintWriter(cmd.getFile("fpout"));
		for (int i=0; i<cf.names.size();i++) { 
			LinkedList<CalledFP> nresult 
				= new LinkedList<FootprintDetector.CalledFP>();
			int ndetected = detect(cf.bigwigs.get(i),cf.names.get(i),detector,nresult);
			result.addAll(nresult);
			System.out.printf("got %d new footprints from %s\n",
					ndetected,cf.names.get(i));
			if (pw != null) { 
				for (CalledFP cfp : nresult) {
					// Writes the inner edges: the last high base of the first call and the first
					// high base of the second.
					pw.printf("%s\t%d\t%d\t%s\n", cfp.chr,cfp.start.getSecond(),cfp.end.getFirst(),
							cfp.cl.name);
				}
				pw.flush();
			}
		}
		if (pw !=null)
			pw.close();
		if (rsearch == null)
			return;
		for (CalledFP cfp : result) {
			// The sequence runs from 4 bases before the first call's first high base to 4 bases
			// after the second call's first high base; genome is needed.
			String seq = gex.getGenomeSeq(cfp.chr, cfp.start.getFirst()-4, cfp.end.getFirst()+4);
			rsearch.updateHits(cfp.index, seq);
		}
		Vector<Pair<Integer,Integer>> nocc2motif = new Vector<Pair<Integer,Integer>>();
		for (int i=0;i < rsearch.motif_occurences.size(); i++) {
			int nocc = rsearch.motif_occurences.get(i);
			// Only motifs with at least 10 hits are listed.
			if (nocc >= 10)
				nocc2motif.add(new Pair<Integer,Integer>(nocc,i));
		}
		Collections.sort(nocc2motif);
		Collections.reverse(nocc2motif);
		for (int i=0;i < nocc2motif.size(); i++) {
			int nocc = nocc2motif.get(i).getFirst();
			TFRegexp motif_regexp = rsearch.tfregexps.get(nocc2motif.get(i).getSecond()); 
			System.out.printf("#hits: %d motif: %s\n", nocc,motif_regexp.regexp);
		}
	}


	/**
	 * Decides whether a window of two count tracks is worth testing; DifferentialCleavageIterator
	 * asks it for every candidate start.
	 */
	public interface DiffClevageValidator {
		boolean isValid(int[] values1, int[] values2, int start, int length);
	}


	public static class FPInfo{
		int start;
		int end;
		CellLine cl;


	}

	/**
	 * A candidate footprint boundary. start tells whether it is a start or an end; center marks
	 * the exact boundary as opposed to the ±1 neighbours that update adds; supports holds the cell
	 * lines voting for it.
	 */
	public static class ChrPos implements Comparable<ChrPos>{
		public ChrPos(int p,boolean s) {
			pos=p;
			start=s;
		}
		int pos;
		boolean start;
		boolean center=false;
		HashSet<CellLine> supports=new HashSet<CellLine>();

		/*
		 * order by pos, 
		 * - for same position start is before end !!!!
		 */
		@Override
		public int compareTo(ChrPos o) {
			// Position difference orders by base. At equal positions a start returns -1 and an end
			// returns 1, so starts sort before ends.
			int diff=pos-o.pos;
			if(diff!=0)
				return diff;
			return start ? -1:1;
		}

		@Override
		public String toString() {
			return String.format("%d (start: %s center: %s) support (%d): %s",pos,""+start,""+center,supports.size(),""+supports);

		}
	}


	public static class MergedFP{
		String chr;
		ChrPos start;
		ChrPos end;
		int support;



		/**
		 * support counts the cell lines that back both the start and the end.
		 */
		public MergedFP(String chr, ChrPos start, ChrPos end) {
			super();
			this.chr = chr;
			this.start = start;
			this.end = end;
			support=0;
			for (CellLine cl : end.supports) {
				if(!start.supports.contains(cl))
					continue;
				support++;
			}
		}
		/**
		 * Comma-joined names of the cell lines counted in support.
		 */
		public String getSupporting() {
			StringBuffer sb=new StringBuffer();
			for (CellLine cl : end.supports) {
				if(!start.supports.contains(cl))
					continue;
				if(sb.length()>0) sb.append(',');
				sb.append(cl.name);
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return String.format("%s %d-%d support: %d\n",chr,start.pos,end.pos,support);
		}

	}


	/**
	 * Reads a tab-separated footprint list (chr, start, end, cell line) and turns each boundary
	 * into votes at the boundary and its two neighbours. Per chromosome, it walks the sorted
	 * boundaries and pairs each end having two or more votes with earlier starts 6 to 30 bases
	 * before it. Merged footprints backed by at least two cell lines are written with their
	 * sequence.
	 */
	public static void merge(File f,PrintWriter pw,GenomeSequenceExtractor gex) throws IOException {
		Logger log=LogConfig.getLogger();
		log.info("start reading footprint file: "+f.getName());
		BufferedReader bfr = new BufferedReader(new FileReader(f));
		HashMap<String,CellLine> n2cl=new HashMap<String,CellLine>();
		HashMap<String,Vector<FPInfo>> chr2fps=new HashMap<String,Vector<FPInfo>>();
		HashMap<CellLine,Vector<FPInfo>> c2fp=new HashMap<CellLine, Vector<FPInfo>>();

		/*
		 * read all footprints, hold them in memory
		 * these are large data structures
		 */
		int ln=-1;
		String line;
		while(null!=(line=bfr.readLine())){
			// ln starts at -1, so after reading it equals the line count minus one; the summary
			// divides by it.
			ln++;
			String[] sp=tabP.split(line);
			CellLine cl=n2cl.get(sp[3]);
			if(cl==null){
				cl=new CellLine();
				cl.name=sp[3];
				n2cl.put(cl.name, cl);
			}
			FPInfo fp=new FPInfo();
			fp.cl=cl;
			fp.start=Integer.parseInt(sp[1]);
			fp.end=Integer.parseInt(sp[2]);

			Vector<FPInfo> v=chr2fps.get(sp[0]);
			if(v==null){
				chr2fps.put(sp[0],v=new Vector<FPInfo>());
			}
			v.add(fp);

			v=c2fp.get(cl);
			if(v==null){
				c2fp.put(cl,v=new Vector<FPInfo>());
			}
		}
		log.info("read "+ln+" footprints");
		for (Map.Entry<String,Vector<FPInfo>> e : chr2fps.entrySet()) {
			log.info(String.format("got %d fps for %s", e.getValue().size(),e.getKey()));
		}

		/*
		 * bookkeeping 
		 *  - fps by support
		 */
		Vector<Vector<MergedFP>> support2fp=new Vector<Vector<MergedFP>>();
		// One bucket per support count, from 0 up to the number of cell lines.
		for (int i = 0; i < n2cl.size()+1; i++) {
			support2fp.add(new Vector<FootprintDetector.MergedFP>());
		}
		/*
		 * merge !!!!!!!
		 */
		int maxlength=30;
		for (Map.Entry<String,Vector<FPInfo>> e : chr2fps.entrySet()) {
			String chr=e.getKey();
			/*
			 * map the positions to beginning / ends
			 */
			log.info("start processing: "+e.getKey());
			Vector<FPInfo> v=e.getValue();


			HashMap<Integer,ChrPos> starts=new HashMap<Integer, FootprintDetector.ChrPos>();
			HashMap<Integer,ChrPos> ends=new HashMap<Integer, FootprintDetector.ChrPos>();
			// Each footprint votes for three start positions and three end positions.
			for (FPInfo fpi : v) {
				update(starts, fpi, true);
				update(ends, fpi, false);
			}
			Vector<ChrPos> mv=new Vector<ChrPos>();
			mv.addAll(starts.values());
			mv.addAll(ends.values());
			// Starts come before ends at equal positions, so a boundary can close footprints
			// opened at the same base.
			Collections.sort(mv);
			LinkedList<ChrPos> opens=new LinkedList<ChrPos>();
			log.info("got "+mv.size()+" positions");
			for (int i = 0; i < mv.size(); i++) {
				ChrPos cp = mv.get(i);
				// Boundaries with fewer than two votes are ignored both as starts and as ends.
				if(cp.supports.size()<2)
					continue;
				if(!cp.start){

					/*
					 * look ahead: 
					 * are there mergeable close ends?
					 */
					int maxi=i+1;
					int nrelevant_close=1;
					for (int j = i+1; j < mv.size(); j++) {
						ChrPos ecp=mv.get(j);
						if(ecp.start)
							continue;
						if(ecp.pos>cp.pos+6)
							break;
						maxi=j+1;
						nrelevant_close++;
					}

					/*
					 * now remove old opens
					 */
					while(opens.size()>0){
						ChrPos o=opens.get(0);
						if(o.pos>=cp.pos-maxlength)
							break;
						opens.poll();
					}
					/*
					 * this happens: fp are sometimes larger than the
					 * max fp length: fp is skipped
					 */
					if(opens.size()==0)
						continue;
					/*
					 * if  >2 close, they may be two distinct
					 * fps !
					 * 
					 * so we have to select from:
					 *  - start
					 *  - between end / opens
					 */
					Vector<ChrPos> selected_opens=new Vector<ChrPos>();
					ChrPos last=null;
					ChrPos current=null;
					// Opens at least 6 bases before the end are split into runs of consecutive
					// positions; for example, 10,11,12,20 gives runs {10,11,12} and {20}. Each run
					// contributes one start: a later open replaces the current choice when it has
					// more votes, or otherwise when it is a center and the current choice is not.
					for (ChrPos o : opens) {
						if(o.pos>cp.pos-6)
							break;
						/*
						 * valley here
						 */
						if(last!=null && o.pos>last.pos+1){
							selected_opens.add(current);
							current=null;
						}
						last=o;
						if(current==null){
							current=o;	
						} else {
							if(o.supports.size()>current.supports.size()){
								current=o;
							} else if(o.center && !current.center){
								current=o;
							}
						}
					}
					if(current!=null){
						selected_opens.add(current);
					}
					/*
					 * current on the end
					 */
					current=mv.get(i);
					for (int j = i+1; j < maxi; j++) {
						ChrPos o=mv.get(j);
						if(o.start || o.supports.size()<2)
							continue;
						if(o.supports.size()<current.supports.size())
							continue;
						if(o.supports.size()>current.supports.size())
							current=o;
						else if(o.center)
							current=o;
					}

					// Each selected start is merged with the chosen end. Footprints with support
					// above 1 are bucketed and, when pw is given, written with their genome
					// sequence.
					for (ChrPos o : selected_opens) {
						/*
						 * merge
						 */
						MergedFP mfp=new MergedFP(chr,o,current);
						if(mfp.support>1){
							support2fp.get(mfp.support).add(mfp);
							if(pw!=null){
								String gseq=gex.getGenomeSeq(chr, mfp.start.pos,mfp.end.pos);
								pw.printf("%s\t%d\t%d\t%s\t%d\t%s\n", chr,mfp.start.pos,mfp.end.pos,gseq,mfp.support,mfp.getSupporting());
							}
						}
					}
					/*
					 * continue from the second close
					 */
					i=maxi-1;

				} else {
					// can be merged
					opens.add(cp);

				}
			}

			/* done with one chromomse
			 * 
			 */
			int[] cumulative=new int[support2fp.size()];
			// support2fp keeps growing across chromosomes, so these are running totals.
			// cumulative[s] counts merged footprints with support s or more, and cumulative_fp
			// weights each by its support. For example, 2 with support 5 and 3 with support 4 give
			// cumulative[4]=5 and cumulative_fp[4]=22.
			int[] cumulative_fp=new int[support2fp.size()];
			int last=support2fp.size()-1 ;
			cumulative[last]=support2fp.get(last).size();
			cumulative_fp[last]=cumulative[last]*(support2fp.size()-1);

			for (int si = last-1; si > 1; si--) {
				int nsize=support2fp.get(si).size();
				cumulative[si]=nsize+cumulative[si+1];
				cumulative_fp[si]=cumulative_fp[si+1]+nsize*si;
			}
			System.out.println("after processing "+chr+" got:");
			for (int si = 2; si <support2fp.size(); si++) {
				System.out.printf("\tsupported by %d cellines: %d >%d : %d  total fp: %d (%2.2f %%)\n",si,support2fp.get(si).size(),si,cumulative[si],cumulative_fp[si],100.0*cumulative_fp[si]/ln);
			}	

		}

		bfr.close();

	}


	static class PatternMatch{
		TFRegexp regexp;
		CombinedFootPrint cfp;
		int start;
	}


	/**
	 * Places every match of r by its distance x from the footprint start and y from the footprint
	 * end. Each occupied (x,y) cell is scored by the distinct footprints in it and its neighbours
	 * (x±1, y±1). Cells are then taken in sorted order, stopping at the first score below
	 * mincount, and kept unless within 3 of an already kept cell.
	 */
	static Vector<FpModel> getValidModels(TFRegexp r,Vector<CombinedFootPrint> v,int mincount){
		Vector<PatternMatch> vp=getMatches(r, v);

		Vector<FpModel> rv=new Vector<FootprintDetector.FpModel>();
		HashSet<CombinedFootPrint> allmatches=new HashSet<CombinedFootPrint>();
		int maxlength=0;
		int maxstart=0;
		int maxend=0;
		for (PatternMatch pm : vp) {
			maxstart=Math.max(maxstart,pm.start);
			// Distance from the motif's end to the footprint end; for example, length 20, start 5
			// and motif length 6 give 9.
			maxend=Math.max(maxend, pm.cfp.length-pm.start-pm.regexp.regexp.length());
			allmatches.add(pm.cfp);
		}
		// Add one so that the largest observed distances are valid indices.
		maxstart++;
		maxend++;

		Vector<PatternMatch> matrix[][]=new Vector[maxstart][maxend];
		boolean masked[][]=new boolean[maxstart][maxend];
		for (PatternMatch pm : vp) {
			int x=pm.start;
			int y=pm.cfp.length-pm.start-pm.regexp.regexp.length();
			if(matrix[x][y]==null)
				matrix[x][y]=new Vector<FootprintDetector.PatternMatch>();
			matrix[x][y].add(pm);
		}

		Vector<Pair<Integer,Pair<Integer,Integer>>> sortv=new Vector<Pair<Integer,Pair<Integer,Integer>>>();
		int width=1;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				if(matrix[i][j]==null)
					continue;
				HashSet<CombinedFootPrint> hs=new HashSet<CombinedFootPrint>();
				for (int i2 = i-1; i2 <=i+1; i2++) {
					if(i2<0 || i2>= matrix.length)
						continue;
					for (int j2 = j-width; j2 <=j+width; j2++) {
						if(j2<0 || j2>= matrix[i2].length)
							continue;
						if(matrix[i2][j2]==null)
							continue;
						for (PatternMatch pm : matrix[i2][j2]) {
							hs.add(pm.cfp);
						}
					}

				}

				sortv.add(new Pair<Integer, Pair<Integer,Integer>>(hs.size(),new Pair<Integer,Integer>(i, j)));
			}
		}
		// After sorting and reversing, the scan below stops at the first score below mincount.
		Collections.sort(sortv);
		Collections.reverse(sortv);
		for (int i = 0; i < sortv.size(); i++) {
			int count=sortv.get(i).getFirst();
			if(count<mincount)
				break;
			int x=sortv.get(i).getSecond().getFirst();
			int y=sortv.get(i).getSecond().getSecond();
			if(masked[x][y])
				continue;

			/*
			 * not masked ... use, mask surroundings
			 */
			for (int i2 = x-3; i2 <x+4; i2++) {
				if(i2<0 || i2>= matrix.length)
					continue;
				for (int j2 = y-3; j2 <y+4; j2++) {
					if(j2<0 || j2>= matrix[i2].length)
						continue;
					masked[i2][j2]=true;
				}
			}

			FpModel fpm=new FpModel(r, x, y,count);
			rv.add(fpm);
			System.out.printf("next valid: "+fpm);

		}

		return rv;
	}




	/**
	 * Collects every start where r matches on either strand, testing starts 0 to length-motif
	 * length-1; sequences shorter than the motif are skipped.
	 */
	static Vector<PatternMatch> getMatches(TFRegexp r,Vector<CombinedFootPrint> v){

		Vector<PatternMatch> rv=new Vector<FootprintDetector.PatternMatch>();
		for (CombinedFootPrint cfp : v) {
			if(cfp.sequence.length()<r.regexp.length())
				continue;
			for (int i = 0; i < cfp.sequence.length()-r.regexp.length(); i++) {
				int ver=r.verify(cfp.sequence, i, -1, true);
				if(ver==0)
					continue;
				PatternMatch pm=new PatternMatch();
				pm.regexp=r;
				pm.cfp=cfp;
				pm.start=i;
				rv.add(pm);
			}
		}
		return rv;
	}


	/**
	 * Reads the file that merge writes: field 3 is the sequence and field 5 the comma-separated
	 * cell lines. index is the 0-based line number.
	 */
	static Vector<CombinedFootPrint> readCombined(File f){
		Vector<CombinedFootPrint> v=new Vector<FootprintDetector.CombinedFootPrint>();
		HashMap<String,CellLine> n2cl=new HashMap<String,CellLine>();
		try {
			BufferedReader bfr=new BufferedReader(new FileReader(f));
			String line=null;
			int ln=-1;
			while(null!=(line=bfr.readLine())){
				ln++;
				String[] sp=tabP.split(line);
				CombinedFootPrint cfp=new CombinedFootPrint();
				cfp.index=ln;
				cfp.chr=sp[0];
				cfp.start=Integer.parseInt(sp[1]);
				cfp.end=Integer.parseInt(sp[2]);
				cfp.length=cfp.end-cfp.start;
				cfp.sequence=sp[3];
				String[] cn=commaP.split(sp[5]);
				for (String c : cn) {
					CellLine cl=n2cl.get(c);
					if(cl==null){
						cl=new CellLine();
						cl.name=c;
						n2cl.put(cl.name, cl);
					}
					cfp.celllines.add(cl);
				}
				v.add(cfp);
			}
			bfr.close();
			return v;
		} catch (IOException e) {
			throw new RuntimeException("I/O error:"+e.getMessage()+" while reading combined footpritnts from "+f.getName(),e);
		}
	}


	/**
	 * Reads the file that writeHits produces: the header gives the motif and window width, and
	 * each line a chromosome, a window start and width counts.
	 */
	static class CleavageHits{
		TFRegexp tfr;
		Vector<int[]> hits=new Vector<int[]>();
		Vector<Pair<String,Integer>> starts=new Vector<Pair<String,Integer>>();
		Vector<Vector<Integer>> clusters=null;
		int pwindow;

		public CleavageHits(File f) throws IOException{
			BufferedReader bfr=new BufferedReader(new FileReader(f));
			String line=bfr.readLine();
			String[] sp=tabP.split(line);
			TFRegexp t=new TFRegexp();
			tfr=t;
			t.regexp=sp[0];
			t.rcregexp=FootprintDetector.revcomp(t.regexp);
			int nw=Integer.parseInt(sp[2]);
			pwindow=nw;
			while(null!=(line=bfr.readLine())){
				sp=tabP.split(line);

				starts.add(new Pair<String, Integer>(sp[0], Integer.parseInt(sp[1])));

				int[] v=new int[nw];
				// Counts start at field 2, after the chromosome and the window start.
				for (int i = 0,j=2; i < v.length; i++,j++) {
					v[i]=Integer.parseInt(sp[j]);
				}
				hits.add(v);
			}
		}

		/**
		 * Groups hits by where strong cuts fall in the two flanks. A hit is listed in cell (i,j)
		 * for every flank offset i before the motif and j after it where both counts reach
		 * treshold. The cell whose 5x5 neighbourhood holds the most unclustered hits then forms a
		 * cluster, repeatedly until no votes remain; leftover hits form the last cluster.
		 */
		void calcClusters(int treshold){	
			if(clusters==null)
				clusters=new Vector<Vector<Integer>>();
			clusters.clear();

			int pwindow=hits.get(0).length;
			boolean mask[]=new boolean[hits.size()];
			Vector<Vector<Integer>> matrix = new Vector<Vector<Integer>>();
			// Flank width on each side; for example, a 50-base window around a 10-base motif gives
			// 20.
			int prewidth=(int)(0.5*(pwindow-tfr.regexp.length()));
			Vector<Integer>[][] matrx=new Vector[prewidth][prewidth];
			for (int i = 0; i < matrx.length; i++) {
				for (int j = 0; j < matrx[i].length; j++) {
					matrx[i][j]=new Vector<Integer>();
				}
			}
			int poststart=prewidth+tfr.regexp.length();

			System.out.printf("will resort with treshold: %d\n", treshold);

			for (int vi = 0; vi < hits.size(); vi++) {
				int v[]=hits.get(vi);
				for (int i = 0; i < prewidth; i++) {
					for (int j = 0,k=poststart; j < prewidth; j++,k++) {
						// The empty branches leave the hit out unless both counts reach treshold.
						if(v[i]<treshold)
							;
						else if(v[k]<treshold)
							;
						else
							matrx[i][j].add(vi);
					}
				}
			}
			System.out.printf("inited matrix:\n");


			int nmasked=0;
			int epsilon=2;
			while(nmasked!=hits.size()){
				Integer bestC=null;
				HashSet<Integer> best_votes=null;
				Pair<Integer,Integer> bestP=new Pair<Integer, Integer>(0,0);
				for (int i = 0; i < matrx.length; i++) {
					for (int j = 0; j < matrx[i].length; j++) {

						HashSet<Integer> votes=new HashSet<Integer>();
						for (int i2 = i-epsilon; i2 <=i+epsilon; i2++) {
							if(i2<0 || i2>= matrx.length)
								continue;
							for (int j2= j-epsilon; j2<=j+epsilon; j2++) {
								if(j2<0 || j2>= matrx.length)
									continue;
								for (int hiti : matrx[i2][j2]) {
									if(mask[hiti])
										continue;
									votes.add(hiti);
								}
							}
						}

						// A larger vote count replaces the best; at equal counts the first cell
						// found is kept.
						if(votes.size()>0 && (bestC==null || bestC<votes.size())){
							bestC=votes.size();
							bestP.setFirst(i);
							bestP.setSecond(j);
							best_votes=votes;
						}
					}
				}

				if(bestC==null || bestC==0)
					break;
				if(bestC>100)
					System.out.printf("next best candiate: %s supported by %d/%d hits\n",""+bestP,bestC,hits.size());

				Vector<Integer> cluster=new Vector<Integer>();
				for (int hiti : best_votes) {

					cluster.add(hiti);
					mask[hiti]=true;
					nmasked++;

				}
				clusters.add(cluster);
			}
			Vector<Integer> cluster=new Vector<Integer>();
			System.out.printf("add %d nonrated hits:\n", hits.size()-nmasked);

			for (int i = 0; i < mask.length; i++) {
				if(!mask[i])
					cluster.add(i);
			}
			clusters.add(cluster);
		}

		/**
		 * Clusters are computed only on the first call, so later thresholds are ignored. Hits are
		 * returned cluster by cluster.
		 */
		public Vector<int[]> getClusterSortedHits(int treshold) {
			if(clusters==null)
				calcClusters(treshold);
			Vector<int[]> rv=new Vector<int[]>();
			for(Vector<Integer> cluster : clusters){
				for (int hiti : cluster) {
					rv.add(hits.get(hiti));
				}
			}
			return rv;
		}	
	}


	/**
	 * Writes the layout that CleavageHits reads back: a header with the motif, + or - and the
	 * width, then chromosome, window start and counts per line.
	 */
	static void writeHits(TFRegexp tfr,int width,boolean positive,Vector<int[]> instances,Vector<Pair<String,Integer>> starts,File out) throws IOException{
		PrintWriter pw=new PrintWriter(out);
		pw.printf("%s\t%c\t%d\n",tfr.regexp,positive ? '+' : '-' ,width);
		for (int vi = 0; vi < instances.size(); vi++) {
			int[] v=instances.get(vi);
			Pair<String, Integer> p=starts.get(vi);
			pw.printf("%s\t%d\t",p.getFirst(),p.getSecond());
			for (int i = 0; i < v.length; i++) {
				if(i>0) pw.print('\t');
				pw.printf("%d",v[i]);
			}
			pw.print('\n');
		}
		pw.close();
	}



	static void writeImage(Vector<int[]> instances,File out) throws IOException{
		ImageIO.write(getImage(instances), "png", out);
	}


	/**
	 * A window of nwidth bases holding at least two cuts: startat is its offset in the sequence,
	 * oligoidx its k-mer index, and cuts every pair of cut offsets inside it.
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
		// Offsets must be below seq length.
		if (poslist == null || poslist.length() == 0)
			return;
		int [] v = StringUtils.convert_int(poslist, ",");
		boolean [] cutp = new boolean[seq.length()];
		for (int i=0; i<v.length; i++)
			cutp[v[i]] = true;
		// Windows start at 0 to length-nwidth-1. For example, cuts at 3 and 7 with nwidth 10 give
		// windows 0..3 with pairs (3,7), (2,6), (1,5) and (0,4).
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
				for (int j1 = 0; j1 < cuts.size()-1; j1++) {
					for (int k = j1+1; k < cuts.size(); k++) {
						cs.cuts.add(new Pair<Integer, Integer>(cuts.get(j1), cuts.get(k)));
					}
				}
			}
		}
	}


	/**
	 * Best regexp and cut pair found so far; compareTo sorts larger occurrence counts first.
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
			return tf.noccurence - noccurence;
		}
	}


	/**
	 * For each regexp, regexp2validcuts maps a window offset to the rank of that offset among the
	 * motif's defined bases, or to -1 for wildcards and offsets past the motif. regexp2cutpattern
	 * counts sequences showing a cut pair on defined ranks (c1,c2), indexed c1*ndef+c2.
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
			// ndef*ndef slots, one per ordered pair of defined ranks; for ndef 6 that is 36.
			int NCUTPATTERN = rs.ndef * rs.ndef;
			regexp2cutpattern = new int[NREGEXP][NCUTPATTERN];
			for (int i=0; i<NREGEXP; i++) {
				TFRegexp tf = regexpsv.get(i);
				regexps[i] = tf;
				int [] target = regexp2validcuts[i];
				for (int j=0; j<target.length; j++)
					target[j] = -1;
				int tfdefpos = 0;
				// For example, "AC.G" gives ranks [0,1,-1,2,-1,...].
				for (int j=0; j<tf.regexp.length(); j++) {
					if (tf.regexp.charAt(j) != '.')
						target[j] = tfdefpos++;
				}
			}
		}


		public void reset() {
			for (int i=0; i<regexp2cutpattern.length; i++) {
				for (int j=0; j<regexp2cutpattern[i].length; j++) {
					regexp2cutpattern[i][j] = 0; 
				}
			}
		}

		/**
		 * True when any window whose oligo lists tfr has a cut pair landing exactly on defined
		 * ranks cut1 and cut2.
		 */
		public boolean matches(TFRegexp tfr, int cut1, int cut2, Vector<CuttedSeq> cutted_seqs) {
			int [][] oligo2regexp = rs.oligo2regexp;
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

		public void update(boolean [] masked_regexp, Vector<CuttedSeq> cutted_seqs, TFWithCut maxcut) {
			//update tf-hit counts
			int [][] oligo2regexp = rs.oligo2regexp;
			// A set, so each (regexp, cut pattern) counts at most once per sequence however many
			// windows show it.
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
				// The count increments before the comparison. For example, a best of 5 is replaced
				// when a pattern reaches 6, while another pattern tying at 5 leaves the earlier
				// best.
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
	 * Greedy explanation of cut patterns. It counts (regexp, cut pair) over all lines and reports
	 * the best. Lines explained by it are then removed, its regexp is masked, and the remaining
	 * lines are recounted for the next best, until nothing is counted. Field 2 is the sequence,
	 * and fields 3 and 4 hold the cut offset lists.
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
			// Lines with fewer than four fields are reported and skipped.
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
				Vector<CuttedSeq> cpy = new Vector<CuttedSeq>();
				cpy.addAll(cutted_seqs);
				cut_data.add(cpy);
			}
			// The first pass counts every line against BESTCUT.
			cce.update(masked_regexps, cutted_seqs, BESTCUT);
			if (ln % 100000 == 0) {
				System.out.printf("after %d lines best hit: occ: %d pat %s cuts: %d,%d \n", ln, BESTCUT.noccurence, BESTCUT.tf.regexp, BESTCUT.cut1, BESTCUT.cut2);
			};
		}
		System.out.printf("FINAL:\n");
		boolean [] masked = new boolean[ln];
		int nhit = 0;
		while (BESTCUT.noccurence > 0) {
			nhit++;
			System.out.printf("#HIT: %d occurences: %d/%d regexp: %s cuts: %d,%d\n", nhit, BESTCUT.noccurence, cut_data.size(), BESTCUT.tf.regexp, BESTCUT.cut1, BESTCUT.cut2);
			// Counts start over for each round, so BESTCUT2 reflects only lines not yet explained.
			cce.reset();
			masked_regexps[BESTCUT.tf.regexp_id] = true;
			int nfound = 0;
			BESTCUT2.reset();
			if (inmemory) {
				for (int i=0; i<cut_data.size(); i++) {
					if (masked[i]) 
						continue;
					Vector<CuttedSeq> csv = cut_data.get(i);
					// The assignment records whether this line is explained by the current best;
					// explained lines are skipped in every later round.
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
			BESTCUT.tf = BESTCUT2.tf;
			BESTCUT.noccurence = BESTCUT2.noccurence;
			BESTCUT.cut1 = BESTCUT2.cut1;
			BESTCUT.cut2 = BESTCUT2.cut2;
		}
	}



	/**
	 * Compares two tracks over one window. Positions where both reach minlevel give the typical
	 * log2 fold change (mean and SD). Positions where either reaches minlevel and the fold change
	 * falls outside the band around that mean are listed as significant: dir1 below the band, dir2
	 * above.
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
		 * Marks significant positions with 10000, offset by around so the result lines up with a
		 * padded window.
		 */
		public int [] getHighlight(int around) {
			int [] v = new int[length+2*around];
			for (int i=0; i<dir1_signif.size(); i++)
				v[around + dir1_signif.get(i).getFirst() ] = 10000;
			for (int i=0; i<dir2_signif.size(); i++)
				v[around + dir2_signif.get(i).getFirst() ] = 10000;
			return v;
		}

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
				if (clev1[i]>= minlevel && clev2[i]>=minlevel) {
					common_high.add(i);
					// Fold change log2((c1+1)/(c2+1)); for example, 63 against 31 gives
					// log2(64/32)=1.
					double fc = Math.log((clev1[i] + 1.0)/(clev2[i] + 1.0))/log2;
					foldchanges.add(fc);
					MEAN_FC += fc;
				}
			}
			if (foldchanges.size() == 0)
				return;
			MEAN_FC /= foldchanges.size();
			INSIGNIF_FC_REGION.setFirst(MEAN_FC);
			INSIGNIF_FC_REGION.setSecond(MEAN_FC);
			// With no common position, or with exactly one, no SD exists and no position is
			// tested, so both significant lists stay empty.
			if (foldchanges.size()==1)
				return;
			for (double fc : foldchanges) {
				double d = fc - MEAN_FC;
				FC_SD += d * d;
			}
			// Sample standard deviation, dividing by n-1.
			FC_SD = Math.sqrt(FC_SD/(foldchanges.size() - 1));
			// When mean±SD spans 0, the band runs from min(mean,0)-2SD to max(mean,0)+2SD, widened
			// to at least [-2,2].
			if (MEAN_FC - FC_SD < 0 && MEAN_FC + FC_SD > 0) {
				INSIGNIF_FC_REGION.setFirst(Math.min(-2, Math.min(MEAN_FC,0) - 2 * FC_SD));
				INSIGNIF_FC_REGION.setSecond(Math.max(2, Math.max(0, MEAN_FC) + 2 * FC_SD));
			} else {
				// Otherwise the band is mean±2SD widened to at least [-2,2], and the side facing
				// away from the mean's sign is removed. For example, mean -1 and SD 0.5 give
				// [-2,+inf), so only fold changes below -2 count.
				INSIGNIF_FC_REGION.setFirst(Math.min(-2, MEAN_FC - 2 * FC_SD));
				INSIGNIF_FC_REGION.setSecond(Math.max(2, MEAN_FC + 2 * FC_SD));
				if (MEAN_FC < 0)
					INSIGNIF_FC_REGION.setSecond(Double.POSITIVE_INFINITY);
				else
					INSIGNIF_FC_REGION.setFirst(Double.NEGATIVE_INFINITY);
			}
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
	 * Natural log of 2, set by the static initializer; every log2 conversion here divides by it.
	 */
	static double log2;


	/**
	 * Least-squares factor f minimising |f*v1-v2| over the window, from Colt's solve on an n×1
	 * system, and the RMSD of f*v1-v2. For example, v1={1,2} and v2={2,4} give f=2 and RMSD 0.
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
		rmsd = Math.sqrt(rmsd/length);
		return new Pair<Double, Double>(factor, rmsd);
	}

	/**
	 * Enumerates every gapped motif with ndef fixed bases inside nwidth positions and indexes them
	 * by oligo. oligo2regexp[o] lists the ids of the motifs generated from the nwidth-mer with
	 * base-4 index o (A=0..T=3, first base most significant). A motif and its reverse complement
	 * share one TFRegexp.
	 */
	static class RegexSearcher {

		Logger log = LogConfig.getLogger();

		Vector<TFRegexp> tfregexps = new Vector<TFRegexp>();
		Vector<Integer> motif_occurences = new Vector<Integer>();
		int total_max_oligo = 0;
		int MAP_INC_SIZE = 10;
		int[][] oligo2regexp = null;
		/**
		 * Indexed by character minus 'A', so 'A', 'C', 'G' and 'T' sit at slots 0, 2, 6 and 19 and
		 * other letters map to -1.
		 */
		int[] mapping = new int[25];
		int shiftbase = (int)'A';
		char[] backmap = {'A', 'C', 'G', 'T'};
		StringBuffer builder = new StringBuffer();
		public String vectorToSeq(Vector<Integer> v) {
			builder.setLength(0);
			for (int i = 0; i < v.size(); i++)
				builder.append(backmap[v.get(i)]);
			return builder.toString();
		}
		/**
		 * Inverts oligo2regexp into, for each regexp, the oligos that reference it. Arrays sized
		 * by nref suffice, because nref counts every reference made before duplicates were
		 * removed; they are then trimmed to the real count.
		 */
		public int[][] getRegexp2oligoref() {
			int[][] t2oligoref = new int[tfregexps.size()][];
			int[] t2count = new int[tfregexps.size()];
			for (TFRegexp t: tfregexps)
				t2oligoref[t.regexp_id] = new int[t.nref];
			for (int oi = 0; oi < oligo2regexp.length; oi++) {
				int[] oref = oligo2regexp[oi];
				for (int i = 0; i < oref.length; i++) {
					int rid = oref[i];
					t2oligoref[rid][t2count[rid]++] = oi;
				}
			}
			for (int i = 0; i < t2oligoref.length; i++) {
				int[] nt = new int[t2count[i]];
				for (int j = 0; j < nt.length; j++)
					nt[j] = t2oligoref[i][j];
				t2oligoref[i] = nt;
			}
			return t2oligoref;
		}
		/**
		 * Writes the header that readPatterns checks, then per motif its id, regexp, its nref and
		 * the comma-separated oligo indices. readPatterns counts the listed oligos and ignores the
		 * third column.
		 */
		void write(File out) {
			try {
				PrintWriter pw = new PrintWriter(out);
				pw.printf("#width: %d def: %d motifs: %d\n", nwidth, ndef, tfregexps.size());

				log.info("calculate t2 oligo refs");
				int[][] t2oligoref = new int[tfregexps.size()][];
				int[] t2count = new int[tfregexps.size()];
				for (TFRegexp t: tfregexps)
					t2oligoref[t.regexp_id] = new int[t.nref];
				for (int oi = 0; oi < oligo2regexp.length; oi++) {
					int[] oref = oligo2regexp[oi];
					for (int i = 0; i < oref.length; i++) {
						int rid = oref[i];
						t2oligoref[rid][t2count[rid]++] = oi;
					}
				}
				log.info("t2 oligo refs, ready, start to write out");
				for (TFRegexp t: tfregexps) {
					StringBuffer oligos = new StringBuffer();
					int[] olookup = t2oligoref[t.regexp_id];
					int olen = t2count[t.regexp_id];
					pw.printf("%d\t%s\t%d\t", t.regexp_id, t.regexp, olookup.length);
					for (int i =0; i < olen; i++) {
						int o = olookup[i];
						if (oligos.length() > 0)
							oligos.append(',');
						oligos.append(""+o);
					}
					pw.printf("%s\n", oligos.toString());
				}
				pw.close();
			} catch (IOException e) {
				throw new RuntimeException("error:"+e.getMessage()+" while serializing motifs to " +out.getAbsolutePath(), e);
			}
		}
		public void updateHits(int fp_index, String seq) {
			updateHits(fp_index, seq, false);
		}
		public int getValue(String seq, int start) {
			return FootprintDetector.getValue(seq, mapping, start, nwidth, shiftbase, 4);
		}
		/**
		 * Slides over seq, looks up the nwidth-mer at each start and counts a hit for every
		 * indexed motif that verify accepts. With hit_length nwidth, full-width motifs are
		 * accepted without comparing and shorter ones are compared from position i.
		 */
		public void updateHits(int fp_index, String seq, boolean nocheck) {
			int sl = seq.length();
			for (int i = 0; i < sl-ndef; i++) {
				int v = FootprintDetector.getValue(seq, mapping, i, nwidth, shiftbase, 4);
				for (int rid: oligo2regexp[v]) {
					TFRegexp tfr = tfregexps.get(rid);
					boolean valid = tfr.verify(seq, i, nwidth) > 0;
					if (valid) {
						motif_occurences.set(rid, 1 + motif_occurences.get(rid));
					}
				}
			}
		}

		/**
		 * Builds the full index. For each choice of ndef defined positions and each of the 4^ndef
		 * base assignments, it trims the leading and trailing wildcards to get the regexp and
		 * finds or creates its TFRegexp. It then fills the wildcards with each of the
		 * 4^(nwidth-ndef) variants and records the motif id under the resulting oligo.
		 */
		void generatePatterns() {
			int[] oligo2patternidx = new int[total_max_oligo];
			HashMap<String, TFRegexp> s2regexp = new HashMap<String, TFRegexp>();
			Vector<Vector<Integer>> patterns = new Vector<Vector<Integer>>();
			Vector<int[]> motif_patterns = new Vector<int[]>();
			Vector<Integer> dim1 = new Vector<Integer>(); for (int i = 0; i < ndef; i++) dim1.add(4);
			IncrementableVector iv1 = new IncrementableVector(dim1);
			Vector<Integer> dim2 = new Vector<Integer>(); for (int i = 0; i < nwidth-ndef; i++) dim2.add(4);
			IncrementableVector iv2 = new IncrementableVector(dim2);
			Vector<Vector<Integer>> fix_patterns = new Vector<Vector<Integer>>();
			Vector<Vector<Integer>> variants = new Vector<Vector<Integer>>();
			do {
				Vector<Integer> vv = new Vector<Integer>();
				vv.addAll(iv1.v);
				fix_patterns.add(vv);
			} while (iv1.increment());
			do {
				Vector<Integer> vv = new Vector<Integer>();
				vv.addAll(iv2.v);
				variants.add(vv);
			} while (iv2.increment());
			// C(nwidth,ndef): for 10 and 6 this is 210, giving 210*4096*256 = 220,200,960
			// references in all.
			int ncomb = (int) (fact(nwidth) / (fact(ndef) * fact(nwidth-ndef)));
			long total = ncomb * fix_patterns.size() * variants.size();
			System.out.printf("ndef: %d nwidth: %d defined patterns: %d variants for each: %d combination: %d total: %d\n",
					ndef, nwidth, fix_patterns.size(), variants.size(), ncomb, total);
			Vector<Integer> sofar = new Vector<Integer>();
			KUnderNIterator kn = new KUnderNIterator(ndef, nwidth);
			int ki =  0, nmaxp = 0;
			int[] pattern = new int[nwidth];
			while (kn.hasNext()) {
				ki++;
				for (int i = 0; i < pattern.length; i++)
					pattern[i] = -1;
				Vector<Integer> varpos = new Vector<Integer>();
				Vector<Integer> pat = kn.next();
				for (int i = 0; i < pat.size(); i++)
					pattern[pat.get(i)] = 0;
				for (int i = 0; i < pattern.length; i++)
					if (pattern[i] < 0) {
					varpos.add(i);
				}
				for (int fi =  0; fi < fix_patterns.size(); fi++) {
					Vector<Integer> fp = fix_patterns.get(fi);
					for (int i = 0; i < pat.size(); i++)
						pattern[pat.get(i)] = fp.get(i);
					for (int i = 0; i < varpos.size(); i++)
						pattern[varpos.get(i)] = -1;
					int pi = motif_patterns.size();
					int[] mpp = cpyarray(pattern);
					motif_patterns.add(mpp);
					// Trimming example: defined positions 1, 3 and 4 with A, C, G give
					// ".A.CG....." and the regexp "A.CG".
					String regexp = PtoString(pattern, backmap);
					// trim undefined positions at both ends
					int start = 0, end = pattern.length-1;
					for (int i = 0; i < pattern.length && pattern[i] < 0; i++)
						start = i+1;
					for (int i = end; i >= 0 && pattern[i] < 0; i--)
						end = i-1;
					regexp = regexp.substring(start, end+1);
					int numdef = 0;
					for (int ni =0 ; ni < regexp.length(); ni++) {
						if(regexp.charAt(ni) != '.')
							numdef++;
					}
					String rc_r = revcomp(regexp);
					if (numdef < ndef)
						log.warn(String.format("pattern: %s regexp: %s ndef: %d/%d start: %d end: %d rc: %s", PtoString(pattern, backmap), regexp, numdef, ndef, start, end, rc_r));
					// Looking up the reverse complement as well makes a motif and its reverse
					// complement share one id; for example, "AC.G" and "C.GT".
					TFRegexp tfr = s2regexp.get(regexp);
					if (tfr == null)
						tfr = s2regexp.get(rc_r);
					if (tfr == null) {
						tfr = new TFRegexp();
						tfr.regexp = regexp;
						tfr.rcregexp = rc_r;
						s2regexp.put(regexp, tfr);
						s2regexp.put(rc_r, tfr);
						tfr.regexp_id = tfregexps.size();
						tfregexps.add(tfr);

					}
					for (int vi = 0; vi < variants.size(); vi++) {
						Vector<Integer> vp = variants.get(vi);
						for (int i = 0; i < varpos.size(); i++)
							pattern[varpos.get(i)] = vp.get(i);
						// Each oligo receives exactly one reference per choice of defined
						// positions, so the ncomb slots per oligo are filled exactly; for 10/6
						// that is 220,200,960/4^10 = 210.
						int oligoidx = (int) FootprintDetector.getValue(pattern, 4);
						int current_pat_idx = oligo2patternidx[oligoidx];
						oligo2regexp[oligoidx][current_pat_idx] = tfr.regexp_id;
						oligo2patternidx[oligoidx]++;
						tfr.nref++;
					}
				}
				System.out.println("after adding "+ki+": " + pat + " got " + motif_patterns.size() + " motifs " + tfregexps.size());
			}
			removeDuplicateOligoRefs();
		}

		/**
		 * Drops -1 slots and repeated ids. One oligo can list a motif several times, through its
		 * reverse complement or through another set of defined positions. The order of the
		 * remaining ids follows HashSet iteration.
		 */
		void removeDuplicateOligoRefs() {
			log.info("merge multiple pattern references per oligo");
			int removed = 0;
			for (int i = 0; i < oligo2regexp.length; i++) {
				int[] old = oligo2regexp[i];
				HashSet<Integer> nrefs = new HashSet<Integer>();
				for (int kk = 0; kk < old.length; kk++) {
					if (old[kk]  < 0)
						continue;
					nrefs.add(old[kk]);
				}
				oligo2regexp[i] = new int[nrefs.size()];
				removed += old.length - nrefs.size();
				int nixi = 0;
				for (int r: nrefs)
					oligo2regexp[i][nixi++] = r;
			}
			int total_refs = 0;
			for (int i = 0; i < oligo2regexp.length; i++)
				total_refs+=oligo2regexp[i].length;
			log.info("removed " + removed + " multiple pattern references total refs: " + total_refs);
		}

		/**
		 * The header sets nwidth and ndef before init sizes the index. Motif lines must appear in
		 * id order, because updateHits looks motifs up by id in tfregexps, and write produces them
		 * in that order.
		 */
		void readPatterns(File f) {
			try {
				BufferedReader bfr = new BufferedReader(new FileReader(f));
				String line = bfr.readLine();

				Matcher m = headerP.matcher(line);
				if (!m.matches())
					throw new RuntimeException("invalid header for motif file: "+line);
				nwidth = Integer.parseInt(m.group(1));
				ndef = Integer.parseInt(m.group(2));
				init();
				int[] o2ref = new int[total_max_oligo];
				log.info(String.format("will read %s patterns from %s width: %d ndef: %d  total oligos: %d\n",
						m.group(3), f.getName(), nwidth, ndef, total_max_oligo));
				while (null != (line = bfr.readLine())) {
					String[] sp = tabP.split(line);
					TFRegexp tfr = new TFRegexp();
					tfr.regexp_id = Integer.parseInt(sp[0]);
					tfr.regexp = sp[1];
					tfr.rcregexp = revcomp(tfr.regexp);
					tfregexps.add(tfr);
					String[] osp = commaP.split(sp[3]);
					tfr.nref = osp.length;
					for (int j = 0; j < osp.length; j++) {
						int oligo_idx = Integer.parseInt(osp[j]);
						oligo2regexp[oligo_idx][o2ref[oligo_idx]++] = tfr.regexp_id;
					}
					if (tfregexps.size()%10000 == 0)
						log.info("read " + tfregexps.size() + " regexps...");
				}
				removeDuplicateOligoRefs();
				bfr.close();
			} catch (IOException e) {
				throw new RuntimeException("error: " + e.getMessage() + " while reading pattern file from "+f.getAbsolutePath(), e);
			}
		}
		/**
		 * One zero counter per motif, indexed like tfregexps.
		 */
		void initHitLists() {
			for (int i = 0; i < tfregexps.size(); i++)
				motif_occurences.add(0);
		}
		/**
		 * Allocates 4^nwidth rows of ncomb ints filled with -1; for 10/6 that is 1,048,576 × 210
		 * ints, about 880 MB.
		 */
		void init() {
			total_max_oligo = (int)Math.pow(4.0, nwidth);
			int ncomb = (int) (fact(nwidth) / (fact(ndef) * fact(nwidth-ndef)));
			oligo2regexp = new int[total_max_oligo][ncomb];
			for (int i = 0; i < total_max_oligo; i++) {
				int[] r = oligo2regexp[i];
				for (int j = 0; j < ncomb; j++)
					r[j] = -1;
			}
			for (int i = 0; i < mapping.length; i++)
				mapping[i] = -1;
			mapping[(int) 'A' - shiftbase] = 0;
			mapping[(int) 'C' - shiftbase] = 1;
			mapping[(int) 'G' - shiftbase] = 2;
			mapping[(int) 'T' - shiftbase] = 3;
		}
		public RegexSearcher() {
			this(10, 6);
		}
		public RegexSearcher(int nwidth, int ndefined) {
			this(nwidth, ndefined, false);
		}
		public RegexSearcher(int nwidth, int ndefined, boolean noinit) {
			this.nwidth = nwidth;
			this.ndef = ndefined;
			init();
			if( noinit)
				return;
			generatePatterns();
			initHitLists();
		}

		public RegexSearcher(File infile) {
			// Field initialisers run first, so nwidth/ndef start at 10/6 and are then overwritten
			// by the file header; initHitLists then adds one hit counter per regexp read.
			readPatterns(infile);
			initHitLists();
		}
		int ndef = 6;
		int nwidth = 10;
	}


	/**
	 * Complement table for every char value: A, C, G and T in either case map to uppercase
	 * complements, and everything else maps to 0.
	 */
	static char[] REVERSE_DNA = new char[Character.MAX_VALUE];

	static {
		for (char c = 0; c < Character.MAX_VALUE; c++)
			REVERSE_DNA[c] = 0;
		REVERSE_DNA['T'] = 'A'; REVERSE_DNA['A'] = 'T';
		REVERSE_DNA['G'] = 'C'; REVERSE_DNA['C'] = 'G';
		REVERSE_DNA['t'] = 'A'; REVERSE_DNA['a'] = 'T';
		REVERSE_DNA['g'] = 'C'; REVERSE_DNA['c'] = 'G';
		log2 =Math.log(2);
	}


	/**
	 * Reverses s and complements each base; characters with no complement, such as '.', are kept.
	 * For example, "ac.G" gives "C.GT".
	 */
	static String revcomp(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = s.length()-1; i >= 0; i--) {
			char ch = REVERSE_DNA[s.charAt(i)];
			if (ch == 0)
				sb.append(s.charAt(i));
			else
				sb.append(ch);
		}
		return sb.toString();
	}



	/**
	 * names, bigwigs and readers are parallel lists indexed alike; readers are opened lazily by
	 * initReaders.
	 */
	public static class CleavageFiles {
		public Vector<String> names = new Vector<String>();
		Vector<File> bigwigs = new Vector<File>();
		Vector<BBFileReader> readers = new Vector<BBFileReader>();
		public CleavageFiles() {

		}
		/**
		 * Subset sharing the parent's open readers, in the order of the given indices.
		 */
		public CleavageFiles(CleavageFiles parent, int... indeces) {
			parent.initReaders();
			for (int index: indeces) {
				names.add(parent.names.get(index));
				bigwigs.add(parent.bigwigs.get(index));
				readers.add(parent.readers.get(index));
			}
		}

		public int getIndexbyName(String n) {
			for (int i = 0; i < names.size(); i++)
				if (names.get(i).equals(n))
					return i;
			return -1;
		}

		/**
		 * Returns null for an unknown name.
		 */
		public BBFileReader getbyName(String n) {
			initReaders();
			int index = getIndexbyName(n);
			if (index < 0)
				return null;
			return readers.get(index);
		}

		/**
		 * Opens every file once; when readers already match bigwigs in size, nothing happens.
		 */
		void initReaders() {
			if (readers.size() == bigwigs.size())
				return;
			for (File bbfile: bigwigs) {
				try {
					BBFileReader bb = new BBFileReader(bbfile.getAbsolutePath());
					readers.add(bb);
				} catch (IOException e) {
					throw new RuntimeException("error: " + e.getMessage() + " at openen bigwig: "+bbfile.getAbsolutePath(), e);
				}

			}
		}
		/**
		 * Each line holds a name and a path separated by whitespace; lines whose file is missing
		 * are reported and skipped.
		 */
		public void init(File f)  throws IOException {
			String line = null;
			BufferedReader bfr = new BufferedReader(new FileReader(f));
			int ln = -1;
			while (null != (line = bfr.readLine())) {
				ln++;
				String[] sp = line.split("\\s+");
				File bbf = new File(sp[1]);
				if (!bbf.exists()) {
					System.err.println("bigwig file: " + bbf.getAbsolutePath() + " (line:"+ln+" in "+f.getAbsolutePath()+" does not exist, skipping...");
					continue;
				}
				names.add(sp[0]);
				bigwigs.add(bbf);
			}
			bfr.close();
		}
	}


	// adds support for the footprint boundary and its direct neighbours
	static void update(HashMap<Integer, ChrPos> m, FPInfo fp, boolean start) {
		// For example, a start at 100 adds the cell line to positions 99, 100 and 101 and marks
		// 100 as center. A position created here takes the start flag of the map it belongs to.
		int center = start ? fp.start : fp.end;
		for (int i = center - 1; i < center + 2; i++) {
			ChrPos cp = m.get(i);
			if (cp == null)
				m.put(i, cp = new ChrPos(i, start));
			if (i == center)
				cp.center = true;
			cp.supports.add(fp.cl);
		}
	}


	/**
	 * Row length of the first non-null row, or 0 when every row is null.
	 */
	static int getWidth(Vector<int[]> instances) {
		for (int i = 0; i < instances.size(); i++) {
			if (instances.get(i) != null) {
				return instances.get(i).length;
			}
		}
		return 0;
	}


	/**
	 * Per-position log2 ratio with a pseudocount; for example, PSEUDO 2 with counts 6 and 2 gives
	 * log2(8/4)=1.
	 */
	public static double[] toDiffLog(int[] cond1, int[] cond2, double PSEUDO) {
		double[] rv = new double[cond1.length];
		for (int i = 0; i < cond1.length; i++) {
			rv[i] = Math.log((PSEUDO + cond1[i]) / (PSEUDO + cond2[i])) / log2;
		}
		return rv;
	}


	/**
	 * Truncation toward zero, so -1.7 becomes -1.
	 */
	public static int[] convert2int( double []diff ) {
		int []cp = new int[diff.length];
		for(int i=0; i<diff.length; i++ ){
			cp[i] = (int)diff[i];
		}
		return cp;
	}


	public static Vector<int []> convert2int(Vector<double []> v) {
		Vector<int []> rv = new Vector<>();
		for (double [] diff : v)
			rv.add(convert2int(diff));
		return rv;
	}


	/**
	 * Finds the largest group of similar profiles over [offset, offset+length). Pairs within
	 * 2*maxrmsd are merged in their sorted order. After each merge whose group is at least as big
	 * as the best, a centroid is computed and members are kept only if every position stays within
	 * maxrmsd of it. The best accepted set, sorted by RMSD to the centroid, is returned with its
	 * centroid.
	 */
	public static Pair<double [], Vector<Integer>> getBiggestCutCluster(Vector<double []> cutdata, double maxrmsd, int offset, int length) {
		int ndata = cutdata.size();

		double [][] rmsd_matrix = new double[ndata][ndata];
		Vector<Pair<Double, Pair<Integer, Integer>>> rmsds = new Vector<>();

		// Only pairs within twice the per-position tolerance are considered for merging.
		double TRESHOLD = 2*maxrmsd;

		for (int i = 0; i < cutdata.size(); i++) {
			double[] d1 = cutdata.get(i);
			for (int j = i + 1; j < cutdata.size(); j++) {
				double rmsd = getRMSD(d1, cutdata.get(j), offset, length);
				if ( rmsd > TRESHOLD )
					continue;
				rmsds.add(new Pair<Double, Pair<Integer, Integer>>(rmsd, new Pair<>(i, j)));
			}
		}

		Vector<Integer> cluster_ids = new Vector<>();
		for (int i = 0; i < cutdata.size(); i++) {
			cluster_ids.add(i);
		}

		Collections.sort(rmsds);

		double[] best_centroid = new double[length];
		Vector<Integer> best_cluster = new Vector<>();

		double[] centroid = new double[length];
		double[] working = new double[length];

		for (int ri = 0; ri < rmsds.size(); ri++) {
			double rmsd = rmsds.get(ri).getFirst();
			Pair<Integer, Integer> p = rmsds.get(ri).getSecond();

			int x = p.getFirst();
			int y = p.getSecond();
			// merge by current cluster labels, not by instance indices
			int cx = cluster_ids.get(x);
			// Merge by current group labels, so an instance merged earlier brings its whole group
			// along.
			int cy = cluster_ids.get(y);
			if (cx != cy) {
				// Collect the members of both groups and relabel cy's members as cx.
				Vector<Integer> ncluster_ids = new Vector<>();
				for (int i = 0; i < cluster_ids.size(); i++) {
					int cid = cluster_ids.get(i);
					if (cid == cx || cid == cy) {
						ncluster_ids.add(i);
						if (cid == cy) {
							cluster_ids.set(i, cx);
						}
					}
				}

				if (ncluster_ids.size() >= best_cluster.size()) {
					for (int i = 0; i < centroid.length; i++) {
						centroid[i] = 0;
					}

					for (int ci : ncluster_ids) {
						double[] cdata = cutdata.get(ci);
						for (int i = 0, j = offset; i < length; i++, j++) {
							centroid[i] += cdata[j];
						}
					}

					double norm = ncluster_ids.size();
					for (int i = 0; i < centroid.length; i++) {
						centroid[i] = centroid[i] / norm;
					}

					Vector<Pair<Double, Integer>> accepted = new Vector<>();
					for (int ci : ncluster_ids) {
						double[] cdata = cutdata.get(ci);

						boolean valid = true;
						{
							for (int i = 0, j = offset; valid && i < length; i++, j++) {
								working[i] = cdata[j];
								valid = Math.abs(cdata[j] - centroid[i]) < maxrmsd;
							}
						}
						if (!valid) {
							continue;
						}
						// RMSD of the member against the centroid, used to order the accepted
						// members.
						double c_rmsd = getRMSD(working, centroid);
						accepted.add(new Pair<Double, Integer>(c_rmsd, ci));
					}

					// At equal size a later group replaces the earlier one. With no qualifying
					// pair the result is a zero centroid and an empty cluster.
					if (accepted.size() >= best_cluster.size()) {
						best_cluster.clear();

						for (int i = 0; i < centroid.length; i++) {
							best_centroid[i] = centroid[i];
						}

						Collections.sort(accepted);

						for (Pair<Double, Integer> ap : accepted) {
							double[] cdata = cutdata.get(ap.getSecond());
							for (int i = 0, j = offset; i < length; i++, j++) {
								double v = Math.abs(cdata[j] - centroid[i]);
							}
							best_cluster.add(ap.getSecond());
						}
					}
				}
			}
		}

		return new Pair<double[],Vector<Integer>>(best_centroid, best_cluster);
	}



	/**
	 * Hits of one motif with their strand, cut counts in two conditions around each hit, log2
	 * ratio profiles split by strand, and the largest cluster on each strand.
	 */
	public static class TFEnrichInfo{
		public TFEnrichInfo(String r){
			this.tf.regexp  = this.regexp = r;
			this.tf.rcregexp = rc_regexp = revcomp(this.tf.regexp);
		}
		public TFRegexp tf = new TFRegexp();
		public String regexp;
		public String rc_regexp;

		public double[] fw_centroid;
		public Vector<Integer> fw_cluster_instances = new Vector<Integer>();
		public double[] rw_centroid;
		public Vector<Integer> rw_cluster_instances = new Vector<Integer>();

		public  String getInfos(){
			String fw_infos= this.forward_cuts==null? "not yet loaded":""+forward_cuts.size();
			String rw_infos= this.backward_cuts==null? "not yet loaded":""+backward_cuts.size();
			String fwcinfo= this.fw_centroid==null? "unknown":""+fw_cluster_instances.size();
			String rwcinfo= this.rw_centroid==null? "unknown":""+rw_cluster_instances.size();
			return String.format("regexp: %s loaded values: %d fw: %s rw: %s fw cluster: %s rw cluster: %s\n"
				+ "settings: around: %d maxd: %2.2f PSEUDO: %2.2f",
					regexp,this.diff_instances.size(),fw_infos,rw_infos,fwcinfo,rwcinfo,
				around,maxd,PSEUDO);
		}
		/**
		 * Clusters each strand over the motif core (offset around, motif length) and maps cluster
		 * positions back to instance ids.
		 */
		public void calcClusters(double maxd) {
			this.maxd  =maxd;
			fw_cluster_instances.clear();
			rw_cluster_instances.clear();

			if (forward_cuts == null) separateDirections();
			Pair<double[],Vector<Integer>> v = getBiggestCutCluster(forward_cuts, maxd,this.around,this.tf.regexp.length());
			fw_centroid = v.getFirst();
			for (int fw_i : v.getSecond()) fw_cluster_instances.add(fw_instance_ids.get(fw_i));

			Pair<double[],Vector<Integer>> v2 = getBiggestCutCluster(backward_cuts, maxd,this.around,this.tf.regexp.length());
			rw_centroid = v2.getFirst();
			for (int rw_i : v2.getSecond()) rw_cluster_instances.add(rw_instance_ids.get(rw_i));

		}

		public int around = 20;
		public double maxd = 2.0;
		public double PSEUDO=2.0;


		/**
		 * Reads counts from around bases before each hit to around after the motif, so every
		 * profile has motif length + 2*around values.
		 */
		public void loadData(BBFileReader bbf1, BBFileReader bbf2, int around,double PSEUDO){
			this.diff_instances = new Vector<>();
			this.around =around;
			int length = this.tf.regexp.length();
			this.cond1_values.clear();
			this.cond2_values.clear();
			for (Pair<String, Integer> rhit : this.regexp_hits) {
				String chr = rhit.getFirst();
				cond1_values.add(getCutData(bbf1, chr, rhit.getSecond() - around, rhit.getSecond() + length + around));
				cond2_values.add(getCutData(bbf2, chr, rhit.getSecond() - around, rhit.getSecond() + length + around));
			}
			recalcDiffData(PSEUDO);

		}
		/**
		 * Recomputes ratios with the new pseudocount; clusters are recalculated only if they
		 * existed before.
		 */
		public void recalcDiffData(double PSEUDO){
			diff_instances = new Vector<double[]>();

			for (int i=0; i<cond1_values.size(); i++) 
				diff_instances.add(toDiffLog(cond1_values.get(i), cond2_values.get(i),PSEUDO));


			separateDirections();
			if (this.fw_centroid==null) return;
			calcClusters(maxd);

		}


		void addDirs(int n,boolean b, Vector<Boolean> target) {
			for (int i=0; i<n; i++) target.add(b);
		}
		/**
		 * Forward cluster rows come first, then reverse ones; ndir flags the strand of each row
		 * for the first image column.
		 */
		public BufferedImage getClusterDiffImage(boolean fw,boolean rw){



			if (fw_centroid==null) calcClusters(maxd);


			Vector<double[]> data = new Vector<>();
			Vector<Boolean>  ndir = new Vector<>();

			if (fw)
			{
				for (int fw_i : this.fw_cluster_instances) data.add(diff_instances.get(fw_i));
				addDirs(data.size(),true,ndir);
			}

			if (rw)
			{
				int presize = data.size();
				for(int rw_i : this.rw_cluster_instances) data.add(diff_instances.get(rw_i));
				addDirs(data.size()-presize,false,ndir);
			}
			return getDiffCutInstancesImage(data, this.tf.regexp,ndir);
		}
		public BufferedImage getDiffImage(boolean fw, boolean rw) {
			if (forward_cuts == null) separateDirections();

			Vector<double[]> data = new Vector<>();
			Vector<Boolean>  ndir = new Vector<>();
			if (fw) {
				data.addAll(forward_cuts);
				addDirs(forward_cuts.size(),true,ndir);
			}
			if (rw) {
				data.addAll(backward_cuts);
				addDirs(backward_cuts.size(),false,ndir);
			}
			return getDiffCutInstancesImage(data, this.tf.regexp,ndir);
		}


		public Vector<int[]> cond1_values = new Vector<>() ;
		public Vector<int[]> cond2_values = new Vector<>();
		/**
		 * Log2(1+count) of the motif core only, truncated to int; returns the largest value so the
		 * caller can size the image.
		 */
		int addData(Vector<int[]> c1_logvalues,Vector<int[]> c2_logvalues, int instance_id){

			int[] d1 = cond1_values.get(instance_id);
			int[] d2 = cond2_values.get(instance_id);

			d1 = convert2int(doLog(d1,around,around+this.regexp.length()));
			d2 = convert2int(doLog(d2,around,around+this.regexp.length()));
			c1_logvalues.add(d1);
			c2_logvalues.add(d2);
			int  maxlogvalue = 0;
			for (int i : d1) maxlogvalue = Math.max(maxlogvalue, i);
			for (int i : d2) maxlogvalue = Math.max(maxlogvalue, i);
			return maxlogvalue;
		}
		void draw(Graphics2D g2, int[] c, int pointwidth,int linewidth) {

			for (int i = 1; i < c.length; i++) 
				g2.drawLine((i-1)*pointwidth, c[i-1]*linewidth, i*pointwidth, c[i]*linewidth);


		}
		/**
		 * Draws the log profiles of up to maxn instances per strand into one image, condition 1 in
		 * red and condition 2 in blue.
		 */
		public BufferedImage getInstances(boolean fw, boolean rw, int maxn) {
			Vector<int[]> c1_logvalues = new Vector();
			Vector<int[]> c2_logvalues = new Vector();
			int maxlogvalue = 0;

			if (fw)
				for (int i = 0; i < maxn && i < fw_instance_ids.size(); i++) {
				int fi = fw_instance_ids.get(i);
				maxlogvalue = Math.max(maxlogvalue,addData(c1_logvalues,c2_logvalues,fi));
			}	
			if (rw)
				for (int i = 0; i < maxn && i < rw_instance_ids.size(); i++) {
				int ri=rw_instance_ids.get(i);
				maxlogvalue = Math.max(maxlogvalue, addData(c1_logvalues, c2_logvalues,ri));
			}

			int pointheight = 15;
			int picheight = maxlogvalue * pointheight;
			int pointwidth = 20;
			int picwidth = pointwidth * this.regexp.length();

			Vector<BufferedImage> images = new Vector<>();

			System.out.printf("will get %d instances width: %d height to each: %d\n",c1_logvalues.size(),picwidth,picheight);
			BufferedImage merged = new BufferedImage(picwidth, picheight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D mg2 = merged.createGraphics();

			mg2.setColor(Color.WHITE);
			mg2.fillRect(0, 0, merged.getWidth(), merged.getHeight());


			for (int i = 0; i < c1_logvalues.size(); i++) {
				BufferedImage bim = new BufferedImage(picwidth, picheight, BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g2 = bim.createGraphics();
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
				int[] c1 =  c1_logvalues.get(i);
				int[] c2 =  c2_logvalues.get(i);
				//draw log c1
				//draw log c2

				mg2.setColor(Color.RED);
				draw(mg2, c1, pointwidth, pointheight);
				mg2.setColor(Color.BLUE);
				draw(mg2, c2, pointwidth, pointheight);

			}
			mg2.dispose();
			return merged;
		}
		public Vector<double[]> forward_cuts;
		public Vector<double[]> backward_cuts;
		public Vector<double[]> diff_instances;

		/**
		 * Splits diff_instances by hit direction: true goes to forward, false to backward, with
		 * the instance ids kept in parallel.
		 */
		public void separateDirections() {
			Vector<Boolean> vb = this.motif2hitdirection;
			forward_cuts = new Vector();
			backward_cuts = new Vector();
			fw_instance_ids.clear();
			rw_instance_ids.clear();
			Vector<double[]> target=forward_cuts;
			Vector<Integer> target_ids=fw_instance_ids;
			for (int i=0; i<2; i++) {

				boolean dir = i==0 ? true:false;//first pass to collect forward values, second backward
				if (i==1) {
					target=backward_cuts;
					target_ids = rw_instance_ids;
				}

				for (int j=0; j<diff_instances.size(); j++) {
					if (vb.get(j) == dir){
						target.add(this.diff_instances.get(j));
						target_ids.add(j);

					}
				}
			}
			return ;

		}


		Vector<Pair<String,Integer>> regexp_hits = new Vector<Pair<String,Integer>>();
		Vector<Boolean> motif2hitdirection=new Vector<Boolean>();

		public Vector<Integer> fw_instance_ids=new Vector<>();
		public Vector<Integer> rw_instance_ids=new Vector<>();
	}


	/**
	 * Finds every line ">N" equal to enrich_line and reads the following lines until an empty line
	 * or the next '>'. From the first tab field of each it takes "regexp:count", the layout that
	 * enrichClevageDiffPatterns writes.
	 */
	public static Vector<Pair<String,Integer>> getEnrichedPatterns(File enrichfile, int enrich_line) {
		String enrich_header = ">" + enrich_line;
		Vector<Pair<String,Integer>> enriched_motifs = new Vector<>();

		try {
			BufferedReader bfr = new BufferedReader(new FileReader(enrichfile));
			String line;
			while( null != (line = bfr.readLine())) {
				if (!enrich_header.equals(line)) continue;
				while (null != (line = bfr.readLine()) && line.length()>0 && line.charAt(0) != '>') {
					String tfinfo = line.split("\t")[0];
					if (tfinfo.length() == 0) break;
					String[] sp = tfinfo.split(":");

					enriched_motifs.add(new Pair<>(sp[0], Integer.parseInt(sp[1])));

				}

			}
			bfr.close();
		}catch(IOException e) {
			throw new RuntimeException("error:" + e.getMessage() + " while loading enriched data from " + enrichfile.getAbsolutePath(), e);
		}
		return enriched_motifs;
	}



	/**
	 * For each enriched motif, loads profiles 10 bases around each hit with pseudocount 2,
	 * clusters them and writes regexp_NNNNN.png named by the motif's index. Motifs without data
	 * produce no image.
	 */
	public static void writeEnrichedMotifCutPatternImages(File enrichfile, File oligofile,int enrich_line, int instance_to_get_pattern, BBFileReader bbf1, BBFileReader bbf2, File outdir) {



		Vector<Pair<String,Integer>> motifs = getEnrichedPatterns(enrichfile, enrich_line);
		Vector<TFEnrichInfo> tfdata = loadOccurences(Pair.reduceFirst(motifs), oligofile, enrich_line, instance_to_get_pattern);



		for (int ti=0; ti<tfdata.size(); ti++) {
			TFEnrichInfo te = tfdata.get(ti);
			te.loadData(bbf1,bbf2, 10,2);
			te. calcClusters(te.maxd);
			BufferedImage bim = te.getClusterDiffImage(true,true);
			if (bim == null) continue;
			try {
				ImageIO.write(bim, "png", new File(outdir,String.format("regexp_%05d.png", ti)));
			}
			catch(IOException e) {
				throw new RuntimeException("error: "+ e.getMessage() + " while writing image for regexp: " + te.regexp,e);
			}

		}
	}



	/**
	 * Reads up to enrich_line rows of the oligo table (header skipped); field 7 holds the region
	 * sequence and field 1 its start. For each motif that still needs hits, records its first
	 * match in the sequence on either strand, with its direction.
	 */
	public static Vector<TFEnrichInfo> loadOccurences(Vector<String> regexps, File oligofile,int enrich_line, int instance_to_get_pattern) {
		Vector<TFEnrichInfo> enriched_motifs = new Vector<>();
		for (String r : regexps) {
			enriched_motifs.add(new TFEnrichInfo(r));
		}
		System.out.println("found "+enriched_motifs.size()+" motfis");

		// for each enriched motif, collect hits (with their direction) from the oligo file
		FileUtils.FileFieldSetIterator it = new FileUtils.FileFieldSetIterator(oligofile,"\t");
		it.next();
		int ln = 0;
		int nvalid = 0;
		Pair<String,Integer> last = new Pair<String,Integer>("",-1);
		while(ln < enrich_line && it.hasNext()) {
			ln++;
			String[] sp = it.next();
			String seq = sp[7];
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);

			for (int ti=0; ti<enriched_motifs.size(); ti++)  {
				TFEnrichInfo tf = enriched_motifs.get(ti);
				// Motifs that already have instance_to_get_pattern hits are left alone.
				if (tf.regexp_hits.size() > instance_to_get_pattern) continue;
				Vector<Pair<String,Integer>> occurences = tf.regexp_hits;
				Vector<Boolean> vb = tf.motif2hitdirection;
				if (occurences.size() >= instance_to_get_pattern) continue;

				int last_start = -1;
				if (occurences.size() == 0) {
					last.setFirst("");
					last.setSecond(-1);
				}
				else {
					Pair<String,Integer> lasthit = occurences.get(occurences.size() - 1);
					last.setFirst(lasthit.getFirst());
					last.setSecond(lasthit.getSecond());
				}

				int valid = -1;
				Integer hitAt=null;
				// The loop ends at the first match; hitAt is its offset.
				for (int i = 0; valid < 1 && i < seq.length() - tf.regexp.length(); i++) {
					if ((valid = tf.tf.verify(seq, i, tf.regexp.length(), true)) > 0) hitAt = i;
				}
				// A hit at the same chromosome and position as the motif's previous hit is not
				// recorded twice.
				if (valid > 0 && (!last.getFirst().equals(sp[0]) || last.getSecond()!=start+hitAt)) {
					vb.add(valid == 1);

					int hitstart = start+hitAt;
					occurences.add(new Pair<>(sp[0],hitstart));
				}

			}


		}

		it.close();
		return enriched_motifs;
	}


	public static BufferedImage getDiffCutInstancesImage(Vector<double[]> data, String regexp) {
		return getDiffCutInstancesImage(data, regexp, null);
	}

	/**
	 * One 2-pixel row per profile. The first column shows strand (black for true). Each value is
	 * shaded by |v| in 6 steps, red for positive and green for negative, with letters over the
	 * motif columns. Returns null for no data.
	 */
	public static BufferedImage getDiffCutInstancesImage(Vector<double[]> data, String regexp,Vector<Boolean> direction) {

		Vector<int[]> instances;

		if (data.size() == 0) return null;
		instances = convert2int(data);

		int width = getWidth(instances);

		// get pointwidht from regexp

		BufferedImage bim = new BufferedImage(100,100,BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2 = bim.createGraphics();

		Font f = g2.getFont();
		int pointwidth = 5;	
		for (int i=0; i<regexp.length(); i++) {
			int w = (int)f.getStringBounds(""+regexp.charAt(i), g2.getFontRenderContext()).getWidth();
			pointwidth = Math.max(w, pointwidth);
		}
		Rectangle2D regexp_bonds = f.getStringBounds(regexp, g2.getFontRenderContext());
		int regexp_offset_y =(int)regexp_bonds.getHeight();

		bim = new BufferedImage((1+pointwidth)*width, regexp_offset_y+2 * instances.size(), BufferedImage.TYPE_3BYTE_BGR);
		// Flank width on each side, from the first row's length minus the motif length.
		int around = (int)(0.5*(width-regexp.length()));
		int regexp_offset = pointwidth+pointwidth*(around);
		g2 = bim.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());

		Color[] colors = new Color[6];
		Color[] negcolors = new Color[colors.length];

		int gstep = (int)(250. / colors.length);
		for (int i=0; i<colors.length; i++) {
			int gray = 255-i*gstep;
			colors[i]=new Color(255,gray,gray);
			negcolors[i] = new Color(gray,255,gray);
		}
		int y = regexp_offset_y;
		for (int i=0; i<instances.size(); i++,y+=2) {
			int[] v = instances.get(i);
			if (v == null) continue;
			int x = pointwidth;
			boolean dir = direction==null?false:direction.get(i);
			g2.setColor(dir? Color.BLACK:Color.WHITE);
			g2.fillRect(0,y,pointwidth,2);
			for (int j=0; j<v.length; j++, x+= pointwidth){
				Color[] ca = v[j]<0?negcolors:colors;
				int lv=Math.abs(v[j]);
				g2.setColor(lv>=ca.length?ca[ca.length-1]:ca[lv]);
				g2.fillRect(x, y, pointwidth, 2);
			}

		}
		g2.setColor(Color.WHITE);
		int apw = around*pointwidth;
		int apw2 = bim.getWidth()-apw;
		System.out.printf("motif markers at: %d-%d\n",apw,apw2);
		g2.drawLine(apw, 0, apw, bim.getHeight());
		g2.drawLine(apw2, 0, apw2, bim.getHeight());
		g2.setColor(Color.BLACK);
		System.out.printf("draw string: %s at %d,%d\n",regexp,regexp_offset,bim.getHeight()-regexp_offset_y);
		for (int i=0,j=around*pointwidth; i<regexp.length();i++, j+=pointwidth) {
			g2.drawString(""+regexp.charAt(i), j,regexp_offset_y);
		}

		g2.dispose();
		return bim;
	}


	/**
	 * Grey-level image, one 2-pixel row per instance, drawn upward from the bottom; null rows stay
	 * white. The level is ln(1+count) truncated and capped at 5; for example, a count of 20 gives
	 * ln 21 ≈ 3.04, level 3.
	 */
	public static BufferedImage getImage(Vector<int[]> instances) {
		int width = getWidth(instances);
		int header_size = 12; // pixels
		int pointwidth = 5;
		BufferedImage bim = new BufferedImage(width*pointwidth, header_size+2*instances.size(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2 = bim.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
		int y = bim.getHeight()-header_size;
		Color[] colors = new Color[6];
		int gstep = (int) (250.0/colors.length);
		for (int i=0; i!=colors.length; i++) {
			int gray = i*gstep;
			Color c = new Color(gray, gray, gray);
			colors[i] = c;
		}
		for (int i=0; i!=instances.size(); i++, y-=2) {
			int[] v = instances.get(i);
			if (v==null) continue;
			int x=0;
			for (int j=0; j!=v.length; j++, x+=pointwidth) {
				int lv = Math.min(colors.length-1,(int)(Math.log(1+v[j])));
				g2.setColor(colors[lv]);
				g2.fillRect(x, y-2, pointwidth, 2);
			}
		}
		g2.dispose();
		return bim;
	}


	/**
	 * For each hit, reads every track's counts over the hit window. The first track is drawn six
	 * times and followed by a blank row, and five blank rows separate hits. The image is rewritten
	 * every 20 hits and at the end.
	 */
	static void writeMultiCelllineImage(CleavageHits ch, Vector<Integer> hits, CleavageFiles files, File imgout) throws IOException {
		Vector<int[]> multihits = new Vector<int[]>();
		int width = ch.pwindow;
		Vector<BBFileReader> bigwigs = new Vector<BBFileReader>();
		for(File bbfile : files.bigwigs){
			BBFileReader bb = new BBFileReader(bbfile.getAbsolutePath());
			bigwigs.add(bb);
		}
		int counter = 0;
		for (int hiti : hits) {
			counter++;
			String chr = ch.starts.get(hiti).getFirst();
			int base = ch.starts.get(hiti).getSecond();
			System.out.printf("extract %d/%d: %d in %d samples\n",counter,hits.size(),hiti,bigwigs.size());
			int bi=0;
			for(BBFileReader bb : bigwigs){
				int[] chits = new int[width];
				Iterator<WigItem> wit = bb.getBigWigIterator(chr, base, chr, base+width, true);
				while(wit.hasNext()){
					WigItem wi = wit.next();
					chits[wi.getStartBase()-base] = ((int)wi.getWigValue());
				}
				bi++;
				multihits.add(chits);
				if(bi==1){
					// repeat the first sample and separate it by an empty row
					for(int i=0; i< 5; i++){
						multihits.add(chits);
					}
					multihits.add(null);
				}
			}
			for(int i=0; i< 5; i++){
				multihits.add(null);
			}
			if(counter%20==0){ 
				System.out.print("write image to "+imgout.getAbsolutePath()+"...");
				Vector<int[]> nhits = new Vector<int[]>();
				nhits.addAll(multihits);
				Collections.reverse(nhits);
				writeImage(nhits,imgout);
				System.out.println("written...\n");
			}
		}
		Collections.reverse(multihits);
		writeImage(multihits,imgout);
	}


	/**
	 * A window is valid when the sum over positions of the larger of the two counts reaches
	 * min_cleveage_sum (20 by default).
	 */
	static class DefaultClevageValidator implements DiffClevageValidator {

		int min_cleveage_sum = 20;

		public DefaultClevageValidator() {
			this(20);
		}

		public DefaultClevageValidator(int mcs) {
			min_cleveage_sum = mcs;
		}

		/**
		 * start is an offset into the region arrays, not a genome position.
		 */
		public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width) {
			int maxcsum = 0;
			for (int j=start,k=0; k<width; j++,k++) maxcsum+=Math.max(chr_clev1[j],chr_clev2[j]);
			return maxcsum>=min_cleveage_sum;
		}
	}


	public static int[] getCutData(BBFileReader bb, String chr, int start, int end) {
		return DifferentialCleavageIterator.getCleavages(bb, chr, start, end);
	}


	/**
	 * c12 and fitted are 200×200 symmetric histograms of count pairs (smaller, larger) over
	 * regions open in both tracks; pairs with a count of 200 or more are only tallied as overflow.
	 */
	static class SimpleBigWigAnalyzer {
		int[][] c12 = new int[200][200];
		int[][] c21 = new int[200][200];
		int[][] fitted = new int[200][200];
		int[][] same_openchrom = new int[200][200];
		int c1overflow = 0;
		int c2overflow = 0;

		/**
		 * Returns true for an overflowing pair, which is then not counted. Both-zero pairs are
		 * skipped. For example, (3,7) adds 1 to [3][7] and to [7][3], while (4,4) adds 2 to
		 * [4][4].
		 */
		static boolean update(int c1, int c2, int[][] target) {
			int minc = Math.min(c1, c2);
			int maxc = Math.max(c1, c2);
			if(maxc == 0) return false; // both zero ...
			if(maxc >= target.length) return true;
			target[minc][maxc]++;
			target[maxc][minc]++;
			return false;
		}

		/**
		 * Start bases whose count reaches minlevel, in iterator order.
		 */
		LinkedList getChrHighs(BBFileReader bf1, String chr, int length, int minlevel) {
			LinkedList<Integer> ll = new LinkedList<Integer>();
			Iterator<WigItem> wit = bf1.getBigWigIterator(chr, 0, chr, length, false);
			while (wit.hasNext()) {
				WigItem wi = wit.next();
				if (wi.getWigValue()<minlevel) continue;
				ll.add(wi.getStartBase());
			}
			return ll;
		}

		/**
		 * Finds positions with counts of at least 10 in both tracks and groups them where
		 * successive gaps are at most 30; groups of more than 10 positions become regions. For
		 * each region, the weaker track is scaled by the fitted factor (≥1) to the stronger one.
		 * The region is written with the factor and log RMSDs, and count pairs are added to fitted
		 * and c12.
		 */
		public SimpleBigWigAnalyzer(GenomeAnnotationHandler handler, BBFileReader bf1, BBFileReader bf2, PrintWriter reg_out) {
			// analyze 100000 base pair stretches, and count distribution of non zero values
			if (reg_out!=null) reg_out.printf("chr\tstart\tend\tfactor\tlogrmsd\tlogd\n");
			Iterator<Pair<String,Integer>> it = handler.getChromosomeLengths();
			int CL = 100000;
			int[] c1 = new int[CL];
			int[] c2 = new int[CL];
			boolean[] bothchopen = new boolean[CL];
			int[] bothchopen_f = new int[CL];
			int[] chopen_events = new int[CL];
			int OPEN_CH_WIDTH = 150;
			int OPEN_CH_HALF = 75;
			int MIN_OPEN_CUTLEVEL = 10;
			int MIN_OPEN_CUT_IN_OPEN_CH = 15;
			boolean use_only_open = true;
			if (use_only_open) {
				int nopen = 0;
				while (it.hasNext()) {
					Pair<String,Integer> p = it.next();
					String chr = p.getFirst();
					LinkedList<Integer> ll1 = getChrHighs(bf1, chr, p.getSecond(), MIN_OPEN_CUTLEVEL);
					LinkedList<Integer> ll2 = getChrHighs(bf2, chr, p.getSecond(), MIN_OPEN_CUTLEVEL);
					System.out.printf("%s got %d high in cond 1 and %d in cond2\n",chr,ll1.size(),ll2.size());
					LinkedList<Integer> common = new LinkedList<Integer>();
					// Merge of two position lists, keeping positions present in both.
					while (ll1.size()>0&ll2.size()>0) {
						int p1 = ll1.peek();
						int p2 = ll2.peek();
						if (p1==p2) {
							common.add(p1);
							ll1.poll();
							ll2.poll();
						}
						else if (p1<p2) {
							ll1.poll();
						}
						else {
							ll2.poll();
						}
					}
					System.out.printf("%s got %d common\n",chr,common.size());
					LinkedList<Integer> cc = new LinkedList<Integer>();
					Vector<Pair<Integer,Integer>> open_regions = new Vector<Pair<Integer, Integer>>();
					// Starting at -40 makes the first common position open a new group.
					int last = -40;
					for (int i : common) {
						if (i-last>30) {
							if (cc.size()>10) open_regions.add(new Pair(cc.peek(),cc.peekLast()+1));
							cc.clear();
						}
						last = i;
						cc.add(i);
					}
					if (cc.size()>10) open_regions.add(new Pair(cc.peek(),cc.peekLast()+1));
					for (Pair<Integer,Integer> open_r : open_regions) {
						int[] oc1 = new int[open_r.getSecond()-open_r.getFirst()];
						int[] oc2 = new int[open_r.getSecond()-open_r.getFirst()];
						DifferentialCleavageIterator.addCleavages(bf1, chr, oc1, open_r);
						DifferentialCleavageIterator.addCleavages(bf2, chr, oc2, open_r);
						double[] d1 = toDouble(oc1,1);
						double[] d2 = toDouble(oc2,1);
						Pair<Double,Double> tr = getFactorAndRMSD(d1, d2, 0, d1.length);
						double factor = tr.getFirst();
						int[] ref = factor<1?oc1:oc2;
						int[] deg = factor<1?oc2:oc1;
						// The scaled track is always multiplied by a factor of at least 1: when
						// f<1, oc2 is scaled by 1/f towards oc1.
						if (factor<1) factor = 1/factor;
						int[] factorized = new int[oc1.length];
						double trmsd = 0;
						for (int k=0; k!=oc1.length; k++) {
							factorized[k] = (int)(factor*deg[k]);
							trmsd+=Math.pow(factorized[k]-ref[k], 2);
						}
						trmsd = Math.sqrt(trmsd/oc1.length);
						d1 = doLog(ref);
						d2 = doLog(factorized);
						double[] zero = new double[oc1.length];
						double rmsd = getRMSD(d1, d2);
						double zrmsd = getRMSD(d1,zero);
						if (reg_out!=null) reg_out.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\n",chr,open_r.getFirst().intValue(),open_r.getSecond().intValue(),tr.getFirst(),rmsd,zrmsd);
						for (int j=0; j!=oc1.length; j++) {
							update(ref[j], factorized[j], fitted);
						}
						for (int j=0; j!=oc1.length; j++) {
							if(update(oc1[j], oc2[j], c12)){
								c1overflow++;
							}
						}
					}
				}
				return;
			}
			while (it.hasNext()) {
				Pair<String,Integer> p = it.next();
				String chr = p.getFirst();
				int l = p.getSecond();
				System.out.printf("processing %s(%d)\n",chr,l);
				Pair<Integer,Integer> r = new Pair<Integer,Integer>(0,0);
				for (int i=0; i<l; i+=100000) {
					r.setFirst(i);
					r.setSecond(i+100000);
					DifferentialCleavageIterator.addCleavages(bf1, chr, c1, r);
					DifferentialCleavageIterator.addCleavages(bf2, chr, c2, r);
					int laststart = -1;
					for (int j=0; j<100000; j++) {
						bothchopen[j] = c1[j]>MIN_OPEN_CUTLEVEL && c2[j]>MIN_OPEN_CUTLEVEL;
						if (j>0) bothchopen_f[j] =bothchopen_f[j-1];
						// bothchopen_f[j] is a running count of both-open positions in the last
						// 150 positions; the region print fires when it crosses 15 upward and ends
						// when it falls back.
						if (j>OPEN_CH_WIDTH && bothchopen[j-OPEN_CH_WIDTH]) bothchopen_f[j]--;
						if (bothchopen[j]) bothchopen_f[j]++;
						if (j>0 && bothchopen_f[j]>=MIN_OPEN_CUT_IN_OPEN_CH && bothchopen_f[j-1]<MIN_OPEN_CUT_IN_OPEN_CH) {
							if (laststart<0) laststart=j;
							System.out.printf("%s %d start got %d open cuts in both:\n",chr,i+j,bothchopen_f[j]);
						}
						if (j>0 && bothchopen_f[j-1]>=MIN_OPEN_CUT_IN_OPEN_CH && bothchopen_f[j]<MIN_OPEN_CUT_IN_OPEN_CH) {
							System.out.printf("%s %d end got %d open cuts in both:\n",chr,i+j,bothchopen_f[j]);
							System.out.printf("%s region: %d-%d (%d)\n",chr,laststart,j,j-laststart);
							int bo = 0;
							StringBuffer c1b = new StringBuffer();
							StringBuffer c2b = new StringBuffer();
							StringBuffer mb = new StringBuffer();
							StringBuffer cb = new StringBuffer();
							for (int k=laststart; k<j; k++) {
								c1b.append(String.format("% 6d", c1[k]));
								c2b.append(String.format("% 6d", c2[k]));
								mb.append(String.format("%6c", bothchopen[k]?'*':' '));
								if (bothchopen[k]) {
									bo++;
									cb.append(String.format("% 6d", bo));
								}
								else cb.append(String.format("%6c", ' '));
							}
							System.out.printf("%s\n%s\n%s\n%s\n",c1b.toString(),c2b.toString(),mb.toString(),cb.toString());
							laststart=-1;
						}
					}
					for (int j=0; j<CL; j++) {
						if(update(c1[j], c2[j], c12)){
							c1overflow++;
						}
					}
				}
			}
		}

		/**
		 * Re-bins indices by 10*log2(i+1), truncated; each new value starts a new bin. For
		 * example, indices 0, 1, 2 and 3 map to values 0, 10, 15 and 20, each its own bin, while
		 * higher indices share bins. Counts are summed into the reduced matrix.
		 */
		static int[][] toLog(int[][] m) {
			int factor = 10; // better accuracy ...
			int nl = (int)(factor*(Math.log(m.length)/log2));
			int[] index2index = new int[m.length];
			int[] index2index2 = new int[m.length];
			int maxindex = 0;
			Vector<Integer> nindeces = new Vector<Integer>();
			// map indices to reduced bins (ni) and record where to get them from (index2index2)
			int last = -1;
			for (int i=0; i!=m.length; i++) {
				int ni = (int)(factor*(Math.log(i+1)/log2));
				if (ni>last) {
					nindeces.add(ni);
					last = ni;
				}
				index2index[i] = ni;
				index2index2[i] = nindeces.size()-1;
				System.out.printf("index: %d -> %d: %d\n", i,ni,index2index2[i]);
				maxindex = Math.max(maxindex, ni);
			}
			maxindex++; // plus zero
			int[][] rv = new int[nindeces.size()][nindeces.size()];
			for (int i=0; i!=m.length; i++) {
				for (int j=0; j!=m.length; j++) {
					rv[index2index2[i]][index2index2[j]]+=m[i][j];
				}
			}
			return rv;
		}

		/**
		 * Draws c12 with each cell shaded relative to its row i's maximum: the index is
		 * (v*100/max)/(99/20), capped at 19. For example, max 50 and v 25 give 10. i runs along x
		 * and j along y, and a red box marks cell (10,100).
		 */
		BufferedImage getImage(int[][] c12) {
			int boxw = 10;
			BufferedImage bim = new BufferedImage(boxw*c12.length, boxw*c12.length, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2 = bim.createGraphics();
			g2.setColor(Color.WHITE);
			double[] norm = new double[c12.length];
			double[] maxm = new double[c12.length];
			int GRAYDEPTH = 20;
			for (int i=0; i!=c12.length; i++) {
				int n = 0;
				int maxv = 0;
				Vector<Pair<Integer,Integer>> v = new Vector<Pair<Integer, Integer>>();
				for (int j=0; j!=c12[i].length; j++) {
					n+=c12[i][j];
					maxv = Math.max(maxv,c12[i][j]);
					v.add(new Pair(c12[i][j], j));
				}
				Collections.sort(v);
				Collections.reverse(v);
				if (n==0) {
					n = 1;
					maxv = 1;
				}
				norm[i] = (100d/n);
				maxm[i] = (100d/maxv);
				System.out.printf("level: %d sum: %d top10: ", i,n);
				for (int j=0; j<v.size()&&j<10; j++) {
					System.out.printf(" %d-th: %d:%d (%2.2f%%) ", j+1, v.get(j).getSecond(),v.get(j).getFirst(),v.get(j).getFirst().intValue()*norm[i]);
				}
				System.out.println();
			}
			System.out.printf("overflow: %d\n",c1overflow);
			g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
			Iterator<Color> cit = ColorManager.getGrayIterator(GRAYDEPTH);
			Color[] grays = new Color[GRAYDEPTH];
			for (int i=grays.length-1; i>=0; i--) {
				grays[i] = cit.next();
				System.out.printf("%d: %d,%d,%d\n",i,grays[i].getRed(),grays[i].getGreen(),grays[i].getBlue());
			}
			double[] nm = maxm;
			double step = 99d/GRAYDEPTH;
			for (int i=0; i!=c12.length; i++) {
				for (int j=0; j!=c12[i].length; j++) {
					double v = c12[i][j]*nm[i];
					int cindex = Math.min(GRAYDEPTH-1,(int)(v/step));
					Color c = grays[cindex];
					System.out.printf(" [% 3d][% 3d]=% 4d->% 2d (% 2.2f%%) ",i,j,c12[i][j],cindex,c12[i][j]*norm[i]);
					int x = i*boxw;
					int y = j*boxw;
					g2.setColor(c);
					g2.fillRect(x, y, boxw, boxw);
				}
				System.out.println();
			}
			g2.setColor(Color.RED);
			g2.drawRect(10*boxw,100*boxw, boxw, boxw);
			g2.dispose();
			return bim;
		}
	}

	/**
	 * Walks chromosomes in 100000-base regions, each widened by width bases to the left, and loads
	 * both tracks. It yields every window start near a cleavage that the validator accepts;
	 * getNext copies the window's counts into pat1 and pat2.
	 */
	static class DifferentialCleavageIterator{

		Logger log = LogConfig.getLogger();
		BBFileReader bb1;
		BBFileReader bb2;
		int width;
		public int[] pat1;
		public int[] pat2;

		String cur_chr = null;
		Integer cur_chr_length = null;
		Iterator<Pair<String, Integer>> it = null;
		Integer current_pattern_start = null;
		Pair<Integer,Integer> current_region = null;

		int[] chr_clev1;
		int[] chr_clev2;
		DiffClevageValidator clevage_validator = new DefaultClevageValidator();

		Vector<Integer> chr_cleavages = new Vector<Integer>();
		LinkedList<Integer> pat_starts = new LinkedList<Integer>();
		int region_width = 100000;
		LinkedList<Pair<Integer,Integer>> regions = new LinkedList<Pair<Integer,Integer>>();

		static void addCleavages(BBFileReader bb,String chr,int target[], Pair<Integer,Integer> r){
			addCleavages(bb, chr, target, r, null);
		}
		/**
		 * Zeroes target, then writes each item's value at its offset from r.first; target must be
		 * long enough for every position returned. chr_cleavages, when given, collects the
		 * positions.
		 */
		static void addCleavages(BBFileReader bb,String chr,int target[], Pair<Integer,Integer> r, Vector<Integer> chr_cleavages){
			int base = r.getFirst();
			int end = r.getSecond();
			Iterator<WigItem> wit = bb.getBigWigIterator(chr, base, chr, end, false);
			for(int i=0; i < target.length; i++) target[i] = 0;
			while(wit.hasNext()){
				WigItem wi = wit.next();
				int pos = wi.getStartBase();
				int value = (int)wi.getWigValue();
				if(chr_cleavages!=null) chr_cleavages.add(pos);
				target[pos-base] =  value;
			}
		}
		/**
		 * Returns end-start values for bases start..end-1.
		 */
		public static int[] getCleavages(BBFileReader bb,String chr, int start, int end){
			int[] target = new int[end-start];
			addCleavages(bb,chr,target,new Pair<Integer,Integer>(start,end-1));
			return target;
		}

		/**
		 * Loads the next region, moving to later chromosomes while none remain. Cleavage positions
		 * from both tracks are sorted and de-duplicated. Returns false when chromosomes run out.
		 */
		boolean init_next_region(){
			while(regions.size() == 0){
				if(!initNextChr()){
					return false;
				}
			}
			current_region = regions.poll();
			chr_cleavages.clear();
			pat_starts.clear();
			log.debug(String.format("init next region: %s %d-%d\n",cur_chr,current_region.getFirst(),current_region.getSecond()));
			addCleavages(bb1, cur_chr, chr_clev1, current_region,chr_cleavages);
			addCleavages(bb2, cur_chr, chr_clev2, current_region,chr_cleavages);
			Collections.sort(chr_cleavages);
			Vector<Integer> uniq_clev = new Vector<Integer>();

			int base = current_region.getFirst();
			// Last allowed window start, so that a window never reads past the region arrays.
			int max_pstart = current_region.getSecond()-width-1;

			pat_starts.clear();

			int last_pat_start = -1;
			int last = -1;
			for(int cp: chr_cleavages){
				if(cp == last) continue;
				uniq_clev.add(cp);
				last = cp;

				// Candidate starts run from cp-width+1 to before cp+width-1, clamped to the region
				// and to where the previous cleavage's range ended. For example, width 10 and cp
				// 500 give 491..508.
				int pstart = Math.max(last-width+1,last_pat_start);
				int pend = last+width-1;

				pstart = Math.max(pstart, base);
				pend = Math.min(pend, max_pstart);

				//add all valid pattern start positions from pstart to pend.. while last_pat_start<pos<pend
				for(int i = pstart; i<pend;i++){
					if(clevage_validator.isValid(chr_clev1,chr_clev2, i-base,width)){
						pat_starts.add(i);
					}
				}
				last_pat_start = pend;
			}
			chr_cleavages = uniq_clev;
			System.out.printf("%s (%d-%d) got %d uniq clev positions pat starts: %d max pstart: %d last: %d\n",cur_chr,
					current_region.getFirst(),current_region.getSecond(),uniq_clev.size(),pat_starts.size(),max_pstart,
					(pat_starts.size() == 0 ? -1: pat_starts.get(pat_starts.size()-1)));

			return true;
		}
		boolean initNextChr(){
			if(!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			cur_chr = p.getFirst();
			// Chromosome names from the annotation get a "chr" prefix when they lack one.
			if(!cur_chr.startsWith("chr")) cur_chr = "chr" + cur_chr;
			cur_chr_length = p.getSecond();
			regions.clear();
			int last = 0;
			for( int i = 0; i < cur_chr_length-region_width+1; i+=region_width){
				regions.add(new Pair<Integer,Integer>(Math.max(i-width,0),i+region_width));
			}			
			log.debug("will init chr "+ cur_chr + " length: "+ cur_chr_length+" regions: "+regions.size());
			return true;
		}

		public DifferentialCleavageIterator(GenomeAnnotationHandler handler,BBFileReader bf1, BBFileReader bf2, int w){
			width = w;
			bb1 = bf1;
			bb2 = bf2;
			pat1 = new int[w];
			pat2 = new int[w];
			// Sized for a full region plus the width bases it is widened by.
			chr_clev1 = new int[region_width+w+1];
			chr_clev2 = new int[region_width+w+1];

			it = handler.getChromosomeLengths();
			initNextChr();
		}
		/**
		 * Returns false once every region of every chromosome is used.
		 */
		public boolean getNext(){
			while(pat_starts.size()==0){
				if(!init_next_region()){
					return false;					
				}
			}			
			current_pattern_start = pat_starts.poll();

			int i =current_pattern_start - current_region.getFirst();
			for( int j = 0; j  < width; j++){
				pat1[j] = chr_clev1[i];
				pat2[j] = chr_clev2[i];
				i++;
			}
			return true;
		}
	}

	/**
	 * For each chromosome, counts in 1,000,000-base blocks how many tracks reach minlevel at each
	 * position; positions with at least minsupport such tracks are supported. It yields every pair
	 * of supported positions 6 to 30 bases apart as (start, end), writing each to pw when set.
	 */
	static class ConsistentPeakIterator implements Iterator<Pair<String,Pair<Integer,Integer>>>{
		Logger log = LogConfig.getLogger();
		int minwidth = 6;
		int maxwidth = 30;
		PrintWriter pw = null;

		Iterator<Pair<String, Integer>> it = null;

		Iterator<Pair<String,Pair<Integer,Integer>>> chr_it = null;
		int minlevel;
		int minsupport;
		CleavageFiles files;
		ConsistentPeakIterator(GenomeAnnotationHandler handler,CleavageFiles files,int minlevel,int minsupport){
			this.files = files;
			files.initReaders();
			it = handler.getChromosomeLengths();
			this.minlevel = minlevel;
			this.minsupport = minsupport;
		}
		@Override
		public boolean hasNext() {
			// Chromosomes with no valid pairs are skipped, so next() has a pair.
			while(!(chr_it != null && chr_it.hasNext()) && initNextChr()){
			}
			return chr_it != null && chr_it.hasNext();
		}

		@Override
		public Pair<String, Pair<Integer, Integer>> next() {
			// hasNext loads chromosomes until one has pairs; null once all are used.
			return hasNext() ? chr_it.next() : null;
		}
		boolean initNextChr(){

			if(!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			String chr = p.getFirst();
			if(!chr.startsWith("chr")) chr = "chr" + chr;
			int maxl = p.getSecond();
			int[] region = new int[1000000];
			Vector<Integer> supported = new Vector<Integer>();
			for(int base = 0; base < maxl; base += region.length){
				for(int i=0;i < region.length;i++){
					region[i]=0;
				}
				for(BBFileReader bbr:files.readers){
					Iterator<WigItem> wit = bbr.getBigWigIterator(chr, base, chr, base+region.length,true);
					while(wit.hasNext()){
						WigItem wi = wit.next();
						int v = (int) wi.getWigValue();
						if(v<minlevel) continue;
						region[wi.getStartBase()-base]++;
					}
				}
				for(int i=0;i<region.length;i++){
					if(region[i]>=minsupport) supported.add(base+i);
				}
				log.info(String.format("%s after %d-%d got %d supported",chr,base,base+region.length,supported.size()));
			}
			Vector<Pair<String,Pair<Integer,Integer>>> result = new Vector<Pair<String,Pair<Integer,Integer>>>();
			log.info(String.format("extracting valid pairs for %s (from %d peaks)",chr,supported.size()));
			int valid_pairs = 0; 
			for(int i=0;i<supported.size();i++){
				int endcut = supported.get(i);
				// Supported positions ascend, so stepping j down increases the distance; the scan
				// stops once it exceeds maxwidth.
				for(int j=i-1;j>=0;j--){
					int startcut = supported.get(j);
					if(endcut-startcut<minwidth) continue;
					if(endcut-startcut>maxwidth) break;
					if(pw!=null) pw.printf("%s\t%d\t%d\n",chr,startcut,endcut);
					result.add(new Pair<String,Pair<Integer,Integer>>(chr, new Pair<Integer,Integer>(startcut, endcut)));
					valid_pairs++;
				}	
			}
			log.info(String.format("found %d valid pairs for %s\n",valid_pairs,chr));
			chr_it = result.iterator();
			if(pw!=null) pw.flush();
			return true;

		}
		@Override
		public void remove() {
		}

	}


	static double[] toDouble(int[] v){
		return toDouble(v,0);
	}

	/**
	 * Adds extra as a pseudocount; for example, extra 1 turns {0,3} into {1,4}.
	 */
	static double[] toDouble(int[] v,int extra){
		double[] rv = new double[v.length];
		for(int i=0;i<v.length;i++){
			rv[i] = v[i]+extra;
		}
		return rv;
	}

	static double[] doLog(int[] v){
		return doLog(v,0,v.length);
	}

	static double[] doLog(int[] v,int start,int end){
		return doLog( v, start, end, null);
	}

	/**
	 * Log2(1+v) for v[start..end-1]; for example, 7 gives 3. A given rv is filled in place and
	 * needs end-start slots.
	 */
	static double[] doLog(int[] v,int start,int end, double[] rv){
		if(rv==null) rv = new double[end-start];
		int i=start,j=0;
		while(i<end){
			rv[j] = Math.log(1+v[i])/log2;
			i++;
			j++;
		}

		return rv;
	}


	/**
	 * RMSD over positions start..start+length-1 of both arrays; zero length gives NaN.
	 */
	static double getRMSD(double[] v1,double[] v2,int start,int length){
		double rmsd = 0;
		int i = start;
		for( int j = 0 ; j < length; j++){
			rmsd+=Math.pow(v1[i]-v2[i],2);
			i++;
		}
		return Math.sqrt(rmsd/length);
	}

	/**
	 * Length is taken from v1, so v2 must be at least as long.
	 */
	static double getRMSD(double[] v1,double[] v2){
		return getRMSD(v1,v2,0,v1.length);
	}

	/**
	 * Compares log2(1+count) profiles, not raw counts.
	 */
	static double getRMSD(int[] v1,int[] v2){
		return getRMSD(doLog(v1), doLog(v2));
	}

	/**
	 * end is inclusive, so end-start+1 values are returned.
	 */
	static int[] getValues(BBFileReader b,String chr,int start,int end){
		int[] rv = new int[end-start+1];
		Iterator<WigItem> it = b.getBigWigIterator(chr, start, chr, end+1, true);
		while(it.hasNext()){
			WigItem wi = it.next();
			rv[wi.getStartBase()-start] = (int)wi.getWigValue();
		}
		return rv;

	}



	/**
	 * Maps counts to overlapping letters, where each letter is a count range. A count stands for
	 * every letter whose range covers it, and getIV turns a window into a vector of letter ranges.
	 * With the ranges used here, 10 gives letters 0..1, 30 gives 1..2, 100 gives 2 and counts
	 * above 150 give letter 3.
	 */
	static class CleveageAlphabetMatcher {
		int[][] pos2letters = null;
		int maxletter = -1;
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
				if (minend <= maxstart) {
					// Per dimension, the gap is 1+maxstart-minend when the ranges do not overlap;
					// for example, [0,2) against [3,4) adds 2, and touching ranges [0,2) and [2,3)
					// add 1.
					dist += 1 + maxstart - minend;
					if (verbose) System.out.printf("not overlaping due to dimension %d (%d-%d) vs (%d-%d)\n", 
						i,iv1.startdimensions.get(i),iv1.dimensions.get(i),
						iv2.startdimensions.get(i),iv2.dimensions.get(i));
				}
			}
			return dist;
		}


		/**
		 * After sorting, a range's letter is its index. Every value from 0 to the largest range
		 * end must be covered, or compile throws. A range whose end is below its start covers no
		 * value.
		 */
		void compile() {
			Collections.sort(this.ranges);
			this.maxletter = this.ranges.size() - 1;
			int maxv = 0;
			for (int letter = 0; letter < this.ranges.size(); letter++) {
				maxv = Math.max(maxv,this.ranges.get(letter).getSecond());
			}
			maxv++;
			this.log.info("will compile " + this.ranges.size() + " ranges maxv: " + maxv + " ranges: " + ranges);
			this.pos2letters = new int[maxv][];
			for (int letter = 0; letter < this.ranges.size(); letter++) {
				Pair<Integer,Integer> p = this.ranges.get(letter);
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
			for (int i = 0; i < this.pos2letters.length; i++) 
				if (this.pos2letters[i] == null) 
					throw new RuntimeException("value " + i + " is not assigned to any of the ranges: " + this.ranges);
		}

		/**
		 * Values beyond the table get only the last letter; others get the range from their first
		 * to their last covering letter.
		 */
		public void getIV(IncrementableVector iv, int[] values, int start) {
			int j = 0; 
			for (int i = start; ((i < values.length) && (j < this.dimension)); i++, j++) {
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
	 * Counts one hit for every regexp listed under the oligo; negative oligos are ignored.
	 */
	static void updateOligoHits(int oligo, int[][] oligo2regexp, int[] regexp2count) {
		if (oligo < 0) return;
		int[] regexps = oligo2regexp[oligo];
		for (int i = 0; i < regexps.length; i++)
			regexp2count[regexps[i]]++;
	}


	/**
	 * Counts each regexp at most once per call, however many of the oligos reference it.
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
	 * Keeps regexps with at least mincoverage hits, sorted then reversed.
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
	 * For each row (header skipped), collects the distinct oligos of the region sequence (field 7)
	 * and of the comparison sequence (field 8), and counts each motif once per row on each side.
	 * Every 10000 rows and at the end it writes ">rows" and up to 1000 lines of "regexp:count" for
	 * the real and comparison sides.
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
					// A position is skipped on both sides when either window gives a negative
					// index, for example because it contains an 'N'.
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
	 * For each input row, reads 10 counts from the start in field 1, optionally shuffles them, and
	 * maps them to letter ranges. It enumerates every letter combination the ranges allow and
	 * writes the row followed by the nonzero codes. All-30 counts give 2^10 = 1024 combinations,
	 * the most these ranges allow.
	 */
	static void detectCleavagePatterns(BBFileReader data, Iterator<String[]> in_iterator, PrintWriter pw, boolean shuffle) {
		IncrementableVector iv = new IncrementableVector(new int[] { 0});
		int width = 10;

		iv.setNumDimensions(width);
		CleveageAlphabetMatcher cam = new CleveageAlphabetMatcher();
		cam.addRange(  0, 16);
		cam.addRange(  6, 40);
		cam.addRange( 25,150);
		cam.addRange( 80, -1);
		cam.compile();

		System.out.printf("maxletter: %d\n", cam.maxletter);
		// Codes are numbers in base 4, one digit per position.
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
			for (int i = 0; i < width; i++) pattern[i] = 0;
			Iterator<WigItem> wit= data.getBigWigIterator(s[0], start,s[0], start + width, true);
			while (wit.hasNext()) {
				WigItem wi = wit.next();
				// Positions without a wig item stay 0, because pattern is cleared for every
				// input line.
				pattern[wi.getStartBase()-start]=(int)wi.getWigValue();
			}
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
				// The first position is the most significant digit; for example, letters
				// 0,...,0,1,2 give 1*4+2=6.
				for (int j = width - 1; j >= 0; p = p * BASE, j--) 
					v += p * iv.v.get(j);
				// Code 0 (letter 0 everywhere) is left out; rows with no other code are only
				// counted.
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
				npatterns[npat]++;
			}
			nprocessed++;
			if (nprocessed % 10000 == 0) {
				pw.flush();
				// Field 3 is parsed at each progress report, so rows need at least four fields.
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
	 * All pairs (o,i) of true positions with o<i and i-o ≤ width; for example, trues at 2, 5 and
	 * 14 with width 10 give (2,5) and (5,14).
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
	 * Shuffles blocks of width+overlap values starting every width positions, so values can move
	 * across block borders; the multiset of values is kept. For example, width 100 with overlap 20
	 * gives blocks [0,120), [100,220) and so on.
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


	/**
	 * Per chromosome, in 100000-base steps with 100 extra bases on the left, marks positions where
	 * the higher count reaches 20 and is at least twice the lower. Pairs of such positions within
	 * 10 bases on the same side give window starts. Windows with at least two differential
	 * positions on one side are written with a 30-base sequence.
	 */
	static void getDiffClevagePatterns3(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, GenomeSequenceExtractor gex, PrintWriter out, boolean randomize)
	{
		int width = 10;
		Iterator<Pair<String,Integer>> it = handler.getChromosomeLengths();


		int random_width = 100;
		int random_overlap = 10;


		BBFileReader bb1 = cf.getbyName(name1);
		BBFileReader bb2 = cf.getbyName(name2);

		int minlevel = 20;
		double minfc = 2.0;

		int step = 100000;

		while (it.hasNext())
		{
			Pair<String,Integer> p = it.next();
			String chr = p.getFirst();

			System.out.printf("process next chr: %s length: %d\n", chr, p.getSecond());

			Vector<Integer> starts= new Vector<Integer>();

			for (int start=0; start < p.getSecond(); start += step)
			{
				int rstart=Math.max(0, start-random_width);
				int end=start+step;
				int rwidth = end-rstart;
				boolean high[] = new boolean[rwidth];
				boolean low[] = new boolean[rwidth];
				int c1[] = DifferentialCleavageIterator.getCleavages(bb1, chr, rstart, end);
				int c2[] = DifferentialCleavageIterator.getCleavages(bb2, chr, rstart, end);

				if (randomize)
				{
					c1 = randomize(c1, random_width, 20);
					c2 = randomize(c2, random_width, 20);
				}

				int nhigh=0;

				for (int i=0; i < c1.length; i++)
				{
					int minc = Math.min(c1[i], c2[i]);
					int maxc = Math.max(c1[i], c2[i]);
					if (maxc < minlevel) continue;
					nhigh++;
					// For example, 40 against 20 qualifies and 40 against 21 does not.
					if (minc <= maxc / minfc)
					{
						if (maxc == c1[i])
							high[i] = true;
						else
							low[i] = true;
					}                             
				}

				Vector<Pair<Integer,Integer>> highpairs = getMaxWidthPairs(high, width);
				Vector<Pair<Integer,Integer>> lowpairs = getMaxWidthPairs(low, width);


				for (int i=0; i < 2; i++)                {
					Vector<Pair<Integer,Integer>> src=i==0?highpairs:lowpairs;
					for (int j=0; j < src.size(); j++)
					{                        
						Pair<Integer,Integer> pp = src.get(j);
						// Offsets in the arrays are converted back to genome positions.
						starts.add(rstart+pp.getFirst());                        
					}
				}


			}            
			Collections.sort(starts); 
			Vector<Integer> ustarts = new Vector<Integer>();
			int last=-1;
			Pair<Integer,Integer> cp = new Pair<Integer, Integer>(0,0);
			int mwidth=10;
			int[] cc1 = new int[width];
			int[] cc2 = new int[width];
			for (int si : starts)
			{
				// Starts are sorted, so repeats are adjacent and are handled once.
				if (last==si) continue;
				ustarts.add(si);
				last=si;
				cp.setFirst(last); cp.setSecond(last+width);

				DifferentialCleavageIterator.addCleavages(bb1, chr, cc1, cp);
				DifferentialCleavageIterator.addCleavages(bb2, chr, cc2, cp);

				StringBuffer lows=new StringBuffer();
				StringBuffer highs=new StringBuffer(); 
				int nlows=0,nhighs=0;

				for (int i=0; i < width; i++)
				{
					int minc = Math.min(cc1[i], cc2[i]);
					int maxc = Math.max(cc1[i], cc2[i]);
					if (maxc < minlevel) continue;
					if (minc <= maxc / minfc)
					{
						// Positions where the first track is higher go to the fourth column, and
						// the rest to the fifth. Offsets are width+i because the written sequence
						// begins width bases before the window.
						StringBuffer target=maxc==cc1[i]?lows:highs; 
						if (maxc==cc1[i]) nlows++;
						else nhighs++;
						if (target.length()>0) target.append(',');
						target.append(""+(width+i));
					}
				}

				if (nlows < 2) lows.setLength(0);
				if (nhighs < 2) highs.setLength(0);

				if (nlows >= 2 || nhighs >= 2)
				{
					String seq=gex.getGenomeSeq(chr, last-width, cp.getSecond()+width);
					out.printf("%s\t%d\t%s\t%s\t%s\n", chr, last, seq, lows.toString(), highs.toString());
				}


			}


			System.out.printf("chr: %s got %d starts\n", chr, ustarts.size());

		}
		out.close();
	}



	/**
	 * For each window from the iterator, maps both tracks to letter ranges and tallies the range
	 * gap. It writes windows where either log2 profile has an RMS against zero of at least 1.0,
	 * with both values and their RMSD.
	 */
	static void testDiffCleavagePatterns(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, PrintWriter out)
	{ 
		CleveageAlphabetMatcher cam = new CleveageAlphabetMatcher();

		cam.addRange(0,16);
		cam.addRange(6,40);
		cam.addRange(25,150);
		cam.addRange(80,-1);
		cam.compile();
		cf.initReaders();

		IncrementableVector iv1 = new IncrementableVector(new int[]{0});
		IncrementableVector iv2 = new IncrementableVector(new int[]{0});

		int width = 10;
		iv1.setNumDimensions(10);
		iv2.setNumDimensions(10);


		DifferentialCleavageIterator dci = new DifferentialCleavageIterator(handler, cf.getbyName(name1), cf.getbyName(name2), width);


		int num_diff = 0;

		int nprocessed=0;
		int[] distdist = new int[10*cam.ranges.size()+1];


		double[] allzero = new double[width];
		double[] log1 = new double[width];
		// Inside this method the local array log2 hides the static constant; doLog still uses the
		// static one.
		double[] log2 = new double[width];


		double minabs = 1.0;

		while (dci.getNext())
		{   
			cam.getIV(iv1, dci.pat1, 0);
			cam.getIV(iv2, dci.pat2, 0);
			int dist = cam.isOverlapping(iv1, iv2, false);
			if (dist > 30)
			{
				System.out.printf("next non overlapping (dist: %d):\n%s\n%s\n", dist, c2s(dci.pat1), c2s(dci.pat2));
				System.out.printf("log:\n%s\n%s\n", l2s(log1), l2s(log2));
				System.out.printf("conversions:\n%s\n%s\n", iv1.getSpaceInfo(), iv2.getSpaceInfo());
				System.out.println("overlapping info: "+cam.isOverlapping(iv1, iv2, true));
				System.out.flush();
			}

			distdist[dist]++;

			nprocessed++;
			if (nprocessed % 100000 == 0)
			{
				System.out.printf("processed: %d diff: %d\n", nprocessed, num_diff);

				int step=10;
				for (int i=0; i < distdist.length; i+=step)
				{
					for (int k=0,j=i; k < step && j < distdist.length; j++,k++)
					{
						System.out.printf("%d: %d ", j, distdist[j]);
					}
					System.out.println();
				}                

				out.flush();
			}

			doLog(dci.pat1, 0, width, log1);
			doLog(dci.pat2, 0, width, log2);

			double abs1 = getRMSD(allzero, log1);
			double abs2 = getRMSD(allzero, log2);

			if (abs1 >= minabs || abs2 >= minabs)
			{
				double rmsd = getRMSD(log1, log2);              
				out.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\n", dci.cur_chr, dci.current_pattern_start, dist, abs1, abs2, rmsd);
				num_diff++;
			}            
		}
		out.close();
	}



	/**
	 * For each region, loads both tracks 1000 bases either side (the buffers hold 10000 bases) and
	 * takes the log2 RMSD inside the region. It then searches for an equally long flank with RMSD
	 * below min(0.8, 0.3*region RMSD). Regions with such a flank are written with both coordinates
	 * and sequences; others are reported and skipped.
	 */
	public static void writeDiffRegionOligos(Iterator<String[]> regions, GenomeSequenceExtractor ex, BBFileReader bb1, BBFileReader bb2, PrintWriter out)
	{

		int[] wig1 = new int[10000];
		int[] wig2 = new int[10000];
		double[] lwig1 = new double[wig1.length];
		double[] lwig2 = new double[wig2.length];

		out.printf("chr\tstart\tend\trmsd\tflanking_start\tflanking_end\tflanking_rmsd\tregion_seq\tflanking_seq\n");

		while (regions.hasNext())
		{
			String[] sp = regions.next();
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);

			int getstart = Math.max(0,start-1000);
			int region_length = end-start;
			int getend = end+1000;
			int regstart = start - getstart;
			Iterator<WigItem> it1 = bb1.getBigWigIterator(sp[0], getstart, sp[0], getend, false);
			Iterator<WigItem> it2 = bb2.getBigWigIterator(sp[0], getstart, sp[0], getend, false);

			int length=getend-getstart;

			for (int i=0; i < length; i++)
			{  
				wig2[i] = 0;
				wig1[i] = 0;
			}

			while (it1.hasNext())
			{
				WigItem wi = it1.next();
				if (wi.getStartBase() < getstart) continue;
				wig1[wi.getStartBase() - getstart] = (int)wi.getWigValue(); 
			} 

			while (it2.hasNext())
			{
				WigItem wi = it2.next();
				if (wi.getStartBase() < getstart) continue;
				wig2[wi.getStartBase() - getstart] = (int)wi.getWigValue();
			}                 

			doLog(wig1, 0, length, lwig1);
			doLog(wig2, 0, length, lwig2);
			double regrmsd = getRMSD(lwig1, lwig2, regstart, region_length);                   

			// look for a window of the same length left of the region (then right of it) with a low rmsd
			Integer flanking_start = null;
			// Left windows start where they would end at the region start and move left one base
			// at a time. After position 0 they switch to windows starting just after the region
			// and move right. For example, a 100-base region at offset 1000 tries 900, 899 ... 0,
			// then 1100, 1101 and so on.
			int left_flanking = regstart-region_length;
			int right_flanking = regstart+region_length-1;
			// For example, a region RMSD of 2.0 gives a limit of min(0.8, 0.6) = 0.6.
			double maxFrmsd=Math.min(0.8, 0.3*regrmsd);
			Double flanking_rmsd=null;
			do
			{
				int rstart = left_flanking;
				if (rstart < 0) rstart = right_flanking;
				flanking_rmsd = getRMSD(lwig1, lwig2, rstart, region_length);

				if (flanking_rmsd < maxFrmsd) flanking_start=rstart;
				if (--left_flanking < 0) right_flanking++;
				if (right_flanking > length-region_length) break;
			} while (flanking_start == null);
			if (flanking_start == null)
			{
				System.out.printf("skip region %s %d-%d rmsd: %2.3f no flanking region found!\n", sp[0], start, end, regrmsd);
				continue;
			}

			String hitseq = ex.getGenomeSeq(sp[0], start, end);
			int fstart=getstart+flanking_start;
			int fend = fstart+region_length;
			String randseq = ex.getGenomeSeq(sp[0], fstart, fend);
			out.printf("%s\t%d\t%d\t%2.3f\t%d\t%d\t%2.3f\t%s\t%s\n", sp[0], start, end, regrmsd, fstart, fend, flanking_rmsd, hitseq, randseq);               
		}   
		out.close();  
	}
}
