/*
 * Scores read mappers against per-read annotations kept in one directory. Two tab-separated info
 * files and each file matching .+\.sam are read as iterators that group consecutive records by
 * integer read id. A merge-sort iterator walks all of them together, so each read id is handled
 * once with its annotation and every mapper's alignments. For each read, the forward and reverse
 * annotation records are checked against each mapper's primary alignments and its best alignments.
 * The resulting categories are counted per mapper and per pair of transcript match types, then
 * printed as counts and percentages. All inputs must be sorted by ascending read id.
 */
package genome.reads;

import genome.GenomicUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.MultiMergeSortIterator;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

public class EvaluateMappers{
	static final String READID_HEADER = "read_id"; //default read id header

	/**
	 * Each constant registers its text label with EnumGetter, so get maps a matches_transcript
	 * column value back to the constant.
	 */
	enum TR_MATCHTYPE {
		FULL("full")
		,PARTIAL("partial")
		,PARTIAL_POLYA("partial_polyA")
		,POLYA("polyA")
		,OFF("off")
		;
		String n;
		TR_MATCHTYPE(String n){
			this.n=n;
			EnumGetter.add(n,this);
		}
		static public TR_MATCHTYPE get(String n){
			return (TR_MATCHTYPE)EnumGetter.get(n);
		}
	}

	/**
	 * One annotation row for one mate of a read, parsed from matching.info; mutlist stays null
	 * until main attaches that mate's mutation list.
	 */
	static class MatchInfo{
		String chr;
		Boolean strand;
		int readid;
		String trid;
		RegionVector rv;
		boolean fw;
		TR_MATCHTYPE tr_matchtype=null;
		Vector< Integer > mutlist=null; // null if not set

		MatchInfo(FileUtils.HeaderedReader hr){
			tr_matchtype=TR_MATCHTYPE.get(hr.getString("matches_transcript"));
			chr=hr.getString("chr");
			fw=hr.getString("is_fw").equals("fw");
			strand=GenomicUtils.getStrand(hr.getString("strand"));
			readid=hr.getInt("read_id");
			// POLYA rows carry no genomic region, so rv is null; checkRead then scores an unmapped
			// mate as CORRECT and a mapped one as WRONG.
			rv=tr_matchtype==TR_MATCHTYPE.POLYA?
				null:
				RegionVector.parseSimpleRepresentation(hr.getString("regvec"));
			// For PARTIAL_POLYA the polyA stretch is removed from the region vector, so only the
			// genomic part is compared with alignments.
			if(tr_matchtype==TR_MATCHTYPE.PARTIAL_POLYA)
				rv=rv.substract(RegionVector.parseSimpleRepresentation(hr.getString("polyAreg")));
			trid=hr.getString("transcript_id");
		}
		@Override
		public String toString(){
			return String.format("read: %d(%s) %s %s:%s",readid,trid,tr_matchtype,chr,rv);
		}
	}
	/**
	 * Mutation positions for one mate from mutations.info; every comma-separated field must parse
	 * as an integer, so an empty mutations column makes Integer.parseInt throw.
	 */
	static class MutationInfo{
		boolean is_fw;
		Vector<Integer> mutlist=null;
		int readid;
		MutationInfo(FileUtils.HeaderedReader hr){
			readid=hr.getInt(READID_HEADER);
			is_fw=hr.getString("is_fw").equals("fw");
			mutlist=ObjectGetter.map(hr.getString("mutations").split(","),_s->Integer.parseInt(_s));
		}
	}

