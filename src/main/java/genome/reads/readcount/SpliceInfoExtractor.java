/*
 * Extracts splice junctions from aligned reads, classifies each one against a gene annotation, and
 * writes one tab-separated row per junction with counts of supporting, contradicting and retaining
 * fragments. main builds a CountExtractor over the BAM reads and installs a SpliceExtractor as its
 * classification callback, whose process method receives each classified read with its split and
 * deletion coordinates. SpliceExtractor keeps open junctions per strand in two maps, and keeps the
 * coordinates of gene-related junctions in an interval tree. It builds a SpliceSiteInfo the first
 * time a junction is seen, which fixes the junction's motif, distances and type, and then adds the
 * read's fragment to that junction's evidence. clear(minpos) writes and drops junctions ending at
 * or before minpos, and clear(null), which also runs on every chromosome change, writes and drops
 * all of them. SpliceSiteInfo can also be rebuilt from a written row through its HeaderedReader or
 * ObjectGetter constructors.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomeSequenceExtractor;
import genome.GenomicUtils;
import genome.Organism;
import genome.reads.BAMHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.LIntervalTree;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMRecord;

public class SpliceInfoExtractor {
	
	/**
	 * Interns fragment region vectors per splice site, so that equal fragments recorded as
	 * evidence share one instance.
	 */
	public static class SplitRVCacher {
		Logger log = LogConfig.getLogger();
		HashMap<RegionVector, RegionVector> cache = new HashMap<>();
		SpliceSiteInfo ssi;
		SplitRVCacher(SpliceSiteInfo ssi){
			this.ssi=ssi;
		}
		/**
		 * Returns the stored instance equal to rv if there is one; otherwise rv becomes the stored
		 * instance. A progress line is logged whenever the cache size reaches a multiple of 10000,
		 * such as 10000 or 20000.
		 */
		public synchronized RegionVector getCached(RegionVector rv) {
			RegionVector cached = cache.get(rv);
			if( cached!=null ) return cached;
			cache.put(rv, rv);
			if( cache.size()%10000 != 0 ) return rv;
			log.info("%s got %d different region vectors",ssi,cache.size());
			return rv;
		}
	}
	
	 public static enum SPLIT_TYPE { 
		 // order matters
		 GENIC(0),
		 GENE_OVERLAPPING(1),
		 GENE_PROXIMAL(2), 
		 INTERGENIC(3), 
		 PROXIMAL_GENE_FUSION(4),
		 DISTANT_GENE_FUSION(5),
		 REARRANGEMENT(6);
		 public int idx;
		 /**
		  * Registering each constant under its printed name lets get turn the text written in the
		  * type column back into the constant.
		  */
		 SPLIT_TYPE(int idx){
			 this.idx = idx;
			 EnumGetter.add(""+this,this);
		 }
		 public static SPLIT_TYPE get(String n) {
			 return (SPLIT_TYPE) EnumGetter.get(n);
		 }
		 
	 } 
	 
	 /**
	  * idx is the priority used by classify_genic, where a lower value wins; WITHIN_GENE_BODY and
	  * OTHER share idx 8.
	  */
	 public static enum VARIANT_TYPE {
		 // order matters
		 ANNOTATED(0),
		 ANTISENSE_ANNOTATED(1),
		 STARTEND_ANNOTATED(2),
		 INTRON_5(3),
		 INTRON_3(4),
		 INTRON_SUB(5),
		 INTRON_CONTAINING(6), 
		 INTRON_OVERLAPPING(7),
		 WITHIN_GENE_BODY(8),
		 /**
		  * OTHER is the default vtype for junctions that classify_genic does not mark as genic.
		  */
		 OTHER(8);
		 
		 public int idx;
		 VARIANT_TYPE(int idx){
			 this.idx = idx;
			 EnumGetter.add(""+this,this);
		 }
		 public static VARIANT_TYPE get(String n) {
			 return (VARIANT_TYPE) EnumGetter.get(n);
		 }
		 /**
		  * Built by getOrdered on its first call and then reused.
		  */
		 static Vector<VARIANT_TYPE> ordered = null;
		 /**
		  * Sorts values() by idx once and caches the result; synchronized so that concurrent first
		  * calls share one build.
		  */
		 public static synchronized Vector<VARIANT_TYPE> getOrdered() {
			 if( ordered != null ) return ordered;
			 ordered = ObjectGetter.toVector(values());
			 return ordered = NumUtils.sort(ordered, _k-> _k.idx);
		 }
	 }
	 
	/**
	 * Split the affected_prots column: PSP separates entries on "|", and DSP splits each entry on
	 * ":" into an isoform id and a frame value, as in "T1:2|T2:0".
	 */
	static FileUtils.StringSplitter PSP = FileUtils.getRecordSplitter("|");
	static FileUtils.StringSplitter DSP = FileUtils.getRecordSplitter(":");

	 /**
	  * Each map goes from a fragment region vector to the number of reads seen with it, so size()
	  * is the number of distinct fragments and the sum of the values is the read total.
	  */
	 public static class EvidenceSet {
		
		public HashMap<RegionVector, Integer> supporting_fragments = new HashMap<>();
		public HashMap<RegionVector, Integer> contra_fragments = new HashMap<>();
		public HashMap<RegionVector, Integer> retain_fragments = new HashMap<>();
		
		@Override
		public String toString() {
			return String.format("support %d/%d contra: %d/%d retrain: %d/%d", 
					supporting_fragments.size(), NumUtils.sum(supporting_fragments.values()),
					contra_fragments.size(), NumUtils.sum(contra_fragments.values()),
					retain_fragments.size(), NumUtils.sum(retain_fragments.values())
					);
		}
				 
	 }
	 
	/**
	 * Names combine into the six evidence column names, for example "ev_contra" + "_reads".
	 */
	static String[] einfo_names = new String[]{"ev","ev_contra","ev_retrain"};
	static String[] evtypes = new String[]{"_frags","_reads"};
	
	/**
	 * Reads the fragment and read counts of one evidence kind; prefix lets the same columns be
	 * read under an extra leading name.
	 */
	static UPair<Integer> readEV(ObjectGetter og,String prefix, String n ){
		return UPair.createU(og.getInt(prefix+n+evtypes[0]), og.getInt(prefix+n+evtypes[1]));
	}	
		
	 public static class EvidenceInfo{
		public UPair<Integer> support,contra,retain;
		public EvidenceInfo(ObjectGetter og, String prefix ){
			support = readEV(og,prefix,einfo_names[0]);
			contra = readEV(og,prefix,einfo_names[1]);
			retain = readEV(og,prefix,einfo_names[2]);
		}
	}
	 /**
	  * Identifies a junction by chromosome, strand and its (start, end) pair; the HeaderedReader
	  * forms read the coordinates from the given column names.
	  */
	 public static class SKey extends Tuple3<String,Boolean,UPair<Integer>>{
		public SKey(String chr,Boolean strand, UPair<Integer> split){
			super(chr,strand,split);
		}
		public SKey(FileUtils.HeaderedReader hr){
			this(hr,"start","end");
		}
		public SKey(FileUtils.HeaderedReader hr, String start,String end){
			super(hr.getString("chr"),GenomicUtils.getStrand(hr.getString("strand")),UPair.createU(hr.getInt(start), hr.getInt(end)));
		}
	}
	 
	public static EvidenceInfo readEvidences(ObjectGetter og){
		return new EvidenceInfo(og,"");
	}
	
	 static public class SpliceSiteInfo {
			
			/**
			 * Built lazily by getKey.
			 */
			SKey key = null;
			/**
			 * Index written to the map output; the constructor without an index sets it to -1.
			 */
			int internal_idx;
			public String chr;
			public Boolean strand;
			public UPair<Integer> splice;
			SplitRVCacher rv_cacher = null;
			public EvidenceSet evidences = null;
			/**
			 * Stays (-1,-1) until the constructor computes it; once computed it holds the smaller
			 * and then the larger distance of the two junction ends to the gene.
			 */
			UPair<Integer> dist_to_gene = UPair.createU(-1,-1);
			public String closest_gene_id = null;
			public SPLIT_TYPE stype;
			public VARIANT_TYPE vtype = VARIANT_TYPE.OTHER;
			 
			String motif = null;
				
			/**
			 * One entry per coding isoform cut by the junction: the isoform id and the cut length
			 * modulo 3.
			 */
			Vector<Pair<String,Integer>> prot2fs = new Vector<>();
 			
			/**
			 * Builds the key once from chr, strand and splice and returns that same key
			 * afterwards, so later changes to those fields do not show in it.
			 */
			public SKey getKey(){
				SKey key;
				if( this.key != null ) return key = this.key;
				this.key = key = new SKey( chr,strand,splice);
				return key;
			}
			
			public synchronized SplitRVCacher getCacher() {
				 if( rv_cacher != null ) return rv_cacher;
				 return rv_cacher = new SplitRVCacher(this);
			}
			
			/**
			 * Reads a row in the column layout given by headers; the literal text "null", which
			 * writeBasic prints for a missing gene, is turned back into null.
			 */
			public SpliceSiteInfo(FileUtils.HeaderedReader hr) {
				chr = hr.getString("chr");
				strand =  GenomicUtils.getStrand(hr.getString("strand"));
				splice = UPair.createU(hr.getInt("start"), hr.getInt("end")) ;
				stype = SPLIT_TYPE.get(hr.getString("type"));
				vtype =  VARIANT_TYPE.get(hr.getString("vtype"));
				motif = hr.getString("motif");
				dist_to_gene =  UPair.createU(hr.getInt("d_to_g1"),hr.getInt("d_to_g2"));
				closest_gene_id =  hr.getString("closest_gene");
				closest_gene_id = (closest_gene_id==null||closest_gene_id.length()==0||closest_gene_id.equals("null"))?null:closest_gene_id;
	
				String p2fs= hr.getString("affected_prots");
				
				// A non-empty affected_prots value is parsed into prot2fs entry by entry, each
				// entry as id:number.
				if( p2fs != null && p2fs.length()!=0&& !p2fs.equals("null")){
					FileUtils.Converter c = new FileUtils.Converter();
					for( String s : PSP.split(p2fs) ){
						c.set(DSP.split(s)); 
						prot2fs.add(Pair.create(c.toString(0),c.toInt(1)));
					}
				}
			}
			/**
			 * Same parsing as the HeaderedReader constructor, but taking the values from an
			 * ObjectGetter.
			 */
			public SpliceSiteInfo(ObjectGetter og){
				chr = og.getString("chr");
				strand =  GenomicUtils.getStrand(og.getString("strand"));
				splice = UPair.createU(og.getInt("start"), og.getInt("end")) ;
				stype = SPLIT_TYPE.get(og.getString("type"));
				vtype =  VARIANT_TYPE.get(og.getString("vtype"));
				motif = og.getString("motif");
				dist_to_gene =  UPair.createU(og.getInt("d_to_g1"),og.getInt("d_to_g2"));
				closest_gene_id =  og.getString("closest_gene");
				closest_gene_id = (closest_gene_id==null||closest_gene_id.length()==0||closest_gene_id.equals("null"))?null:closest_gene_id;
	
				String p2fs= og.getString("affected_prots");
				
				if( p2fs != null && p2fs.length()!=0&& !p2fs.equals("null")){
					FileUtils.Converter c = new FileUtils.Converter();
					for( String s : PSP.split(p2fs) ){
						c.set(DSP.split(s)); 
						prot2fs.add(Pair.create(c.toString(0),c.toInt(1)));
					}
				}
			}
			
			/**
			 * The table has no affected_prots column and no evidence columns.
			 */
			public static DataTable toTable(Vector<SpliceSiteInfo> data){
				return DataTable.buildTable(data, 
					DataTable.buildHeader("chr",(SpliceSiteInfo s)->s.chr).add("strand", s-> GenomicUtils.getStrand(s.strand))
					.add("start", s->s.splice.getFirst()).add("end", s-> s.splice.getSecond())
					.add("type", s-> ""+s.stype)
					.add("vtype", s-> ""+s.vtype)
					.add("motif", s-> s.motif)
					.add("d_to_g1", s-> s.dist_to_gene.getFirst())
					.add("d_to_g2", s-> s.dist_to_gene.getSecond())
					.add("closest_gene", s-> s.closest_gene_id)
					);
			}
			
			/**
			 * Column order written by writeBasic and read by the parsing constructors.
			 */
			public static Vector<String> headers = ObjectGetter.toVector(new String[]{"chr", "strand", "start", "end", "type", "vtype","motif" ,
					"d_to_g1","d_to_g2", "closest_gene","affected_prots"});
			public static FileUtils.HeaderedReader configureHeaderedReader(FileUtils.HeaderedReader hr) {
				ObjectGetter.apply(headers, _h-> hr.add(_h) );
				return hr;
			}
			
			/**
			 * Prints the header without a trailing newline and returns the column count, 11.
			 */
			public static int writeHeader(PrintWriter pw){
				pw.printf("%s", StringUtils.join("\t",headers)) ;
				return headers.size();
			}
			
			/**
			 * Writes the 11 basic columns without a newline, so callers can append more columns to
			 * the same row.
			 */
			public void writeBasic(PrintWriter pw){
				SpliceSiteInfo ssi = this;
				pw.printf("%s\t%c\t%d\t%d\t%s\t%s",ssi.chr,GenomicUtils.getStrand(ssi.strand),ssi.splice.getFirst(),ssi.splice.getSecond(),ssi.stype,ssi.vtype);
				pw.printf("\t%s\t%d\t%d\t%s",ssi.motif,ssi.dist_to_gene.getFirst(),ssi.dist_to_gene.getSecond(),ssi.closest_gene_id);
				pw.printf("\t%s",StringUtils.joinObjects("|", ObjectGetter.map(ssi.prot2fs, _p-> String.format("%s:%d", _p.getFirst(),_p.getSecond()))));
				
			}
			
			/**
			 * Marks the junction GENIC only if some annotated region spans it entirely; otherwise
			 * stype is left unchanged and the caller goes on to the distance-based classification.
			 */
			static  void classify_genic(SpliceSiteInfo ssi,IsoformRegionGetter annot){
				// Chromosomes missing from the annotation leave the site unclassified.
				if( annot.getChrLength(ssi.chr) == null ) return ;
				Vector<Tuple3<String,Boolean,Region1D<String>>> bothstrand_regs = ObjectGetter.filter(annot.getRegionInfos(ssi.chr, ssi.splice.getFirst(), ssi.splice.getSecond()), 
						t-> t.get2().getX1() <= ssi.splice.getFirst() && t.get2().getX2() >= ssi.splice.getSecond());
				// With unknown strand every spanning region counts as same-strand, and the
				// antisense list stays empty.
				Vector<Tuple3<String,Boolean,Region1D<String>>> regs = ObjectGetter.filter(bothstrand_regs, t-> ssi.strand == null || ssi.strand == t.get1());
				Vector<Tuple3<String,Boolean,Region1D<String>>> antisense_regs = ObjectGetter.filter(bothstrand_regs, t-> ssi.strand != null && ssi.strand != t.get1());
				HashMap<VARIANT_TYPE,Vector<String>> iflags = new HashMap<>();
				if( antisense_regs != null ){
					
					// An opposite-strand gene is flagged only when one of its introns matches the
					// junction exactly.
					for( MultiIsoformRegion g : ObjectGetter.map(antisense_regs, _r-> annot.getRegionById(_r.get2().getObject()))){
						Set<UPair<Integer>> introns = g.getIntrons().keySet();
						if( introns.size() == 0 || !introns.contains(ssi.splice) ) continue;
						MapBuilder.updateV(iflags,VARIANT_TYPE.ANTISENSE_ANNOTATED,g.id);
					}
					
				}
				
				// Cleared so that only a flagged gene sets it here; the constructor sets it later
				// for junctions that are not genic.
				ssi.closest_gene_id = null;
				
				
				for( MultiIsoformRegion g : ObjectGetter.map(regs, _r-> annot.getRegionById(_r.get2().getObject())) ){
					
					// Any same-strand gene spanning the junction gets this flag, so such a
					// junction always ends up GENIC, at least as WITHIN_GENE_BODY.
					MapBuilder.updateV(iflags,VARIANT_TYPE.WITHIN_GENE_BODY,g.id);
					// For each coding isoform whose span overlaps the junction, the covered length
					// of cut(start, end) modulo 3 is recorded; a length of 100 gives 1, and a
					// length of 0 records nothing.
					ObjectGetter.apply(g.coding.entrySet(),e->{
						RegionVector prot_rv = e.getValue();
						if( Region1D.getOverlap(prot_rv.getX1(), prot_rv.getX2(), ssi.splice.getFirst(), ssi.splice.getSecond()) ==0 ) return;
						RegionVector cutted = prot_rv.cut(ssi.splice.getFirst(), ssi.splice.getSecond());
						if( cutted.getCoveredLength() == 0 ) return;
						ssi.prot2fs.add(Pair.create(e.getKey(), cutted.getCoveredLength()%3));
					});
					
					Set<UPair<Integer>> introns = g.getIntrons().keySet();
					if( introns.size() == 0) continue;
					// An exact intron match is the strongest case, so the finer checks are skipped
					// for this gene.
					if( introns.contains(ssi.splice)){
						MapBuilder.updateV(iflags,VARIANT_TYPE.ANNOTATED,g.id);
						continue;
					}
						// Donor and acceptor both occur in this gene's introns but never as a
						// pair. For example, introns (100,200) and (150,300) with junction
						// (100,300) give STARTEND_ANNOTATED.
						HashSet<Integer> starts = ObjectGetter.mapToSet(introns,ip-> ip.getFirst());
						HashSet<Integer> ends = ObjectGetter.mapToSet(introns,ip-> ip.getSecond());
						if( starts.contains(ssi.splice.getFirst()) && ends.contains(ssi.splice.getSecond()) ) {
							MapBuilder.updateV(iflags,VARIANT_TYPE.STARTEND_ANNOTATED,g.id);
							continue;
						}
						
						// Each intron that overlaps the junction flags INTRON_OVERLAPPING. It also
						// flags INTRON_SUB when it lies strictly around the junction,
						// INTRON_CONTAINING when the junction lies strictly around it, and
						// otherwise checks for shared ends.
						for( UPair<Integer> intron : introns ){
							if( Region1D.getOverlap(intron.getFirst(), intron.getSecond(), ssi.splice.getFirst(), ssi.splice.getSecond()) ==0 ) continue;
							MapBuilder.updateV(iflags,VARIANT_TYPE.INTRON_OVERLAPPING,g.id);
							if( intron.getFirst() < ssi.splice.getFirst() && intron.getSecond() > ssi.splice.getSecond()  ){
								MapBuilder.updateV(iflags, VARIANT_TYPE.INTRON_SUB,g.id); 
								continue;
							}
							
							if( intron.getFirst() > ssi.splice.getFirst() && intron.getSecond() < ssi.splice.getSecond()  ){
								System.err.printf("INTRON CONTAINING: %s gene: %s, intron: %s\n", ssi.splice, g, intron);
								MapBuilder.updateV(iflags, VARIANT_TYPE.INTRON_CONTAINING,g.id); 
								continue;
							}
							
							
							// A shared lower coordinate flags INTRON_3 on a plus-strand gene and
							// INTRON_5 on a minus-strand gene; the upper coordinate is mapped the
							// other way round.
							if( intron.getFirst()-ssi.splice.getFirst()==0) MapBuilder.updateV(iflags,g.strand?VARIANT_TYPE.INTRON_3:VARIANT_TYPE.INTRON_5 ,g.id);
							if( intron.getSecond()-ssi.splice.getSecond()==0) MapBuilder.updateV(iflags, g.strand?VARIANT_TYPE.INTRON_5:VARIANT_TYPE.INTRON_3 ,g.id);
							
							
						}
						
						
				}
				
				// the first variant type in idx order that was flagged wins
				for( VARIANT_TYPE vt : VARIANT_TYPE.getOrdered() ){
					Vector<String> ids = iflags.get(vt);
					if( ids == null ) continue;
					// For example, flags INTRON_OVERLAPPING (7) and WITHIN_GENE_BODY (8) give
					// vtype INTRON_OVERLAPPING, with the first gene id stored for that flag and
					// distance (0,0).
					ssi.stype = SPLIT_TYPE.GENIC;
					ssi.vtype = vt;
					ssi.closest_gene_id = ids.get(0);
					ssi.dist_to_gene =  UPair.createU(0, 0);
					break;
				}
				
			}
			
			public SpliceSiteInfo(String chr,Boolean strand, UPair<Integer> sp, IsoformRegionGetter annot,GenomeSequenceExtractor gex){
				this(-1,chr,strand,sp,annot,gex);
			}
			
			/**
			 * Computes the motif, tries the genic classification, and otherwise classifies by
			 * overlap with genes and distance to the closest gene.
			 */
			public SpliceSiteInfo(int idx, String chr, Boolean strand,  UPair<Integer> sp, IsoformRegionGetter annot,GenomeSequenceExtractor gex){
				
				// The cacher is created here because process and updateEvidence use rv_cacher
				// directly rather than through getCacher.
				rv_cacher = new SplitRVCacher(this);
				internal_idx = idx;
				this.chr = chr;
				this.strand = strand;
				splice = sp;
				
				// On a chromosome missing from the annotation, the object keeps null evidences,
				// motif and stype.
				if( annot.getChrLength(chr) == null ) return ;
				
				evidences = new EvidenceSet();
				
				// Takes the bases at the junction start and end; on the minus strand the motif is
				// the reverse complement, and with unknown strand both forms are kept, joined by
				// "|".
				String donor = gex.getGenomeSeq(chr, splice.getFirst(), splice.getFirst()+2);
				String acc = gex.getGenomeSeq(chr, splice.getSecond()-2, splice.getSecond());
				String site = donor+acc;
				String revsite = GenomicUtils.reverse_complement(site);
				this.motif = strand == null ?
					 site+"|"+revsite: 
						(strand.booleanValue()?site : revsite);
							
				classify_genic(this,annot);
				// A non-null stype here can only be GENIC, set by classify_genic.
				if( stype != null ) return;
				Pair<Integer,Region1D<String>> closest = annot.getClosestRegion(chr,strand,splice.getFirst(),splice.getSecond());
				
				// Same-strand genes overlapping the junction. None of them spans it entirely,
				// since such a gene would already have made it GENIC.
				Vector<Tuple3<String,Boolean,Region1D<String>>> gene_ovs = ObjectGetter.filter(annot.getRegionInfos(chr, splice.getFirst(), splice.getSecond()),
						t-> strand == null || strand == t.get1());
				Vector<Tuple3<String,Boolean,Region1D<String>>> genes_containing_start = ObjectGetter.filter(gene_ovs,_t->_t.get2().contains(splice.getFirst()) );
				Vector<Tuple3<String,Boolean,Region1D<String>>> genes_containing_end = ObjectGetter.filter(gene_ovs,_t->_t.get2().contains(splice.getSecond()) );
				// True when the junction start lies in one overlapping gene and the end lies in
				// one too.
				boolean gene_fusion = genes_containing_start.size() > 0 && genes_containing_end.size() > 0;
				if( gene_fusion ){
					dist_to_gene = UPair.createU(0, 0);
				}
				MultiIsoformRegion cg = annot.getRegionById(closest.getSecond().getObject());
				// Distance of each junction end to the nearer boundary of the closest gene, set to
				// zero for an end lying inside an overlapping gene. For example, gene 1000–2000
				// and junction (2300,5000) give d1=300, d2=3000 and dist_to_gene (300,3000).
				int d1 = Math.min(Math.abs(cg.start-sp.getFirst()), Math.abs(cg.end-sp.getFirst()));
				int d2 = Math.min(Math.abs(cg.start-sp.getSecond()), Math.abs(cg.end-sp.getSecond()));
				d1 = (genes_containing_start.size() > 0)?0:d1;
				d2 = (genes_containing_end.size() > 0)?0:d2;
				
				this.dist_to_gene = UPair.createU(Math.min(d1,d2), Math.max(d1,d2));
				
				// More than two overlapping genes: the result is a fusion if both ends lie in
				// genes, otherwise a rearrangement, and closest_gene_id stays null.
				if( gene_ovs.size() > 2 ){
					stype = gene_fusion?SPLIT_TYPE.DISTANT_GENE_FUSION : SPLIT_TYPE.REARRANGEMENT;
					return;
				}
				
				closest_gene_id =  gene_ovs.size()>0? gene_ovs.get(0).get2().getObject(): closest.getSecond().getObject();
				
				// One or two partially overlapping genes make the junction GENE_OVERLAPPING.
				if( gene_ovs.size()>0 ){
					stype = SPLIT_TYPE.GENE_OVERLAPPING;
					return;
				}
				if( dist_to_gene.getFirst() == 0 ){
					stype = gene_fusion ? SPLIT_TYPE.PROXIMAL_GENE_FUSION : SPLIT_TYPE.GENE_OVERLAPPING;
					return;
				}
				
				// The nearer end decides: at 300 bases it is GENE_PROXIMAL, and at 501 bases it is
				// INTERGENIC.
				stype = dist_to_gene.getFirst() <= 500? SPLIT_TYPE.GENE_PROXIMAL : SPLIT_TYPE.INTERGENIC;
				
			}
			
			@Override
			public String toString(){
				return String.format("%s%c %s type: %s:%s ev: %s",chr,GenomicUtils.getStrand(strand),splice,stype,vtype,evidences);
			}
			
	}

	
	public static class SpliceExtractor extends CountExtractor.ReadClassificationCallback{
		
		 Logger log = LogConfig.getLogger();
		
		/**
		 * Next internal_idx given to a newly seen junction.
		 */
		int split_idx = 0;
		/**
		 * Splits with end - start below this are ignored, so (100,105) is skipped.
		 */
		int minlength = 10;
		IsoformRegionGetter annot;
		GenomeSequenceExtractor gex;
		String lastchr = null;
		
		/**
		 * Holds the coordinates of GENIC, GENE_OVERLAPPING and GENE_PROXIMAL junctions; unspliced
		 * reads are matched against it for contra and retain evidence.
		 */
		LIntervalTree<UPair<Integer>> sites = new LIntervalTree<>(p->p.getFirst(),p->p.getSecond());
		/**
		 * Open junctions keyed by (start, end); reads with plus or unknown strand go to the sense
		 * map, minus-strand reads to the antisense map.
		 */
		HashMap<UPair<Integer>,SpliceSiteInfo> sense_splices = new HashMap<>();
		HashMap<UPair<Integer>,SpliceSiteInfo> antisense_splices = new HashMap<>();
		PrintWriter pw;
		/**
		 * Binary per-read output; each record is six ints, written by writeInfo.
		 */
		RandomAccessFile map_pw;
		/**
		 * Read ids supporting novel gene-related junctions, and read ids lying on annotated
		 * junctions without splitting there; clear prints their counts.
		 */
		AutoResizeBitSet novel_splice_readids = new AutoResizeBitSet();
		AutoResizeBitSet contra_annot_readids = new AutoResizeBitSet();
		/**
		 * Map a mismatch, deletion or clipping count to the ids of reads with that count;
		 * saveFeatures fills them.
		 */
		HashMap<Integer,Vector<Integer>> mm2readids = new HashMap<>(),del2readids = new HashMap<>(), clip2readids = new HashMap<>();
		int nprocessed = 0; 
		boolean unknown_chr=false;

		
		public SpliceExtractor(GenomeSequenceExtractor gex, IsoformRegionGetter annot, PrintWriter pw) {
			this.annot = annot;
			this.gex = gex;
			this.pw = pw;
			// The header has 17 columns: the 11 basic ones plus frags and reads for each of the
			// three evidence kinds, in the order report writes them.
			pw.printf("chr\tstrand\tstart\tend\ttype\tvtype\tmotif\td_to_g1\td_to_g2\tclosest_gene\taffected_prots");
			pw.printf("\tev_frags\tev_reads\tev_contra_frags\tev_contra_reads\tev_retrain_frags\tev_retrain_reads\n");
	
		}

		@Override
		public void close() {
			
		}
		
		/**
		 * Writes six ints, 24 bytes, with RandomAccessFile's big-endian writeInt. Category 0 marks
		 * a read supporting a novel junction, 1 an unspliced read covering an end of an annotated
		 * junction, and 2 an unspliced read inside one without covering an end.
		 */
		public void writeInfo(SpliceSiteInfo ssi, int readid,int category, CountExtractor.ReadClassificationInfo rci) {
			if( map_pw == null ) return;
			try {
				map_pw.writeInt(ssi.internal_idx);
				map_pw.writeInt(readid);
				map_pw.writeInt(category);
				map_pw.writeInt(rci.nmismatch);
				map_pw.writeInt(rci.ndeletion);
				map_pw.writeInt(rci.nclipping);
			} catch (IOException e) {
			
			} 
		}
		
		/**
		 * Writes one row per key, in sorted key order. Each evidence kind adds the number of
		 * distinct fragments and the total reads, so supporting counts {A:3, B:1} give "2\t4".
		 */
		void report(Collection<UPair<Integer>> keys, HashMap<UPair<Integer>,SpliceSiteInfo> src){
			 
			for( UPair<Integer> k : ObjectGetter.toSortedVector(keys, true) ){
				SpliceSiteInfo ssi = src.get(k);		

				pw.printf("%s\t%c\t%d\t%d\t%s\t%s",ssi.chr,GenomicUtils.getStrand(ssi.strand),ssi.splice.getFirst(),ssi.splice.getSecond(),ssi.stype,ssi.vtype);
				pw.printf("\t%s\t%d\t%d\t%s",ssi.motif,ssi.dist_to_gene.getFirst(),ssi.dist_to_gene.getSecond(),ssi.closest_gene_id);
				pw.printf("\t%s",StringUtils.joinObjects("|", ObjectGetter.map(ssi.prot2fs, _p-> String.format("%s:%d", _p.getFirst(),_p.getSecond()))));
			
				// read counts
				EvidenceSet es = ssi.evidences;
				for( int j=0;j<3;j++ ) {
					HashMap<RegionVector, Integer> f_src = j==0?es.supporting_fragments:(j==1?es.contra_fragments:es.retain_fragments);
					pw.printf("\t%d\t%d", f_src.size(), NumUtils.sum(f_src.values(),0));
				}
				pw.printf("\n");
			}
		
		}

		/**
		 * With null, all open junctions are written and dropped. Otherwise only junctions whose
		 * end is at or below minpos go: with minpos 10000, (9000,10000) is written and
		 * (9000,10001) stays open.
		 */
		@Override
		public void clear(Integer minpos) {
			
			System.out.printf("chr: %s can delete below : %s sizes: %d, %d\n",lastchr,minpos,sense_splices.size(),antisense_splices.size());
			
			System.out.printf("so far %d splice ev reads, %d contra\n",
			novel_splice_readids.cardinality(),
			contra_annot_readids.cardinality()
			);
			
			super.clear(minpos);
			if( minpos == null ){
				report(sense_splices.keySet(),sense_splices);
				report(antisense_splices.keySet(),antisense_splices);
				
				sense_splices.clear();
				antisense_splices.clear();
				return;
				
			}
			for( int i=0;i<2;i++ ){
				HashMap<UPair<Integer>,SpliceSiteInfo> src = i == 0 ? sense_splices:antisense_splices;
				
				Vector<UPair<Integer>> todel = ObjectGetter.filter(src.keySet(), up -> up.getSecond() <= minpos );
				System.out.printf("%d can delete: %d\n",i,todel.size());
				report(todel,src);
				
				ObjectGetter.apply(todel,up->{
					SpliceSiteInfo info = src.remove(up);
				});
				
			}
			
		}
		
		void saveFeatures(int readid,CountExtractor.ReadClassificationInfo rci) {
			MapBuilder.updateV(mm2readids, rci.nmismatch, readid);
			MapBuilder.updateV(del2readids, rci.ndeletion, readid);
			MapBuilder.updateV(clip2readids, rci.nclipping, readid);
		}
		
		
		/**
		 * Both the chromosome check and the strand choice happen before any evidence is recorded,
		 * so evidence never mixes chromosomes or strands.
		 */
		@Override
		public void process(CountExtractor.ChrInfo chrInfo, HashSet<UPair<Integer>> splits,HashSet<UPair<Integer>> deletions,CountExtractor.ReadClassificationInfo rci) {
			if( ++nprocessed%100000 == 0 ){
					log.info("after %d processed got %d/%d sense/antisense open",nprocessed,sense_splices.size(),antisense_splices.size());
				
			}
		
			if( rci.inconsistent ) return;
			if( chrInfo.unknown_chr ) return;
			// A new chromosome first flushes every junction of the previous one and re-initialises
			// the annotation getter.
			if( lastchr ==null  || !chrInfo.chr.equals(lastchr)) {
				clear(null);
				lastchr = chrInfo.chr;
				annot.init();
				
				unknown_chr = null == annot.getChrLength(lastchr); 
			}
			
			
			if( unknown_chr ) return;
			
			HashMap<UPair<Integer>,SpliceSiteInfo> target = rci.strand == null || rci.strand.booleanValue() ? sense_splices:antisense_splices;
			RegionVector fragment_vector = getFragmentVector(rci);
			// Read names must parse as integers; they serve as bit positions in the read id sets
			// and as ids in the map output.
			int readid = Integer.parseInt(rci.fw.getReadName());
			
			// An unspliced read adds evidence only to gene-related junctions in the same-strand
			// map whose span its merged region intersects.
			if( splits.size()==0 ){
				// look for a known splice site overlapped by this unspliced read
				
				Vector<UPair<Integer>> is_splits = sites.getIntersecting(rci.merged_vector.getX1(), rci.merged_vector.getX2());
				if( is_splits.size()==0) return;
				for( UPair<Integer> up : is_splits ){
					
					SpliceSiteInfo info = target.get(up);
					if( info == null ) continue;
					// Covering either junction end counts as contradicting the junction; lying
					// between the ends without covering one counts as retention.
					boolean overlaps_site = rci.merged_vector.containsInRegion(up.getFirst()) || rci.merged_vector.containsInRegion(up.getSecond());
					if( info.vtype == VARIANT_TYPE.ANNOTATED ) {
						contra_annot_readids.set(readid);
						int cat=overlaps_site?1:2;
						writeInfo(info,readid,cat,rci);
					}
					RegionVector m = info.rv_cacher. getCached(fragment_vector);
					HashMap<RegionVector, Integer> t = overlaps_site
							?info.evidences.contra_fragments:info.evidences.retain_fragments;
					MapBuilder.update(t,m);
				}
				
				return;
			}
			boolean valid_split = false;
			for( UPair<Integer> sp : splits ){
					// Each split of sufficient length is looked up in the strand's map and, on
					// first sight, built and classified.
					if( sp.getSecond()-sp.getFirst()< minlength ) continue;
					Vector<MultiIsoformRegion> ov_genes = null;
					if( rci.isIntergenic() || rci.matchesGene()){
						ov_genes = ObjectGetter.map(chrInfo.getOverlapping(rci.strand,sp.getFirst(),sp.getSecond()), _gv -> annot.getRegionById(_gv.getObject()));
					}
					
					valid_split=true;
					SpliceSiteInfo info = target.get(sp);
	
					if( info == null ){
						target.put(sp,info = new SpliceSiteInfo(split_idx++,lastchr,rci.strand,sp,annot,gex));
						
						// Only gene-related junctions enter the interval tree, so only they can
						// gain contra or retain evidence.
						switch(info.stype){
							case GENIC:
							case GENE_OVERLAPPING:
							case GENE_PROXIMAL:
								
								sites.add(sp);
								break;
							default:
								break;
						}
					}
					
					
					
					// Gene-related junctions whose vtype is not ANNOTATED mark the read as
					// novel-splice evidence.
					if( (info.stype == SPLIT_TYPE.GENIC || info.stype == SPLIT_TYPE.GENE_OVERLAPPING || info.stype == SPLIT_TYPE.GENE_PROXIMAL)
							&& info.vtype != VARIANT_TYPE.ANNOTATED ) {
						novel_splice_readids.set(readid);
						writeInfo(info,readid,0,rci);
					}
					
					RegionVector m = info.rv_cacher. getCached(fragment_vector);
					MapBuilder.update(info.evidences.supporting_fragments,m);
			}
			
		}
		
	}

	/**
	 * A single read becomes the one-position region start..start+1 at its 5' end, which is the
	 * high coordinate for a negative-strand read. A pair becomes its whole merged span as one
	 * region, so pairs with the same outer ends share one key.
	 */
	static public RegionVector getFragmentVector(CountExtractor.ReadClassificationInfo rci){
		if( rci.rw == null ){
			int start = rci.fw.getReadNegativeStrandFlag() ? rci.merged_vector.getX2():rci.merged_vector.getX1();
			return new RegionVector(new Region1D(start,start+1));
		}
		return new RegionVector(new Region1D(rci.merged_vector.getX1(), rci.merged_vector.getX2()));
	}
	
	/**
	 * Applies the evidence rules of process to one given junction, adding to the evidence set
	 * passed in rather than to info.evidences.
	 */
	public static void updateEvidence(SpliceSiteInfo info,EvidenceSet evidence, HashSet<UPair<Integer>> splits,HashSet<UPair<Integer>> deletions,CountExtractor.ReadClassificationInfo rci){
		if( rci.inconsistent ) return;
		LogConfig.getLogger();
		// Reads with a known strand that differs from a known junction strand are ignored.
		if( rci.strand != null && info.strand != null && rci.strand != info.strand ) return;
		
		RegionVector fragment = getFragmentVector(rci);
		if( splits.size() == 0 && Region1D.getOverlap(info.splice.getFirst(), info.splice.getSecond(), rci.merged_vector.getX1(), rci.merged_vector.getX2()) == 0 ) return;
		
		if( splits.size() == 0 ){
			
			{
				boolean overlaps_site = rci.merged_vector.containsInRegion(info.splice.getFirst()) || rci.merged_vector.containsInRegion(info.splice.getSecond());
				HashMap<RegionVector, Integer> t = overlaps_site
						?evidence.contra_fragments:evidence.retain_fragments;
				MapBuilder.update(t,info.rv_cacher.getCached(fragment));
			}
			
			return;
		}
		// A spliced read supports the junction only if one of its splits matches it exactly.
		if( !splits.contains(info.splice) ) return;
		
		
		MapBuilder.update(evidence.supporting_fragments, info.rv_cacher.getCached(fragment));
	}
	
	
	
	public static void main(String args[]){
		
		// A fixed locale keeps printf number formatting the same on every machine.
		Locale.setDefault(Locale.UK);
		
		SimpleOptionParser cmd = new SimpleOptionParser(
				"bam","o","frstrand","loc","org","gene","minskipsize","cutchrprefix","transformpairreadid","unpaired","mmperfragment","autodetect","mapout");
		
		
		
		cmd.setFile("bam");
		cmd.setDefault("org","human");
		cmd.setInt("minskipsize");
		cmd.setDefault("minskipsize", "10");
		
		cmd.setOptional("frstrand","loc","org","gene","mapout");
		cmd.setSwitches("cutchrprefix","transformpairreadid","unpaired","autodetect","mmperfragment");
				
		if( !OptionParser.parseParams(args,true,false,true, new OptionParser[]{cmd} )) return ;
		
		boolean paired = !cmd.isSet("unpaired") ;
		PairedEndConfig pec = new PairedEndConfig();
		
		if( cmd.isOptionSet("frstrand")){
			pec.strand_specific = true;
			pec.first_read_on_sense = Boolean.parseBoolean( cmd.getValue("frstrand"));
		}
		
		// With loc set, only reads in that region are fetched, and auto update is turned off
		// below.
		Tuple3<String,Integer,Integer> DEBUG_LOC = !cmd.isOptionSet("loc")? null : GenomicUtils.parseChrRegion(cmd.getValue("loc"));
		
		Organism org = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation annot = org.getAnnot();
		GenomeSequenceExtractor gex = org.getGenome();
		
		
		
		File bam = cmd.getFile("bam");
		
		Iterator<SAMRecord> it = DEBUG_LOC == null ? BAMHandler.getReads(bam): BAMHandler.getReads(bam, DEBUG_LOC.get0(), DEBUG_LOC.get1(), DEBUG_LOC.get2());
		
		long start_time = System.currentTimeMillis();
		
		ObjectGetter.MapGetter<String,String> chr_transformer = cmd.isSet("cutchrprefix") ? s-> s.substring(3) : null;
		ObjectGetter.MapGetter<String,String> readid_transformer = cmd.isSet("transformpairreadid") ? s-> s.substring(0, s.indexOf('/')) : null;
		
		CountExtractor cex = new CountExtractor(annot, 500, g->{},ig-> {});
		// Splits shorter than minlength, 10, are dropped by SpliceExtractor itself.
		cex.MINSKIP_SIZE = 0;
		
		cex.setPairedEnd(paired);
		cex.setPairedEndInfo(pec.strand_specific,pec.first_read_on_sense);
		
		cex.setAutoUpdate(DEBUG_LOC == null);
				
		
		PrintWriter pw = cmd.getWriter("o");
		SpliceExtractor spex = new SpliceExtractor(gex,new GTFIsoformRegionGetter(annot),pw);
		// From here on each classified read reaches spex.process while cex.process runs over the
		// reads.
		cex.classification_callback = spex;
		
		if( cmd.isOptionSet("mapout") ){
			try {
				spex.map_pw = new RandomAccessFile(cmd.getFile("mapout"),"rw");
				// Truncates an existing file so that records start at offset zero.
				spex.map_pw.setLength(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		
		cex.mismatch_reported_per_fragment = cmd.isSet("mmperfragment");
		
		cex.process(it);
		
		pw.close();
		if( spex.map_pw != null ) try {
			spex.map_pw.close();
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		pw.close();
	}

}
