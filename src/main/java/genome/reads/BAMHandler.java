/*
 * Reads alignments from indexed BAM files through htsjdk and turns them into read objects,
 * per-base coverage arrays, read-start (cleavage) counts, split-read support and counts of
 * distinct block layouts. Static helpers open a short-lived SAMClosingIterator per call, which
 * closes its own reader once exhausted. Instance methods share one SAMFileReader that reinit opens
 * or replaces, so iterators from a handler become stale after reinit. Further helpers rewrite
 * CIGAR match runs into =/X runs from reference and read FASTA files, and list probe mappings and
 * reference lengths.
 */
package genome.reads;

import fasta.SimpleFastaReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.BufferedRandomAccessFile;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionCoverageUpdater;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple4;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.seekablestream.SeekableBufferedStream;
import net.sf.samtools.seekablestream.SeekableFileStream;

public class BAMHandler {
	public static final String BAI_SUFFIX=".bai";
	
	Logger log=LogConfig.getLogger();
	/**
	 * Shared by every instance method; the constructor fills it through reinit, and each reinit
	 * closes it and swaps in a new reader.
	 */
	SAMFileReader sam_reader;
	static boolean mismatch_info_given = false;
	
	
	/**
	 * get a list of reads from a bamfile. the bamfile needs to be indexed. 
	 * @param bamfile
	 * @param chr
	 * @param r
	 * @return
	 */
	static Vector<SeqRead> getReads(File bamfile, String chr, Region1D r){
		/*
		 * find out name of bai file 
		 */
		return getReads(bamfile, new File(bamfile.getAbsolutePath()+".bai"), chr, r);
	
	}


	/**
	 * Expects the index at the BAM path plus ".bai"; unlike getBAI it does not fall back to
	 * replacing the extension.
	 */
	public static BAMHandler getIndexedHandler(File bamfile) {
		return new BAMHandler(bamfile, new File(bamfile.getAbsolutePath()+".bai"));
	}

	
	/**
	 * Copies all reads fully contained in the region into a vector through a temporary handler,
	 * then prints how many were fetched.
	 */
	static Vector<SeqRead> getReads(File bamfile, File indexfile, String chr, Region1D r){
		BAMHandler handler=new BAMHandler(bamfile, indexfile);
		
		
		Vector<SeqRead> v= new Vector<SeqRead>();
		/*
		 * fetch reads, store them in a vector
		 */
		Iterator<SeqRead> it=handler.getReads(chr,  r.getX1(), r.getX2());
		
		while (it.hasNext()){
			v.add(it.next());
		}
		System.out.printf("fetched %d reads from %s for %s %d-%d\n", v.size(), chr,  bamfile.getAbsolutePath(), r.getX1(), r.getX2());
		return v;
	}

	
	
	
	/**
	 * Counts read 5' ends per position of r: forward reads count their first mapped base, reverse
	 * reads the last base of their first mapped block. Reads without a mapping are skipped, and
	 * ends outside r are dropped.
	 */
	public static int[] getCleavage(Region1D r, Iterator<SeqRead> it){
		
		
		int [] c= new int[r.getX2()-r.getX1()+1];
		
		while (it.hasNext()){
			SeqRead sr=it.next();
			Vector<Region1D<Region1D>> v=sr.getMapping();
			if (v==null){
				continue;
			}
			/*
			 * we only consider the first region
			 */
			Region1D rr=v.get(0);
			/*
			 * find out start based on orientation
			 */
			int b = sr.reverse ? rr.getX2() : rr.getX1();
			/*
			 * update count
			 */
			if (r.getX1() <= b && b - r.getX1() < c.length) {
				// Example: r = 100-109 gives c of length 10; a reverse read whose first block is
				// 95-103 adds one to c[3].
				c[b - r.getX1()]++;
			}
		}
	
		return c;
	}
	
	

	/**
	 * get bai file name from bam  
	 * @param f
	 * @return
	 */
	public static File getBAI(File f){
		String path=f.getAbsolutePath();
		/*
		 *  first try BAI_SUFFIX
		 */
		File index=new File(path+BAI_SUFFIX);
		if (!index.exists()){
			// For "x.bam", "x.bam.bai" is tried first and "x.bai" is returned if it is missing; a
			// path without any dot returns the first candidate even if absent.
			int lp=path.lastIndexOf('.');
			if (lp < 0){
				return index;
			}
			String np=path.substring(0, lp)+BAI_SUFFIX;
			index=new File(np);
		}
		return index;
	}
	
	public static SAMRecordIterator getReads(File f){
		
		
		// Every call opens its own reader, so several of these iterators can be open at once; the
		// reader is released when hasNext first reports false or close is called.
		return new SAMClosingIterator(f);
	}
	public static SAMRecordIterator getReads(File f, String chr, int start, int end){
		
		
		
		// With containing false the query returns reads overlapping the region, not only reads
		// lying fully inside it.
		return new SAMClosingIterator(f, chr, start, end, false);
	}
	public static SAMRecordIterator getReads(File f, String chr, int start, int end, boolean containing){
		return new SAMClosingIterator(f, chr, start, end, containing);
	}

	
	
	static void updateCoverage(RegionCoverageUpdater rcu, AlignmentBlock ab){
		// The end passed is one past the block's last reference base, so a block starting at 100
		// with length 50 covers 100 up to 150 exclusive.
		rcu.update(ab.getReferenceStart(), ab.getReferenceStart()+ab.getLength());
	}
	
	
	
