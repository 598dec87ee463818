/*
 * Collects per-read alignment statistics from a BAM file whose read names are integer read ids,
 * recording each id in bit sets indexed by read id. process streams the records, skips unmapped
 * and non-primary alignments, and pairs mates through a map of pending records keyed by id before
 * handing each read or pair to eval. eval feeds each mate's MateInfos, which bins mismatch, clip,
 * deletion and insertion counts into per-count bit sets capped at configurable maxima. eval also
 * marks pairs on one chromosome or inside one annotated gene. Results print as percentages of the
 * read count n and are written to an XML file; main parses options, runs process, prints clip-cap
 * tables, then writes.
 */
package genome.reads;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomeSequenceExtractor;
import genome.GenomicRegionVector;
import genome.Transcript;

import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.AutoResizeVector;
import lmu.utils.BufferPrintWriter;
import lmu.utils.EnumGetter;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class ReadMappingStatistics{
	/**
	 * Caps on the count bins: MateInfos.set folds any larger count into the cap's own bin.
	 */
	int MAX_INSERT	=10;
	int MAX_CLIPPING=15;
	int MAX_MISMATCH=15;
	int MAX_DELETION=15;
	
	/**
	 * Setters return this for chaining; call them before process, since set and add read the caps
	 * on every record.
	 */
	public ReadMappingStatistics setMaxInsert(int max_insert){MAX_INSERT=max_insert; return this;}
	public ReadMappingStatistics setMaxClipping(int max_cc){MAX_CLIPPING=max_cc; return this;}
	public ReadMappingStatistics setMaxDeletion(int max_deletion){MAX_DELETION=max_deletion; return this;}
	public ReadMappingStatistics setMaxMismatch(int max_mismatch){MAX_MISMATCH=max_mismatch; return this;}
	
	
	/**
	 * Each constructor registers its label with EnumGetter, so get maps a label back to its
	 * constant; the labels also name the XML entries in write.
	 */
	public enum BASIC{
		MAPPED	("mapped"),
		SPLICED	("spliced"),
		;
		
		
		public String n=null;
		
		BASIC(String n){
			this.n=n;
			EnumGetter.add(n, this);
		}
		public static BASIC get(String n){return (BASIC)EnumGetter.get(n);}
	}
	public enum CAT{
		MISMATCH	("mismatch"),
		FWCLIP		("fwclip"),
		RWCLIP		("rwclip"),
		DELETION	("deletion"),
		INSERTION	("insertion"),
		;
		public String n=null;
		
		CAT(String n){
			this.n=n;
			EnumGetter.add(n, this);
		}
		public static CAT get(String n){return (CAT)EnumGetter.get(n);}
	}

	/**
	 * Scratch alignment summaries shared by both MateInfos and by eval: rdi holds the forward mate
	 * and rdi2 the reverse mate during eval.
	 */
	ReadInDelInfos rdi =new ReadInDelInfos();
	ReadInDelInfos rdi2=new ReadInDelInfos();
	

	/**
	 * FASTQ indices, used only by checkPolyA to fetch raw read sequences; when null that lookup is
	 * skipped.
	 */
	FastQReader.FastQIndex fw_index=null;
	FastQReader.FastQIndex rw_index=null;
	
	GTFAnnotation annot;
	GenomeSequenceExtractor gex=null;
	
	/**
	 * Number of read ids; sizes every bit set and is the denominator of all printed percentages.
	 */
	int n	=0;
	
	MateInfos fwinfo;
	MateInfos rwinfo;
	
	BitSet samechrmapped;
	BitSet samegenemapped;
	BitSet multigenemapped;
	
	public BitSet getSameChrMapped(){return samechrmapped;}
	public BitSet getSameGeneMapped(){return samegenemapped;}
	
	public MateInfos getFW(){return fwinfo;}
	public MateInfos getRW(){return rwinfo;}
	
	/**
	 * Statistics for one mate; in each category vector, element i is the set of read ids that had
	 * i events of that category.
	 */
	public class MateInfos{
		boolean fw;
		/**
		 * Percentage denominator; process temporarily overwrites it during progress output.
		 */
		int n;
		public BitSet mapped;
		
		public AutoResizeVector<BitSet> mismatches=new AutoResizeVector<BitSet>();
		public AutoResizeVector<BitSet> fw_clips  =new AutoResizeVector<BitSet>();
		public AutoResizeVector<BitSet> rw_clips  =new AutoResizeVector<BitSet>();
		public AutoResizeVector<BitSet> deletions =new AutoResizeVector<BitSet>();
		public AutoResizeVector<BitSet> insertions=new AutoResizeVector<BitSet>();
		public BitSet spliced;
		public MateInfos(boolean fw, int n){
			this.fw=fw;
			this.n=n;
			mapped =new BitSet(n);
			spliced=new BitSet(n);
		}
		
		AutoResizeVector<BitSet>getBS(CAT c){
			switch(c){
			case MISMATCH: return this.mismatches;
			case FWCLIP:   return this.fw_clips;
			case RWCLIP:   return this.rw_clips;
			case DELETION: return this.deletions;
			case INSERTION:return this.insertions;
			}
			
			return null;
		}
		
		
		/**
		 * Clamps the count to the category cap and lazily creates that bin's bit set. Example:
		 * with MAX_MISMATCH=15, a read with 20 mismatches lands in bin 15.
		 */
		public void set(CAT c, int idx, int rid) {
			int maxsize=20;
			switch(c){
			case MISMATCH:	maxsize=MAX_MISMATCH; break;
			case FWCLIP:
			case RWCLIP:	maxsize=MAX_CLIPPING; break;
			case DELETION:	maxsize=MAX_DELETION; break;
			case INSERTION:	maxsize=MAX_INSERT; break;
			}
			idx=Math.min(maxsize, idx);
			AutoResizeVector<BitSet> src=getBS(c);
			BitSet bs=src.get(idx);
			if(bs!=null){bs.set(rid); return;}
			
			src.set(idx,bs=new BitSet(n));
			bs.set(rid);
		}
		
		/**
		 * Without prevalue it returns the count and its percentage; with one it also gives the
		 * running total. Example: n=200 so norm=0.5, c=10, prevalue=30 gives "+10 (5.00%) total:
		 * 20.00%".
		 */
		public String getFMT(BitSet bs, Integer prevalue, int n, double norm){
			int c=bs.cardinality();
			if(prevalue==null){
				return String.format("%d (%2.2f%%)",c,norm*c );
			}else{
				return String.format("+%d (%2.2f%%) total: %2.2f%%", c, norm*c, norm*(c+prevalue));
			}
		}
		
		/**
		 * Entries are labelled by "fw" or "rw", the category label and the bin index; empty bins
		 * are omitted.
		 */
		void write(AutoResizeBitSet.BitSetXML bxml){
			String prefix=this.fw?"fw":"rw";
			bxml.add(mapped,  prefix, BASIC.MAPPED.n);
			bxml.add(spliced, prefix, BASIC.SPLICED.n);
			
			for(CAT c:CAT.values()){
				AutoResizeVector<BitSet> bsv=getBS(c);
				for(int i=0; i<bsv.size(); i++){
					BitSet bs=bsv.get(i);
					if(bs==null || bs.cardinality()==0) continue;
					bxml.add(bs, prefix, c.n, i+"");
				}
			}
		}

		public String toString(){
			double norm=100.0/n;
			BufferPrintWriter bpw=new BufferPrintWriter();
			bpw.println(this.fw?"forward":"reverse");
			bpw.printf("\tmapped: %s\n" ,getFMT(mapped , null, n, norm));
			bpw.printf("\tspliced: %s\n", getFMT(spliced, null, n, norm));
			
			
			for(CAT c:CAT.values()){
				AutoResizeVector<BitSet> bsv=getBS(c);
				
				bpw.printf("\t%s: \n",c.n);
				int preval=0;
				int maxs=bsv.size();
				
				// Bins 0 to 4 are listed one by one with a cumulative total; bins from index 5 on
				// are merged by union and reported under the ">5" label.
				for(int i=0; i<Math.min(maxs,5); i++){
					BitSet bs=bsv.get(i);
					if(bs==null || bs.cardinality()==0) continue;
					bpw.printf("\t\t%d: %s\n", i, getFMT(bs, preval, n, norm));
					preval+=bs.cardinality();
				}
				
				
				int rem=0;
				BitSet r=new BitSet(n);
				for(int i=5; i<maxs; i++){
					BitSet bs=bsv.get(i);
					if(bs==null || bs.cardinality()==0) continue;
					r=SetInfo.union(bs, r);
				}
				bpw.printf("\t\t>5: %s\n", getFMT(r, preval, n, norm));
			}
			
			return bpw.getBuffer();
		}

		/**
		 * Marks the read mapped, refreshes the shared rdi from this record, and files it into one
		 * bin per category.
		 */
		void add(int rid, SAMRecord sr){
			this.mapped.set(rid);
			rdi.update(sr);
			
			set(CAT.MISMATCH, rdi.num_mismatch, rid);
			set(CAT.DELETION, rdi.ndel		  , rid);
			// Reads with more insertions than MAX_INSERT get no insertion bin at all.
			if(rdi.nins<=MAX_INSERT)
			set(CAT.INSERTION,rdi.nins        , rid);
			
			set(CAT.FWCLIP  , rdi.fw_clip     , rid);
			set(CAT.RWCLIP  , rdi.rw_clip     , rid);
			
			// A read whose largest insertion exceeds MAX_INSERT is counted as spliced.
			if(rdi.max_ins>MAX_INSERT) this.spliced.set(rid);
		}
	}
	
	HashMap<Integer, Integer> insertsizes=new HashMap<Integer, Integer>();
	boolean transcriptome_mode=false;
	
	/**
	 * Keeps only genes whose span contains start..end; the gene end gets +1 slack. Nothing is
	 * recorded without an annotation or in transcriptome mode. More than one containing gene also
	 * marks the read multigene.
	 */
	void checkOverlappingGene(int rid, String chr, int start, int end) {
		if(annot==null || transcriptome_mode) return;
		
		Vector<GTFAnnotation.GeneLookupInfo> vg=
				ObjectGetter.filter(annot.getOverlappingGeneInfos(chr, start, end),
						_gli -> _gli.start<=start && _gli.end+1>=end);
		
		if(vg.size()==0) return;
		
		samegenemapped.set(rid);
		if(vg.size()>1) multigenemapped.set(rid);
	}
	
	
	
	
	
	/**
	 * Either record may be null; a null mate contributes nothing.
	 */
	void eval(int rid, SAMRecord fw, SAMRecord rw) {
		if(fw!=null) fwinfo.add(rid,fw);
		if(rw!=null) rwinfo.add(rid,rw);
		
		// Same chromosome means equal reference indices; the pair span runs from the smaller start
		// to the larger end.
		if(fw!=null && rw!=null && 0==fw.getReferenceIndex()-rw.getReferenceIndex()){
			samechrmapped.set(rid);
			checkOverlappingGene(rid, fw.getReferenceName(),
					Math.min(fw.getAlignmentStart(),rw.getAlignmentStart()),
					Math.max(fw.getAlignmentEnd(),rw.getAlignmentEnd()));
		}
		
		// Reset and refill both scratch summaries, because the add calls above left rdi holding
		// whichever mate was added last.
		rdi .reset();
		rdi2.reset();
		if(fw!=null) rdi.update(fw);
		if(rw!=null) rdi2.update(rw);
		
		if(rdi.isClipped() || rdi2.isClipped()){
			GenomicRegionVector fw_rv=(!rdi.gotRead ()? null: rdi .getRegionVector(fw));
			GenomicRegionVector rw_rv=(!rdi2.gotRead()? null: rdi2.getRegionVector(rw));
			
			// rv1 is the region starting further left and rv2 the one ending further right.
			// Example: forward 100-200 and reverse 150-250 give start 100 and end 250.
			GenomicRegionVector rv1=(fw_rv!=null && (rw_rv==null || fw_rv.getX1()<=rw_rv.getX1()))? fw_rv:rw_rv;
			GenomicRegionVector rv2=(fw_rv!=null && (rw_rv==null || fw_rv.getX2()>=rw_rv.getX2()))? fw_rv:rw_rv;
			
			
			int start=rv1.getX1();
			int end  =rv2.getX2();

			Vector<Integer>  clips=new Vector<Integer>();
			HashSet<String > genes=new HashSet<String>();
			HashSet<Object > bts  =new HashSet<Object>();
			
			if(!transcriptome_mode){
				if(annot!=null){
				}
			}else{//only check 1:1
				// In transcriptome mode the reference name is looked up as a transcript; clipped
				// positions of both mates are gathered.
				SAMRecord sr=(fw!=null)? fw: rw;
				if(annot!=null && sr!=null){
					Transcript t=annot.getTranscript(sr.getReferenceName());
					Vector<Integer> clips2=new Vector<Integer>();
					addClippedPositions(fw, rdi , clips2);
					addClippedPositions(rw, rdi2, clips2);
					// Clip positions equal to the transcript length are clips at the transcript
					// end, counted in nclip_trend.
					Vector<Integer> endclips=ObjectGetter.filter(clips2, _i -> _i==t.getLength());
					
					checkPolyA(fw,rdi ,t,t.getLength());
					checkPolyA(rw,rdi2,t,t.getLength());
					
					nclip+=clips2.size();
					nclip_trend+=endclips.size();
					
					double d=100.0/nclip;
				}
			}

		}
	}
	
	/**
	 * Counters accumulated across all eval calls in transcriptome mode.
	 */
	int nclip=0;
	int nclip_exon=0;
	int nclip_trend=0;
	
	/**
	 * The trailing clip comes from rw_clip or fw_clip depending on strand. When the alignment ends
	 * right before position l, the unaligned tail is printed from the raw read. The forward index
	 * is used for unpaired or first-of-pair reads. Example: a 100-base read with a 12-base clip
	 * prints substring(88).
	 */
	void checkPolyA(SAMRecord sr, ReadInDelInfos info, Transcript t, int l) {
		if(sr==null || !info.isClipped()) return;
		
		int     rw_offset=info.strand? info.rw_clip: info.fw_clip;
		
		if(rw_offset==0) return;
		
		if(sr.getAlignmentEnd()+1==l){
			System.out.printf("got read clipped to the end: %d-%d (l: %d)", sr.getAlignmentStart(), sr.getAlignmentEnd(), l);
			FastQReader.FastQIndex idx=((!sr.getReadPairedFlag() || sr.getFirstOfPairFlag())?fw_index: this.rw_index);
			if(idx==null) return;
			int rid=Integer.parseInt(sr.getReadName());
			FastQRecord read=idx.read(rid);
			String rseq=read.readseq.toString();
			
			System.out.printf("not aligned: %s\n", rseq.substring(rseq.length()-rw_offset));
		}
	}
	
	/**
	 * Strand decides which clip lies at the alignment start; a leading clip adds the start and a
	 * trailing clip adds end+1.
	 */
	void addClippedPositions(SAMRecord sr, ReadInDelInfos info, Vector<Integer> target) {
		if(sr==null || !info.isClipped()) return;
		
		int     fw_offset=info.strand? info.fw_clip: info.rw_clip;
		int     rw_offset=info.strand? info.rw_clip: info.fw_clip;

		if(fw_offset!=0) target.add(sr.getAlignmentStart());
		if(rw_offset!=0) target.add(sr.getAlignmentEnd()+1);
	}
	
	
	
	
	/**
	 * n must exceed every read id, since ids index the bit sets.
	 */
	public ReadMappingStatistics(int n, GTFAnnotation annot){
		this.n		=n;
		this.annot	=annot;

		fwinfo=new MateInfos(true , n);
		rwinfo=new MateInfos(false, n);
		
		samechrmapped =new BitSet(n);
		samegenemapped=new BitSet(n);
		multigenemapped=new BitSet(n);
	}
	
	
	/**
	 * Both mates go into one BitSetXML sized to n.
	 */
	public void write(File bsfile){
		AutoResizeBitSet.BitSetXML bxml=new AutoResizeBitSet.BitSetXML(this.n);
		
		fwinfo.write(bxml);
		rwinfo.write(bxml);
		bxml.write(bsfile);
	}
	
	boolean verbose=false;
	
	public void process(File bamf){
		
		SAMRecordIterator sri=BAMHandler.getReads(bamf);
		// First-seen mates wait here keyed by read id until their partner arrives.
		HashMap<Integer, SAMRecord> open=new HashMap<Integer, SAMRecord>();
		int nprocessed=0;
		BitSet processed=new BitSet(this.n);
		while(sri.hasNext()){
			SAMRecord sr=sri.next();
			nprocessed++;
			
			// Every million records, n is set to the number of ids seen so far so progress
			// percentages refer to those reads, then restored. The first trigger is at
			// nprocessed=1000001, after one million records.
			if(nprocessed>1 && (nprocessed-1)%1000000==0){
				fwinfo.n=rwinfo.n=processed.cardinality();
				if(verbose)
					System.out.printf("after %d alignments got %d same chr mapped, %d same genes\n%s\t%s\n",
								nprocessed-1,
								this.samechrmapped.cardinality(),
								this.samegenemapped.cardinality(),
								fwinfo,rwinfo);
				fwinfo.n=rwinfo.n=this.n;
			}
			
			// The id is marked processed even when the record is skipped below.
			int rid=Integer.parseInt(sr.getReadName());
			processed.set(rid);
			if(sr.getReadUnmappedFlag()) continue;
			if(sr.getNotPrimaryAlignmentFlag()) continue;
			if(!sr.getReadPairedFlag()){//single end
				eval(rid,sr,null);
				continue;
			}
			// With the mate unmapped, the record fills the forward or reverse slot according to
			// its first-of-pair flag.
			if(sr.getMateUnmappedFlag()){
				eval(rid, (sr.getFirstOfPairFlag())?   sr: null,
                          (sr.getFirstOfPairFlag())? null:   sr);
				continue;
			}
			
			//process by id
			SAMRecord mate=open.get(rid);
			// The second mate with the same id triggers eval; pairs whose partner never arrives
			// stay in open and are not evaluated.
			if(mate==null){
				open.put(rid,sr); continue;
			}else{
				open.remove(rid);
				SAMRecord fw=(sr.getFirstOfPairFlag())?   sr: mate;
				SAMRecord rw=(sr.getFirstOfPairFlag())? mate:   sr;
				eval(rid, fw, rw);
			}
		}
		
		System.out.printf("after %d alignments got:\n%s\t%s\n",nprocessed-1,fwinfo,rwinfo);
	}
	

	public static void main(String[] args){
		SimpleOptionParser cmd=new SimpleOptionParser("i","n","o","org","gtf","fwindex","rwindex","genome","trmode");
		
		cmd.setInt("n");
		cmd.setFile("i","gtf","fwindex","rwindex");
		cmd.setDir("genome");
		
		cmd.setOptional("org","gtf","fwindex","rwindex","genome");
		cmd.setSwitches("trmode");
		
		
		if(!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmd}))return;
		
		// An explicit GTF file wins; otherwise the organism's annotation is used if org is given,
		// else null.
		GTFAnnotation gtf=(cmd.isOptionSet("gtf") )? GTFAnnotation.getGTFWithLookup(cmd.getFile("gtf")): null;
			      gtf=(gtf!=null)? gtf:
		                  (!cmd.isOptionSet("org"))? null: ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		
		ReadMappingStatistics rms=new ReadMappingStatistics(cmd.getInt("n"), gtf);
		
		// The genome directory takes precedence over the organism's genome, in the same way as the
		// annotation.
		rms.gex			=(cmd.isOptionSet("genome"))? new GenomeSequenceExtractor(cmd.getFile("genome")):
             ((!cmd.isOptionSet("org"))? null: ConfigManager.getGenomicOrganism(cmd.getValue("org")).getGenome());
		
		rms.transcriptome_mode=cmd.isSet("trmode");
		
		

		
		System.out.printf("options: fw: %s rw: %s\n",cmd.isOptionSet("fwindex"),cmd.isOptionSet("rwindex"));
		if(cmd.isOptionSet("fwindex")){ rms.fw_index=new FastQReader.FastQIndex(cmd.getFile("fwindex"),false); System.out.printf("set fw index: %s\n",rms.fw_index);}
		if(cmd.isOptionSet("rwindex")){ rms.rw_index=new FastQReader.FastQIndex(cmd.getFile("rwindex"),false); System.out.printf("set rw index: %s\n",rms.rw_index);}
		
		rms.process(cmd.getFile("i"));
		
		AutoResizeVector<BitSet> fw_clips1=rms.fwinfo.fw_clips;
		AutoResizeVector<BitSet> fw_clips2=rms.rwinfo.fw_clips;
		
		AutoResizeVector<BitSet> rw_clips1=rms.fwinfo.rw_clips;
		AutoResizeVector<BitSet> rw_clips2=rms.rwinfo.rw_clips;
		
		// For each cap k from 0 to 9, bs1 holds reads whose forward-clip count is at most k in
		// both mates. Each side is the union of the first k+1 bins, with missing bins replaced by
		// empty sets, and the two sides are intersected.
		double norm=100.0/rms.n;
		for(int max_fw_clip=0; max_fw_clip<10; max_fw_clip++){
			BitSet bs1=SetInfo.intersect(SetInfo.bs_union(ObjectGetter.mapIndex(max_fw_clip+1, _i->fw_clips1.get(_i)==null? new BitSet(): fw_clips1.get(_i))),
									     SetInfo.bs_union(ObjectGetter.mapIndex(max_fw_clip+1, _i->fw_clips2.get(_i)==null? new BitSet(): fw_clips2.get(_i))));
			
			System.out.printf("fw max %d: %d (%2.2f%%)\n",max_fw_clip, bs1.cardinality(), bs1.cardinality()*norm);
			
			
			for(int max_rw_clip=0; max_rw_clip<10; max_rw_clip++){

				// bs2 is built the same way from the reverse-clip bins, for each reverse cap.
				BitSet bs2=SetInfo.intersect(SetInfo.bs_union(ObjectGetter.mapIndex(max_rw_clip+1, _i->rw_clips1.get(_i)==null? new BitSet(): rw_clips1.get(_i))),
						 					 SetInfo.bs_union(ObjectGetter.mapIndex(max_rw_clip+1, _i->rw_clips2.get(_i)==null? new BitSet(): rw_clips2.get(_i))));
				System.out.printf("\trw max %d: %d (%2.2f%%)\n",max_rw_clip, bs2.cardinality(), bs2.cardinality()*norm);
				
				// Reads within both the forward and reverse caps at once.
				BitSet combined=SetInfo.intersect(bs1, bs2);
				
				System.out.printf("fw: %d rw: %d ALL together: %d (%2.2f%%)\n", max_fw_clip, max_rw_clip, combined.cardinality(), combined.cardinality() * norm);
			}
			
		}
		
		
		//write results:
		rms.write(cmd.getFile("o"));
	}
	
}