	/**
	 * Each constant names an info file and the columns read from it besides read_id.
	 */
	static enum InfoType{
		MATCHING("matching.info","transcript_id","chr","strand","regvec","is_fw","polyAreg","matches_transcript")
		,MUTATION("mutations.info","is_fw","mutations")
		;
		String fn;
		String[] headers;
		InfoType(String n,String ... headers){
			fn=n;
			this.headers=headers;
		}
		public InfoIterator get(File indir){
			File inf=new File(indir,fn);
			if(!inf.exists()) throw new FRuntimeException("cannot find file: %s",inf.getAbsolutePath());
			// read_id is registered first on a tab-separated reader, then the type's own columns;
			// the iterator groups rows on the read_id column.
			FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t").add(READID_HEADER);
			ObjectGetter.apply(headers,_h->hr.add(_h));
			switch(this){
				case MATCHING: return new InfoIterator<MatchInfo>(-1,inf,hr,READID_HEADER,this,_hr->new MatchInfo(_hr));
				case MUTATION: return new InfoIterator<MutationInfo>(-1,inf,hr,READID_HEADER,this,_hr->new MutationInfo(_hr));
			}
			return null;
		}
	}
	/**
	 * Yields each distinct read id once, in file order; after next() returns an id, current holds
	 * a copy of all rows with that id, converted by converter. Rows with the same id must be
	 * adjacent, otherwise the id is yielded again for the later block.
	 */
	static class InfoIterator<A> implements Iterator<Integer>{
		File f;
		int idx;
		PeakableIterator< FileUtils.HeaderedReader > it;
		Vector< A > current=null, next=null;
		FileUtils.HeaderedReader hr;
		String h; //header
		InfoType type;
		Function<FileUtils.HeaderedReader, A > converter;
		Integer readid=null;
		InfoIterator(int idx,File f,FileUtils.HeaderedReader hr,String read_header,InfoType it
				,Function< FileUtils.HeaderedReader,A > converter
		){
			this.idx=idx;
			this.f=f;
			this.it=new PeakableIterator<>(FileUtils.getHrIterator(f,hr,true));
			this.h=read_header;
			this.type=it;
			this.converter=converter;
			// Reading the first group here makes hasNext valid before any call to next.
			readNext();
		}
		void readNext(){
			next=null;
			readid=null;
			if(!it.hasNext()) return;
			next=new Vector<A>();
			// The group id comes from the first peeked row and rows are consumed while their id
			// matches; next stays null once the file is exhausted, which ends hasNext.
			readid=it.peak().getInt(h);
			while(it.hasNext()
					&&readid==it.peak().getInt(h)
			)
				next.add(converter.apply(it.next()));

		}
		@Override public boolean hasNext() { return next!=null; }
		@Override public Integer next() {
			if(!hasNext()) return null;
			Integer rv=readid;
			// Copied before readNext replaces next with the following group.
			current=ObjectGetter.cloneVector(next);
			readNext();
			return rv;
		}
	}
	/**
	 * Read names must be decimal integers, since the SAM streams are merged with the info files on
	 * these ids; a non-numeric name throws NumberFormatException.
	 */
	static Function<SAMRecord,Integer> sr2int=sr->Integer.parseInt(sr.getReadName());


	/**
	 * Same grouping as InfoIterator but over SAM records: all consecutive records with one read
	 * name, such as both mates and their secondary alignments, become one group in current after
	 * next().
	 */
	public static class BamReadIterator implements Iterator< Integer >{
		int idx;
		File bam;
		String mapper;
		Vector<SAMRecord> next=null, current=null;
		Integer readid=null;
		SAMFileReader sam_reader;
		PeakableIterator< SAMRecord > pit;

		public BamReadIterator(int idx,File bam){
			this.idx=idx;
			// The mapper name is the file name before the .sam or .bam suffix, e.g. bwa.sam gives
			// bwa; it keys the per-mapper results.
			mapper=bam.getName().split("\\.[b|s]am")[0];
			this.bam=bam;
			sam_reader = new SAMFileReader(bam,false);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT); //ignore validation errors
			pit=new PeakableIterator< SAMRecord >(sam_reader.iterator());