	/**
	 * get the number of split reads spanning  each one of the regions passed 
	 * @param f annotated bam file 
	 * @param chr chromosome 
	 * @param start start of tested region
	 * @param end end of tested region
	 * @param splits list of pairs of regions, wesich we test for connectivity 
	 * @return one number per pair of test regions, indicating the number of reads spanning the regions
	 */
	public static int[] getSplitSupports(File f, String chr, int start, int end, Pair<Integer,Integer>...splits){
		// Supporting mode: only spliced reads whose gap exactly matches one of the given pairs add
		// coverage.
		return getSplitSupports(f, chr, start, end, false, splits);
	}
	
	public static int[] getSplitContradicts(File f, String chr, int start, int end, Pair<Integer,Integer>...splits){
		// Contradicting mode: any block crossing a split coordinate adds coverage.
		return getSplitSupports(f, chr, start, end, true, splits);
	}
	
	static boolean doesBlockOverlap(AlignmentBlock ab, int pos){
		// True only when pos lies strictly after the block start and before its exclusive end; a
		// block at 100 with length 50 overlaps 101 to 149 but not 100 or 150.
		return (ab.getReferenceStart()<pos) && ab.getReferenceStart()+ab.getLength()>pos;
	}

	public static int[] getSplitSupports(File f, String chr, int start, int end, boolean contradict, Pair<Integer,Integer>...splits){
		/*
		 * collect all split regions into a hashmap 
		 */
		HashMap<Pair<Integer,Integer>, Pair<Integer,Integer>>lookups= new HashMap<Pair<Integer,Integer>, Pair<Integer,Integer>>();
		// Each pair maps to itself, so a gap computed from a read can be looked up by value.
		for (Pair p:splits){
			lookups.put(p, p);
		}
		

		// Coverage accumulates over start..end, and the compiled array is the result in both
		// modes.
		RegionCoverageUpdater rcu=new RegionCoverageUpdater(start, end);
		
		SAMRecordIterator sri=getReads(f, chr, start, end);

		String bi=null;
		
		
		
		
		Vector<AlignmentBlock> v=new Vector<AlignmentBlock>();
		
		Pair<Integer,Integer> q=new Pair<Integer, Integer>(0,0);

		

		
		while (sri.hasNext()){
			SAMRecord sr=sri.next();
			/*
			 * get mapped regions
			 */
			
			/*
			 * validity will change, based on wether we look for contradicting or for supporting reads
			 */
			List<AlignmentBlock> ablocks = sr.getAlignmentBlocks();

			/* user chose to look for contradicting reads */
			
			if (contradict){
				/*
				 * run throught blocks 
				 */
				for (AlignmentBlock ab:ablocks){
					// A block counts once even if it crosses several split coordinates, because
					// the scan stops at the first hit.
					boolean valid=false;
					for (Pair<Integer,Integer> p:splits){
						if (doesBlockOverlap(ab, p.getFirst()) || doesBlockOverlap(ab, p.getSecond())){
							valid=true;	
							break;
						}
					}
					if (valid){
						updateCoverage(rcu,ab);
					}
				}
			} else {
				/* 
				 * look for split reads
				 */
				/*
				 * run two pointers through read 
				 */
				if (ablocks.size() < 2) continue;
				
				v.addAll(ablocks);
								
				
				for(int i=0;i<ablocks.size()-1;i++){
					/*	
					 * get blocks to compare 
					 */
					
					q.setFirst(ablocks.get(i).getReferenceStart()+ablocks.get(i).getLength());
					// The key spans from the first reference base after block i to the base just
					// before block i+1. Example: block at 100 of length 50, next block at 300,
					// gives the pair (150, 299). The same q object is refilled for every lookup.
					q.setSecond(ablocks.get(i+1).getReferenceStart()-1);
					
					boolean DEBUG=false;
					
					Pair<Integer,Integer> hit=lookups.get(q);
					
					// When the gap matches a requested split, both flanking blocks add to
					// coverage, not the gap itself.
					if (hit!=null){
						updateCoverage(rcu, ablocks.get(i));
						updateCoverage(rcu, ablocks.get(i+1));
					}
					
						
					
				}
				
			}
			
			
			
			
			
			
		}
		return rcu.compile();
	}
	
	
	
	
	/**
	 * create regionvector from alignmentblocks 
	 * @param l
	 * @return
	 */
	static RegionVector aliblocks2Regvec(List<AlignmentBlock>l){
		RegionVector rv=new RegionVector();
		for (AlignmentBlock ab: l){
			// Each block becomes a region with an exclusive end, so reads with identical splicing
			// produce equal vectors.
			rv.addRegion(new Region1D(ab.getReferenceStart(), (ab.getReferenceStart()+ab.getLength()),null));
		}
		
		
		return rv;
	}
	
