/*
 * Reads per-base cleavage counts from bigWig tracks and scans chromosomes in fixed windows. Three
 * scanners each pull chromosome names and lengths from a GenomeAnnotationHandler, add a "chr"
 * prefix where it is missing, and load each window's wig values into int arrays indexed relative
 * to the window start. DifferentialClevageTrendIterator compares tracks pairwise, building a
 * level-by-fold-change histogram and recording stretches of positions high in both tracks.
 * DifferentialCleavageIterator yields width-long windows that pass a validator, and
 * ConsistentPeakIterator yields pairs of well-supported positions. Static helpers turn counts into
 * log2(1+x) values and compute RMSD between them.
 */
package genome.dgf;

import genome.GenomeAnnotationHandler;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector {
	/**
	 * Dividing a natural log by this constant gives a base-2 log.
	 */
	static double log2 = Math.log(2);
	
	static class DefaultClevageValidator implements DiffClevageValidator {
		int min_cleveage_sum = 20;
		public DefaultClevageValidator(){
			this(20);
		}
		public DefaultClevageValidator(int mcs){
			min_cleveage_sum = mcs;
		}
		/**
		 * Sums, over width positions from start, the larger of the two counts at each position.
		 * For example, with counts (3,5), (10,2) and (4,4) the sum is 5+10+4=19, which fails the
		 * default threshold of 20. start+width must not exceed either array's length.
		 */
		public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start,
				int width) {
			int maxcsum = 0;
			int j = start;
			for(int k = 0 ; k < width; k++){
				maxcsum += Math.max(chr_clev1[j], chr_clev2[j]);
				j++;
			}
			return maxcsum>=min_cleveage_sum;
		}
		
	}
	public static interface DiffClevageValidator {
		public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width);
	}
	/**
	 * The constructor only queues the first chromosome's regions; each init_next_region call loads
	 * one region into clev_data and adds to the histogram, mean2sd and och_regions.
	 */
	static class DifferentialClevageTrendIterator {
		Logger log = LogConfig.getLogger();
		Vector<BBFileReader> readers = new Vector<BBFileReader>(); 
		int clev_data[][];
		
		
		
		boolean verbose = false;
		Iterator<Pair<String, Integer>> it = null;
		int minlevel = 20;
		int open_chr_width = 150;
		int region_width = 100000;
		LinkedList<Pair<Integer,Integer>> regions = new LinkedList<Pair<Integer,Integer>>();
		String  cur_chr = null;
		Integer cur_chr_length = null;
		Pair<Integer,Integer> current_region = null;
		/**
		 * Holds one (mean, SD) of log2 fold changes per recorded stretch; och_regions gets that
		 * stretch's chromosome and first absolute position in the same order.
		 */
		Vector<Pair<Double,Double>> mean2sd = new Vector<Pair<Double,Double>>();
		Vector<Pair<String,Integer>> och_regions = new Vector<Pair<String,Integer>>();
		// rows: minimum cleavage level of both tracks, columns: log2 fold change * 10 + 100
		int minlevel2fc[][] = new int[200][201];
		/**
		 * The header runs from -10.00 to 10.00 in steps of 0.1, since column i stands for
		 * (i-100)/10. Row 0 is skipped because positions with a zero minimum level are never
		 * counted.
		 */
		void writeOut(PrintWriter pw) {
			for(int i=0;i< minlevel2fc[0].length;i++){
				double fc = (i-100) / 10.0;
				if(i > 0) pw.printf("\t");
				pw.printf("%2.2f", fc);
			}
			pw.println();
			for(int i=1;i< minlevel2fc.length;i++){
				pw.printf("%d:",i);
				for(int j=0;j<minlevel2fc[i].length;j++){
					pw.printf("\t%d", minlevel2fc[i][j]);
				}
				pw.printf("\n"); 
			}
		}
		
		/**
		 * Tiles the chromosome in region_width steps, each region reaching back open_chr_width
		 * bases. With length 250000 this gives [0,100000] and [99850,200000]. A chromosome shorter
		 * than region_width gets no regions, so init_next_region moves past it.
		 */
		boolean initNextChr(){
			if(!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			cur_chr = p.getFirst();
			if(!cur_chr.startsWith("chr")) cur_chr = "chr" + cur_chr;
			cur_chr_length = p.getSecond();
			regions.clear();
			int last = 0;
			for( int i = 0; i < cur_chr_length-region_width+1; i+=region_width){
				regions.add(new Pair<Integer,Integer>(Math.max(i-open_chr_width,0),i+region_width));
			}			
			log.debug("will init chr "+ cur_chr + " length: "+ cur_chr_length+" regions: "+regions.size());
			return true;
		}
		/**
		 * Skips chromosomes that have no regions and returns false once the handler's chromosomes
		 * are used up.
		 */
		boolean init_next_region() {
			while(regions.size() == 0){
				if(!initNextChr()){
					return false;
				}
			}
			current_region = regions.poll();
			resetClevData();
			log.debug(String.format("init next region: %s %d-%d\n",cur_chr,current_region.getFirst(),current_region.getSecond()));
			for( int i = 0 ; i < readers.size(); i++){
				// Each reader fills its own row, at offsets from the region start. Row length
				// region_width+open_chr_width fits the widest region, 100150 bases.
				DifferentialCleavageIterator.addCleavages(readers.get(i), cur_chr, clev_data[i], current_region);
			}
			//find open chromatin regions...
			
			int maxlength = region_width + open_chr_width ;
			int NC = clev_data.length;
			int cfp = current_region.getFirst();
			
						
			for(int i=0;i<NC-1;i++){
				for(int j=i+1;j<NC;j++){
					LinkedList<Integer> high2highpositions = new LinkedList<Integer>();
					int[] c1 = clev_data[i];
					int[] c2 = clev_data[j];
					Integer firsthigh2high = null;
					for(int p=0;p< maxlength; p++){
						// Levels of 199 or more share the last row.
						int ml = Math.min(minlevel2fc.length-1,Math.min(c1[p],c2[p]));
						if(ml == 0) continue;
						// The +1 pseudo-counts keep zero counts finite. For example, c1=7 and c2=1
						// give log2(8/2)=2, which is column 120.
						double mfc = (Math.log( (1.0+c1[p])/(1.0+c2[p])) / log2);
						// The int cast truncates toward zero, so -0.55 becomes -5 and lands in
						// column 95. Fold changes beyond ±10 fall outside 0..200 and are not
						// counted.
						int mfc_index = ((int)(mfc*10))+100;
						if(mfc_index >= 0){
							if(minlevel2fc[ml].length > mfc_index) minlevel2fc[ml][mfc_index]++;
						}						
						// A position that is high in both tracks, and lies more than
						// open_chr_width after the oldest queued high-high position, closes the
						// current stretch. Only stretches with more than 10 queued positions are
						// recorded.
						if(c1[p] >= minlevel && c2[p]>=minlevel && firsthigh2high!=null && p-firsthigh2high > open_chr_width){
							if(high2highpositions.size() > 10){
								int first = high2highpositions.get(0);
								int last =  high2highpositions.peekLast();
								och_regions.add(new Pair<String,Integer>(cur_chr, cfp + first));
								
								if(verbose){
									System.out.printf("found end of open chr at %s:%d::%d-%d length: %d with %d high2high\nt",
										cur_chr, cfp+firsthigh2high,cfp+first,cfp+last, last-first,high2highpositions.size());
								}
								int hi = 0;
								Vector<Double> fcs = new Vector<Double>();
								double mean = 0;
								for(int h2hp: high2highpositions){
									double fc = (Math.log( (1.0+c1[h2hp])/(1.0+c2[h2hp])) / log2);
									mean+=fc;
									fcs.add(fc);
									
									if(verbose){
										System.out.printf(" %d: %d<->%d ", cfp+h2hp,c1[h2hp],c2[h2hp]);
										if( ++hi % 5 == 0 ) System.out.printf("\n\t");
									}
								}
								if(verbose)	System.out.println();
								double SD = 0;

								mean=mean/fcs.size();
								for(double fc: fcs){
									double diff = fc-mean;
									SD += diff*diff;
								}
								// Uses the sample SD with n-1. A single value gets SD 0, which
								// avoids dividing by zero.
								if(fcs.size() == 1){
									SD = 0;
								} else {
									SD = Math.sqrt(SD / (fcs.size()-1));
								}
								mean2sd.add(new Pair<Double,Double>(mean, SD));
								
								Collections.sort(fcs);
								double MINT = mean-(2*SD);
								double MAXT = mean+(2*SD);
								if(verbose){
									System.out.printf("foldchanges mean: %2.2f SD: %2.3f: ",mean,SD);
									for( double d: fcs) System.out.printf(" %2.2f",d);
									System.out.println();
								}
							}
							
							//truncate high to high queue
							int open_start = p - open_chr_width;
							// Drops queued positions that lie more than open_chr_width before p,
							// so the queue stays a sliding window ending at p.
							while(high2highpositions.size() > 0 && high2highpositions.peek() < open_start){
								high2highpositions.poll();
							}
						}
						// The position is queued after the closing check, so it starts the next
						// stretch instead of belonging to the one it closed.
						if(c1[p] >= minlevel && c2[p]>=minlevel){
							high2highpositions.add(p);
							firsthigh2high = high2highpositions.peek();
						}
						
					}
				}
			}
			
			
			return true;
		}
		/**
		 * Allocates once, with one row per reader, then zeroes every row before each region is
		 * loaded.
		 */
		void resetClevData() {
			int maxlength = region_width + open_chr_width;
			if(clev_data == null) clev_data = new int[readers.size()][maxlength];
			for( int i = 0 ; i < clev_data.length ; i++){
				for( int j = 0 ; j < maxlength ; j++){
					clev_data[i][j]= 0;
				}
			}
		}
		public DifferentialClevageTrendIterator(GenomeAnnotationHandler handler,BBFileReader bf1, BBFileReader bf2){
			readers.add(bf1);
			readers.add(bf2);
			 it = handler.getChromosomeLengths();
			 initNextChr();
		}
		
		public void initNext(){
		}
		
	}
	/**
	 * getNext copies the next valid window of both tracks into pat1 and pat2. Callers read these
	 * public arrays after it returns true.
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
		
		/**
		 * Sized region_width+w+1 to hold a region that starts w bases before its tile.
		 */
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
		 * Zeroes target and then writes each item at pos-base, so items must fall inside the
		 * array. Positions are also appended to chr_cleavages when that vector is given.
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
		 * target has end-start slots, and the region passed to addCleavages ends at end-1.
		 */
		public static int[] getCleavages(BBFileReader bb,String chr, int start, int end){
			int[] target = new int[end-start];
			addCleavages(bb,chr,target,new Pair<Integer,Integer>(start,end-1));
			return target;
		}
		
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
			// Both tracks append into the same vector, which is then sorted and has repeats
			// removed in the loop below.
			addCleavages(bb1, cur_chr, chr_clev1, current_region,chr_cleavages);
			addCleavages(bb2, cur_chr, chr_clev2, current_region,chr_cleavages);
			Collections.sort(chr_cleavages);
			Vector<Integer> uniq_clev = new Vector<Integer>();

			int base = current_region.getFirst();
			// The last start whose width-long window still fits inside the region.
			int max_pstart = current_region.getSecond()-width-1;

			pat_starts.clear();
			
			int last_pat_start = -1;
			int last = -1;
			for(int cp: chr_cleavages){
				if(cp == last) continue;
				uniq_clev.add(cp);
				last = cp;
				
				// Starting from last_pat_start keeps consecutive ranges from overlapping. With
				// width 10, cleavages at 500 and 505 test starts 491..508 and then 509..513, since
				// pend is exclusive.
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
			// Swaps in the de-duplicated positions.
			chr_cleavages = uniq_clev;
			System.out.printf("%s (%d-%d) got %d uniq clev positions pat starts: %d max pstart: %d last: %d\n",cur_chr,
					current_region.getFirst(),current_region.getSecond(),uniq_clev.size(),pat_starts.size(),max_pstart,
					(pat_starts.size() == 0 ? -1: pat_starts.get(pat_starts.size()-1)));
			
			return true;
		}
		/**
		 * Works like the trend iterator's version, but each region reaches back width bases
		 * instead of open_chr_width.
		 */
		boolean initNextChr(){
			if(!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			cur_chr = p.getFirst();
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
			chr_clev1 = new int[region_width+w+1];
			chr_clev2 = new int[region_width+w+1];
			
			it = handler.getChromosomeLengths();
			initNextChr();
		}
		/**
		 * Loads regions until one yields starts. It then copies width counts beginning at the
		 * start's offset from the region start.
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
		/**
		 * The readers are initialised here, before any chromosome is scanned.
		 */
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
			if(hasNext()){
				return chr_it.next();
			} else {
				return null;
			}
		}
		/**
		 * Scans the whole chromosome in 1,000,000-base blocks, counting per position how many
		 * tracks reach minlevel. Positions counted by at least minsupport tracks are supported.
		 * Returns true even when no pairs are found; hasNext then keeps loading chromosomes.
		 */
		boolean initNextChr(){
			
			if(!it.hasNext()) return false;
			Pair<String, Integer> p = it.next();
			String chr = p.getFirst();
			if(!chr.startsWith("chr")) chr = "chr" + chr;
			int maxl = p.getSecond();
			// The block buffer is reused for each block and zeroed before each one.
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
			// supported is ascending, so the inner walk back can stop at the first gap above
			// maxwidth. With supported 100, 104, 110, 140 and widths 6..30, the pairs are 104-110,
			// 100-110 and 110-140.
			for(int i=0;i<supported.size();i++){
				int endcut = supported.get(i);
				for(int j=i-1;j>=0;j--){
					int startcut = supported.get(j);
					if(endcut-startcut<minwidth) continue;
					if(endcut-startcut>maxwidth) break;
					// Each pair is also written as a tab-separated line when pw has been set.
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
		/**
		 * Removal does nothing.
		 */
		@Override
		public void remove() {
		}
	
	}
	
	static double[] toDouble(int[] v){
		return toDouble(v,0);
	}
	/**
	 * Adds extra to each value as it is converted.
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
	 * Computes log2(1+v) for v[start..end), so 3 maps to 2. A given rv is reused and needs at
	 * least end-start slots.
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
	 * Compares the same indices in both arrays. A length of zero gives 0/0, which is NaN.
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
	static double getRMSD(double[] v1,double[] v2){
		return getRMSD(v1,v2,0,v1.length);
	}
	/**
	 * Compares the log2(1+x) transforms over v1's length, so v2 must be at least as long.
	 */
	static double getRMSD(int[] v1,int[] v2){
		return getRMSD(doLog(v1), doLog(v2));
	}
	/**
	 * end is inclusive, so the array has end-start+1 slots and positions without items stay 0.
	 */
	static int[] getValues(BBFileReader b,String chr,int start,int end){
		int[] rv = new int[end-start+1];
		Iterator<WigItem> it = b.getBigWigIterator(chr, start, chr, end+1, true);
		while(it.hasNext()){
			WigItem wi = it.next();
			rv[(int)wi.getStartBase()-start] = (int)wi.getWigValue();
		}
		return rv;
		
	}

	/**
	 * Returns the first item starting in [pos, pos+1), or 0 when there is none.
	 */
	static int getSingleWigValue(BBFileReader b,String chr, int pos){
		Iterator<WigItem> it = b.getBigWigIterator(chr, pos, chr, pos+1, true);
		if(!it.hasNext()) return 0;
		WigItem wi = it.next();
		return (int) wi.getWigValue(); 
	}
	

	/**
	 * Turns string arrays of chromosome, start and end into pairs. A null array yields null, and a
	 * non-numeric start or end makes Integer.parseInt throw.
	 */
	static class RegionConverterIterator implements Iterator<Pair<String,Pair<Integer,Integer>>>{
		Iterator<String[]> it;
		RegionConverterIterator(Iterator<String[]> it){
			this.it = it;
		}
		@Override
		public Pair<String, Pair<Integer, Integer>> next() {
			String[] sp = it.next();
			if(sp==null) return null;
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);
			return new Pair<String,Pair<Integer,Integer>>(sp[0], new Pair<Integer,Integer>(start,end));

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
	
}