			readNext();
		}
		void readNext(){
			if(!pit.hasNext()) { readid=null; next=null; return; }
			readid = sr2int.apply(pit.peak());
			next = new Vector< SAMRecord >();
			while(pit.hasNext()
					&& 0==readid - sr2int.apply(pit.peak())
			)
				next.add(pit.next());
		}
		@Override
		public boolean hasNext(){
			return (next != null);
		}
		@Override
		public Integer next(){
			Integer rv=readid;
			current=null;
			if(next!=null) current=ObjectGetter.cloneVector(next);
			readNext();
			return rv;
		}
	}

	public enum MAPPING_RESULT{
		CORRECT(0)
		,PARTIAL(1)
		,WRONG(2)
		,WRONG_CHR(3)
		,INCONSISTENT(4)
		,UNMAPPED(5)
		;
		/**
		 * The constructor always overwrites the default 6; ranks follow declaration order from
		 * CORRECT 0 to UNMAPPED 5, and getBetter keeps the lower rank, returning mr1 on a tie.
		 */
		int rank=6;
		MAPPING_RESULT(int rank){ this.rank=rank; }
		/* returns the "better" mapping result */
		public static MAPPING_RESULT getBetter(MAPPING_RESULT mr1,MAPPING_RESULT mr2){
			return mr1.rank<=mr2.rank?mr1:mr2;
		}
	}


	/**
	 * Combines the two mates' alignments into one merged region vector; splits and deletions from
	 * both records go into the same sets, and the merged vector is checked against those splits
	 * for inconsistency.
	 */
	static class ReadPairInfo{
		BAMIterator.SRInfo sr1; /* forward read */
		BAMIterator.SRInfo sr2; /* reverse read */

		RegionVector fw_rv;
		RegionVector rw_rv;
		RegionVector merged;

		UPair< Region1D > incons;
		/* splits/deletions in both reads! */
		TreeSet< Region1D > splits=new TreeSet< Region1D >();
		TreeSet< Region1D > deletions=new TreeSet< Region1D >();


		String chr;
		Boolean strand;

		ReadPairInfo(SAMRecord fw,SAMRecord rw,Boolean strandness){
			// strand is null when strandness is unknown; with strandness true it is true when the
			// forward record lies on the plus strand, with false it is the opposite.
			strand=strandness==null?null:(strandness?!fw.getReadNegativeStrandFlag():fw.getReadNegativeStrandFlag());
			chr=fw.getReferenceName();

			fw_rv=BAMIterator.toRV(fw,splits,deletions,0);
			// Without a reverse record only the forward record is used and incons stays null.
			rw_rv=rw==null?null:BAMIterator.toRV(rw,splits,deletions,0);
			merged=rw==null?fw_rv:RegionVector.merge(fw_rv,rw_rv);
			incons=rw==null?null:BAMIterator.isInconsistent2(merged,splits);
		}
	}

	static MAPPING_RESULT checkRead(String chr,RegionVector ref,SAMRecord sr){
		// A null ref with no alignment counts as CORRECT, as for POLYA mates, which have no region
		// to map.
		if(sr==null && ref==null) return MAPPING_RESULT.CORRECT;
		if(sr==null) return MAPPING_RESULT.UNMAPPED;
		// The chromosome test comes before the region test, so a read on the wrong reference is
		// WRONG_CHR even if ref is null.
		if(!chr.equals(sr.getReferenceName())) return MAPPING_RESULT.WRONG_CHR;
		TreeSet< Region1D > splits=new TreeSet< Region1D >(),deletions=new TreeSet< Region1D >();
		RegionVector rv=BAMIterator.toRV(sr,splits,deletions,0);
		if(ref==null) return MAPPING_RESULT.WRONG; /* mapped, but not annotated */

		if(rv.equals(ref)) return MAPPING_RESULT.CORRECT;
		if(ref.isSubVector(rv)) return MAPPING_RESULT.PARTIAL;
		return MAPPING_RESULT.WRONG;
	}

	/**
	 * Combines two mate results, and the first matching rule wins: INCONSISTENT beats everything,
	 * WRONG_CHR beats WRONG, and any mix not covered, such as CORRECT with UNMAPPED or CORRECT
	 * with PARTIAL, is PARTIAL. The consistency check only runs when both records are given, so
	 * the best-of-all result, built with null records, is never INCONSISTENT.
	 */
	static MAPPING_RESULT getPairResult(MAPPING_RESULT mr1,MAPPING_RESULT mr2,SAMRecord fw,SAMRecord rw){
		if(fw!=null && rw!=null){ /* check consistency */
			ReadPairInfo rpi=new ReadPairInfo(fw,rw,null);
			if(rpi.incons!=null) return MAPPING_RESULT.INCONSISTENT;
		}
		if(mr1==MAPPING_RESULT.CORRECT && mr2==MAPPING_RESULT.CORRECT) return MAPPING_RESULT.CORRECT;
		if(mr1==MAPPING_RESULT.WRONG_CHR || mr2==MAPPING_RESULT.WRONG_CHR) return MAPPING_RESULT.WRONG_CHR;
		if(mr1==MAPPING_RESULT.WRONG || mr2==MAPPING_RESULT.WRONG) return MAPPING_RESULT.WRONG;
		if(mr1==MAPPING_RESULT.UNMAPPED && mr2==MAPPING_RESULT.UNMAPPED) return MAPPING_RESULT.UNMAPPED;
		return MAPPING_RESULT.PARTIAL;
	}
	static class MapEvalResult extends Tuple3< MAPPING_RESULT, MAPPING_RESULT,MAPPING_RESULT > {
		MapEvalResult(MAPPING_RESULT p,MAPPING_RESULT fw,MAPPING_RESULT rw){
			super(p,fw,rw);
		}
		MapEvalResult(MAPPING_RESULT m) {
			this(m,m,m);
		}
		public MAPPING_RESULT getPairResult(){ return get0(); }
		public MAPPING_RESULT getFwResult(){ return get1(); }
		public MAPPING_RESULT getRwResult(){ return get2(); }
		@Override
		public String toString(){
			return String.format("pair: %s fw: %s rw: %s",getPairResult(),getFwResult(),getRwResult());
		}

	}
	/**
	 * Shared result used whenever a mapper has no records for a read; both halves of the pair,
	 * primary and best, are UNMAPPED.
	 */
	static final MapEvalResult UNMAPPED= new MapEvalResult(MAPPING_RESULT.UNMAPPED);
	static final UPair<MapEvalResult> UNMAPPED_PAIR=UPair.createU(UNMAPPED,UNMAPPED);
	/**
	 * Returns two evaluations of one read's records for one mapper: first the primary alignments
	 * of each mate, then the best result over every mapped alignment of each mate, primary or not.
	 */
	static UPair<MapEvalResult> evalMapping(String chr,Boolean strand,RegionVector ref_fw,RegionVector ref_rw,Boolean strandness,final Vector<SAMRecord> sr){
		if(sr==null  || sr.size()==0)
			return UNMAPPED_PAIR;

		// Mates are told apart only by the first-of-pair flag; unmapped records are dropped, so a
		// mate with no mapped record counts as UNMAPPED, or as CORRECT if it has no annotated
		// region.
		Vector < SAMRecord > fws = ObjectGetter.filter(sr, _s->!_s.getReadUnmappedFlag() && _s.getFirstOfPairFlag());
		Vector < SAMRecord > rws = ObjectGetter.filter(sr, _s->!_s.getReadUnmappedFlag() && !_s.getFirstOfPairFlag());
		SAMRecord fw=ObjectGetter.filterOne(fws,_s->! _s.getNotPrimaryAlignmentFlag() );
		SAMRecord rw=ObjectGetter.filterOne(rws,_s->! _s.getNotPrimaryAlignmentFlag() );

		MapEvalResult primary = new MapEvalResult(null, checkRead(chr, ref_fw, fw), checkRead(chr, ref_rw, rw));
		primary.set0(getPairResult(primary.get1(), primary.get2(), fw, rw));
		// best starts at UNMAPPED, the worst rank, so any mapped alignment can replace it; e.g. a
		// secondary CORRECT alignment upgrades a mate whose primary one is WRONG.
		UPair< MAPPING_RESULT > best = UPair.createU(MAPPING_RESULT.UNMAPPED, MAPPING_RESULT.UNMAPPED);
		ObjectGetter.apply(fws, _s -> best.setFirst( MAPPING_RESULT.getBetter(best.getFirst(), checkRead(chr, ref_fw, _s) )));
		ObjectGetter.apply(rws, _s -> best.setSecond(MAPPING_RESULT.getBetter(best.getSecond(),checkRead(chr,ref_rw,_s))));
		return UPair.createU(primary, new MapEvalResult(getPairResult(best.getFirst(), best.getSecond(), null, null), best.getFirst(), best.getSecond()));
	}

    public static void main(String[] args){
		SimpleOptionParser cmd=new SimpleOptionParser("dir"
				,"frstrand"
				);
		cmd.setDir("dir"); /* sam files and matching info are expected to be there */
		cmd.setOptional(new String[]{"frstrand"});
		if(!OptionParser.parseParams(args,true,false,true,true,cmd)) return;

		String strand=cmd.getOptionalValue("frstrand",null);
		Boolean strandness=strand==null?null:Boolean.parseBoolean(strand);
		File d=cmd.getFile("dir");

		/* get mapper */
		Vector< String > mappers=new Vector<>();
		HashMap<Integer,BamReadIterator> idx2bamit=new HashMap<Integer,BamReadIterator>();
		HashMap<Integer,InfoIterator> idx2info=new HashMap<Integer,InfoIterator>();
		Vector< Iterator< Integer >> iterators=new Vector<>();

		// Info iterators are added first, so they sit at positions 0 and 1; each iterator's
		// position is the key used to find it again from a merged tuple.
		for(InfoType it:InfoType.values()){
			InfoIterator infit=it.get(d);
			idx2info.put(iterators.size(), infit);
			iterators.add(infit);
		}

		for(File samf:FileUtils.getFiles(d, ".+\\.sam")){
			BamReadIterator bit=new BamReadIterator(-1,samf);
			mappers.add(bit.mapper);
			idx2bamit.put(iterators.size(), bit);
			iterators.add(bit);
		}

		// Merges all read-id streams in ascending Integer order; each tuple carries the read id in
		// slot 0 and the position of its source iterator in slot 2.
		MultiMergeSortIterator<Integer,Integer> msi=MultiMergeSortIterator.buildFromSameType(iterators,_i->_i, Integer::compare );
		PeakableIterator<Tuple3<Integer,Integer,Integer>> pit=new PeakableIterator<>(msi);

		HashMap<InfoType,FileUtils.HeaderedReader> infos=new HashMap<>();
		HashMap<String,Vector<SAMRecord>> mapper2records=new HashMap<>(); /* stores only mapper records from one read */
		Vector< MatchInfo > matchinfos=null;
		Vector< MutationInfo > mutinfos=null;

		// Per-mapper tally nested as result pair, then transcript match type pair, then
		// PairMIDetail with the count and per-mate histograms; update creates missing levels on
		// first use.
		class MapperResultInfo{
			String mapper;
			HashMap< UPair< MapEvalResult>, HashMap< UPair<TR_MATCHTYPE>,PairMIDetail>> res_set=new HashMap<>();
			MapperResultInfo(String mapper){
				this.mapper=mapper;
			}
			public void update(UPair<MapEvalResult> m, UPair< TR_MATCHTYPE > tr, MatchInfo fw, MatchInfo rw){
				HashMap< UPair<TR_MATCHTYPE>,PairMIDetail> hm=res_set.get(m);
				if(hm==null) res_set.put(m,hm=new HashMap<>());
				PairMIDetail pmi=hm.get(tr);
				if(pmi==null) hm.put(tr,pmi=new PairMIDetail(tr));
				pmi.update(fw,rw);
			}

			public String getInfo(String prefix){
				/* sort and print cnt */
				Vector< Pair< UPair<MapEvalResult>, Integer > > sorted_cats=NumUtils.sort(
						ObjectGetter.map(res_set.keySet(), _k-> Pair.create(_k,NumUtils.sum( res_set.get(_k).values(),_p->_p.count ) )),
						_p->_p.getSecond(),true
						);
				// norm turns a count into a percentage of all reads seen for this mapper; e.g.
				// 50000 of 200000 reads gives norm 0.0005 and 25.00%, printed as 0.05 Mio.
				double norm=100.0/NumUtils.sum(sorted_cats,_p->_p.getSecond()).intValue();
				BufferPrintWriter bpw=new BufferPrintWriter();
				for(Pair<UPair<MapEvalResult>,Integer> p:sorted_cats){
					bpw.printf("%s%s: %2.2f Mio %2.2f%%\n",prefix,p.getFirst(),p.getSecond()/1e6,norm*p.getSecond());
					HashMap< UPair<TR_MATCHTYPE>,PairMIDetail> hm=res_set.get(p.getFirst());
					// inner_norm gives the share within one result category, while count*norm
					// gives the share of all reads.
					double inner_norm=100.0/NumUtils.sum(hm.values(), _pmi->_pmi.count).intValue();
					for(PairMIDetail p2:NumUtils.sort(ObjectGetter.toVector(hm.values()), _p->_p.count,true) )
						bpw.printf("%s\t%s: %2.2f Mio %2.2f%% (global: %2.2f%%)\n\tFW: %s\n\tRW: %s\n\n"
								,prefix
								,p2.key
								,p2.count/1e6,p2.count*inner_norm,p2.count*norm
								,p2.fw.getFullInfo("\t\t"),p2.rw.getFullInfo("\t\t")
								);
				}
				return bpw.getBuffer();
			}
			@Override
			public String toString(){
				return String.format("%s : %s",mapper,res_set);
			}
		}
		HashMap< String, MapperResultInfo > result_set=ObjectGetter.buildMap(mappers, _m->new MapperResultInfo(_m));
		int nproc=0;
		// Each pass gathers every group whose read id equals the next merged id, from all files,
		// then scores that read for each mapper; per-read state is reset first so nothing carries
		// over from the previous read.
		while(pit.hasNext()){
			infos.clear();
			mapper2records.clear();
			matchinfos=null;
			mutinfos=null;
			int readid=pit.peak().get0();
			while(pit.hasNext() && pit.peak().get0()==readid){
				Tuple3<Integer,Integer,Integer> n=pit.next();
				InfoIterator info = idx2info.get(n.get2());
				if(info != null){
					switch(info.type){
						// current is the group of the iterator at that position for this read id.
						case MATCHING: matchinfos=info.current; break;
						case MUTATION: mutinfos=info.current; break;
						default:
							System.out.printf("UNHANDLED TYPE: %s\n",info.type);
					}
					continue;
				}
				BamReadIterator bri = idx2bamit.get(n.get2());
				if(bri == null)  throw new FRuntimeException("no bamfile and no indx found for %s infos: %s bams: %s\n",n,idx2info.keySet(),idx2bamit.keySet());
				mapper2records.put(bri.mapper, bri.current);
			}
			if(++nproc%100000==0) System.out.printf("after %d reads:\n",nproc);

			FileUtils.HeaderedReader matching= infos.get(InfoType.MATCHING);
			// Reads that have alignments but no annotation rows are reported and skipped.
			if(matchinfos==null) { System.err.printf("readid: %d missing matchinfos!\n",readid); continue; }
			// Exactly one forward and one reverse row are expected per read; fwm and rwm below are
			// picked by the is_fw flag.
			if(matchinfos.size()!=2) throw new FRuntimeException("expected two records got: %s",matchinfos);

			// Mutation rows are optional; a mate without one keeps mutlist null, which
			// MatchInfoDetail counts as zero mismatches.
			MutationInfo fw_mut=mutinfos==null?null:ObjectGetter.filterOne(mutinfos, _m->_m.is_fw);
			MutationInfo rw_mut=mutinfos==null?null:ObjectGetter.filterOne(mutinfos, _m->!_m.is_fw);

			MatchInfo fwm=ObjectGetter.filterOne(matchinfos, _mi->_mi.fw);
			fwm.mutlist=fw_mut==null?null:fw_mut.mutlist;
			MatchInfo rwm=ObjectGetter.filterOne(matchinfos, _mi->!_mi.fw);
			rwm.mutlist=rw_mut==null?null:rw_mut.mutlist;
			String chr=fwm.chr;
			Boolean annot_strand=fwm.strand;
			UPair< TR_MATCHTYPE > mt=UPair.createU(fwm.tr_matchtype,rwm.tr_matchtype);

			for(String m:mappers){
				Vector< SAMRecord > v = mapper2records.get(m);
				MapperResultInfo mri = result_set.get(m);
				// A mapper with no record for this read counts as unmapped without calling
				// evalMapping.
				mri.update(v==null || v.size()==0?UNMAPPED_PAIR:evalMapping(chr,annot_strand,fwm.rv,rwm.rv,strandness,v),mt,fwm,rwm);
			}
		}
		System.out.printf("after %d reads:\n",nproc);
		// Final report, one block per mapper in the order the .sam files were found.
		for(String m:mappers){
			System.out.printf("%s\n",m);
			System.out.printf("%s\n",result_set.get(m).getInfo("\t\t"));
		}
	}
}
