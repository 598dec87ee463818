package genome.dgf;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector {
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
	 * order, e.g. K=2, N=3 gives [0,1], [0,2], [1,2]. next() returns the live vector, which the
	 * following increment() then changes, so callers must copy it to keep it.
	 */
	static class KUnderNIterator implements Iterator<Vector<Integer>> {
		int N,K,currentDim=0;
		Vector <Integer> current=new Vector<Integer>();
		public KUnderNIterator (int K, int N) {
			this.N=N; this.K=K;
			for (int i=0; i<K; i++) current.add(-1);
			// Starting from all -1, the first increment turns the tuple into 0..K-1. With K
			// greater than N nothing is yielded and hasNext() is false at once.
			increment();
		}
		boolean increment () {
			if (current==null) return false;
			while (currentDim>=0 && current.get(currentDim)+(K-currentDim)==N) currentDim--;
			if (currentDim<0) {current=null; return false;}
			int last=0; current.set(currentDim, last=current.get(currentDim)+1);
			// Each slot after the incremented one becomes one more than its predecessor, which
			// keeps the tuple strictly increasing.
			for (int i=currentDim+1, j=last+1; i<current.size(); i++, j++) current.set(i, j);
			currentDim=current.size()-1;
			return true;
		}
		public boolean hasNext(){
			return current!=null;
		}
		public Vector<Integer> next() {
			Vector<Integer> rv=current;
			increment();
			return rv;
		}
		public void remove() {
			throw new RuntimeException ("not implemented!");
		}
	}

	/**
	 * One node of the detector automaton: low is the next state for a position below the cleavage
	 * threshold, high for one at or above it.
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
	 * A state machine over consecutive bigwig positions of one chromosome. lasthigh is the number
	 * of positions since the last high one, with 0 meaning the newest item was high and -1 meaning
	 * none was seen since the last reset. history, state_history and missing_history are capped at
	 * maxstack entries.
	 */
	static class Detector {
		Logger log=LogConfig.getLogger();
		int maxstack=9;
		int lasthigh=-1;
		int treshold=20; // how much cleavages to consider it a peak
		int treshold2=6; // how much cleavages to consider it a peak in a 3bp region around high cleavages region
		WigItem last=null;
		LinkedList <WigItem> stack=new LinkedList<WigItem>();
		LinkedList <WigItem> history=new LinkedList<WigItem>();
		LinkedList <DetectorState> state_history=new LinkedList<DetectorState>();
		LinkedList <Integer> missing_history=new LinkedList<Integer>();

		DetectorState [] LOWS=new DetectorState[4];
		DetectorState current=null;
		DetectorState initState=null;
		HashMap <String, DetectorState> states=new HashMap <String, DetectorState> ();
		
		DetectorState s (String n){
			return states.get(n);
		}
		
		void addn (String ...n) {
			for (String sn:n) add(sn);
		}

		void add (String n) {
			states.put(n, new DetectorState(n));
		}

		void set (String n, String l, String h){
			s(n).setStates(s(l), s(h));
		}
		Detector() {
			addn (new String[]{"LOW0", "LOW1", "LOW2", "LOW3"});
			addn (new String[] {"HIGH1", "HIGH2", "HIGH3"});
			addn (new String[] {"SIGNAL1", "SIGNALH2", "SIGNALH3"});
			addn (new String[] {"SIGNALHL1", "SIGNALHL2", "SIGNALHL3"});

			// LOW0 to LOW3 count one, two or three or more uncovered bases, and update() jumps
			// straight to them on a gap. Only SIGNALHL3 is flagged callback.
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
		 * Trims the histories down to the lasthigh entries that follow the evaluated high run and
		 * resets lasthigh, so the same high run cannot be evaluated twice.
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
		 * Scores the high run ending lasthigh positions back in history. The run grows backwards
		 * over adjacent positions at or above treshold and is rejected beyond 3 positions. It is
		 * accepted only if every position within 3 bases on either side has less than 30% of the
		 * run's mean, e.g. a mean of 40 allows at most 12. The result is the first and last base
		 * of the run.
		 */
		Pair<Integer,Integer> eval (int missing, WigItem next) {
			int after_region_width=lasthigh+missing;
			int high_region_width=1;
			int pre_region_width=0;

			// This only logs. The history.get below still throws when the index is negative.
			if (history.size()-lasthigh-1<0) {
				StringBuffer sb=new StringBuffer();
				for (WigItem wi:history){
					sb.append(String.format("\t%s %d: %d\n", wi.getChromosome(), wi.getStartBase(), (int)wi.getWigValue()));
				}
				log.warn(String.format("invalid eval request: missing: %d history: %d lasthigh: %d\n%s", missing, history.size(), lasthigh, sb.toString()));
			}
			WigItem lastItem=history.get(history.size()-lasthigh-1);
			WigItem lastHigh=lastItem;
			WigItem firstHigh=lastHigh;
			for (int i=history.size()-lasthigh-2; i>=0; i--) {
				WigItem ph=history.get(i);
				if (lastItem.getStartBase()-ph.getStartBase()>1) break;
				if (treshold<=(int)ph.getWigValue() && lastHigh.getStartBase()-firstHigh.getStartBase()<=3) {
					firstHigh=ph;
					lastItem=ph;
					high_region_width++;
				}else break;
			}
			double avg_signal_value=0;
			for (int i=history.size()-lasthigh-high_region_width; i<history.size()-lasthigh; i++) {
				WigItem ph=history.get(i);
				avg_signal_value+=ph.getWigValue();
			}
			avg_signal_value/=high_region_width;
			int pre_region_start=history.size()-lasthigh-high_region_width-1;
			int pre_region_chr_pos=-1;
			WigItem firstLow=null;
			// With no item before the run there is no flank to test, and a run wider than 3 counts
			// as broad signal, not a flank edge.
			if (high_region_width>3 || pre_region_start<0)return cleanSignals(null);
			for (int i=pre_region_start; i>=0; i--) {
				WigItem ph=history.get(i);
				if (treshold<(int)ph.getWigValue()) break;
				else firstLow=ph;
			}
			int test=(int)(0.3*avg_signal_value);
			int maxafter=0;
			for (int i=history.size()-lasthigh-high_region_width-1; i>=0; i--) {
				WigItem ph=history.get(i);
				if (firstHigh.getStartBase()-ph.getStartBase()>3) break;
				if (test<(int)ph.getWigValue()) {return cleanSignals(null);} // potentiell einnull signal der entweder hoch geht oder runter
			}
			for (int i=history.size()-lasthigh; i<history.size(); i++) {
				WigItem ph=history.get(i);
				if (ph.getStartBase()-lastHigh.getStartBase()>3) break;
				if (test<(int)ph.getWigValue()) {return cleanSignals(null);} // potentiell einnull signal der entweder hoch geht oder runter
			}
			return cleanSignals(new Pair <Integer, Integer> (firstHigh.getStartBase(), lastHigh.getStartBase()));
		}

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
		 * On a chromosome switch, a pending high run is first scored with a gap of 100 so it
		 * counts as fully closed, and then all state returns to initial. lasthigh is not reset
		 * here.
		 */
		Pair<Integer,Integer> reinit (WigItem next) {
			System.out.printf("reinit due to chr change (%s -> %s)\n", last.getChromosome(), next.getChromosome());
			Pair <Integer, Integer> rv=null;
			if (lasthigh>=0 && lasthigh<history.size()) {
				System.out.printf("history: %d lasthigh: %d\n", history.size(), lasthigh);System.out.flush();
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

		public Pair <Integer, Integer> update (WigItem wi) {
			Pair <Integer, Integer> rv=null;
			if (last!=null && !last.getChromosome().equals(wi.getChromosome())){
				rv=reinit(wi);
			}
			int num_missing=0;

			if (last!=null) num_missing=wi.getStartBase()-last.getStartBase()-1;

			// Evaluates once the run has been followed by at least two further bases, counting
			// uncovered ones, and only while lasthigh is 0 to 2, so the high item is still inside
			// the 9-entry history.
			if (lasthigh>=0 && lasthigh<=2 && num_missing+lasthigh>=2) rv=eval(num_missing, wi);

			last=wi;
			history.add(wi);
			if (history.size()>maxstack) history.poll();
			missing_history.add(num_missing);

			if (num_missing>0) {
				// A coverage gap forces the matching LOW state before the item itself drives the
				// next transition, and that extra state is recorded too.
				current=LOWS[Math.min(3, num_missing)];
				state_history.add(current);
			}

			if (stack.size()>0) stack.poll();
			stack.add(wi);
			boolean l=( treshold>(int)wi.getWigValue() );
			current=(l?current.low:current.high);
			state_history.add(current);

			while (state_history.size()>maxstack) state_history.poll();
			while (missing_history.size()>maxstack) missing_history.poll();
			// Low items age an existing high mark; a high item restarts the count at 0.
			if (l) {if (lasthigh>=0) lasthigh++;}
			else lasthigh=0;
			return rv;
		}
	}
	
	/**
	 * Prints the histogram in buckets of 20 plus a final open bin. Assumes length-1 is a multiple
	 * of step, as 201 and 20 are, otherwise j runs past the array.
	 */
	static void printDist (int c, long [] v) {
		System.out.printf("after %2.3f Mio positions\n", c/1000000.0);
		int step=20;
		int gt=0;
		for (int i=0; i<v.length; i++) gt+=v[i];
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

	
	static class CellLine {
		String name;
		public String toString(){return name;}
	}
	
	static class CalledFP {
		int index;
		CellLine cl;
		String chr;
		Pair <Integer, Integer> start , end;
	}
	/**
	 * Streams one bigwig file through the detector and returns the number of footprints added. A
	 * footprint is a pair of flank edges whose start-to-start distance is strictly between 6 and
	 * 25.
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
			Iterator <WigItem> it=bb.getBigWigIterator();
			int ndetected=0;
			int ndetected_fp=0;
			int nbases_in_fp=0;
			int counter=0;
			Pair <String, Integer> openChrStart=null;
			int ncleav_in_oc=0;
			Integer lastpos=null;
			LinkedList <Pair<Integer, Integer>> footprint_starts=new LinkedList<Pair<Integer, Integer>> ();
			WigItem last=null;
			int REPORT_MOD=1000000000;
			while (it.hasNext()) {
				WigItem wi=it.next();
				int v=(int)wi.getWigValue();
				// Counts of 200 or more all fall into the last histogram bin.
				int ci=Math.min (c.length-1, v);
				int open_chr_start=wi.getStartBase()-open_chrom_r;
				// An open-chromatin region is a run of items each within 50 bases of the last
				// one's padded end. A new region or a new chromosome closes the old one and drops
				// pending footprint starts, so footprints never span regions.
				if (openChrStart==null 
						|| !openChrStart.getFirst().equals(wi.getChromosome()) 
						|| lastpos<open_chr_start) {
					if (openChrStart!=null){
						npos_in_open_chrom+=lastpos-openChrStart.getSecond();
						if (ncleav_in_oc>20){
							npos_in_open_chrom_20+=lastpos-openChrStart.getSecond();
						}
					}
					openChrStart=new Pair<String, Integer>(wi.getChromosome(), open_chr_start);
					ncleav_in_oc=0;
					footprint_starts.clear();
				}
				lastpos=wi.getEndBase()+open_chrom_r;
				ncleav_in_oc++;
				Pair <Integer, Integer> detected=d.update(wi);
				if (detected!=null) {
					ndetected++;
					for (Pair <Integer, Integer> sp: footprint_starts){
						int fsize=detected.getFirst()-sp.getSecond();
						if (fsize>min_fp_size && fsize<max_fp_size) {
							CalledFP cfp=new CalledFP();
							cfp.cl=cl;
							cfp.index=called_footprints.size();
							cfp.chr=last.getChromosome();
							cfp.start=sp;
							cfp.end=detected;
							called_footprints.add(cfp);
							nbases_in_fp+=fsize;
							ndetected_fp++;
						}
					}
					// Earlier edges further than max_fp_size away can no longer pair with later
					// edges and are dropped from the front; this relies on edges arriving in
					// increasing position.
					while (footprint_starts.size()>0){
						Pair<Integer,Integer> sp=footprint_starts.get(0);
						int diff=detected.getFirst()-sp.getSecond();
						if (diff>max_fp_size) footprint_starts.poll();
						else break;
					}
					footprint_starts.add(detected);
				}
				c[ci]++;
				last=wi;
				counter++;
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
	 * Reads mapping as digits of a number in base powbase, most significant first, e.g. {1,2,3} in
	 * base 4 gives 1*16+2*4+3 = 27.
	 */
	public static long getValue (int [] mapping, int powbase) {
		long rv=0;
		for (int i=mapping.length-1, b=1; i>=0; i--, b*=powbase) rv+=b*mapping[i];
		return rv;
	}
	
	public static int getValue2 (String s, int [] mapping, int shiftbase, int powbase) {
		int rv=0;
		int sl=s.length();
		// Same base-powbase reading over characters, with each character offset by shiftbase
		// before the lookup. Results larger than int can hold wrap.
		for (int i=sl-1, j=0, b=1; j<sl; i--,j++, b*=powbase) {
			int v=mapping[s.charAt(i)-shiftbase];
			rv+=b*v;
		}
		return rv;
	}

	public static int getValue (String s, int [] mapping, int start, int length, int shiftbase, int powbase) {
		int rv=0;
		int sl=s.length();
		for (int i=start+length-1, j=0, b=1; j<length; i--,j++, b*=powbase) {
			// Positions past the end of s count as digit 0, so short sequences still give a
			// fixed-width value.
			int v=sl<=i?0:mapping[s.charAt(i)-shiftbase];
			rv+=b*v;
		}
		return rv;
	}
	
	
	public static String PtoString (int [] pattern, char [] backmap){
		StringBuffer sb=new StringBuffer();
		for (int i=0; i<pattern.length; i++) {
			if (pattern[i]<0) sb.append(UNDEF_CHAR);else sb.append(backmap[pattern[i]]);
		}
		return sb.toString();
	}
	
	static int [] cpyarray (int [] v) {
		int [] rv=new int[v.length];
		for (int i=0; i<v.length; rv[i]=v[i++]);
		return rv;
	}
	
	static class TFRegexp {
		int regexp_id;
		String regexp;
		String rcregexp;
		int nref=0;

		/**
		 * Returns 0 for no match, 1 for a forward match and 2 for a match of the
		 * reverse-complement pattern only. '.' matches any base.
		 */
		public int verify (String seq, int start, int hit_length) {
			return verify (seq, start, hit_length, false);
		}
		public int verify (String seq, int start, int hit_length, boolean force) {
			if (start+regexp.length()>seq.length()) return 0;
			// Unless forced, a hit of the full pattern length is taken as a forward match without
			// checking characters.
			if (!force && regexp.length()==hit_length) return 1;
			boolean valid=true;
			boolean rc_valid=true;
			for (int i=start, j=0; (valid || rc_valid) && j<regexp.length(); i++, j++) {
				if (valid && regexp.charAt(j)!='.') valid=(regexp.charAt(j)==seq.charAt(i));
				if (rc_valid && rcregexp.charAt(j)!='.') rc_valid=(rcregexp.charAt(j)==seq.charAt(i));
			}
			if (!valid && !rc_valid) return 0;
			return valid?1:2;
		}
	}

	/**
	 * The long overflows for n greater than 20.
	 */
	static long fact(int n){
		long rv=1;
		for (int i=n; i>1; i--) {rv*=i;}
		return rv;
	}


	static Pattern tabP=Pattern.compile("\t");
	static Pattern commaP=Pattern.compile(",");
	static Pattern headerP=Pattern.compile("#width: (\\d+) def: (\\d+) motifs: (\\d+)");
}