	/**
	 * get a map of read-coverage 
	 * @param f
	 * @param chr
	 * @param start
	 * @param end
	 * @param verbose produces more output 
	 * @return
	 */
	public static RegionCoverage getCoveredRegions(File f, String chr, int start, int end, int maxoutpart, boolean verbose){
		/*
		 * create coverage structure, we are indexed by number of regions 
		 */
		RegionCoverage rc=new RegionCoverage(f, chr, start, end);
		
		// Only used in verbose mode, to print how each read's block vector compares with the
		// previous read's.
		RegionVector last=null;
		SAMRecordIterator sri=getReads(f, chr, start, end);
		while (sri.hasNext()){
			SAMRecord sr=sri.next();
			if (verbose){
				RegionVector next=aliblocks2Regvec(sr.getAlignmentBlocks());
				System.out.println("next read: "+next);
				if (last!=null){
					System.out.printf("\t\trmap size: "+rc.regionmap.size());
					System.out.println("\t\tcompareto : "+last+" : "+next.compareTo(last));
				}
				last=next;
			}
			
			// Reads reaching more than maxoutpart bases beyond either end are dropped. Example:
			// start 1000 and maxoutpart 50 rejects a read starting at 940.
			int s=sr.getAlignmentStart();
			int e=sr.getAlignmentEnd();
			
			// check whether read should be included 
			if (s<start-maxoutpart || e>end+maxoutpart){
				continue;
			} 
			/*
			 * add blocks to structure 
			 */
			rc.add(aliblocks2Regvec(sr.getAlignmentBlocks()));
			// nreads counts reads added to the map, so excluded reads are not counted.
			rc.nreads++;
		}
		// Closing here releases the reader even when the loop stops before the iterator reports
		// exhaustion.
		sri.close();
		return rc;
	}
	/**
	 * directly create coverage information from bamfile
	 * @param f
	 * @param chr
	 * @param start
	 * @param end
	 * @return
	 */
	public static int[] getCoverage(File f, String chr, int start, int end){
		return getCoverage(f, chr, start, end , false, false);
	}
	
	
	
	static int[]  reverse_array(int[] a){
		// Reverses in place and returns the same array, swapping from both ends toward the middle.
		for(int i=0,j=a.length-1;i<j;i++,j--){
			int swap=a[i];
			a[i]=a[j];
			a[j]=swap;
		}
		return a;
	}
	
	
	/**
	 * directly create coverage information from bamfile
	 * @param f
	 * @param chr
	 * @param start
	 * @param end
	 * @param only_splits count only coverage from spliced reads
	 * @param reverse revert the coverage vector 
	 * @return
	 */
	public static int[] getCoverage(File f, String chr, int start, int end, boolean only_splits, boolean reverse){
		RegionCoverageUpdater rcu=new RegionCoverageUpdater(start, end);
		
		Logger log=LogConfig.getLogger();
		Region1D r=new Region1D(start, end, null);
		SAMRecordIterator sri=getReads(f, chr, start, end);

		String bi=null;
		LinkedList l=new LinkedList();

		while (sri.hasNext()){
			SAMRecord sr=sri.next();
			
			List<AlignmentBlock> ablocks = sr.getAlignmentBlocks();
			
			if (only_splits){
				// With only_splits, reads with a single alignment block contribute nothing.
				if (ablocks.size()<2){
					/*
					 * ignore
					 */
					continue;
				}
			};
			
			
			for (AlignmentBlock ab:ablocks){
				updateCoverage(rcu,ab);
			}
		}
		sri.close();
		int[] rv=rcu.compile();
		// Coverage is indexed from start, so the reversed array begins at end.
		return reverse ? reverse_array(rv) : rv;
		
	}
	
	
	
	
	
	
	public static int[] getCleavage(File f, String chr, int start, int end){
		Region1D r=new Region1D(start, end, null);
		// Loads contained reads into memory first, then counts read ends over the same region.
		return getCleavage(r, getReads(f, chr, r).iterator());

	}
	
	
	public static int[] getCoverage(Region1D r, Iterator<SeqRead> it){
		int B = r.getX1();
		int E = r.getX2();
		
		// Difference array: +1 at each block start and -1 at its exclusive end; the prefix sum
		// below turns it into coverage.
		int[] c=new int[E-B+1];
		boolean quick=true;
	
	
		while (it.hasNext()){
			SeqRead sr=it.next();
			Vector<Region1D<Region1D>> v=sr.getMapping();
			if (v==null){
				continue;
			}
			
			
			for (Region1D rr: v){
				// Example: B = 100 and a block 105-110 gives c[5]++ and c[10]--, so after summing
				// positions 105 to 109 have coverage 1. An end at or beyond E gets no decrement.
				c[rr.getX1()-B]++;
				if (rr.getX2()<E){
					c[rr.getX2()-B]--;
				}
			}
		}
		int last=0;
		// Running sum turning the start and end marks into per-position depth.
		for (int i=0;i<c.length;i++){
			c[i]+=last;
			last=c[i];
		}
		return c;
	}

	private static SeqRead sam2read(SAMRecord record) {
		SeqRead seqRead = new SeqRead(record.getReadName(), record.getReferenceName(), record.getAlignmentStart(),
				record.getReadNegativeStrandFlag(), record.getCigarString());
		// NM is optional: without it the count stays at SeqRead's default
		Integer nm = record.getIntegerAttribute("NM");
		if (nm != null) seqRead.num_mismatches = nm;
		return seqRead;
	}


	public static HashMap<String,Integer> getReferenceMap(SAMFileReader sf){
		// Maps each reference name to its length, taken from the header's sequence dictionary.
		List<SAMSequenceRecord>l=sf.getFileHeader().getSequenceDictionary().getSequences();
		
		HashMap<String,Integer> rv= new HashMap<String, Integer>();
		for (SAMSequenceRecord sr:l){
			rv.put(sr.getSequenceName(), sr.getSequenceLength());
		}
		return rv;
		
	}

