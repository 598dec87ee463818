/*
 * Streams BAM records to a caller-supplied callback and pairs mates by read name. Statistics.check
 * counts and drops unmapped, non-primary and mate-unmapped records. Unpaired records that pass go
 * straight to the callback. The first mate of a pair waits in a map until its partner arrives,
 * then ReadInfo.set builds one combined region, split set and deletion set from both reads. The
 * same ReadInfo object is refilled for every callback, so a callback that keeps a reference sees
 * it change on the next record.
 */
package genome.reads;

import genome.GenomicUtils;
import genome.reads.readcount.CountExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class PairedEndBAMIterator {
	
	public static class BAMFilterConfig {
		boolean use_unmapped;
	}
	
	
	
	public static class Statistics {
		int nproc;
		int nunmapped;
		int n_nonprim;
		int n_mateunmapped;
		int n_pairs=0;
		int n_withdels=0;
		int n_with_splits=0;
		int n_incons=0;
		
		/**
		 * Called only for completed pairs; an inconsistent pair counts only as inconsistent, not
		 * toward splits or deletions.
		 */
		void update(ReadInfo ri) {
			if(ri.inconsistent) {n_incons++; return;}
			if(ri.splits.size()>0) n_with_splits++;
			if(ri.deletions.size()>0) n_withdels++;
		}
				
		boolean check(SAMRecord sr) {
			nproc++;
			if(sr.getReadUnmappedFlag()) {nunmapped++; return false;}
			if(sr.getNotPrimaryAlignmentFlag()) {n_nonprim++; return false;}
			if(sr.getReadPairedFlag()&&sr.getMateUnmappedFlag()) {n_mateunmapped++; return false;}
			return true;
		}
		
		@Override
		public String toString() {
			return String.format("processed: %2.2f Mio unmapped: %2.2f%% nonprim: %2.2f%% mate unmapped: %2.2f%% splits: %2.2f%% incons: %2.2f%%",
					nproc/1000000.0,100.0*nunmapped/nproc,100.0*n_nonprim/nproc,100.0*n_mateunmapped/nproc,100.0*n_with_splits/nproc,100.0*n_incons/nproc);
		}
	}
	
	
	public static Statistics pairedEndProcesser(File bam,ObjectGetter.Applyer<ReadInfo> a,int minsplitsize) {
		SAMFileReader sam_reader=new SAMFileReader(bam);
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		return pairedEndProcesser(sam_reader.iterator(),a,minsplitsize);
	}
	
	
	public static class ReadInfo {
		public boolean strand;
		public String chr;
		public UPair<SAMRecord> reads;
		public RegionVector rv;
		public HashSet<UPair<Integer>> splits=new HashSet<UPair<Integer>>();
		public HashSet<UPair<Integer>> deletions=new HashSet<UPair<Integer>>();
		public boolean inconsistent;
		public boolean multichr;
		int minsplitsize=0;
		
		@Override
		public String toString() {
			return String.format("%s%c: %s incons: %s multi: %s splits: %s reads: %s, %s",
					chr,GenomicUtils.getStrand(strand),rv,inconsistent,multichr,splits,CountExtractor.toInfo(reads.getFirst()),CountExtractor.toInfo(reads.getSecond()));
		}
		
		void set(SAMRecord sr) {
			this.chr=sr.getReferenceName();
			this.strand=!sr.getReadNegativeStrandFlag();
			this.reads=UPair.createU(sr, null);
			this.splits.clear();
			this.deletions.clear();
			this.inconsistent=false;
			this.rv=CountExtractor.toRV(sr, splits,deletions,minsplitsize);
			
		}
		
		void set(SAMRecord sr1,SAMRecord sr2) {
			// Chromosome and strand come from sr1 when it is flagged first of pair and otherwise
			// from sr2, whichever of the two arrived first.
			SAMRecord ref=sr1.getFirstOfPairFlag()?sr1:sr2;
			this.chr=ref.getReferenceName();
			this.multichr=!sr1.getReferenceName().equals(sr2.getReferenceName());
			this.strand=!ref.getReadNegativeStrandFlag();
			this.reads=UPair.createU(sr1, sr2);
			splits.clear();
			deletions.clear();
			this.rv=CountExtractor.toRV(sr1, sr2,splits,deletions,minsplitsize);
			// The pair is marked inconsistent whenever isInconsistent returns anything but null
			// for the combined region and splits.
			inconsistent=null!=CountExtractor.isInconsistent(this.rv,splits );
		}
	}
	
	public static Statistics pairedEndProcesser(SAMRecordIterator it,ObjectGetter.Applyer<ReadInfo> a,int minsplitsize) {
		Logger log = LogConfig.getLogger();
		ReadInfo ri=new ReadInfo();
		ri.minsplitsize=minsplitsize;
		Statistics rv=new Statistics();
				
		
		HashMap<String,SAMRecord> id2open=new HashMap<String, SAMRecord>();
		
		while(it.hasNext()) {
			SAMRecord sr = it.next();
			// nproc counts records already passed to check, so a progress line is logged once per
			// million records, before the next one is examined.
			if(rv.nproc>0&&rv.nproc%1000000==0) log.info(rv);
			
			if(!rv.check(sr)) continue;
			
			if(!sr.getReadPairedFlag()) {
				ri.set(sr);
				a.apply(ri);
				continue;
			}
			
			// wait until both mates of a pair have been seen
			SAMRecord old = id2open.remove(sr.getReadName());
			if(old==null) {
				id2open.put(sr.getReadName(),sr);
				continue;
			}
			rv.n_pairs++;
			
			ri.set(old, sr);
			rv.update(ri);
			a.apply(ri);
		}
		log.info("finished:  %s",rv);
		it.close();
		return rv;
		
	}

	
	
}
