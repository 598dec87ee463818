/*
 * Gathers paired-end alignment statistics from an indexed BAM file, all inside the constructor.
 * Records are filtered by mapping, duplicate, primary and pairing flags. Primary mates on the same
 * reference are matched by read name through an open map, and each matched pair adds its span
 * length to a histogram. Every million records and at the end, open reads whose mate lies behind
 * the current position are dropped as missing, and the counters plus the ten densest span windows
 * are printed. getMate looks up a single mate, and getDiff computes span lengths, optionally
 * corrected by offsets carried in the read name.
 */
package genome.reads;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.seekablestream.SeekableBufferedStream;
import net.sf.samtools.seekablestream.SeekableFileStream;

public class PairedEndStatistics {
	
	
	/**
	 * getDiff reads the four digit groups as L1, S1, L2 and S2; each dot matches any single
	 * character.
	 */
	static Pattern patchedP=Pattern.compile("L1.(\\d+).S1.(\\d+).L2.(\\d+).S2.(\\d+)");
	
	int getDiff(SAMRecord sr,SAMRecord matesr,boolean patched) {
		int firstbase=matesr.getAlignmentStart();
		// Extends the alignment end as if the read had the full read_length bases: with
		// read_length 100, a 95-base read ending at 1200 gives lastbase 1205, and a mate starting
		// at 1000 gives 205.
		int lastbase=sr.getAlignmentEnd() + read_length - sr.getReadLength();
		if(!patched) return lastbase - firstbase;
		Matcher m = patchedP.matcher(sr.getReadName());
		if(!m.find()) throw new IllegalStateException("read name does not contain patch offsets: "+sr.getReadName());
		int l1=Integer.parseInt(m.group(1));
		int s1=Integer.parseInt(m.group(2));
		int l2=Integer.parseInt(m.group(3));
		int s2=Integer.parseInt(m.group(4));
		//make same calculation for diff_length assuming read sequence got started and stopped at offsets
		firstbase=matesr.getAlignmentStart()-s1;
		int e2=sr.getReadLength()+s2;
		lastbase=sr.getAlignmentEnd()+l2-e2;
		return lastbase - firstbase;
	}
	
	
	
	String getReadPairInfo(SAMRecord sr,SAMRecord matesr,boolean patched) {
		int firstbase=matesr.getAlignmentStart();
		int lastbase=sr.getAlignmentEnd() + read_length - sr.getReadLength();
		int diff = getDiff(sr, matesr, patched);
		List<AlignmentBlock> l1=sr.getAlignmentBlocks();
		List<AlignmentBlock> l2=matesr.getAlignmentBlocks();
		return String.format("D:%d %s %d-%d (%c l:%d b:%d)  vs %d/%d-%d(%c l:%d b:%d) %s:%s\ncigar1: %s\ncigar2: %s\n",
				diff,sr.getReferenceName(),sr.getAlignmentStart(),sr.getAlignmentEnd(),sr.getReadNegativeStrandFlag()?'-':'+',sr.getReadLength(),l1.size(),
				matesr.getAlignmentStart(),sr.getMateAlignmentStart(),matesr.getAlignmentEnd(),matesr.getReadNegativeStrandFlag()?'-':'+',matesr.getReadLength(),l2.size(),sr.getReadName(),matesr.getReadName(),
				sr.getCigar(),matesr.getCigar());
	}
	
	File bamfile;File bai; int read_length;