	public static HashMap<String,Integer> getReferenceMap(File bamfile){
		SAMFileReader sf=new SAMFileReader(bamfile, new File(bamfile.getAbsolutePath()+".bai"));
		HashMap<String,Integer> rv=getReferenceMap(sf);
		sf.close();
		return rv;
	}


	public static boolean gotChr(File bamfile, String chr) {
		SAMFileReader sf=new SAMFileReader(bamfile, new File(bamfile.getAbsolutePath()+".bai"));
		// htsjdk returns -1 for a name absent from the header, hence the test against zero.
		int index=sf.getFileHeader().getSequenceIndex(chr);
		System.out.printf("index of "+chr+" : "+index);
		sf.close();
		return index >= 0;
	}


	File BAMfile;
	File indexfile;
	
	/*
	 * number of aligned reads
	 */
	int num_aligned = -1;
	
	
	/*
	 * SAM reference map
	 */
	HashMap<String,Integer> refMap = null;
	
	
	public File 				getBAMFile(){
		return BAMfile;
	}
	
	public int getNumberOfAlignedReads(){
		// -1 marks the count as not yet computed; the first call sums aligned-record counts from
		// the index metadata of each reference and caches the total.
		return num_aligned >= 0 ? num_aligned :
			(num_aligned = NumUtils.sum(sam_reader.getFileHeader().getSequenceDictionary().getSequences(), _sr -> sam_reader.getIndex().getMetaData(_sr.getSequenceIndex()).getAlignedRecordCount()));
	}
	
	public HashMap<String,Integer> getReferenceMap() {
		// Built on first use from the current reader and kept afterwards.
		return refMap != null ? refMap : (refMap = getReferenceMap(sam_reader));
	}
	
	 /**
	  * reopens this handler's reader; iterators obtained before belong to the closed one.
	  */
	 public void reinit() {
        try {
        	if (sam_reader != null){
        		sam_reader.close();
        	}
			
			// Opens the BAM through a buffered seekable stream with the given index; SILENT
			// validation keeps malformed records from aborting iteration.
			sam_reader=new SAMFileReader(new SeekableBufferedStream(new SeekableFileStream(BAMfile)), indexfile, true);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);	        
        } catch (FileNotFoundException e) {
        	// The missing file is rethrown as an unchecked exception carrying the original cause.
        	String err="error: bamfile:"+BAMfile.getAbsolutePath() +" or indexfile ("+BAMfile.getAbsolutePath()+") not found: "+e.getMessage();
			log.warn(err+"\n"+ExceptionManager.getString(e));
			throw new RuntimeException(err, e);
		}
	}


	public SAMRecordIterator iterator() {
		return sam_reader.iterator();
	}

	public BAMHandler(File BAMfile, File indexfile) {
		super();
		this.BAMfile=BAMfile;
		this.indexfile=indexfile;
		// Opening the reader here means every instance method can use sam_reader straight after
		// construction.
		reinit();
	}

	public ReadIterator getReads(ReadFilter...filters){
		// A null chromosome makes the query iterate the whole file.
		return getReads(null, null, null, filters);
	}
	
	
	/**
	 * get a coverage array for the given bamfile
	 * @param chr
	 * @param from
	 * @param to
	 * @param reverse
	 * @param filters
	 * @return
	 */
	public int[] getCoverage(String chr, Integer from, Integer to, boolean reverse, ReadFilter...filters){
		// Reopens the reader first, which invalidates iterators obtained earlier from this
		// handler.
		reinit();
		final int rv[]=new int[to-from+1];
		Iterator<SeqRead> it=getReads(chr, from, to, filters);
		
		while(it.hasNext()){
			SeqRead sr=it.next();
			Vector<Region1D<Region1D>> v=sr.getMapping();
			if (v==null){
				continue;
			}
			for(Region1D r: v){
				// Blocks ending before from or starting at or after to are skipped.
				if (r.getX2()<from||r.getX1()>=to){
					continue;
				}
				// Starts before from are clamped to index 0. Example: from 100, to 109 and block
				// 95-103 gives rv[0]++ and rv[3]--.
				rv[Math.max(r.getX1()-from,0)]++;
				if (r.getX2()-from<rv.length){
					rv[r.getX2()-from]--;
				}
			}
		}
		// add sum
		int sum=0;
		for(int i=0;i<rv.length;i++){
			rv[i]+=sum;
			sum=rv[i];
		}
		// reverse coverage
		if (reverse) {
			int rcov[]=new int[rv.length];
			// Copies into a new array rather than reversing in place, so rv stays unchanged.
			for(int i=0,k=rv.length-1;k>=0;k--,i++){
				rcov[k]=rv[i];
			}
			return rcov;
		} else {
			return rv;
		}
	}
	
	
	
	public ReadIterator getReads(String chr, Integer from, Integer to, ReadFilter...filters ){
		
		
		if (chr==null){
			// Without a chromosome all records are iterated, unindexed, and from and to are
			// ignored.
			return new ReadIterator(sam_reader.iterator(), filters);
		}
		
		int ni=0;
		
		System.out.println("query: "+chr+" from: "+from+" to: "+to);
		
		SAMRecordIterator recordIterator = null;
		
		try{
			// A null bound becomes 0, which the query treats as open on that side. This first
			// query wraps lookup failures with the region and file paths.
			recordIterator=sam_reader.query(chr, from==null?0:from, to==null?0:to, true);
		} catch (Exception e){
			throw new RuntimeException(
					String.format(
						"got exception: %s while reading region: %s %s-%s from %s (index: %s) ",
						e.getMessage(),
						chr, 
						""+from,
						""+to,
						BAMfile.getAbsolutePath(),
						indexfile.getAbsolutePath()
					)
					,e);
		}
		// htsjdk allows only one open iterator per reader, so each iterator here is closed before
		// the next one is opened.
		recordIterator.close();
		
			
		ni=0;
		log.debug("got record iterator for: "+chr+" "+from+"-"+to);
		// Logs the first ten records of the file, then the first ten overlapping the region,
		// purely as debug output.
		SAMRecordIterator it2= sam_reader.iterator();
		log.debug("first 10 records");
		
		while(it2.hasNext() && ni < 10 ){
			ni++;
			SeqRead sr=sam2read(it2.next());
			log.debug(String.format("record: %d %s %d %s" , ni, sr.ref_id, sr.start,sr.cigar));			
		}

		ni=0;
		it2.close();
		

		recordIterator = sam_reader.query(chr, from==null?0:from, to==null?0:to, false);
		log.debug("selected first 10 records");
		while(recordIterator.hasNext() && ni < 10 ){
			ni++;
			SeqRead sr=sam2read(recordIterator.next());
			log.debug(String.format("record: %d %s %d %s" , ni, sr.ref_id, sr.start,sr.cigar));			
		}
		recordIterator.close();
		
		
		// The returned iterator holds only reads fully contained in the region.
		recordIterator=sam_reader.query(chr, from==null?0:from, to==null?0:to, true);
		
		return new ReadIterator(recordIterator, filters);
	}
	
	/**
	 * Look-ahead iterator: the next passing read is fetched in advance, so hasNext just checks
	 * whether one is buffered.
	 */
	public class ReadIterator implements Iterator<SeqRead>{
		/**
		 * A set, so the same filter passed twice is applied once, in no defined order.
		 */
		HashSet<ReadFilter>filters=new HashSet<ReadFilter>();
		
		
		String chr=null;
		Integer startpos=null;
		Integer endpos=null;
		

		SeqRead nextEntry=null;
		
		/**
		 * Skips records until one passes every filter; with no filters every record passes.
		 */
		void checkNext(){
			nextEntry=null;
			while (nextEntry==null  && record_iterator.hasNext()){
				SeqRead sr=sam2read(record_iterator.next());
				boolean passed=true;
				for (ReadFilter rf:filters){
					// Filters are combined with AND, and checking stops at the first rejection.
					if (!(passed=rf.matches(sr))){
						break;
					}
				}
				if (passed){
					nextEntry=sr;
					break;
				}
			}
			if (nextEntry == null){
				// Closes the underlying iterator as soon as no passing read remains, which frees
				// the shared reader for the next query.
				record_iterator.close();
			}
		}
		SAMRecordIterator record_iterator;
		Object src;
		
		public ReadIterator(SAMRecordIterator it, ReadFilter...filters){
			this.record_iterator=it;
			if (this.record_iterator==null){
				throw new RuntimeException("read iterator invoked with null samrecord iterator!");
			}
			if (filters!=null){
				for (ReadFilter rf:filters){
					this.filters.add(rf);
				}
			}
			// Fetching ahead in the constructor makes hasNext correct before the first next call.
			checkNext();
			
		}

		@Override
		public boolean hasNext() {
			return nextEntry!=null;
		}

		@Override
		public SeqRead next() {
			if (nextEntry==null){
				// When exhausted this returns null instead of throwing.
				return null;
			}
			SeqRead rv=nextEntry;
			checkNext();
			return rv;
		}

		@Override
		public void remove() {
			throw new RuntimeException("cannot remove reads from bamfile...");
		}
		
	}
	
	

	/*
	 * interface used for filtering reads 
	 */
	public interface ReadFilter{
		/**
		 * Returns true to keep the read.
		 */
		public boolean matches(SeqRead s);
	}
	
	
	
	

	
	
	
	
	
	/**
	 * data holder for getCoveredRegions
	 */
	public static class RegionCoverage{
		
		
		public String chr;
		public int start;
		public int end;
		public File f;
		public int nreads=0;
		
		
		
		public RegionCoverage(File f, String chr, int start, int end) {
			super();
			this.chr = chr;
			this.start = start;
			this.end = end;
			this.f=f;
		}

		/**
		 * Keyed by block layout, so reads with identical blocks share one entry and the value
		 * counts them; equality comes from RegionVector's ordering.
		 */
		public TreeMap<RegionVector, Integer>regionmap=new TreeMap<RegionVector, Integer>();

		void add(RegionVector regvec){
			Integer old=regionmap.get(regvec);
			// A layout seen for the first time starts at 1.
			regionmap.put(regvec, 1+(old==null ? 0 : old));
		}
		
		@Override
		public String toString() {
			return String.format("%s %d-%d : %d reads, %d regions", chr, start, end, nreads, regionmap.size());
		}
	}

	/**
	 * helper class for collecting split support 
	 * for each relevant position, keep track of how many reads of certain minimum anchor sizes supported the split 
	 */
	public static class SplitInfo extends Region1D{
		/**
		 * Minimum anchor lengths, ascending; compile relies on that order.
		 */
		static int[] thresholds={1,5,10,20,30};
		
		public String chr;
		public int start;
		public int end;
		public int read_support=0;

		/**
		 * Before compile, each slot counts reads whose highest passed threshold is that one;
		 * afterwards it counts reads passing at least that threshold.
		 */
		public int[] supports= new int[thresholds.length];
		public int reads_within_split_regions;
		public int read_condradicts_start;
		public int read_condradicts_end;

		
		public SplitInfo(String chr, int start, int end) {
			super(start,end,null);
			// The region's attached object is the SplitInfo itself.
			setObject(this);
			this.chr = chr;
			this.start = start;
			this.end = end;
			
		}
		/**
		 * add to supports depending on alignment blocks  
		 * @param pre
		 * @param post
		 * 
		 */
		void update(AlignmentBlock pre, AlignmentBlock post){
			// Increments the highest threshold that both anchors reach; compile() accumulates the
			// lower ones. Example: anchors of 12 and 7 bases increment threshold 5.
			for (int i=thresholds.length-1;i>=0;i--){
				if (pre.getLength()>=thresholds[i]&&post.getLength()>=thresholds[i]){
					supports[i]++;
					break;
				}			
			}
		}
		
		boolean compiled=false;
		
		/**
		 * Suffix sum, guarded so that repeated calls do not add twice. Example: [0,2,1,0,0]
		 * becomes [3,3,1,0,0], giving read_support 3.
		 */
		public void compile(){
			if (compiled){
				return;
			}
		
			read_support=0;
			// TODO: check sanity of this 
			for (int i=thresholds.length-2;i>=0;i--){
				supports[i]+=supports[i+1];
				
			}
			read_support=supports[0];
			
			compiled=true;
			
		}
		
		
		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<thresholds.length;i++){
				if (i>0){
					sb.append(',');
				}
				sb.append(String.format("ov>=%d: %d reads", thresholds[i], supports[i]));
				
			}
			return String.format("chr: %s (%d,%d) support: %d %s" , chr, start, end, read_support, sb.toString());
			
		}
		
		
		
	}

	
	
	enum TASK {
		/**
		 * Maps command-line task names to constants.
		 */
		CONVERT("convert");

		String name;
		TASK(String name){
			this.name=name;
		}
		public static HashSet<String> getTasks(){
			HashSet<String> rv=new HashSet<String>();
			for (TASK t:values()){
				rv.add(t.name);
			}
			return rv;
		}
		
		public static TASK getTask(String s){
			// Null, empty and unknown names all give null.
			if (s==null || s.length()==0)return null;
			for (TASK t:values()){
				if (t.name.equals(s)){
					return t;
				}
			}
			return null;
		}
		
	};
	

	
	
	
	public boolean gotMismatchInfo(){
		return mismatch_info_given;
	}
	
	
	
	
	/*
	 * given a stream of chr numbers and the corresponding read fasta file, 
	 * computes and writes the sam record to a bam file with the given name 
	 * where the cigar string is extended by =/X for matches/mismatches.
	 * it is assumed that the bam header is the same as this handler's sam_reader
	 */
	public void writeMismatchInfoBam(Iterator<String> chr_iterator, File read_file, File out_bamfile) {
		try 
		{
			// The writer uses this handler's header and is told records arrive already in that
			// order, so reference files should follow the header's reference order.
			SAMFileWriter bamWriter = new SAMFileWriterFactory().makeBAMWriter(sam_reader.getFileHeader(), true, out_bamfile);
			// Keys are the FASTA header text after '>', values are offsets of the line that
			// follows.
			HashMap<String, Long> read_id2seq = hashReadPointers(read_file);
			BufferedRandomAccessFile read_seq_reader = new BufferedRandomAccessFile(read_file, "r", 8192);
			StringBuffer readSequence = new StringBuffer();
			HashMap<String, String> readid2sequence = new HashMap<String, String> ();
			// Sorted by file offset, so sequences are read in ascending position in the read file.
			TreeMap<Long, String> pointersToReadIds = new TreeMap<Long, String> ();
			
			while(chr_iterator.hasNext())
			{
				String chrFilePath = chr_iterator.next();
				SimpleFastaReader fastaReader = new SimpleFastaReader(new File(chrFilePath));
				while(fastaReader.hasNext())
				{
					Pair<String, String> chrPair = fastaReader.next();
					// The FASTA header (without its '>') is the reference name. Start and end of 0
					// query the whole reference.
					SAMRecordIterator recordIterator = sam_reader.query(chrPair.getFirst(), 0, 0, true);
								
					// The maps are rebuilt for each reference, so only that reference's reads are
					// held in memory.
					pointersToReadIds.clear();
					while(recordIterator.hasNext()){
						SAMRecord samRecord = recordIterator.next();
						// Every aligned read must appear in the read file, or the whole conversion
						// fails.
						if(!read_id2seq.containsKey(samRecord.getReadName()))
							throw new RuntimeException("sam/bam file contains read, which could not be found in sequence file: " + samRecord.getReadName());
						readid2sequence.put(samRecord.getReadName(), null);
						pointersToReadIds.put(read_id2seq.get(samRecord.getReadName()), samRecord.getReadName());
					}
					recordIterator.close();
					
					readid2sequence.clear();
					// Seeks to each stored offset and takes that single line as the read sequence.
					for(Long pointer : pointersToReadIds.keySet())
					{
						read_seq_reader.seek(pointer);
						readid2sequence.put(pointersToReadIds.get(pointer), read_seq_reader.getNextLine());
					}
					// Second query over the same reference, now rewriting and writing each record.
					recordIterator = sam_reader.query(chrPair.getFirst(), 0, 0, true);
					
					while(recordIterator.hasNext()){
						SAMRecord samRecord = recordIterator.next();
						// Skips reads without a stored sequence.
						if(readid2sequence.get(samRecord.getReadName()) == null)
							continue;
						readSequence.setLength(0);
						readSequence.append(readid2sequence.get(samRecord.getReadName()).toUpperCase());
						modifyCigar(samRecord, chrPair.getSecond(), readSequence);
						bamWriter.addAlignment(samRecord);
					}
					recordIterator.close();
				}
			}
			bamWriter.close();
			read_seq_reader.close();
		}
		catch(Exception e){
			throw new RuntimeException("something went wrong while adding mismatch information.");
		}
	}

	
	
	/*
	 * returns a hashmap pointing each read sequence id to a file pointer of the location of the sequence
	 * in the read_file and assumes a fasta format with one-line reads
	 */
	private static HashMap<String, Long> hashReadPointers(File read_file)
	{
		try
		{
			HashMap<String, Long> id2pointer = new HashMap<String, Long>(); 
			BufferedRandomAccessFile br = new BufferedRandomAccessFile(read_file, "r", 8192);
			String currentLine;
			while((currentLine = br.getNextLine()) != null)
			{
				if(currentLine.charAt(0) == '>')
				{
					long filePointer = br.getFilePointer();		// file pointer of a fasta sequence line
					// The pointer after reading a header line is the start of the next line, the
					// sequence, so reads must sit on one line each.
					id2pointer.put(currentLine.substring(1), filePointer);
				}
			}
			br.close();
			return id2pointer;
		}
		catch(Exception e)
		{
			throw new RuntimeException("something went wrong at file pointer hashing of read sequences");
		}
	}

	
	private static void modifyCigar(SAMRecord samRecord, String chrSequence, StringBuffer readSequence)
	{
		Cigar cigar = samRecord.getCigar();
		Cigar modifiedCigar = new Cigar();
		// SAM alignment starts are 1-based; subtracting one indexes the 0-based reference string.
		int currentGenomePosition = samRecord.getAlignmentStart()-1;
		int currentReadPosition = 0;
		if (samRecord.getReadNegativeStrandFlag())
		{
			// Reverse-strand reads are turned into reference orientation so they can be compared
			// base by base.
			buildReverseComplement(readSequence);
		}
		
		for(int i=0; i<cigar.numCigarElements(); i++){
			CigarElement currentElement = cigar.getCigarElement(i);
			CigarOperator currentOperator = currentElement.getOperator();
			if(currentOperator.name().equals("M"))
			{
				int currentMatchCount = 0;
				int currentMismatchCount = 0;
				for(int j=0; j<currentElement.getLength(); j++)
				{
					// Runs of equal and unequal bases become = and X elements. Example: read ACGTA
					// against reference ACCTA under 5M gives 2=, 1X, 2=.
					if(chrSequence.charAt(currentGenomePosition + j) == readSequence.charAt(currentReadPosition + j))
					{
						if(currentMismatchCount != 0)
						{
							modifiedCigar.add(new CigarElement(currentMismatchCount, CigarOperator.X));
							currentMismatchCount = 0;
						}
						currentMatchCount ++;
					}
					else
					{
						if(currentMatchCount != 0)
						{
							modifiedCigar.add(new CigarElement(currentMatchCount, CigarOperator.EQ));
							currentMatchCount = 0;
						}
						currentMismatchCount ++;
					}
				}
				// Flushes the run still open when the M element ends.
				if (currentMismatchCount != 0)
					modifiedCigar.add(new CigarElement(currentMismatchCount, CigarOperator.X));		// add last cigar element
				else if (currentMatchCount != 0)
					modifiedCigar.add(new CigarElement(currentMatchCount, CigarOperator.EQ));		// add last cigar element
			}
			else
				modifiedCigar.add(currentElement);
				
			// 'M' advances both positions; 'I' and 'S' advance only the read position, while
			// 'D' and 'N' advance only the genome position.
			if(currentOperator.name().equals("M")
					|| currentOperator.name().equals("X") || currentOperator.name().equals("="))
			{
				currentGenomePosition += currentElement.getLength();
				currentReadPosition += currentElement.getLength();
			}
			if (currentOperator.name().equals("I") || currentOperator.name().equals("S"))
				currentReadPosition += currentElement.getLength();
			if (currentOperator.name().equals("N") || currentOperator.name().equals("D"))
				currentGenomePosition += currentElement.getLength();
		}
		samRecord.setCigar(modifiedCigar);
	}
	
	
	
	private static void buildReverseComplement(StringBuffer sequence)
	{
		// Reverses first, then complements each base; other characters such as N keep their place.
		// Lowercase bases come out uppercase.
		sequence.reverse();
		for(int i=0; i<sequence.length(); i++)
		{
			if(sequence.charAt(i) == 'A' || sequence.charAt(i) == 'a')
				sequence.setCharAt(i, 'T');
			else if(sequence.charAt(i) == 'T' || sequence.charAt(i) == 't')
				sequence.setCharAt(i, 'A');
			else if(sequence.charAt(i) == 'G' || sequence.charAt(i)== 'g')
				sequence.setCharAt(i, 'C');
			else if(sequence.charAt(i) == 'C' || sequence.charAt(i)== 'c')
				sequence.setCharAt(i, 'G');
		}
	}


	
	
	public static HashMap<String, Tuple4<String, String, Boolean,Region1D>> getProbeMapping(File bamfile){
		// Opened without an index because the whole file is read in order.
		SAMFileReader sam_reader=new SAMFileReader(bamfile);
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);		
		
		SAMRecordIterator it=sam_reader.iterator();
		HashMap<String,Tuple4<String, String, Boolean,Region1D>>rv=new HashMap<String, Tuple4<String, String, Boolean,Region1D>>();
		
		HashSet<String> unmapped=new HashSet<String>();
		HashSet<String> multimapped=new HashSet<String>();
		HashSet<String> multiblock=new HashSet<String>();
		HashSet<String> all=new HashSet<String>();
		while (it.hasNext()){

			SAMRecord sr=it.next();
			
			String id=sr.getReadName();
			
			all.add(id);
			
			// Unmapped, secondary and multi-block records are only counted. A primary single-block
			// mapping is stored with its strand as true for forward and an end one past the
			// alignment end.
			if (sr.getReadUnmappedFlag()){
				unmapped.add(id);
			} else {
				if(sr.getNotPrimaryAlignmentFlag()){
					multimapped.add(id);
				} else if (sr.getAlignmentBlocks().size()>1){
					multiblock.add(id);
				} else 
				rv.put(id,Tuple4.create(
						id, sr.getReferenceName(), 
						!sr.getReadNegativeStrandFlag(),
						new Region1D(sr.getAlignmentStart(), sr.getAlignmentEnd()+1))
				);
			}
		}
		sam_reader.close();
		System.out.printf("%d probes, %d unmapped, %d multimapped, %d multiblock\n", all.size(), unmapped.size(), multimapped.size(), multiblock.size());
		return rv;
	}

	
	
	
	public static int getNumMappedReads(File bamfile) {
		SAMFileReader sf=new SAMFileReader(bamfile, new File(bamfile.getAbsolutePath()+".bai"));
		// Sums per-reference aligned counts from the index, so bamfile plus ".bai" must exist.
		return NumUtils.sum(sf.getFileHeader().getSequenceDictionary().getSequences(), _s -> sf.getIndex().getMetaData(_s.getSequenceIndex()).getAlignedRecordCount());
	}

	public static void main(String[] args) {
		SimpleOptionParser cmdline=new SimpleOptionParser("bam");
		cmdline.setFile("bam");
		if (!OptionParser.parseParams(args, true, false, true, cmdline)){
			return;
		}
		
		// Prints the mapped-read total in millions, then each reference with its length.
		System.out.printf("got %2.2f Mio mapped reads\n", getNumMappedReads(cmdline.getFile("bam"))/1e6);
		
		ObjectGetter.apply(getReferenceMap(cmdline.getFile("bam")).entrySet(), _s-> System.out.printf("%s\t%d\n", _s.getKey(),_s.getValue()));
		
	}


	
	private static Pair blockToPair(AlignmentBlock ab) {
		// Block as a start and exclusive end pair.
		return Pair.create(ab.getReferenceStart(), ab.getReferenceStart()+ab.getLength());
	}

	

	
	
	
	
	/**
	 * a closing iterator, closes SAMFilereader when iterator is exhausted 
	 */
	public static class SAMClosingIterator implements SAMRecordIterator{

		/**
		 * The iterator owns this reader; close releases both, and the flag makes repeated closes
		 * do nothing.
		 */
		SAMFileReader sfr;
		SAMRecordIterator it;
		boolean closed=false;
		SAMClosingIterator(File f){
			// Uses getBAI, so "x.bai" is accepted as well as "x.bam.bai".
			sfr=new SAMFileReader(f, getBAI(f));
			sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);		
			it=sfr.iterator();
			
		}
		SAMClosingIterator(File f, String chr, int start, int end){
			this(f, chr, start, end, false);
		};

		SAMClosingIterator(File f, String chr, int start, int end, boolean containing){
			sfr=new SAMFileReader(f, getBAI(f));
			sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);		
			// containing true restricts the query to reads lying wholly inside start..end.
			it=sfr.query(chr, start, end, containing);
		}
		
		
		SAMClosingIterator(SAMFileReader sfr, SAMRecordIterator it) {
			super();
			this.sfr = sfr;
			this.it = it;
		}

		@Override
		public boolean hasNext() {
			if (closed){
				return false;
			}
			boolean rv=it.hasNext();
			// Exhaustion triggers close, so a plain hasNext loop releases the file without an
			// explicit close.
			if (!rv){
				close();
			}
			return rv;
		}

		@Override
		public SAMRecordIterator assertSorted(SAMFileHeader.SortOrder so) {
			return it.assertSorted(so);
		}

		@Override
		public SAMRecord next() {
			return it.next();
		}

		@Override
		public void remove() {
			it.remove();
		}

		@Override
		public void close() {
			if (!closed){
				it.close();
				sfr.close();
				closed=true;
			}
		
		}
		
	}


	
	
}