	SAMRecord getMate(SAMFileReader mate_reader,SAMRecord sr) {
		SAMRecord matesr = null;
		// The passed reader is replaced by a fresh one on each call, and that reader is closed
		// before returning.
		mate_reader=null;
		try {
			mate_reader=new SAMFileReader(new SeekableBufferedStream(new SeekableFileStream(bamfile)),bai,true);

			matesr=mate_reader.queryMate(sr);
			if(matesr==null) {
				System.out.printf("matesr is null from queryMate sr: %s %s(%c)%d-%d\n",
						sr.getReadName(),sr.getReferenceName(),sr.getReadNegativeStrandFlag()?'-':'+',sr.getAlignmentStart(),sr.getAlignmentEnd());
				// A null from queryMate is routed into the same fallback scan used when the lookup
				// itself throws a format error.
				throw new SAMFormatException();
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		catch (SAMFormatException ex) {
			// scan the region around the mate position for a primary alignment with the same read name
			System.out.printf("mate non-uniqly aligned: %s query: %s %d-\n",sr.getReadName(),sr.getMateReferenceName(),sr.getMateAlignmentStart());
			// The scan starts 1000 bases before the recorded mate start, but no earlier than sr's
			// start plus one, and stops at the first record starting past the mate start. The
			// first primary record with the same name wins, so null is returned when only
			// non-primary copies or none are found.
			SAMRecordIterator mit = mate_reader.query(sr.getMateReferenceName(),Math.max(sr.getAlignmentStart()+1,sr.getMateAlignmentStart()-1000), -1, true);
			int ntest=0;
			boolean matenonprimary=false;
			for(;mit.hasNext();) {
				ntest++;
				SAMRecord matetest = mit.next();
				if(matetest.getAlignmentStart()>sr.getMateAlignmentStart()) break;
				System.out.printf("\tnext %s: %s %d-%d\n",matetest.getReadName(),matetest.getReferenceName(),
						matetest.getAlignmentStart(),matetest.getAlignmentEnd());
				if(!matetest.getReadName().equals(sr.getReadName())) continue;
				if(!matetest.getNotPrimaryAlignmentFlag()) { matesr=matetest; break;}
				matenonprimary=true;
			}
			if(matesr==null) System.out.printf("mate not found (found nonprimary: %s)!\n",""+matenonprimary);
			else System.out.printf("mate found after %d test\n",ntest);
			mit.close();
		}
		mate_reader.close();
		return matesr;
	}
	
	public PairedEndStatistics(File bamfile,int read_length,boolean patched) {
		this.bamfile=bamfile;
		this.read_length=read_length;
		SAMFileReader sam_reader=null;
		SAMFileReader mate_reader=null;
		SAMRecordIterator recordIterator;
		
		try {
			// The index is expected next to the BAM file, at its path plus .bai; opening failures
			// become RuntimeExceptions.
			bai=new File(bamfile.getAbsolutePath()+".bai");
			System.out.printf("baifile: %s\n",bai.getAbsolutePath());
			sam_reader=new SAMFileReader(new SeekableBufferedStream(new SeekableFileStream(bamfile)),bai,true);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			mate_reader=new SAMFileReader(new SeekableBufferedStream(new SeekableFileStream(bamfile)),bai,true);
			
			
			recordIterator=null;
			
		} catch (IOException e) {
			throw new RuntimeException("error: "+e.getMessage()+" while opening bamfile "+bamfile.getAbsolutePath()+" for reading");
		}
		
		try {
			recordIterator=sam_reader.iterator();
		}
		catch(Exception e) {
			throw new RuntimeException("get error "+e.getMessage()+" while opening iterator for "+bamfile.getAbsolutePath());
		}
		
		
		int nrecord        = 0;
		int nmapped        = 0;
		int nnonprimary    = 0;
		int nprimary       = 0;
		int non_pair       = 0;
		int mate_same_chr_mapped = 0;
		int mate_unmapped    = 0;
		int mate_diff_chr    = 0;
		int nsingle_spliced  = 0;
		int double_spliced   = 0;
		int nduplicates      = 0;
		
		int firstonneg       = 0;

		HashMap<Integer, Integer> pair_difflengths = new HashMap<Integer,Integer>();
		new Pair<>();
		

		HashMap<String, SAMRecord> open = new HashMap<String, SAMRecord>();
		
		int missing_mates=0;
		SAMRecord last=null;
		
		for(;;) {
			boolean gotnext=recordIterator.hasNext();
			// Reporting runs after every millionth record and once more when the iterator is
			// exhausted, provided at least one record was read.
			if(nrecord>0&&(!gotnext||(nrecord%1000000==0))   ) {
				// drop open reads whose mate can no longer show up behind the current position
				HashMap<String, SAMRecord> nopen = new HashMap<String, SAMRecord>();
				for(Map.Entry<String, SAMRecord> e:open.entrySet()) {
					SAMRecord t = e.getValue();
					// Pruning relies on coordinate order: an open read counts as missing once the
					// last record is on a different reference than its mate, or already past its
					// mate start.
					if(!Objects.equals(t.getMateReferenceIndex(),last.getReferenceIndex())) {missing_mates++;continue;}
					if(t.getMateAlignmentStart()<last.getAlignmentStart()) {missing_mates++;continue;}
					nopen.put(t.getReadName(),t);
				}
				open=nopen;
				System.out.printf("after %d mapped: %d duplicates: %d missing mates: %d current open:%d (%d primary %d non-pair)  %d mate unmapped %d mate diff chr same chr: %d single spliced: %d double spliced: %d first on neg: %d\n",
							nrecord,nmapped,nduplicates,missing_mates,open.size(),nprimary,non_pair,mate_unmapped,mate_diff_chr,mate_same_chr_mapped,nsingle_spliced,double_spliced,firstonneg);
				// Only span lengths from 0 to below ten read lengths enter the array, for example
				// 0 to 999 for read_length 100.
				int maxp=10*read_length;
				System.out.println("top 10 difflengths: \n");
				int around=30;
				int counts[]=new int[maxp+1];
				boolean masked[]=new boolean[maxp+1];
				for(Map.Entry<Integer, Integer> e:pair_difflengths.entrySet()) if(e.getKey()<maxp&&e.getKey()>=0) counts[e.getKey()]=e.getValue();
				// Greedy peak search: each pass picks the centre whose window of plus or minus 30
				// bins holds the most still-unmasked counts, masks that window and prints it with
				// its share of matched pairs. It stops early when no unmasked count remains.
				for(int i=0;i<10;i++) {
					int selected=-1;
					int covered=0;
					for(int j=0;j<=maxp;j++) {
						int test=0;
						for(int k=Math.max(0,j-around);k<j+around&&k<=maxp;k++) if(!masked[k]) test+=counts[k];
						if(test>covered) {covered=test;selected=j;}
					}
					if(selected<0) break;
					for(int k=Math.max(0,selected-around);k<selected+around&&k<=maxp;k++) masked[k]=true;
					int x=selected;
					System.out.printf("\t%d(+/- %d):%d (%2.2f%%)\n", x, around, covered, 100.0 * covered / mate_same_chr_mapped);
				}
			}
			if(!gotnext) break;
			SAMRecord sr=recordIterator.next();last=sr;
			nrecord++;			
			if(sr.getReadUnmappedFlag()) continue;
			// Duplicates are counted and skipped before nmapped, which still includes non-primary
			// alignments.
			if(sr.getDuplicateReadFlag()) {nduplicates++; continue;}
			nmapped++;
			if(sr.getNotPrimaryAlignmentFlag()) nnonprimary++;
			
			if(!sr.getReadPairedFlag()) {
				non_pair++;
				continue;
			}
			// Unpaired records were already counted whatever their primary status; paired records
			// continue only when primary.
			if(sr.getNotPrimaryAlignmentFlag()) continue;
			nprimary++;
			
			if(sr.getMateUnmappedFlag()) {
				mate_unmapped++;
				continue;
			}
			

			
			
			if(!Objects.equals(sr.getMateReferenceIndex(),sr.getReferenceIndex())) {
				mate_diff_chr++;
				continue;
			}
			
			SAMRecord matesr = open.get(sr.getReadName());
			if(matesr==null) {
				open.put(sr.getReadName(),sr);
				continue;
			}
			// When either read is shorter than 95 bases the pair is skipped, and the stored mate
			// stays open until pruning counts it as missing.
			if(matesr.getReadLength()<95||sr.getReadLength()<95) continue;
			open.remove(sr.getReadName());
			
			mate_same_chr_mapped++;
			
			int firstbase=matesr.getAlignmentStart();
			// The +1 makes the span inclusive: a mate starting at 1000 and a full-length read
			// ending at 1199 give 200.
			int lastbase=sr.getAlignmentEnd() + read_length - sr.getReadLength()+1;
			int diff = lastbase - firstbase;
			Integer old = pair_difflengths.get(diff);
			pair_difflengths.put(diff,old==null?1:old+1);
			
			List<AlignmentBlock> l1=sr.getAlignmentBlocks();
			List<AlignmentBlock> l2=matesr.getAlignmentBlocks();
			
			if(diff<read_length) System.out.println(getReadPairInfo(sr,matesr,patched));
			
			// Pairs whose earlier-seen mate is on the reverse strand are counted here and left out
			// of the splice counts.
			if(matesr.getReadNegativeStrandFlag()) {firstonneg++; continue;}

			// A read with more than one alignment block counts as spliced; a pair is double
			// spliced when both reads are.
			if(l1.size()>1&&l2.size()>1) { double_spliced++;continue;}
			if(l1.size()>1||l2.size()>1) {nsingle_spliced++;continue;}

			
		}
		
		
	}
	
	
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","o");
		cmd.setFile("i");
		cmd.setInt("l");
		cmd.setSwitches("patched");
		// main returns when option parsing fails; i is a file option, l an integer and patched a
		// switch.
		if(!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		
	}
	

}
