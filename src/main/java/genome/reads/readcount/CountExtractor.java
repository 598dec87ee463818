/*
 * Turns paired or single-end alignments into per-gene, per-transcript and intergenic fragment
 * counts, plus summary tallies and optional per-fragment classification output. process walks the
 * records in order and expects them grouped by chromosome and rising in position. For each
 * chromosome it builds a ChrInfo over the sorted annotation, opens genes as fragments reach them,
 * and flushes genes that fragments can no longer reach. Mates are joined through the open map, and
 * each fragment's blocks are merged into one RegionVector. addRead then sorts the fragment into
 * transcript, merged-transcript, intronic or intergenic matches. Pairs that span genes or cross
 * chromosomes go through checkNonStandard and handle_nonstandard instead. A single
 * ReadClassificationInfo is refilled for each fragment and handed to an optional
 * ReadClassificationCallback.
 */
package genome.reads.readcount;

import augmentedTree.Interval;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.reads.BAMHandler;
import genome.reads.ReadInDelInfos;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.BufferPrintWriter;
import lmu.utils.CountUpdater;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.RegionOverlapDetector;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

import org.jdom.Element;

public class CountExtractor {
	/**
	 * Keys of the strandspec counter; addRead increments one of them per validated transcript, and
	 * auto_detect reads both back to decide strandedness.
	 */
	static final String SENSE="sense", ANTISENSE="antisense";
	
	/**
	 * Lists each alignment block as a reference range and a read range, each ending at start plus
	 * block length; used only in debug printouts.
	 */
	public static String getAliBlockInfo(SAMRecord sr) {
		Vector<String> blocks = new Vector<String>();
		for (AlignmentBlock ab:sr.getAlignmentBlocks()) {
			int s = ab.getReferenceStart();
			int rs = ab.getReadStart();
			blocks.add(String.format("ref: (%d-%d) read: (%d-%d)", s, s+ab.getLength(),rs, rs+ab.getLength()));
		}
		
		return ""+blocks;
	}

	/**
	 * Both mates write into the same splits and deletions sets, so the sets describe the whole
	 * fragment; a null mate gives the single read's vector unchanged.
	 */
	public static RegionVector toRV(SAMRecord sr, SAMRecord mate, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, int minsplitsize) {
		RegionVector mv = toRV(sr, splits, deletions, minsplitsize);
		return mate==null?mv:RegionVector.merge(mv, toRV(mate, splits, deletions, minsplitsize));							
	}

	public static RegionVector toRV(SAMRecord sr, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, int minsplitsize) {
		return toRVWithInsertions(sr, splits, deletions, null, minsplitsize);
	}

	/**
	 * Walks the alignment blocks in order. A reference gap shorter than minsplitsize is absorbed
	 * by stretching the previous region; a longer gap starts a new region and is stored in splits
	 * as (end of previous block, start of next). Example with minsplitsize 10: blocks at 100
	 * (length 50) and 400 (length 50) give regions 100-150 and 400-450 plus split (150,400). A
	 * second block at 155 instead leaves a gap of 5, so one region 100-205 results, and (150,155)
	 * goes into insertions when that set is given.
	 */
	public static RegionVector toRVWithInsertions(SAMRecord sr, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, HashSet<UPair<Integer>> insertions, int minsplitsize) {
		RegionVector rv = new RegionVector();
		int last = -1;
		int read_last = -1;
		for (AlignmentBlock ab:sr.getAlignmentBlocks()) {
			int s = ab.getReferenceStart();
			int rs = ab.getReadStart();
			// read_last is -1 until the first block is seen, so only gaps between consecutive
			// blocks are measured.
			if (read_last>0) {
				UPair<Integer> skipped = UPair.createU(read_last, rs);
				// Only a gap in read coordinates strictly larger than minsplitsize is recorded;
				// with minsplitsize 0, any skipped read base counts.
				if (rs-read_last>minsplitsize) deletions.add(skipped);				
			}
			if (last>=0) {
				UPair<Integer> skipped = UPair.createU(last,s);
				// reference gaps below minsplitsize are merged into the previous block
				if ((s-last)<minsplitsize) {
					if (insertions!=null) insertions.add(skipped);
					last=s+ab.getLength();
					read_last = rs+ ab.getLength();
					
					// The last region and the vector's own end are moved together, so getX2 keeps
					// matching the last region.
					rv.getRegions().lastElement().setX2(last);
					rv.setX2(last);
					continue;
				} else {
					// With minsplitsize 0, a zero-length reference gap reaches this branch; it
					// adds an adjacent region but no split.
					if (last<s) splits.add(UPair.createU(last,s));
				}
			}
			read_last = rs+ab.getLength();
			// The assignment inside the call moves last to the end of this block for the next gap
			// test.
			rv.addRegion(s, last=s+ab.getLength());
		}
		return rv;
	}

	/**
	 * Returns the first (region, split) pair in which the merged coverage contradicts a split, or
	 * null when every split agrees. This is how a pair is caught when one mate covers bases that
	 * the other mate skipped as an intron. Example: split (150,400) from one mate and a merged
	 * region 300-350 from the other overlap, so that pair is returned.
	 */
	public static Pair<Region1D,UPair<Integer>> isInconsistent(RegionVector merged, HashSet<UPair<Integer>> splits) {
		// No splits means nothing can disagree, so the regions are not examined.
		if (splits.size()==0) return null;
		for (UPair<Integer> sp : splits) {
			for (Region1D r:merged.getRegions()) {
				if (r.getOverlap(sp.getFirst(), sp.getSecond())>0) return Pair.create(r,sp);
				// A region that only touches the gap (the gap ends at the region's start, or
				// starts at its end) or contains neither endpoint is acceptable; a region that
				// contains an endpoint without abutting the gap falls through and is reported.
				if (sp.getFirst()<r.getX1() && sp.getSecond()==r.getX1() || sp.getSecond()>r.getX2() && sp.getFirst()==r.getX2()
						|| !r.contains(sp.getFirst()) && !r.contains(sp.getSecond())
				) continue;
				return Pair.create(r,sp);
			}
		}
		return null;
	}

	/**
	 * Minimal reference gap for a split, passed as minsplitsize to every toRV call; main
	 * overwrites it from the minskipsize option.
	 */
	int MINSKIP_SIZE=10;
				
	Logger log = LogConfig.getLogger();
	String chr = "";
	
	/**
	 * When true, only the first read's mismatches go into the fragment total.
	 */
	boolean mismatch_reported_per_fragment=false;
	/**
	 * With auto_update, process resets itself at each chromosome and opens genes from the
	 * annotation; without it, the genes registered through update are used as they are.
	 * count_intergenic controls whether fragments that fall back to intergenic after gene matching
	 * reach igu.
	 */
	boolean auto_update = true,count_intergenic = true, paired_end = true;
	
	PairedEndConfig paired_config = new PairedEndConfig();
		
	/**
	 * Created in the constructor around the intergenic handler; process resets it at each
	 * chromosome change and once at the end.
	 */
	IntergenicUpdater igu = null;
	/**
	 * Gene id to merged transcript vector; filled by addMultiIsoformRegion and emptied per gene in
	 * clear and in full in reset.
	 */
	HashMap<String, RegionVector> g2mrv = new HashMap<String,RegionVector>();
	RegionOverlapDetector<MultiIsoformRegionCount> god;
	
	/**
	 * Per-chromosome view of the annotation: a start-sorted list of (id, strand, region) tuples
	 * feeding a peekable iterator that process advances to open genes just in time, plus
	 * strand-filtered overlap queries.
	 */
	class ChrInfo {
		int AROUND = 500;
		
		public String chr;
		Vector<Tuple3<String,Boolean,Region1D<String>>> sorted = new Vector<Tuple3<String,Boolean,Region1D<String>>>();
		PeakableIterator<Tuple3<String,Boolean,Region1D<String>>> pk = null;
		IsoformRegionGetter region_getter;
		boolean unknown_chr=false;
		
		public ChrInfo(String chr) {
			this.chr = chr;
			this.region_getter = CountExtractor.this.region_getter;
						
			// Sorting by region start is what lets process stop peeking as soon as a start lies
			// past the current fragment's reach.
			sorted = ObjectGetter.toSortedVector(region_getter.getRegionInfos(chr, null, null), (r1,r2)->Integer.compare(r1.get2().getX1(), r2.get2().getX1()),true);						
			// Logs the sorted count and first five entries next to a recount over all region infos
			// filtered by this chromosome, as a cross-check.
			CountExtractor.this.log.info("chr: %s sorted: %d (%s) check: %d\n", chr, sorted.size(),VectorUtils.slice(sorted, 0, 5),ObjectGetter.filteredSize(region_getter.getRegionInfos(),t->t.get0().equals(chr)));
			pk = new PeakableIterator<Tuple3<String,Boolean,Region1D<String>>>(sorted.iterator());
		}

		@Override
		public String toString() {return String.format("chrInfo: %s got %d entries", chr,sorted.size());}

		/**
		 * A null strand takes regions on both strands; otherwise only tuples whose strand flag
		 * equals the given one are kept. An unknown chromosome gives an empty result.
		 */
		public Vector<Region1D<String>> getOverlapping(Boolean strand, Integer start, Integer end) {
			if (unknown_chr) return new Vector<Region1D<String>>();
			
			return ObjectGetter.filter_and_map(region_getter.getRegionInfos(chr,start,end), t->(strand==null || t.get1()==strand),t->t.get2()); 			
		}
		
		/**
		 * Returns (containing, enclosed): how many regions cover the whole span, and how many lie
		 * entirely inside it. The ends are ordered first, so a mate start below the read start
		 * works too. Example: span 1000-5000 with regions 500-6000 and 2000-3000 gives (1,1).
		 * Callers treat (0, more than 0), a span that swallows genes without sitting inside any,
		 * as a non-standard pair.
		 */
		public UPair<Integer> getOverlapInfos(Boolean strand, int x1, int x2) {
			int X1 = Math.min(x1,x2);
			int X2 = Math.max(x1,x2);
			
			Vector<Region1D<String>> v = getOverlapping(strand, X1, X2);
			int containing_genes = ObjectGetter.filteredSize(v, giv->(giv.getX1()<=X1 && giv.getX2()>=X2));
			int enclosed_genes = ObjectGetter.filteredSize(v, giv->(giv.getX1()>=X1 && giv.getX2()<=X2));
			return UPair.createU(containing_genes, enclosed_genes);
		}
	}
		
	/**
	 * Each constant registers its label with EnumGetter, so ParsedAnnot can turn annotation text
	 * back into a type; MERGED and INTRON are also the literal labels toAnnot writes for those
	 * types.
	 */
	enum GeneMatchingType {
		CHROSS_CHR("cross_chr"),		
		INTERGENIC("intergenic"),
		TR_MATCHING("tr_matching"), 
		MERGED_MATCHING("MERGED"), 
		INTRONIC("INTRON"), 
		LONG_REARRANGMENT("long_rearr"),
		GENEFUSION("fusion");
						
		String n;
		GeneMatchingType(String k){n=k;EnumGetter.add(k, this);}
		
		/**
		 * Returns null for a label that was never registered; ParsedAnnot uses that to treat the
		 * text as transcript ids.
		 */
		public static GeneMatchingType get(String key) {return (GeneMatchingType)EnumGetter.get(key);}
		
	}
	
	/**
	 * Joins one "gene,biotype:info" entry per key with GSEPARATOR. Example: key (G1,
	 * protein_coding) with transcripts T1 and T2 gives "G1,protein_coding:T1,T2".
	 */
	static String getMatchAnnotString(Collection<UPair<String>> keys, MapGetter<UPair<String>,String> mapinfo) {
		return StringUtils.joinObjects(GSEPARATOR,ObjectGetter.map(keys,k->String.format("%s,%s:%s", k.getFirst(),k.getSecond(), mapinfo.get(k))) );
	}
	
	
	/**
	 * Mutable classification of one fragment. process keeps a single instance and refills it for
	 * every fragment, so anything a callback needs later must be copied out before the next
	 * fragment.
	 */
	public static class ReadClassificationInfo {
		SAMRecord fw;
		SAMRecord rw;
		String chr;
		Boolean strand;
		HashSet<String> flags = new HashSet<String>();
		RegionVector merged_vector;
		int nmismatch;
		boolean inconsistent=false;
		int ndeletion;
		int nclipping;
		int nsplit;
		int nwritten = 0;
		/**
		 * Set by calcPCRIndex: 0 for the first fragment with a given merged vector, n for the nth
		 * repeat after it.
		 */
		int pcr_index=0;
		int gene_distance=0;
		boolean got_antisense=false;
		GeneMatchingType matchtype;
		/**
		 * Set only for GENEFUSION in handle_nonstandard; its exclusive sets hold the regions hit
		 * at only one end of the fragment.
		 */
		SetInfo<Region1D<String>> gene_fusion_info = null;

		/**
		 * Key is (gene id, biotype). The value holds the matching transcript ids for TR_MATCHING
		 * and null for MERGED_MATCHING and INTRONIC.
		 */
		HashMap<UPair<String>,Vector<String>> matched_genes = new HashMap<UPair<String>,Vector<String>>();		
				
		static final String SPLITINCONS = "split-inconsistent:true";
		
		/**
		 * ndeletion, chr and pcr_index are left as they are; callers assign ndeletion and chr
		 * right after each reset.
		 */
		public void reset() {
			fw=null;rw=null;strand=null;flags.clear();inconsistent = false;merged_vector=null;nmismatch=0;nclipping=0;nsplit=0;gene_distance=0;got_antisense=false;
			gene_fusion_info=null;matchtype=null;matched_genes.clear();
		}
		
		/**
		 * Returns null when the reference annotation agrees. A null reference gives "MISSING",
		 * except for fusion and long-rearrangement fragments, whose absence is accepted. A
		 * case-insensitive match of the whole toAnnot string ends the check early. Otherwise the
		 * text is parsed and compared field by field, and a parse failure becomes an error string
		 * instead of an exception.
		 */
		public String checkAnnot(String checkannot) {
			if (checkannot == null) {
				if (matchtype!=null) switch (matchtype) {
					case GENEFUSION: return null;
					case LONG_REARRANGMENT: return null;
				}
				return "MISSING";
			}
			if (toAnnot().equalsIgnoreCase(checkannot)) return null;
			
			try {
				String check = checkAnnot(new ParsedAnnot(checkannot));
				if (check == null) return null;
				return "ERROR: "+check;
			} catch (Exception e) {
				e.printStackTrace();
				return "ERROR : parse error: "+e.getMessage();
			}
		}

		public boolean matchesGene() {return matched_genes.size()>0;}
		
		public boolean isIntergenic() {
			return matchtype == GeneMatchingType.INTERGENIC;
		}

		/**
		 * Parses toAnnot output back into fields. The fields are tab separated "key:value" items
		 * found by their prefix, not by position, so optional fields may be missing.
		 */
		static class ParsedAnnot {
			boolean inconsistent=false;
			int nmismatch; 
			int nclipping; 
			int gcount; 
			int gdist;
			int nsplit;
			
 			GeneMatchingType matchtype;
			Boolean got_antisense=null;
			Integer pcrindex=null;
			
			HashMap<String,String> g2matching = new HashMap<String,String>();			
			HashMap<String,HashSet<String>> g2transcripts = new HashMap<String,HashSet<String>>();
			
			/**
			 * Returns the first field that starts with the prefix; a missing field throws.
			 */
			String getField(String prefix, String[] sp) {
				Integer fieldFound = ObjectGetter.filterOne(IteratorUtils.rangev(sp.length),i->sp[i].startsWith(prefix));
				if (fieldFound==null) throw new FRuntimeException("could not find expected info for prefix: %s",prefix);
				return sp[fieldFound];
			}
			
			/**
			 * idx is not used. The value is everything after the first ':', trimmed, so "pcrindex:
			 * 3", as toAnnot writes it with a space, parses to 3.
			 */
			int parse(String prefix, String[] sp, int idx) {
				String s = getField(prefix,sp);
				int pos = s.indexOf(':');
				return Integer.parseInt(s.substring(pos+1).trim());
			}
			
			public ParsedAnnot(String annot) {
				// The split-inconsistent marker stands alone and has no other fields.
				if (annot.equals(SPLITINCONS)) {
					this.inconsistent=true;
					return;
				}
				String[] sp = annot.split("\t");
				FileUtils.Converter cut = new FileUtils.Converter();
				
				// mm, clipping, gcount and nsplit take four fields, and at least one more is
				// needed.
				if (sp.length<5) throw new FRuntimeException("invalid length of records, expected at least 5 %s",ObjectGetter.toVector(sp));
				
				nmismatch = parse("mm",sp,0);
				nclipping = parse("clipping", sp, 1);
				gcount = parse("gcount", sp, 2);
				nsplit = parse("nsplit",sp,3);
								
				// Without genes the record is a long rearrangement unless a gdist field makes it
				// intergenic. substring(10) drops the ten characters of "antisense:".
				if (gcount == 0) {
					// Antisense is read before the gdist test, so intergenic records also get
					// got_antisense.
					if (annot.indexOf("antisense:")>=0) {
						got_antisense = Boolean.parseBoolean(getField("antisense",sp).substring(10));
					}
					matchtype = GeneMatchingType.LONG_REARRANGMENT;
					if (annot.indexOf("gdist:")>=0) {
				 		gdist =  parse("gdist",sp,4);
				 		matchtype=  GeneMatchingType.INTERGENIC;
				 		return;
					} else if (annot.indexOf("antisense:")>=0) {
						got_antisense = Boolean.parseBoolean(getField("antisense",sp).substring(10));
						return;
					}
				}
				// When gcount is positive, the gene list is the fifth field, split on GSEPARATOR.
				int GINFOSTART = 4;
				if (gcount>0) {
					if (sp.length<GINFOSTART+1) throw new FRuntimeException("expected gene annotation as gcount=%d but no field found",gcount);
					// Each entry splits on ':' into "gene,biotype" and the match info. Example:
					// "G1,protein_coding:T1,T2" puts G1 to protein_coding in g2matching and G1 to
					// {T1, T2} in g2transcripts.
					String[] GINFOS = FileUtils.getRecordSplitter(GSEPARATOR).split(sp[GINFOSTART]);
					for (int i=0;i<GINFOS.length;i++) {
						String gmatchinfo = GINFOS[i];
						String[] gi = gmatchinfo.split(":");
						String[] gp1 = gi[0].split(",");
						if (gp1.length<2)  throw new FRuntimeException("invalid format for gene match for gene %d/%d: '%s' expected <geneinfo>:<genematchinfo>",i+1,gcount,gmatchinfo);
						g2matching.put(gp1[0], gp1[1]);
						
						if (gi.length<2) throw new FRuntimeException("invalid format for gene match: %s missing info",gmatchinfo);
						// A registered label (MERGED, INTRON) sets the type directly; any other
						// text is read as comma-separated transcript ids and means TR_MATCHING.
						matchtype = GeneMatchingType.get(gi[1]);
						if (matchtype==null) {
							ObjectGetter.apply(gi[1].split(","),tr->MapBuilder.update(g2transcripts, gp1[0], tr));
							matchtype = GeneMatchingType.TR_MATCHING;
						}						
					}
				}
				// pcrindex is optional, so checkAnnot compares it only when present.
				if (annot.indexOf("pcrindex:")>=0) {
					pcrindex =  parse("pcrindex",sp,4+gcount);
				}
			}			
		}

		/**
		 * Compares this computed classification with a parsed one and returns null or a bracketed
		 * list of disagreements. Both inconsistent means agreement; only this side inconsistent
		 * gives a single error. A parsed inconsistent record keeps default zeros, so the numeric
		 * checks report it.
		 */
		public String checkAnnot(ParsedAnnot pa) {
			if (inconsistent && pa.inconsistent) return null;
			Vector<String> errors = new Vector<String>();
			
			if (inconsistent && !pa.inconsistent) {
				errors.add("read pair inconsistent!"); return ""+errors;
			}
			
			if (pa.nmismatch != nmismatch) errors.add(String.format("mismatch disagree: got: %d ref: %d",pa.nmismatch,nmismatch));
			if (pa.nclipping != nclipping) errors.add(String.format("clipping disagree: got: %d ref: %d",pa.nclipping,nclipping));			
			if (pa.gcount != matched_genes.size()) errors.add(String.format("gcount disagree: got: %d ref: %d",pa.gcount,matched_genes.size()));			
			if (pa.pcrindex!=null && pa.pcrindex-pcr_index !=0) errors.add(String.format("pcrindex disagree: got: %d ref: %d",pa.pcrindex,pcr_index));
			if (pa.nsplit!= nsplit) errors.add(String.format("nsplit disagree: got: %d ref: %d", pa.nsplit,nsplit));

			// A computed fragment without a match type is treated as fatal: the message is printed
			// and thrown.
			if (matchtype == null) {
				String exc = String.format("missing matchtype annot : %s\nvs:\n%s\n\n", matchtype,pa.matchtype);
				System.err.println(exc);
				throw new FRuntimeException(exc);
			}
			
			// Non-gene types compare only the antisense flag. Gene types compare the type, then
			// the gene id sets, then, for TR_MATCHING, each gene's transcript set.
			switch (matchtype) {
				case GENEFUSION:
				case LONG_REARRANGMENT:
				case INTERGENIC:
				case CHROSS_CHR:
					if (pa.got_antisense==null) errors.add(String.format("antisense information missing (should be: %s))", got_antisense));
					else if (pa.got_antisense != got_antisense) errors.add(String.format("antisense disagree: got: %s ref: %s", pa.got_antisense, got_antisense));
					break;
				default:
					if (matchtype != pa.matchtype) {errors.add(String.format("matchtype disagree: got: %s ref: %s",pa.matchtype,matchtype)); break;}								
					// Maps gene id back to its full (id, biotype) key so transcripts can be looked
					// up by id alone.
					HashMap<String,UPair<String>> mg = ObjectGetter.buildReverseMap(matched_genes.keySet(),k->k.getFirst());
					// Checks that every reference gene id occurs in the parsed annotation; extra
					// parsed genes already show up in the gcount comparison.
					if (SetInfo.intersect(mg.keySet(), pa.g2matching.keySet()).size()!=matched_genes.size()) {
						SetInfo<String> gset = new SetInfo<String>(mg.keySet(),pa.g2matching.keySet(),15); 
						errors.add(String.format("matched geneset  disagree: only in annot: %s only in ref: %s", gset.exl_set1, gset.exl_set2));
						break;
					}
					if (matchtype==GeneMatchingType.TR_MATCHING) {
						for (String g: mg.keySet()) {
							HashSet<String> trs_ref = ObjectGetter.toSet(matched_genes.get(mg.get(g)));
							HashSet<String> trs = pa.g2transcripts.get(g);
							if (trs==null) {
								errors.add(String.format("transcript set to gene: %s disagree missing gene, got: %s",g, pa.g2transcripts.keySet()));
								continue;								
							}
							// Equal sizes and a full intersection mean the two transcript sets are
							// identical.
							if (trs_ref.size()!=trs.size() || SetInfo.intersect(trs_ref, trs).size()!=trs.size()) {
								SetInfo<String> tset = new SetInfo<String>(trs_ref,trs,15);
								errors.add(String.format("transcript set to gene: %s  disagree: only in annot: %s only in ref: %s", g, tset.exl_set2, tset.exl_set1));
							}
						}
					}					
					break;
			}	
	
			if (errors.size()==0) return null;
			return ""+errors;
		}
		
		/**
		 * Builds the tab-separated annotation that ParsedAnnot reads back. The match type must be
		 * set, because a switch on a null enum throws NullPointerException. Example:
		 * "mm:1\tclipping:0\tgcount:0\tnsplit:0\tgdist:250\tantisense:false\tpcrindex: 0".
		 */
		public String toAnnot() {
			if (inconsistent) return SPLITINCONS;
			BufferPrintWriter bpw = new BufferPrintWriter();
			
			bpw.printf("mm:%d", nmismatch); bpw.printf("\tclipping:%d", nclipping); 
			bpw.printf("\tgcount:%d",matched_genes.size());
			bpw.printf("\tnsplit:%d",nsplit); 
					
			// INTERGENIC has no break, so after gdist it also writes the antisense field, as
			// ParsedAnnot expects.
			switch (matchtype) {
				case INTERGENIC: bpw.printf("\tgdist:%d",gene_distance);
				case GENEFUSION: 
				case LONG_REARRANGMENT:										
				case CHROSS_CHR: bpw.printf("\tantisense:%s",got_antisense);
					break;
					
				case TR_MATCHING:
					// Genes and their transcripts are sorted so the same classification always
					// produces the same string, which the exact-match check in checkAnnot relies
					// on.
					bpw.printf("\t%s", getMatchAnnotString(ObjectGetter.toSortedVector(matched_genes.keySet(),true), k->StringUtils.joinObjects(",",ObjectGetter.toSortedVector(matched_genes.get(k),true))));
					break;
				case MERGED_MATCHING: 
					bpw.printf("\t%s", getMatchAnnotString(ObjectGetter.toSortedVector(matched_genes.keySet(),true), k->"MERGED"));
					break;
				case INTRONIC:
					bpw.printf("\t%s", getMatchAnnotString(ObjectGetter.toSortedVector(matched_genes.keySet(),true), k->"INTRON"));
					break;
			}
			
			// Always last, with a space after the colon, which parse trims away.
			bpw.printf("\tpcrindex: %d", pcr_index);
			return bpw.getBuffer();
		}
		
		/**
		 * fw must be set, since its name and reference are read.
		 */
		public String toString() {
			return String.format("%s %s%c:%s %s dist: %d ngenes: %d mm:%d del: %d clip: %d split: %d", fw.getReadName(),
					fw.getReferenceName(),GenomicUtils.getStrand(strand),merged_vector,matchtype,
					gene_distance,matched_genes.size(),nmismatch,ndeletion,nclipping, nsplit);
		}
		
	}
	
	/**
	 * Receives each classified fragment. The base class keeps PCR-duplicate tables per strand,
	 * keyed by merged start, each holding a count per exact merged vector; the tables reset
	 * whenever the reference changes.
	 */
	public static abstract class ReadClassificationCallback {
		Logger log = LogConfig.getLogger();
		
		HashMap<Integer, TreeMap<RegionVector, Integer>> pcr_duplicates_pos=new  HashMap<Integer, TreeMap<RegionVector, Integer>>();
		HashMap<Integer, TreeMap<RegionVector, Integer>> pcr_duplicates_neg=new  HashMap<Integer, TreeMap<RegionVector, Integer>>();
		
		/**
		 * Reference of the previous fragment, used to notice a chromosome change.
		 */
		String lastchr = null;
		
		/**
		 * null empties both tables. Otherwise start positions below minpos are dropped; process
		 * passes positions below which no further fragments are expected every 100000 pairs.
		 */
		public void clear(Integer minpos) {
			System.err.printf("reset duplicates last: %s minpos: %d\n",lastchr,minpos);
			if (minpos==null) { pcr_duplicates_pos.clear(); pcr_duplicates_neg.clear(); return; }
			for (int i=0;i<2;i++) {					
				HashMap<Integer, TreeMap<RegionVector, Integer>> pcr_duplicates = i==0?pcr_duplicates_pos:pcr_duplicates_neg;
				Vector<Integer> todel = ObjectGetter.filter(pcr_duplicates.keySet(),k->k<minpos);
				ObjectGetter.apply(todel,k->{pcr_duplicates.remove(k);});
			}
		}

				
		
		public boolean calcPCRIndex(ReadClassificationInfo rci) {return calcPCRIndex(rci,false);}
		
		/**
		 * Returns false for inconsistent and cross-chromosome fragments and leaves pcr_index
		 * untouched. Unstranded fragments share the positive table. Example: three fragments with
		 * the same merged vector starting at 1000 get indexes 0, 1 and 2; a fragment starting at
		 * 1000 with other blocks gets its own count and index 0.
		 */
		public boolean calcPCRIndex(ReadClassificationInfo rci, boolean debug) {				
			if (this.lastchr==null || !lastchr.equals(rci.fw.getReferenceName())) {
				System.err.printf("reset pcr lastchr vs %s\n", lastchr,rci.fw.getReferenceName());
				
				pcr_duplicates_pos.clear();				
				pcr_duplicates_neg.clear();				
			}
			lastchr = rci.fw.getReferenceName();
			if (rci.inconsistent || rci.matchtype == GeneMatchingType.CHROSS_CHR) return false;
			
			// The table used depends on the fragment's strand, so identical vectors on opposite
			// strands are not duplicates of each other.
			HashMap<Integer, TreeMap<RegionVector, Integer>> pcr_duplicates = rci.strand == null||rci.strand?pcr_duplicates_pos:pcr_duplicates_neg;
			TreeMap<RegionVector, Integer> dm = pcr_duplicates.get(rci.merged_vector.getX1());				
			if (debug) System.err.printf("readid: %s pcr dupl x1: %d dm: %s\nsrc: %s\n",rci.fw.getReadName(),rci.merged_vector.getX1(),dm,rci.strand==null||rci.strand?"pos":"neg" );				
			if (dm==null) pcr_duplicates.put(rci.merged_vector.getX1(), dm = new TreeMap<RegionVector, Integer>());				
			// The count stored for this exact vector goes up by one, and the index is that count
			// minus one.
			MapBuilder.update(dm, rci.merged_vector);
			rci.pcr_index=dm.get(rci.merged_vector)-1;
			return true;

		}
		
		public abstract void process(ChrInfo chrInfo, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, ReadClassificationInfo rci);
		public abstract void close();
	}
	
	/**
	 * Writes the read name of each TR_MATCHING fragment to a file and tallies gene pairs from
	 * fusion fragments. Other types only raise nproc.
	 */
	public static class ProperReadPairWriter extends ReadClassificationCallback {
		int nproc = 0;
		int nproper = 0;
		PrintWriter pw;
		File gf_file;
		
		HashMap<UPair<String>,Integer> gfs = new HashMap<UPair<String>,Integer>();
		public ProperReadPairWriter(File out, File gfout) {
			this.pw = FileUtils.getWriter(out);
			this.gf_file = gfout;
		}
		
		public void process(ChrInfo chrInfo, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, ReadClassificationInfo rci) {
			nproc++;
			if (rci.matchtype== GeneMatchingType.GENEFUSION) {
				Vector<String> gs1 = ObjectGetter.map(rci.gene_fusion_info.exl_set1, s->s.getObject());
				Vector<String> gs2 = ObjectGetter.map(rci.gene_fusion_info.exl_set2, s->s.getObject());
				// The pair key is built sorted, so A-B and B-A fall into one count.
				for (String g1:gs1) for (String g2: gs2)
					MapBuilder.update(gfs, UPair.createUSorted(g1,g2));
				return;
			}
			
			if (rci.matchtype!=GeneMatchingType.TR_MATCHING) return;
			nproper++;
			pw.printf("%s\n",rci.fw.getReadName());
			
			// Every 10000 proper fragments it prints progress with the ten top fusion pairs.
			if (nproper%10000!=0) return;
			
			Vector<Pair<Integer,UPair<String>>> gf_hits =  VectorUtils.slice(Pair.convert_reverse_sorted(gfs, false),0,10);			
			System.out.printf("wrote %d/%d (%2.2f%%) propers\ngfs: %s\n", nproper, nproc,100.0*nproper/nproc,gf_hits);
		}
		
		/**
		 * Writes one "geneA-geneB<TAB>count" line per fusion pair. With nproc at 0, the double
		 * percentage prints as NaN instead of throwing.
		 */
		public void close() {
			System.out.printf("wrote %d/%d (%2.2f%%) propers\n", nproper, nproc,100.0*nproper/nproc);
			pw.close();
			if (gf_file==null) return;
			
			pw = FileUtils.getWriter(gf_file);
			for (Pair<Integer,UPair<String>> gf_hit : Pair.convert_reverse_sorted(gfs, false)) 
				pw.printf("%s-%s\t%d\n",gf_hit.getSecond().getFirst(),gf_hit.getSecond().getSecond(),gf_hit.getFirst());
			pw.close();
		}
	}
	
	/**
	 * Debugging callback. It tallies classification features, compares the computed annotation
	 * with an "XX" tag already on the reads, optionally checks it against a reference annotation
	 * file, writes a TSV, and writes a capped sample of pairs to a BAM with the computed
	 * annotation in the second mate's XX tag.
	 */
	public static class ReadClassificationDebuggerWriter extends ReadClassificationCallback {
		/**
		 * Bitsets indexed by the read name parsed as an integer, so read names must be numeric.
		 * analyzed marks names already seen, which flags repeats as "multiset".
		 */
		AutoResizeBitSet analyzed = new AutoResizeBitSet(10000000,10000000);
		CountUpdater cu = new CountUpdater();
		CountUpdater ncu = new CountUpdater();
		
		int nproc = 0;
		AutoResizeBitSet written = new AutoResizeBitSet(10000000,10000000);
		
		BAMFileWriter bfw = null;
		
		int nprocessed = 0;
		
		HashMap<GeneMatchingType,Integer> matchtype2count = new HashMap<GeneMatchingType,Integer>();
		int nclipped =0,ninconsistent=0, nantisense=0,nmismatch=0,nsplit=0, npcr_dup=0, nfrags=0, nwritten=0;
		
		boolean closed = false;
		
		/**
		 * RECORDS_TO_WRITE2 caps each sampled category. RECORDS_TO_WRITE drives the progress block
		 * and the exit; a non-positive value turns that block off.
		 */
		int RECORDS_TO_WRITE=10000, RECORDS_TO_WRITE2=1000;
		
		public void close() {
			if (check_out!=null) {
				check_out.close();
			}
			
			if (this.annot_out_pw!=null) {
				annot_out_pw.close();
			}
			
			if (bfw==null) return;
			bfw.close();
		}
		
		/**
		 * Same pruning as the base class, without the log line.
		 */
		public void clear(Integer minpos) {
			if (minpos==null) { pcr_duplicates_pos.clear(); pcr_duplicates_neg.clear(); return; }
			for (int i=0;i<2;i++) {					
				HashMap<Integer, TreeMap<RegionVector, Integer>> pcr_duplicates = i==0?pcr_duplicates_pos:pcr_duplicates_neg;
				Vector<Integer> todel = ObjectGetter.filter(pcr_duplicates.keySet(),k->k<minpos);
				ObjectGetter.apply(todel,k->{pcr_duplicates.remove(k);});
			}
		
		}

		PrintWriter annot_out_pw = null;
		
		/**
		 * Sampling mode. The output BAM gets a clone of the input header, so written records keep
		 * the same reference dictionary; a null outfile means tallies and TSV only.
		 */
		public ReadClassificationDebuggerWriter(File bamfile, File outfile) {
			SAMFileReader sam_reader=  new SAMFileReader(bamfile);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
						
			if (outfile!=null) {
				SAMFileHeader sfh = sam_reader.getFileHeader().clone();
				
				bfw = new BAMFileWriter(outfile);
				bfw.setHeader(sfh);
				
			}
		}
		
		void setOutTSV(File out_tsvfile) {
			if (out_tsvfile!=null) annot_out_pw = FileUtils.getWriter(out_tsvfile);
		}
		
		HashMap<Integer,String> readid2annot2check=null;		
		PrintWriter check_out=null;
		/**
		 * Check mode: loads reference annotations keyed by integer read id and sends results to
		 * outfile. Everything after the first ':' in the id column is parsed, so "run1:42" keys
		 * 42. Rows with non-numeric ids are reported and skipped, and the remaining columns are
		 * re-joined with tabs to rebuild the annotation string.
		 */
		public ReadClassificationDebuggerWriter(File bamfile, File checkannot, File outfile) {
			SAMFileReader sam_reader=  new SAMFileReader(bamfile);
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			
			check_out = FileUtils.getWriter(outfile);
			readid2annot2check = new HashMap<Integer,String>();
			Iterator<String[]> it = FileUtils.getFieldSetIterator(checkannot, "\t");
						
			while (it.hasNext()) {
				String[] sp = it.next();
				if (sp.length<2) continue;				
				int idx = -1;
				String rid = sp[0]   ;
				int firstdot = rid.indexOf(':');
				if (firstdot>=0) {
					rid = rid.substring(firstdot+1);
				}
				
				// A failed parse goes to the catch below, which prints the row and skips it.
				try {
					idx = Integer.parseInt(rid);
				} catch (NumberFormatException nfe) {System.err.printf("skip info: %s\n", StringUtils.join("\t", sp)); continue;}
				String annot = StringUtils.join("\t",VectorUtils.slice(sp,1,sp.length));
				readid2annot2check.put(idx, annot);								
			}	
		}
		
		/**
		 * Dumps one fragment in detail: block layout of both mates, strands, overlap counts,
		 * sense, antisense and unstranded overlaps, containing regions, the annotation and the
		 * closest regions to both ends. Both fw and rw must be set.
		 */
		void debug(ChrInfo chrInfo,ReadClassificationInfo rci) {
			String rid = rci.fw.getReadName();
			// Orders the mates by the first-of-pair flag, so strands are printed as first and
			// second read.
			SAMRecord sr1 = rci.fw.getFirstOfPairFlag()?rci.fw:rci.rw;
			SAMRecord sr2 = rci.fw.getFirstOfPairFlag()?rci.rw:rci.fw;
			System.err.printf("read: %s first: %c second: %c\n",rid,
					GenomicUtils.getStrand(!sr1.getReadNegativeStrandFlag()),
					GenomicUtils.getStrand(!sr2.getReadNegativeStrandFlag())					
			);
			System.err.printf("\tfw blocks: %s\n", getAliBlockInfo(rci.fw));
			System.err.printf("\trw blocks: %s\n", getAliBlockInfo(rci.rw));
			
			System.err.printf("read: %s (%s%c) matchtype: %s antisense: %s distance: %d\n%s\n",rid,lastchr,GenomicUtils.getStrand(rci.strand),
					rci.matchtype,rci.got_antisense,rci.gene_distance, rci.merged_vector);
		
			System.err.printf("info: %s\n", chrInfo.getOverlapInfos(rci.strand, rci.merged_vector.getX1(), rci.merged_vector.getX2()));
						
			System.err.printf("chrinfo: %s mrged: %s ov:  \n",chrInfo, rci.merged_vector, chrInfo.getOverlapping(rci.strand==null?null:Boolean.valueOf(!rci.strand), rci.merged_vector.getX1(), rci.merged_vector.getX2()));
			System.err.printf("itree: %s: overlapping %s %s:%d-%d: (non-stranded): %s\nstranded: %s\nantisense: %s\n", chrInfo.chr, GenomicUtils.getStrand(rci.strand), lastchr, rci.merged_vector.getX1(), rci.merged_vector.getX2(),
					ObjectGetter.map(chrInfo.getOverlapping(null,rci.merged_vector.getX1(), rci.merged_vector.getX2()),giv->String.format("%s: %s", giv,giv.getObject())),
					ObjectGetter.map(chrInfo.getOverlapping(rci.strand,rci.merged_vector.getX1(), rci.merged_vector.getX2()),giv->String.format("%s: %s", giv,giv.getObject())),
					ObjectGetter.map(chrInfo.getOverlapping(rci.strand==null?null:Boolean.valueOf(!rci.strand),rci.merged_vector.getX1(), rci.merged_vector.getX2()),giv->String.format("%s: %s", giv,giv.getObject()))
			);
			
			System.err.printf("itree overlapping regions: %s\n", ObjectGetter.map(chrInfo.region_getter.getRegions(rci.chr, rci.merged_vector.getX1(), rci.merged_vector.getX2()),g->g.getLocationInfo()));
			
			Vector<Region1D<String>> v = chrInfo.getOverlapping(rci.strand, rci.merged_vector.getX1(), rci.merged_vector.getX2()); 
			Vector<Region1D<String>> cont = ObjectGetter.filter(v, giv->(giv.getX1()<=rci.merged_vector.getX1() && giv.getX2()>=rci.merged_vector.getX2()));			
			System.err.printf("containing(%d): %s\n",cont.size(), ObjectGetter.map(cont,giv->""+giv+"\n"));
			
			System.err.printf("matchtype: %s\n", rci.matchtype);
			
			System.err.printf("annot: %s\n", rci.toAnnot());
			
			System.err.printf("X1: %d closest: %s\n", rci.merged_vector.getX1(), chrInfo.region_getter.getClosestRegion(rci.strand, chrInfo.chr, rci.merged_vector.getX1()));
			System.err.printf("X2: %d closest: %s\n", rci.merged_vector.getX2(), chrInfo.region_getter.getClosestRegion(rci.strand, chrInfo.chr, rci.merged_vector.getX2()));
			
			System.err.printf("\n\n");
		}
		
		/**
		 * The PCR tables are reset on a reference change before the check for both mates, and
		 * single-read fragments are ignored after that. Feature counters then count fragments that
		 * show each feature; match types are counted only for fragments with pcr_index 0.
		 */
		public void process(ChrInfo chrInfo, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions, ReadClassificationInfo rci) {
			if (this.lastchr==null || !lastchr.equals(rci.fw.getReferenceName())) {
				System.err.printf("reset duplicates last: %s next: %s\n", lastchr,rci.fw.getReferenceName());								
				pcr_duplicates_pos.clear();				
				pcr_duplicates_neg.clear();				
			}

			if (rci.fw == null || rci.rw==null) return;
			lastchr = rci.fw.getReferenceName();
			
			nprocessed++;
			String rid = rci.fw.getReadName();
			
			boolean debug = DEBUG_READIDS.contains(rid);
			
			if (debug) {
				System.err.printf("DEBUG READ: %s \nANNOT: %s\n\n",rci, rci.toAnnot());				
				System.err.printf("overlapping genes stranded (%c) : %s\n", GenomicUtils.getStrand(rci.strand), chrInfo.getOverlapping(rci.strand, rci.merged_vector.getX1(), rci.merged_vector.getX2()));
				System.err.printf("overlapping genes: %s\n", ObjectGetter.map(chrInfo.region_getter.getRegions(rci.chr, rci.merged_vector.getX1(), rci.merged_vector.getX2()),g->g.getLocationInfo()));
				System.err.printf("overlapping genes bf chr: >%s<: %s\n", rci.chr, ObjectGetter.filter_and_map(chrInfo.region_getter.getRegions(), r->r.chr.equals(rci.chr) && Region1D.getOverlap(r.start, r.end, rci.merged_vector.getX1(), rci.merged_vector.getX2())>0, r->r.getLocationInfo()));
				System.err.printf("overlapping genes unstranded : %s\n", chrInfo.getOverlapping(null,rci.merged_vector.getX1(), rci.merged_vector.getX2()));
															
			}
			
			
			// The counters are updated only when a PCR index could be computed, so inconsistent
			// and cross-chromosome fragments add only to ninconsistent.
			if (calcPCRIndex(rci, debug)) {
				if (debug) {
					System.err.printf("PCR OK : %d\n", rci.pcr_index);
					debug(chrInfo,rci);
					
					System.err.printf("merged: %s pcr: %d\n", rci.merged_vector, rci.pcr_index);
				}
				
				npcr_dup+=rci.pcr_index>0?1:0;
				nfrags+=rci.pcr_index>0?0:1;
				if (rci.pcr_index==0) MapBuilder.update(matchtype2count, rci.matchtype);
				nclipped+=rci.nclipping>0?1:0;
				nmismatch+=rci.nmismatch>0?1:0;
				nsplit+=rci.nsplit>0?1:0;
				nantisense+=rci.got_antisense?1:0;
				
			} else if (debug) {
				System.err.printf("err at calc pcr index \n");
				debug(chrInfo,rci);
			}
			
			ninconsistent+=rci.inconsistent?1:0;
			
			try {
				// The mates are cloned, so setting the XX tag below changes only the copies
				// written to the BAM.
				SAMRecord f1 = (SAMRecord)rci.fw.clone();
				SAMRecord f2 = (SAMRecord)rci.rw.clone();

				String attrib2 = (String)f2.getAttribute("XX");
				String attrib1 = (String)f1.getAttribute("XX");

				// Takes the XX tag of the mate that starts later, or of either mate when both
				// start at the same place. Example: f1 at 100 and f2 at 200 use f2's tag; if that
				// tag is null, the result stays null.
				String attrib = f1.getAlignmentStart()>=f2.getAlignmentStart()?attrib1:attrib2;
				attrib=attrib!=null?attrib:f1.getAlignmentStart()==f2.getAlignmentStart()?attrib2:null;
								
				if (attrib!=null) {										
					Vector<UPair<String>> disagreements =  new Vector<UPair<String>>();		
										
					Vector<String> an1 = ObjectGetter.toVector(attrib.split("\t"));
					Vector<String> an2 = ObjectGetter.toVector(rci.toAnnot().split("\t"));
					// Compares field by field; fields present on only one side are paired with
					// "MISSING".
					for (int i=0;i<Math.min(an1.size(), an2.size());i++) if (!an1.get(i).equals(an2.get(i))) disagreements.add(UPair.createU(an1.get(i), an2.get(i)));					
					for (int i=Math.min(an1.size(), an2.size());i<Math.max(an1.size(), an2.size());i++) {
						String a1 = an1.size()<=i?"MISSING":an1.get(i);
						String a2 = an2.size()<=i?"MISSING":an2.get(i);
						disagreements.add(UPair.createU(a1, a2));
					}

					if (disagreements.size()>0) {
						System.err.printf("DISAGREEMENT AT : %s\n",  f1.getReadName());					
						for (UPair<String> up : disagreements) System.err.printf("\t%s VS %s\n",  up.getFirst(),up.getSecond());
						System.err.println();
						debug(chrInfo,rci);
					}
				}

				if (readid2annot2check!=null) {
					// In check mode the read name itself must parse as an integer to find its
					// reference.
					int ridx = Integer.parseInt(rid);
					String checkannot = readid2annot2check.get(ridx);
					String checkres = rci.checkAnnot(checkannot);					
					if (checkres == null) check_out.printf("ANNOTCHECKRESULT(%d): OK\n", ridx);
					else if (checkres.equals("MISSING")) {
						check_out.printf("ANNOTCHECKRESULT(%d): MISSING\n", ridx);
						
					} else check_out.printf("CHECK: %d\n\t%s\n\t%s\nANNOTCHECKRESULT(%d): %s\n\n", ridx,checkannot, rci.toAnnot(),ridx,checkres);
				}				
				
				if (annot_out_pw!=null) annot_out_pw.println(rid+"\t"+rci.toAnnot());
				
				if (bfw!=null) {					
					boolean write=false;
					// A pair is written if any of its features is still under the cap, if the
					// duplicate count is under the cap (true for every fragment early on), or if
					// its match type is still under the cap. The counters were already raised for
					// this fragment, so each category gets about RECORDS_TO_WRITE2 samples.
					write|=rci.got_antisense && nantisense<RECORDS_TO_WRITE2;
					write|=rci.nmismatch>0 && nmismatch<RECORDS_TO_WRITE2;
					write|=rci.nsplit>0 && nsplit<RECORDS_TO_WRITE2;
					write|=rci.nclipping>0 && nclipped<RECORDS_TO_WRITE2;
					write|=npcr_dup<RECORDS_TO_WRITE2;
					write|=rci.inconsistent && ninconsistent<RECORDS_TO_WRITE2;
					write = write || rci.matchtype!=null && matchtype2count.get(rci.matchtype)<RECORDS_TO_WRITE2;
					if (write) {
						f2.setAttribute("XX", rci.toAnnot());
						bfw.addAlignment(f1); bfw.addAlignment(f2);
						nwritten++;						
					}
					
				}
		
			} catch (CloneNotSupportedException cnse) {throw new RuntimeException(cnse);}

			
			// Every 10000 processed fragments it prints tallies and readiness checks. Once more
			// than RECORDS_TO_WRITE pairs are written, or more than ten times that many fragments
			// are processed, it closes its outputs and ends the JVM. Example: with 50000 the run
			// stops after 50000 written or 500000 processed, tested only at multiples of 10000;
			// with the default 10000 and no BAM, nothing is written, so it stops after 100000
			// processed.
			if (RECORDS_TO_WRITE>0 && nprocessed%10000==0) {
				System.out.printf("after %d processed  clipped: %d mismatch: %d splitted: %d dup: %d frags: %d inconsistent: %d antisense: %d\n", 
						nprocessed, nclipped,nmismatch,nsplit, npcr_dup, nfrags, ninconsistent,nantisense);								
				System.out.printf("match types: %s\n", matchtype2count);								
				int minc = NumUtils.min(ObjectGetter.toVector(GeneMatchingType.TR_MATCHING,GeneMatchingType.INTRONIC),gm->NumUtils.getDefault(matchtype2count.get(gm),0));				
				int minc2 = NumUtils.min(ObjectGetter.toVector(GeneMatchingType.INTERGENIC,GeneMatchingType.MERGED_MATCHING), gm->NumUtils.getDefault(matchtype2count.get(gm),0));
				System.out.printf("minc: %d minc2: %d clip ok: %s\n", minc,minc2,nprocessed>50000 || nclipped>=RECORDS_TO_WRITE);
				
				System.out.printf("minc: ok: %s\n",minc>=RECORDS_TO_WRITE && minc2>=RECORDS_TO_WRITE2);
				System.out.printf("antisense ok %s\n", nantisense>RECORDS_TO_WRITE2);
				System.out.printf("nmismatch ok %s\n", nmismatch>=RECORDS_TO_WRITE);				
				System.out.printf("nsplit ok %s\n", nsplit>=RECORDS_TO_WRITE);
				System.out.printf("npcr dup ok %s\n", npcr_dup>=RECORDS_TO_WRITE);
				System.out.printf("nfrags ok %s\n", nfrags>=RECORDS_TO_WRITE);
				
				System.out.printf("written: %d records to write: %d\n", nwritten,RECORDS_TO_WRITE);
				
				if (nwritten>RECORDS_TO_WRITE || nprocessed>10*RECORDS_TO_WRITE) {									
					closed=true;
					System.out.printf("READY after %d towrite: %d written: %d\n", nprocessed,RECORDS_TO_WRITE, nwritten);
					close();
					System.exit(-1);
					
				}

				System.out.println(rci);
				System.out.println(" annot: "+rci.toAnnot());
			}

			// ncu records the flags that non-proper pairs carried before "notproper" is added.
			if (!rci.fw.getProperPairFlag()) {
				ncu.updateMulti(1, rci.flags);
				rci.flags.add("notproper");
			}

			// Read names must be numeric here as well, to index the bitsets.
			int rn = Integer.parseInt(rci.fw.getReadName());
			if (analyzed.isSet(rn)) rci.flags.add("multiset");
			analyzed.set(rn);
			// A read is marked as written when at least one of its flags has been seen fewer than
			// 1000 times so far.
			if (0 !=ObjectGetter.filteredSize(rci.flags,f->cu.getCount(f, 0)<1000)) written.set(rn);
			cu.updateMulti(1, rci.flags);				
			rci.flags.clear();

			if (++nproc%10000!=0) return;

			System.out.printf("after %d (masked: %d) got %d categories written: %d\n", nproc,analyzed.cardinality(),cu.getCounts().size(),written.cardinality());
		
		}
		
	}
	
	/**
	 * Optional; when null, process and handle_nonstandard skip every callback step.
	 */
	ReadClassificationCallback classification_callback = null;
	
	/**
	 * Adapts gene lookup info to the interval interface; the stop is end+1, so the inclusive end
	 * becomes exclusive.
	 */
	class GIV implements Interval {
		GTFAnnotation.GeneLookupInfo gli;
		
		public GIV(GTFAnnotation.GeneLookupInfo gli) {this.gli = gli;}
		@Override
		public int getStart() {return gli.start;}
		@Override
		public int getStop() {return gli.end+1;}
		public String toString() {return ""+gli;}
	}

	/**
	 * Records every vector it sees and returns the argument. process resets it at each chromosome
	 * change, and setMinStart drops vectors that start before a given position.
	 */
	static class RegionBasedRVCacher implements MapGetter<RegionVector,RegionVector> {
		HashMap<RegionVector,RegionVector> cache = new HashMap<RegionVector, RegionVector>();
		
		public void reset() {cache.clear();}
				
		@Override
		public RegionVector get(RegionVector rv) {
			RegionVector cached = cache.get(rv);
			if (cached!=null) {				
				return rv;
			}
			cache.put(rv, rv);
			if (cache.size()%100000==0) System.err.printf("Region based cacher size: %d\n",cache.size());
			return rv;
		}
	
		
		public void setMinStart(int ms) {
			Vector<RegionVector> todel = ObjectGetter.filter(cache.keySet(),r->r.getX1()<ms);						
			if (todel.size()==0) return;
			System.err.printf("delete %d open region vector\n", todel.size());
			ObjectGetter.apply(todel, rv->{cache.remove(rv);});
		}
	}
	
	/**
	 * Applied to reference names and read names before lookups; null leaves names as they are.
	 */
	MapGetter<String,String> chr_transformer=null, readid_transformer=null;
	
	/**
	 * Classifies a pair that checkNonStandard set aside: mates on different references, or a span
	 * that encloses genes without lying inside one. It computes strand and mismatch, deletion and
	 * clipping totals the same way process does. It marks a long rearrangement, or a fusion when
	 * the two ends hit different genes, and passes the result to the callback only; no gene count
	 * changes.
	 */
	public void handle_nonstandard(SAMRecord sr, SAMRecord mate, UPair<Integer> overlap_infos) {
		SAMRecord first = mate==null?sr:(sr.getFirstOfPairFlag()?sr:mate);
		boolean fr_strand = !first.getReadNegativeStrandFlag();
		// Unstranded libraries give null. Otherwise the strand is the first read's strand, or its
		// opposite when the first read is not on the sense strand. Example: first read on the
		// reverse strand with first_read_on_sense true gives false.
		Boolean strand = !paired_config.strand_specific?null:(paired_config.first_read_on_sense?fr_strand:!fr_strand);
		
		frdu.update(sr);
		if (mate!=null) srdu.update(mate);
		
		// The second read's mismatches are added only when the fragment has one and mismatches are
		// not per fragment.
		int mm = frdu.num_mismatch + ((mate==null || mismatch_reported_per_fragment)?0:srdu.num_mismatch);
		int del = frdu.ndel + (mate==null?0:srdu.ndel); 
		int nclip = frdu.fw_clip + frdu.rw_clip + (mate==null?0:(srdu.fw_clip+srdu.rw_clip));
						
		classInfo.reset();
		classInfo.fw = sr;
		classInfo.chr = null;
		classInfo.strand = strand;
		classInfo.rw = mate;
		classInfo.merged_vector = null;
		classInfo.nmismatch =mm; 
		classInfo.ndeletion=del;
		classInfo.nclipping=nclip;
		
		// null overlap info is the signal from checkNonStandard for mates on different references.
		if (overlap_infos==null) {
			classInfo.matchtype = CountExtractor.GeneMatchingType.CHROSS_CHR;
			this.cu.update("cross chromosme mate", 1);
			
			String refname = chr_transformer==null?sr.getReferenceName():chr_transformer.get(sr.getReferenceName());
			String mate_refname = chr_transformer==null?sr.getMateReferenceName():chr_transformer.get(sr.getMateReferenceName());
			
			// The key is the sorted pair of transformed names, so chr1/chr2 and chr2/chr1 count
			// together.
			this.cross_chr.update(""+UPair.createUSorted(refname, mate_refname), 1);
		}
		
		HashSet<UPair<Integer>> splits = new HashSet<UPair<Integer>>();
		HashSet<UPair<Integer>> deletions = new HashSet<UPair<Integer>>();
		classInfo.matchtype = CountExtractor.GeneMatchingType.LONG_REARRANGMENT;
		classInfo.merged_vector = CountExtractor.toRV(sr, splits, deletions, MINSKIP_SIZE);
		classInfo.merged_vector = mate==null?classInfo.merged_vector:RegionVector.merge(classInfo.merged_vector, CountExtractor.toRV(mate, splits, deletions, MINSKIP_SIZE));
						
		classInfo.nsplit = splits.size();
		classInfo.ndeletion = deletions.size();
		
		// Regions overlapping the single start base and the single end base of the fragment, on
		// its strand.
		HashSet<Region1D<String>> h1 = ObjectGetter.toSet(chrInfo.getOverlapping(strand, classInfo.merged_vector.getX1(), classInfo.merged_vector.getX1()));
		HashSet<Region1D<String>> h2 = ObjectGetter.toSet(chrInfo.getOverlapping(strand, classInfo.merged_vector.getX2(), classInfo.merged_vector.getX2()));
		
		if (strand!=null) {
			// Antisense is set when an opposite-strand region contains the whole span; it needs a
			// known strand.
			UPair<Integer> antisense_match = chrInfo.getOverlapInfos(!strand, classInfo.merged_vector.getX1(), classInfo.merged_vector.getX2());
			classInfo.got_antisense = antisense_match.getFirst()>0;
		}
		
		SetInfo<Region1D<String>> si = new SetInfo<Region1D<String>>(h1,h2,15);
		
		// Regions hit only at the start and regions hit only at the end must both exist, meaning
		// the two ends sit in different genes.
		if (si.exl_set1.size()>0 && si.exl_set2.size()>0) {
			this.long_rearrangement.update(String.format("gene_fusion %d-%d",si.exl_set1.size(), si.exl_set2.size()), 1);
			classInfo.matchtype = CountExtractor.GeneMatchingType.GENEFUSION;
			classInfo.gene_fusion_info = si;
		}
		
		// Inconsistency is judged against the splits of both mates together.
		classInfo.inconsistent = null != CountExtractor.isInconsistent(classInfo.merged_vector, splits);
		if (classification_callback==null) return;
		
		classification_callback.process(chrInfo, splits, deletions, classInfo);			
		
	}
	
	/**
	 * Returns true when it has taken the record (parked or handled) and false when normal pairing
	 * should go on. Records on different references are parked under (name, reference, start)
	 * until the mate looks itself up by (name, mate reference, mate start).
	 */
	public boolean checkNonStandard(String rid, SAMRecord sr) {
		if (sr.getReferenceIndex()-sr.getMateReferenceIndex()!=0) {
			Tuple3<String,String,Integer> mate_key = Tuple3.create(rid, sr.getMateReferenceName(), sr.getMateAlignmentStart()); 
			SAMRecord mate = open_nonstandard.get(mate_key);
			
			// Both mates are now known, so the parked one is removed and the pair classified with
			// null overlap info, which marks it as cross-chromosome.
			if (mate!=null){
				open_nonstandard.remove(mate_key);
				handle_nonstandard(sr, mate, null);
				return true;
			}
			
			open_nonstandard.put(Tuple3.create(rid, sr.getReferenceName(),sr.getAlignmentStart()), sr);
			
			return true;
		}  else {
			Pair<String,Integer> mate_key = Pair.create(rid, sr.getMateAlignmentStart()); 
			SAMRecord mate = open.get(mate_key);
			
			// If the mate is already in open, normal pairing joins them; without a ChrInfo no gene
			// test is possible.
			if (!(mate==null && chrInfo!=null)) return false;
			
			// For the second read, the mate's strand flag stands in for the first read's strand.
			boolean fr_strand = sr.getFirstOfPairFlag()?(!sr.getReadNegativeStrandFlag()):(!sr.getMateNegativeStrandFlag());
			Boolean strand = !paired_config.strand_specific?null:(paired_config.first_read_on_sense?fr_strand:!fr_strand);
			
			int x1=sr.getAlignmentStart(); int x2 = sr.getMateAlignmentStart();
			
			// Uses only the two alignment starts, so the test gives the same result from either
			// mate, and the second mate of a diverted pair is diverted too.
			UPair<Integer> up = chrInfo.getOverlapInfos(strand, x1, x2);
			// Only a span that contains no gene but encloses at least one is treated as
			// non-standard.
			if (!(up.getFirst()==0 && up.getSecond()!=0)) return false;
			
			Tuple3<String,String,Integer> nonstd_mate_key = Tuple3.create(rid, sr.getMateReferenceName(), sr.getMateAlignmentStart()); 
			mate = open_nonstandard.get(nonstd_mate_key);
			
			if (mate!=null) {
				open_nonstandard.remove(nonstd_mate_key);
				handle_nonstandard(sr, mate, up);
				return true;
			}
			
			open_nonstandard.put(Tuple3.create(rid, sr.getReferenceName(),sr.getAlignmentStart()), sr);
			return true;			
		}
		
	}

	/**
	 * Mates waiting for their partner, keyed by (read id, own start) and looked up by (read id,
	 * mate start). Example: a read at 1000 with its mate at 1300 is stored as (id, 1000) and found
	 * when the mate arrives reporting mate start 1000.
	 */
	HashMap<Pair<String,Integer>,SAMRecord> open = new HashMap<Pair<String,Integer>,SAMRecord>();
	HashMap<Tuple3<String,String,Integer>,SAMRecord> open_nonstandard = new HashMap<Tuple3<String,String,Integer>,SAMRecord>();	
	/**
	 * Given the candidate fragment lengths, returns those to accept; addRead keeps only
	 * transcripts whose length is in the returned set.
	 */
	public static interface TranscriptLengthFilterer {
		public Vector<Integer> filter(Vector<Integer> lengths);
	}	
	/**
	 * May veto a fragment after transcript validation; a veto raises nskipped and counts nothing.
	 */
	public static interface ReadSkipper {
		public boolean skip(Collection<MultiIsoformRegionCount> mergedGenes, Vector<Pair<MultiIsoformRegionCount,String>> transcripts);
	}
	
	
	/**
	 * Shared between process, addRead and handle_nonstandard. chrInfo changes per chromosome, and
	 * classInfo is created anew at the start of each process call.
	 */
	ChrInfo chrInfo=null; ReadClassificationInfo classInfo = null;
	HashMap<String, MultiIsoformRegionCount> g2gc = new HashMap<String, MultiIsoformRegionCount>();
	
	/**
	 * Identity mapping by default; setRegionVectorCacher can replace it.
	 */
	MapGetter<RegionVector,RegionVector> RV_CACHER = new MapGetter<RegionVector,RegionVector>() {public RegionVector get(RegionVector rv) {return rv;}};
	
	/**
	 * (gene id, transcript id) to that transcript's introns, as gaps between exons in the same
	 * form toRV uses for splits.
	 */
	HashMap<UPair<String>,HashSet<UPair<Integer>>> t2splits = new HashMap<UPair<String>,HashSet<UPair<Integer>>>();
	
	/**
	 * Reused per read; update must run before their fields are read.
	 */
	ReadInDelInfos frdu = new ReadInDelInfos(), srdu = new ReadInDelInfos();
	
	/**
	 * Reads on these references are tallied in foreignchr but otherwise go through the normal
	 * path.
	 */
	HashSet<String> FOREGIN_CHRS = new HashSet<String>(); 
	CountUpdater foreignchr  = new CountUpdater("foreignchr");
	
	CountUpdater 
		cu = new CountUpdater("basic"), 
		mismatch = new CountUpdater("mismatch"),
		deletion = new CountUpdater("deletion"),
		totalclipping = new CountUpdater("totalclipping"), 
		clipping = new CountUpdater("clipping"),
		primarycu = new CountUpdater("primary_flag"),
		cross_chr = new CountUpdater("cross_chromosome_infos"),
		infos = new CountUpdater("mapping infos"),
		ov_infos = new CountUpdater("overlaps"),
		merged_ov_infos = new CountUpdater("merged_tr_overlaps"),
		gene_tr = new CountUpdater("tr overlapping multigene"),
		transcript_ambig_infos = new CountUpdater("transcript ambiguity"),
		junctioninfos = new CountUpdater("junction infos"),
		delinfos = new CountUpdater("deletion infos"),
		strandspec = new CountUpdater("strand specificity"),
		biotype = new CountUpdater("transcript mapping biotypes"),
		intron_biotype = new CountUpdater("intron mapping biotypes"),
		long_rearrangement = new CountUpdater("long rearrangment");
	
	/**
	 * Order of printed and reported updaters; cu2limit caps the listing for the noisier ones.
	 */
	Vector<CountUpdater> cus = ObjectGetter.toVector(cu,foreignchr,mismatch,deletion,totalclipping,clipping,primarycu,cross_chr,infos,ov_infos,merged_ov_infos,gene_tr,transcript_ambig_infos, junctioninfos, delinfos, strandspec, biotype,intron_biotype,
			long_rearrangement
			);
	HashMap<CountUpdater,Integer> cu2limit = MapBuilder.build(mismatch,5).add(deletion,5).add(totalclipping,5).add(clipping,5).add(transcript_ambig_infos,5).add(cross_chr,5);

	ObjectGetter.Handler<MultiIsoformRegionCount> gene_handler = null;
	ObjectGetter.Handler<InterGenicInfo> ighandler;
	IsoformRegionGetter region_getter; 
	/**
	 * When positive, addRead returns true once the strandspec total exceeds it, which ends process
	 * early; only auto_detect sets it.
	 */
	int strandspec_detect_count=-1;
	
	int AROUND = 500;
	/**
	 * Wraps the GTF annotation in a region getter and passes it to the other constructor.
	 */
	public CountExtractor(GTFAnnotation gtf,  int around_genes, ObjectGetter.Handler<MultiIsoformRegionCount> genehandler, ObjectGetter.Handler<InterGenicInfo> ighandler) {
		this(new GTFIsoformRegionGetter(gtf), around_genes, genehandler, ighandler);
	}
	
	/**
	 * around_genes becomes AROUND, the padding in bases used to open genes, to test whether a
	 * fragment lies in a gene, and to decide when a gene can be flushed.
	 */
	public CountExtractor(IsoformRegionGetter irg, int around_genes, ObjectGetter.Handler<MultiIsoformRegionCount> genehandler, ObjectGetter.Handler<InterGenicInfo> ighandler) {
		this.region_getter = irg;
		this.AROUND = around_genes;
		this.ighandler=ighandler;
		igu = new IntergenicUpdater(null, this.ighandler);
		this.gene_handler = genehandler;
	}
	
	public void setRegionVectorCacher(MapGetter<RegionVector, RegionVector> mapper) {RV_CACHER = mapper;}
	
	public void setPairedEndInfo(boolean strand_specific, boolean on_first_strand) {paired_config.strand_specific=strand_specific; paired_config.first_read_on_sense = on_first_strand;}
	public void setPairedEnd(boolean paired_end) {this.paired_end = paired_end;}
	
	
	/**
	 * Summarises a length-to-count histogram: mean, SD, and the percentage of elements whose
	 * length lies within mean ± SD. Example: if that window is 100..140 and the counts are 100:5,
	 * 110:3 and 200:2, the covered share is 8 of 10, or 80%.
	 */
	class LengthInfo  {
		NumUtils.BasicNumberInfo<Integer> info;
		int[] lengths;
		double cov_prec;
		String name;
		String infostr;
		
		public LengthInfo(String name,  HashMap<Integer,Integer> src) {
			this.name = name;
			// The array is as long as the largest length plus one, with zeros where the histogram
			// has no entry.
			int ml = NumUtils.max(src.keySet(),v->v,0);
			lengths = new int[ml+1]; for (int i=0;i<=ml;i++) {
				Integer c = src.get(i); if (c!=null) lengths[i] = c;
			}
			info = NumUtils.getNumInfo(src);
			// The window is clipped to 0..ml, so it never leaves the array.
			int min = Math.max(0,(int)(info.mean-info.SD));
			int max = Math.min(ml,(int)(info.mean+info.SD));
			int covered=0; for (int i=min;i<=max;i++) covered+=lengths[i];
			cov_prec = 100.0*covered/info.num_elems;			
						
			infostr = String.format("%s ~ length: %d (covered with SD: %2.2f%%) %s", name, (int)info.mean, cov_prec,info);
		}
		
		public String toString() {return infostr;}
		
		public Element getXML() {
			Element e = new Element("lengthinfo");
			e.setAttribute("name", name);e.setAttribute("nelems",""+info.num_elems);
			e.setAttribute("mean",""+(int)info.mean);e.setAttribute("median",""+info.median);
			e.setAttribute("SD",""+(int)info.SD);
			e.setAttribute("covered_sd", String.format("%2.2f", cov_prec));
			return e;
		}
	}
		
	/**
	 * Returns the (gene, transcript) pairs whose exons contain the whole fragment vector, and the
	 * genes whose merged transcript does. A gene is considered only when its count object's start
	 * and end cover the fragment.
	 */
	Pair<Set<Pair<MultiIsoformRegionCount,String>>,Set<MultiIsoformRegionCount>> getRelevants(Vector<MultiIsoformRegionCount> vg, RegionVector rv) {
		Set<Pair<MultiIsoformRegionCount,String>> hs = new HashSet<Pair<MultiIsoformRegionCount,String>>();
		HashSet<MultiIsoformRegionCount> merged_hs = new HashSet<MultiIsoformRegionCount>();
		// X2 is used as an exclusive end, so the last covered base X2-1 is compared with the
		// inclusive gene end.
		int E = rv.getX2()-1;
		for (MultiIsoformRegionCount gc:vg) {
			if (gc.start>rv.getX1() || gc.end<E) continue;
			
			// A transcript can only contain the vector if the merged transcript does, so the
			// isoform loop is skipped otherwise.
			if (!gc.isoform_region.getMergedTranscript().containsRV(rv)) continue;
			merged_hs.add(gc);	
						
			for (Map.Entry<String,RegionVector> e : gc.isoform_region.isoforms.entrySet()) {
				if (!e.getValue().containsRV(rv)) continue;
				hs.add(Pair.create(gc,e.getKey()));				
			}
		}
		return Pair.create(hs,merged_hs);
	}
	
	
	/**
	 * Reports and drops the current genes, then registers the given regions; meant for runs with
	 * auto_update off, where process then works on these genes only.
	 */
	public void update(String chr, Iterator<MultiIsoformRegion> it) {
		reset();
		ObjectGetter.apply(it,m->addMultiIsoformRegion(m));
	}
	
	/*** apply gene updates 
	 * 
	 * @param chr
	 * @param start
	 * @param end - the coordinate range for which genes have to be applied
	 */
	
	public void update(String chr, Integer start, Integer end) {
		// Registers every region the getter returns for the range.
		update(chr, region_getter.getRegions(chr, start, end));		
	}
	
	/**
	 * Hands every gene not in noreport_genes to the gene handler, resets the intergenic collector
	 * and the getter's cache, and empties all per-gene maps.
	 */
	void reset() {
		
		for (MultiIsoformRegionCount rc : g2gc.values()) {
			if (this.noreport_genes.contains(rc.isoform_region.id)) continue;
			gene_handler.handle(rc);
		}
		this.igu.reset();
		region_getter.clearCache();		
		
		god = new RegionOverlapDetector<MultiIsoformRegionCount>();
		g2gc.clear();
		g2mrv.clear();		
		t2splits.clear();
	}
	
	/**
	 * Reports one gene, unless it is in noreport_genes, and removes its count, intron sets and
	 * merged vector.
	 */
	void clear(MultiIsoformRegionCount rc) {
		if (!noreport_genes.contains(rc.isoform_region.id)) gene_handler.handle(rc);	
		
		g2gc.remove(rc.isoform_region.id);
		ObjectGetter.apply(rc.isoform_region.isoforms.keySet(), t->{HashSet<UPair<Integer>> set = t2splits.remove(UPair.create(rc.isoform_region.id, t));});
		g2mrv.remove(rc.isoform_region.id);
	}
	
	public void setAutoUpdate(boolean b) {this.auto_update=b;}
	/**
	 * Creates the count object, stores each transcript's introns for split validation, and stores
	 * the merged transcript. A region with an id already present replaces the earlier entry.
	 */
	public MultiIsoformRegionCount addMultiIsoformRegion(MultiIsoformRegion mir) {
		
		MultiIsoformRegionCount gc = new MultiIsoformRegionCount(mir,AROUND);
		
		g2gc.put(mir.id, gc);

		ObjectGetter.apply(mir.isoforms.entrySet(),e->{
			RegionVector rv = RV_CACHER.get(e.getValue());
			// Example: exons 100-200 and 300-400 give the intron (200,300), the same pair toRV
			// records for a read spliced there, so a set lookup matches them.
			t2splits.put(UPair.createU(mir.id,e.getKey()), ObjectGetter.mapToSet(rv.getInverseRegionVector().getRegions(),r->UPair.createU(r.getX1(), r.getX2())));
		});

		RegionVector mergedtr = RV_CACHER.get(mir.getMergedTranscript()); // cache the mergedtr
		
		g2mrv.put(mir.id, mergedtr);
				
		return gc;
	}

	long deletion_time = 0;
	long current_deletion_time = 0;
	
	/**
	 * When a deletion fits several genes, the category with the lowest rank wins.
	 */
	enum DELETION_CATEGORIES {
		TRANSCRIPTOME(0,"transcriptomic deletion"), WITHIN_GENE(1,"within gene deletion"), INTERGENIC(2,"intergenic deletion");
		int rank;
		String name;
		DELETION_CATEGORIES(int rank, String name) {this.rank=rank;this.name=name;}
		static Vector<DELETION_CATEGORIES> getOrderedCategories() {
			Vector<DELETION_CATEGORIES> rv = ObjectGetter.toVector(DELETION_CATEGORIES.values());
			NumUtils.sort(rv,sc->sc.rank);
			return rv;
		}
	};
	/**
	 * Ranked from best supported (annotated intron) to least (novel intergenic); addRead flags
	 * only the best category found for each split.
	 */
	enum SPLIT_CATEGORIES {
		ANNOTATED(0,"annotated"), ANNOT_STARTEND(1,"novel annot-startend"),NOVEL_ONESIDE_INGENE(2,"novel start or end annotated within gene"), NOVEL_ONESIDE(3,"novel start or end annotated"), NOVEL_INGENE(4,"novel ingene"), NOVEL_OVERLAPS_GENE(5,"novel gene-overlapping"), NOVEL_INTERGENIC(6,"novel intergenic");
		int rank;
		String name;
		SPLIT_CATEGORIES(int rank, String name) {this.rank=rank;this.name=name;}
		static Vector<SPLIT_CATEGORIES> getOrderedCategories() {
			Vector<SPLIT_CATEGORIES> rv = ObjectGetter.toVector(SPLIT_CATEGORIES.values());
			NumUtils.sort(rv,sc->sc.rank);
			return rv;
		}
		
	};
	static Vector<SPLIT_CATEGORIES> ORDERED_SPLIT_CATEGORIES = SPLIT_CATEGORIES.getOrderedCategories();
	static Vector<DELETION_CATEGORIES> ORDERED_DELETION_CATEGORIES = DELETION_CATEGORIES.getOrderedCategories();
	
	/**
	 * Reports and drops genes whose end plus AROUND lies before before_pos, and records how long
	 * that took.
	 */
	void clearUnneededGenes(int before_pos) {
		long t1 = System.currentTimeMillis();
		Vector<String> todel = ObjectGetter.filter_and_map(g2gc.values(),g->g.isoform_region.end+AROUND<before_pos,g->g.isoform_region.id);
		System.err.printf("will remove %d/%d open genes min position: %d\n", todel.size(),g2gc.size(),before_pos);
		ObjectGetter.apply(todel,id->{
			MultiIsoformRegionCount gc = g2gc.remove(id);
			gene_handler.handle(gc);	
			for (String t: gc.isoform_region.isoforms.keySet()) {
				t2splits.remove(UPair.createU(gc.isoform_region.id,t));				
			}
			});
		long t2 = System.currentTimeMillis();
		deletion_time+=(t2-t1);
		current_deletion_time=(t2-t1);
	}	
	
	HashSet<String> noreport_genes = new HashSet<String>();
	public void addNoReport(String g) {noreport_genes.add(g);}
	ObjectGetter.Handler<HashSet<Integer>> frlength_Handler = null;
	public void setFRLengthHandler(ObjectGetter.Handler<HashSet<Integer>> h) {this.frlength_Handler=h;}
	
	TranscriptLengthFilterer fragment_length_filter;
	public void setFragmentLengthFilterer(TranscriptLengthFilterer tlf) {this.fragment_length_filter=tlf;}
	
	/**
	 * Ignores a null flag set, so callers need not check.
	 */
	static void addFlag(HashSet<String> outflags, String flag) {
		if (outflags==null) return;
		outflags.add(flag);
	}
			
	ReadSkipper read_skipper = null;
	public void setReadSkipper(ReadSkipper rs) {this.read_skipper=rs;}
	
	/**
	 * Returns -1 when there is no annotation; otherwise the first part of the closest-gene result,
	 * cast to int.
	 */
	public static int getClosestGeneDistance(GTFAnnotation gtf, String chr, Boolean strand, RegionVector merged) {
		if (gtf==null) return -1;
		return (int)gtf.getClosestGene(strand, chr, merged.getX1(), merged.getX2()).getFirst();
	}
	
	/**
	 * Classifies one fragment against candidate genes (ogc) and updates counts. It returns true
	 * only to ask process to stop once strand detection has seen enough; every other path returns
	 * false. The order is: no candidates means intergenic; then splits and deletions are
	 * categorised; then transcripts are validated; then genes that contain the whole span are
	 * checked; then come transcript matches, merged-transcript matches and intronic matches.
	 */
	boolean addRead(String read_id, Boolean strand, boolean first_of_pair_strand, RegionVector merged, HashSet<UPair<Integer>> splits, 
		int num_mismatches, HashSet<UPair<Integer>> deletions, Vector<MultiIsoformRegionCount> ogc, ReadClassificationInfo classInfo) {
		boolean debug = read_id.equals("26999117");
		if (debug) log.info("DEBUG READID: %s ogc.size: %s", read_id, ogc.size());
			
		nprocessed++;
		HashSet<String> splitflags = new HashSet<String>(), delflags = new HashSet<String>();
	
		classInfo.nsplit = splits.size();
		if (splits.size()>1) splitflags.add("multisplit");
		if (deletions.size()>1) delflags.add("multidelete");
		// Set only when the fragment has at least one split and more than one deletion.
		if (splits.size()>0 && deletions.size()>1) {splitflags.add("split + del"); delflags.add("split + del");}
		
		// No gene lies within AROUND of the span, so the fragment is intergenic straight away.
		if (ogc.size()==0) {
			classInfo.matchtype = GeneMatchingType.INTERGENIC;
			
			Integer gd = region_getter.getClosestRegionDistance(chr, strand, merged);
			if (gd==null) log.error("unknown gene distance: %s(%c) %s chr info: %s", chr, GenomicUtils.getStrand(strand), merged,region_getter.getChrLength(chr));
			classInfo.gene_distance = gd==null?-1:gd; // -1: no region on this strand of chr
						
			if (debug) log.debug("%s GOT INTERGENIC STRANMD: %s CHECK GOT ANTISENSE",classInfo.fw.getReadName(),strand);
			
			// Antisense is tested only when the library is stranded and a ChrInfo exists: an
			// opposite-strand region must contain the whole span.
			if (chrInfo!=null && strand!=null) {
				log.trace("strand specif classinfo: %s chrinfo: %s", classInfo,chrInfo);
				UPair<Integer> antisense_match = chrInfo.getOverlapInfos(!classInfo.strand, classInfo.merged_vector.getX1(), classInfo.merged_vector.getX2());
				if (debug) log.debug("%s got antisense match: %s", read_id, antisense_match);
				classInfo.got_antisense = antisense_match.getFirst()>0;
			}
			
			if (debug) {
				System.err.printf("%s  intergenic: %s: %s merged: %s gene distance: %d\n", read_id, chr,strand,merged, classInfo.gene_distance);
				System.err.printf("overlapping: %s\n", ObjectGetter.toVector(region_getter.getRegions(chr, merged.getX1(), merged.getX2())));
			}
			
			
			igu.add(deletions.size(),num_mismatches, chr, strand, merged, splits);
			if (splits.size()>0) splitflags.add(SPLIT_CATEGORIES.NOVEL_INTERGENIC.name);
			if (deletions.size()>0) delflags.add(DELETION_CATEGORIES.INTERGENIC.name);

			this.cu.update("intergenic", 1);
			junctioninfos.updateMulti(1,splitflags);
			delinfos.updateMulti(1,delflags);
			
			return false;
		}
	
		// Each split starts as novel intergenic and gains a category from every same-strand gene
		// that one of its ends falls in; only the lowest-ranked category is then flagged. Example:
		// a split equal to a known intron of one gene is ANNOTATED, even if an overlapping gene
		// would call it novel.
		for (UPair<Integer> p : splits) {
			HashSet<SPLIT_CATEGORIES> cats = new HashSet<SPLIT_CATEGORIES>();
			
			cats.add(SPLIT_CATEGORIES.NOVEL_INTERGENIC);
			for (MultiIsoformRegionCount gc: ogc) {				
				if (strand!=null && gc.isoform_region.strand!=strand) continue;
				// An end is inside a gene when start < position ≤ end.
				boolean start_in_gene = gc.isoform_region.start<p.getFirst() && gc.isoform_region.end>=p.getFirst();
				boolean end_in_gene = gc.isoform_region.start<p.getSecond() && gc.isoform_region.end>=p.getSecond();
				
				if (!start_in_gene && !end_in_gene) continue;
				// A split start must equal an exon end, and a split end an exon start, to count as
				// a known boundary.
				boolean start_known = gc.exon_ends.contains(p.getFirst());
				boolean end_known = gc.exon_starts.contains(p.getSecond());
				if (gc.known_introns.containsKey(p)) {cats.add(SPLIT_CATEGORIES.ANNOTATED);continue;}
				if (start_known && end_known) {cats.add(SPLIT_CATEGORIES.ANNOT_STARTEND);continue;}
				if (start_known) {cats.add(start_in_gene?SPLIT_CATEGORIES.NOVEL_ONESIDE_INGENE:SPLIT_CATEGORIES.NOVEL_ONESIDE);continue;}
				if (end_known) {cats.add(end_in_gene?SPLIT_CATEGORIES.NOVEL_ONESIDE_INGENE:SPLIT_CATEGORIES.NOVEL_ONESIDE);continue;}
				if (start_in_gene && end_in_gene) {cats.add(SPLIT_CATEGORIES.NOVEL_INGENE);continue;}
				if (start_in_gene || end_in_gene) {cats.add(SPLIT_CATEGORIES.NOVEL_OVERLAPS_GENE);continue;}
			}
			
			for (SPLIT_CATEGORIES sc:ORDERED_SPLIT_CATEGORIES) {
				if (!cats.contains(sc)) continue;
				addFlag(classInfo.flags, "split:"+sc.name);
				splitflags.add(sc.name);
				break;
			}
		}
		
		// Deletions follow the same scheme: TRANSCRIPTOME when either end falls inside an exon of
		// the merged transcript, WITHIN_GENE otherwise, INTERGENIC when no same-strand gene is
		// touched.
		for (UPair<Integer> p : deletions) {
			HashSet<DELETION_CATEGORIES> cats = new HashSet<DELETION_CATEGORIES>();			
			
			cats.add(DELETION_CATEGORIES.INTERGENIC);
			for (MultiIsoformRegionCount gc: ogc) {				
				if (strand!=null && gc.isoform_region.strand!=strand) continue;
				boolean start_in_gene = gc.isoform_region.start<p.getSecond() && gc.isoform_region.end>=p.getSecond(); //we switch as it's deleted startA-endB <=> startB-endA
				boolean end_in_gene = gc.isoform_region.start<p.getFirst() && gc.isoform_region.end>=p.getFirst();
				
				if (!start_in_gene && !end_in_gene) continue;
				
				if (gc.merged_tr.containsInRegion(p.getFirst()) || gc.merged_tr.containsInRegion(p.getSecond())) {cats.add(DELETION_CATEGORIES.TRANSCRIPTOME);continue;}				
				cats.add(DELETION_CATEGORIES.WITHIN_GENE);
			}
			
			for (DELETION_CATEGORIES sc:ORDERED_DELETION_CATEGORIES) {
				if (!cats.contains(sc)) continue;
				addFlag(classInfo.flags, "del:"+sc.name);
				delflags.add(sc.name);
				break;
			}
		}
									
		junctioninfos.updateMulti(1,splitflags);
		delinfos.updateMulti(1,delflags);
		
		Pair<Set<Pair<MultiIsoformRegionCount, String>>, Set<MultiIsoformRegionCount>> relt = getRelevants(ogc, merged);
								
		Collection<MultiIsoformRegionCount> merged_tr_fitting_genes = relt.getSecond();
		Vector<Pair<MultiIsoformRegionCount,String>> validated_transcripts = new Vector<Pair<MultiIsoformRegionCount,String>>();  
		
		int[] strandspec_found = new int[2]; //sense / antisense
				
		// A transcript is validated when every split of the fragment is one of its introns; an
		// unspliced fragment validates every transcript that contains it.
		for (Pair<MultiIsoformRegionCount,String> relevant_tr : relt.getFirst()) {
			HashSet<UPair<Integer>> tsplits = t2splits.get(UPair.createU(relevant_tr.getFirst().isoform_region.id, relevant_tr.getSecond()));
			boolean splitok=splits.size()==0 || ObjectGetter.filter(splits, s->tsplits.contains(s)).size()==splits.size();
			
			if (!splitok) continue;			
			validated_transcripts.add(relevant_tr);
			
			// Sense and antisense here are relative to the first read's own strand, not to the
			// configured strandedness. A vote is added for each validated transcript as long as
			// only one side has been seen. Example: three same-strand transcripts add three sense
			// votes; if an opposite one follows, no further votes are added for this fragment.
			strandspec_found[relevant_tr.getFirst().isoform_region.strand==first_of_pair_strand?0:1]++;
			if (strandspec_found[0]+strandspec_found[1]>0 && strandspec_found[0]*strandspec_found[1]==0) {
				ObjectGetter.decide(strandspec_found[0]>0, 
					()->strandspec.update(CountExtractor.SENSE,1),
					()->strandspec.update(CountExtractor.ANTISENSE,1));
				// Once the detection target is exceeded, process stops reading.
				if (strandspec_detect_count>0 && strandspec.getTotalCount()>strandspec_detect_count) return true;
			}
		}
		
		if (read_skipper!=null && read_skipper.skip(merged_tr_fitting_genes, validated_transcripts)) {nskipped++;return false;}
		
		Vector<MultiIsoformRegionCount> full_overlapping_genes = new Vector<MultiIsoformRegionCount>();
		Vector<MultiIsoformRegionCount> antisense_overlapping_genes = new Vector<MultiIsoformRegionCount>();
		
		// A gene qualifies when its isoform span contains the whole fragment; for stranded data,
		// opposite-strand genes are collected separately as antisense.
		for (MultiIsoformRegionCount gc: ogc) {
			if (debug) System.err.printf("test merged: %s vs %s\n", merged, gc.isoform_region);
			
			// full overlap
			if (gc.isoform_region.start<=merged.getX1() && gc.isoform_region.end>=merged.getX2()) {
				
				if (strand!=null && gc.isoform_region.strand!=strand) antisense_overlapping_genes.add(gc);
				else full_overlapping_genes.add(gc);				
			}
		}
		
		if (debug) System.err.printf("%s  full overlapping genes: %d antisense: %d\n", read_id, full_overlapping_genes.size(), antisense_overlapping_genes.size());		
		
		// No gene contains the whole span, so the fragment counts as intergenic even though it
		// lies near genes. Genes whose count span covers it get a transcript-less add
		// ("ig-prepost"), and antisense genes record it; igu gets it only when count_intergenic is
		// set.
		if (full_overlapping_genes.size()==0) {
			Vector<MultiIsoformRegionCount> prepost_overlapping_genes = new Vector<MultiIsoformRegionCount>();
			for (MultiIsoformRegionCount gc: ogc) {
				// pre/post gene overlap
				if (gc.start<=merged.getX1() && gc.end >=merged.getX2()) {
					if (strand!=null && gc.isoform_region.strand!=strand) continue;
					prepost_overlapping_genes.add(gc); continue;
				}								
			}
			
			classInfo.matchtype=GeneMatchingType.INTERGENIC;
			Integer gd = region_getter.getClosestRegionDistance(chr, strand, merged);
			classInfo.gene_distance = gd==null?-1:gd; // -1: no region on this strand of chr
			classInfo.got_antisense = antisense_overlapping_genes.size()>0;
			
			if (debug) log.info("%s got antisense: %s annot : %s", classInfo.fw.getReadName(), classInfo.got_antisense,classInfo.toAnnot());			

			Vector<String> labels =  ObjectGetter.toVector(new String[]{"intergenic"});
			
			if (prepost_overlapping_genes.size()!=0) {
				labels.add("ig-prepost");				
				for (MultiIsoformRegionCount gc : prepost_overlapping_genes) {
					if (noreport_genes.contains(gc.isoform_region.id)) {continue;}
					gc.add(deletions.size(), num_mismatches, merged, splits, null, false);
				}
			}
			if (antisense_overlapping_genes.size()!=0) {
				for (MultiIsoformRegionCount gc : antisense_overlapping_genes) gc.antisense.update(merged);
				labels.add("gene-antisense");	
			}
			if (splits.size()>0) labels.add("intergenic-spliced");
			ObjectGetter.apply(labels, l->addFlag(classInfo.flags,l));
					
			infos.updateMulti(1, labels);
									
			if (count_intergenic) igu.add(deletions.size(), num_mismatches, chr, strand, merged, splits);			
			return false;
		}	
		
		int n_matching = relt.getFirst().size();
		 
		HashSet<Pair<MultiIsoformRegionCount, String>> fitting = new HashSet<Pair<MultiIsoformRegionCount, String>>();
				
		int foundok = 0;
		
		Vector<Pair<Integer,Pair<MultiIsoformRegionCount, String>>> length2trans = new Vector<Pair<Integer,Pair<MultiIsoformRegionCount, String>>>();
		
		if (debug) System.err.printf("%s validated transcripts: %d strand sepcific: %d\n", read_id, validated_transcripts.size(), ObjectGetter.filteredSize(validated_transcripts,vt->strand==null || vt.getFirst().isoform_region.strand==strand));
		
		// For each same-strand validated transcript, the fragment length is measured in transcript
		// coordinates, with orientation reversed for minus-strand genes. Transcripts where either
		// end is not on an exon are dropped. Example: if the ends map to local positions 50 and
		// 150, the length is 101.
		for (Pair<MultiIsoformRegionCount,String> t:validated_transcripts) {
			boolean tstrand = t.getFirst().isoform_region.strand; 
			if (strand!=null && tstrand!=strand) continue;
			MultiIsoformRegion region = t.getFirst().isoform_region;
			
			foundok++;
			
			RegionVector trv = region.isoforms.get(t.getSecond());
			Integer tstart = trv.toLocalPosition(merged.getX1(),!region.strand);		
			Integer tend = trv.toLocalPosition(merged.getX2(),!region.strand);									
			
			if (tstart==null || tend==null) continue;
			
			int start = Math.min(tstart, tend), end = Math.max(tstart, tend);
			
			length2trans.add(Pair.create(end-start+1,t)); // start .. end inclusive
		}
		
		// Without a filter every measured transcript fits; with one, only transcripts whose length
		// is in the returned set do.
		if (this.fragment_length_filter==null) {
			ObjectGetter.apply(length2trans,lt->fitting.add(lt.getSecond()));
		} else {
			HashSet<Integer> h = ObjectGetter.toSet(fragment_length_filter.filter(ObjectGetter.map(length2trans, lt->lt.getFirst())));
			ObjectGetter.apply(ObjectGetter.filter(length2trans,lt->h.contains(lt.getFirst())),lt->fitting.add(lt.getSecond()));			
		}	
			
		
		
		// Groups the fitting transcripts by gene, so each gene is counted once with its set of
		// transcripts.
		HashMap<MultiIsoformRegionCount,HashSet<String>> g2t = new HashMap<MultiIsoformRegionCount,HashSet<String>>();
		for (Pair<MultiIsoformRegionCount, String> t: fitting) MapBuilder.update(g2t, t.getFirst(), t.getSecond());		
				
		for (Map.Entry<MultiIsoformRegionCount,HashSet<String>> e: g2t.entrySet()) {
			MultiIsoformRegionCount gc = e.getKey();
			
			if (e.getValue().size()==0) continue;
			
			if (noreport_genes.contains(gc.isoform_region.id)) {continue;}
			// Each reported gene gets the fragment with its transcript set; multigene_frags
			// records it when more than one gene matched.
			gc.add(deletions.size(),num_mismatches, merged, splits, e.getValue(), false);
			if (g2t.size()>1) gc.multigene_frags.update(merged);
		}
		
		if (g2t.size()!=0) {
			classInfo.matchtype = GeneMatchingType.TR_MATCHING;
			this.gene_tr.update("transcriptomic="+g2t.size(), 1);
			
			ObjectGetter.apply(g2t.entrySet(),e1-> classInfo.matched_genes.put(UPair.createU(e1.getKey().isoform_region.id,e1.getKey().isoform_region.biotype),ObjectGetter.toVector(e1.getValue())));
						
			// Fragments matching several genes stop here, so the statistics below describe
			// single-gene fragments only.
			if (g2t.size()>1) return false;			
			MultiIsoformRegionCount gc = ObjectGetter.first(g2t.keySet());
			
			biotype.update(gc.isoform_region.biotype,1);
			
			
			int ntrans = g2t.get(gc).size();
			transcript_ambig_infos.update("transcriptok="+ntrans,1);
			
			HashSet<String> fts = g2t.get(gc);
			
			HashSet<Integer> tlengths = new HashSet<Integer>();
			
			// Local positions cannot be null here: length2trans already dropped transcripts where
			// either end failed to map.
			for (String t:fts) {
				RegionVector rv = gc.isoform_region.isoforms.get(t);
				int t1 = rv.toLocalPosition(merged.getX1(), !gc.isoform_region.strand), t2 = rv.toLocalPosition(merged.getX2(), !gc.isoform_region.strand);
				int length = Math.max(t2, t1)-Math.min(t2, t1)+1;
				MapBuilder.update(fragment_sizes, length);
				tlengths.add(length);
				
				if (fts.size()==1) MapBuilder.update(uniq_mapping_fragment_sizes, length);
			}
			
			if (frlength_Handler!=null) {
				
				// The handler gets the distinct lengths only for protein_coding genes; main sorts
				// single lengths into a histogram and multiple lengths into the ambiguous file.
				if (gc.isoform_region.biotype!=null && gc.isoform_region.biotype.equals("protein_coding")) frlength_Handler.handle(tlengths);
				
			}
			
			return false;
		}
					
		// Genes whose merged transcript contains the fragment even though no single transcript was
		// validated, for example when the blocks come from different isoforms. For stranded data,
		// only same-strand genes are kept.
		if (strand!=null) merged_tr_fitting_genes = ObjectGetter.filterToSet(merged_tr_fitting_genes, g1->g1.isoform_region.strand==strand);			
		if (merged_tr_fitting_genes.size()>0) {
			classInfo.matchtype = GeneMatchingType.MERGED_MATCHING;
			
			ObjectGetter.apply(merged_tr_fitting_genes, rg->classInfo.matched_genes.put(UPair.createU(rg.isoform_region.id,rg.isoform_region.biotype),null));					
			merged_ov_infos.update("merged transcriptomic="+merged_tr_fitting_genes.size(), 1);
		}
		if (merged_tr_fitting_genes.size()>0) {
			for (MultiIsoformRegionCount g : merged_tr_fitting_genes) {
				if (noreport_genes.contains(g.isoform_region.id)) {return false;}
				g.add(deletions.size(),num_mismatches, merged, splits, null, true);
				if (merged_tr_fitting_genes.size()>1) g.multigene_frags.update(merged);
				
			}

			return false;
		}
		
		
		// Left over: same-strand genes that contain the span with no transcript or merged match,
		// recorded as intronic.
		if (full_overlapping_genes.size()>0) {
			classInfo.matchtype = GeneMatchingType.INTRONIC;
			ObjectGetter.apply(full_overlapping_genes, fg->classInfo.matched_genes.put(UPair.createU(fg.isoform_region.id,fg.isoform_region.biotype),null));
		}

		if (full_overlapping_genes.size()>1) {
			ov_infos.update("full overlapping="+full_overlapping_genes.size(), 1);
		}
		
		// Splits that matched no transcript mark a novel spliced region instead of a plain
		// intronic fragment.
		boolean novelsplit = splits.size()>0;
		if (!novelsplit) {
			
			this.infos.update("intronic", 1);			
			if (full_overlapping_genes.size()==1) this.intron_biotype.update(full_overlapping_genes.get(0).isoform_region.biotype,1);
		} 
		else this.infos.update("novelregion-spliced", 1);
		
		for (MultiIsoformRegionCount full_overlap:full_overlapping_genes) {					
			if (noreport_genes.contains(full_overlap.isoform_region.id))  {continue;}
			
			full_overlap.add(deletions.size(),num_mismatches, merged, splits, null, false);
						
			if (full_overlapping_genes.size()>1) full_overlap.multigene_frags.update(merged);
		}
		return false;
	}
		
	static void writeCounts(GTFAnnotation annot, File bam, File out, File ig_out, File map_out, PairedEndConfig pec) {
		writeCounts(annot,BAMHandler.getReads(bam), out, ig_out, map_out,pec);
	}

	/**
	 * One-line description of a record; mate details are added only for paired records whose mate
	 * is mapped.
	 */
	public static String toInfo(SAMRecord sr) {
		if (sr==null) return "<empty record>";
		if (sr.getReadUnmappedFlag()) return String.format("%s unmapped", sr.getReadName());
		
		String rinfo = String.format("%s %s(%c):%d-%d primary: %s",sr.getReadName(),
				sr.getReferenceName(), GenomicUtils.getStrand(!sr.getReadNegativeStrandFlag()),
				sr.getAlignmentStart(),sr.getAlignmentEnd(),!sr.getNotPrimaryAlignmentFlag());
		
		if (!sr.getReadPairedFlag()) return rinfo+" <unpaired>";
		if (sr.getMateUnmappedFlag()) return rinfo+" <mate unmapped>";
				
		String mateinfo = String.format(" mate %s(%c): %d-\n",
				sr.getMateReferenceName(),GenomicUtils.getStrand(!sr.getMateNegativeStrandFlag()),sr.getMateAlignmentStart());
		
		return rinfo+mateinfo;
	}
	
	/**
	 * Histograms of fragment length in transcript coordinates (all and single-transcript), read
	 * lengths per mate, and the merged vector's covered length.
	 */
	HashMap<Integer,Integer>	 fragment_sizes = new HashMap<Integer,Integer>(), uniq_mapping_fragment_sizes =  new HashMap<Integer,Integer>(),
		f_readlengths = new HashMap<Integer,Integer>(),r_readlengths = new HashMap<Integer,Integer>(),
		frcoverlengths = new HashMap<Integer,Integer>();
	int nprocessed=0,npairs=0,nskipped=0;
	
	public int getNumProcessed() {return nprocessed;}
	public void setSilent(boolean b) {silent=b;}
	public void setCountIntergenic(boolean b) {count_intergenic=b;}
	
	/**
	 * Prints nothing when silent; otherwise writes the report to standard output and flushes it.
	 */
	void reportInfo() {
		if (silent) return;
		reportInfo(system_pw);
		system_pw.flush();
	}
	
	/**
	 * XML version of the report: npairs, the full list of every updater, and the length summaries.
	 */
	public Element getReport() {
		Element e = new Element("report");
		e.setAttribute("npairs", ""+npairs);
		for (CountUpdater updater : cus) {
			if (updater==null) continue;
			e.addContent(updater.getBestN(-1));
		}
		e.addContent(new LengthInfo("frlength", fragment_sizes).getXML());
		e.addContent(new LengthInfo("uniq frlength", uniq_mapping_fragment_sizes).getXML());
		e.addContent(new LengthInfo("forward readlength", f_readlengths).getXML());
		e.addContent(new LengthInfo("reverse readlength", r_readlengths).getXML());
		e.addContent(new LengthInfo("fragment covered length", frcoverlengths).getXML());
		return e;
	}
	
	void reportInfo(PrintWriter pw) {
		// The check value is records not accounted for as paired or pending. Example: 1000
		// records, 480 pairs and 30 open give 10.
		pw.printf("after processing %d pairs (%d reads,  skipped: %d open: %d check: %d)\n",npairs,nprocessed,nskipped,open.size(), nprocessed-(2*npairs+open.size()));
		
		for (CountUpdater updater:cus) {
			if (updater==null) continue;
			// Updaters without an entry in cu2limit are printed with limit -1.
			int limit = NumUtils.getDefault(cu2limit.get(updater),-1).intValue();
			updater.printBestN(pw,limit);			
		}
		
		pw.println(new LengthInfo("frlength", fragment_sizes));
		pw.println(new LengthInfo("uniq frlength", uniq_mapping_fragment_sizes));
		pw.println(new LengthInfo("forward readlength", f_readlengths));
		pw.println(new LengthInfo("reverse readlength", r_readlengths));
		pw.println(new LengthInfo("fragment covered length", frcoverlengths));
	}
	
	public void process(File bam) {
		process(BAMHandler.getReads(bam));
	}
	
	public void process(Iterator<SAMRecord> it) {process(it, this.chr_transformer, this.readid_transformer);}
	
	PrintWriter system_pw = new PrintWriter(System.out);
	boolean silent = false; 
	static final String GSEPARATOR = "|";

	/**
	 * Main loop. It filters records, handles chromosome changes, joins mates, builds the merged
	 * vector, diverts gene-spanning and inconsistent fragments, opens genes up to the fragment,
	 * calls addRead and the callback, and every 100000 pairs flushes genes that later fragments
	 * can no longer reach.
	 */
	public void process(Iterator<SAMRecord> it, MapGetter<String, String> chr_transformer, MapGetter<String,String> readid_transformer) {
		log.debug("caller: \n%s\n\n",ExceptionManager.getCallerStack());
		
		HashSet<UPair<Integer>> splits = new HashSet<UPair<Integer>>();
		HashSet<UPair<Integer>> deletions = new HashSet<UPair<Integer>>();
		
		Boolean strand = null;
		
		HashSet<String> unknown_chrs = new HashSet<String>();
		
		HashSet<String> processed_chrs = new HashSet<String>();
		
		// The counters restart with each call; nskipped and the histograms keep their values.
		nprocessed=0; npairs=0;
		String lastchr=null;
		
		boolean unknown_chr =false;
		long lastt = 0;
		
		new Vector<String>();
		Vector<String> clipflags = new Vector<String>();
		
		this.chr_transformer=chr_transformer;
		classInfo = new ReadClassificationInfo();
					
		String rid;
		
		HashMap<String,MultiIsoformRegionCount> openGenes = new HashMap<String,MultiIsoformRegionCount>();		
		
		// Without auto_update, the registered genes are opened up front and stay open across
		// chromosome changes.
		if (!auto_update) ObjectGetter.apply(g2gc.entrySet(), e->openGenes.put(e.getKey(),e.getValue()));
		
		long t1 = System.currentTimeMillis();
		log.trace("process starts genes: %s", openGenes.values());
		int maxopen = 0;
		int nonsamestrand=0;
		while (it.hasNext()) {
			
			SAMRecord sr = it.next();
			
			nprocessed++;
			
			if (DEBUG_READIDS.contains(sr.getReadName())) {
				ReadInDelInfos rdu = new ReadInDelInfos(); rdu.update(sr);
				System.err.printf("%s paired: %s primary: %s first of pair: %s: %s\n", sr.getReadName(), sr.getReadPairedFlag(), !sr.getNotPrimaryAlignmentFlag(),sr.getFirstOfPairFlag(),rdu);
				System.err.printf("%s mate mapped: %s %s(%c) %d-\n",sr.getReadName(),!sr.getMateUnmappedFlag(),sr.getMateReferenceName(),GenomicUtils.getStrand(!sr.getMateNegativeStrandFlag()),sr.getMateAlignmentStart());
															
			}
			// Unmapped records, and unpaired records in paired mode, are only counted.
			if (sr.getReadUnmappedFlag()) {cu.update("unmapped", 1); continue;}
			if (paired_end && !sr.getReadPairedFlag()) {cu.update("unpaired", 1); continue;}
						
			String refname = chr_transformer==null?sr.getReferenceName():chr_transformer.get(sr.getReferenceName());
			
			if (FOREGIN_CHRS.contains(refname)) foreignchr.update(refname,1);
			
			// On a new reference it reports, checks that the chromosome is known, builds a new
			// ChrInfo, clears the callback's tables and, with auto_update, flushes all open genes,
			// the intergenic collector and the pending mates.
			if (lastchr==null || !lastchr.equals(refname)) {
				lastchr=refname;				
				
				log.debug("next chr: %s (orig: %s transformer: %s)", refname, sr.getReferenceName(), chr_transformer);
				
				reportInfo();
				
				// A chromosome unknown to the region getter has no length, and its reads are only
				// counted.
				unknown_chr = null==region_getter.getChrLength(lastchr);
				if (auto_update && lastchr!=null) {
					chrInfo = new ChrInfo(lastchr);
					if (chrInfo.unknown_chr) unknown_chrs.add(lastchr);
				}
				
				if (classification_callback!=null) classification_callback.clear(null);
				
				chr = refname;
				processed_chrs.add(refname);				
				
				if (auto_update) {
					ObjectGetter.apply(openGenes.values(), gc->clear(gc));					
					igu.reset();
					openGenes.clear();					
					open.clear();
				}
				
				if (RV_CACHER instanceof RegionBasedRVCacher) {((RegionBasedRVCacher)RV_CACHER).reset();				}
			}
			
			if (unknown_chr) {
				// In paired mode, only the first read counts, so each pair adds one.
				if (paired_end && !sr.getFirstOfPairFlag()) continue;
				log.info("unknown chr: >%s<",refname);

				cu.update("unknown chr", 1); 
				continue;				
			}
			
			if (paired_end && sr.getReadPairedFlag()) {
				if (sr.getFirstOfPairFlag()) this.primarycu.update("first primary="+!sr.getNotPrimaryAlignmentFlag(), 1);
				else this.primarycu.update("second primary="+!sr.getNotPrimaryAlignmentFlag(), 1);
				// Secondary alignments are skipped after the primary tally.
				if (sr.getNotPrimaryAlignmentFlag()) {
					String rid1 = sr.getReadName(); 
					rid1 = readid_transformer==null ? rid1 : readid_transformer.get(rid1);
					continue;
				}
				if (sr.getMateUnmappedFlag() || sr.getMateReferenceIndex()<0) {cu.update("mate unmapped", 1); continue;}
				// Mates with the same orientation are counted and dropped.
				if (sr.getReadNegativeStrandFlag()==sr.getMateNegativeStrandFlag()) {
					cu.update("mate on same strand", 1); 
					nonsamestrand++;
					if (nonsamestrand% 1000==0) System.err.printf("on same strand %d/%d\n", nonsamestrand,nprocessed);
					continue;				
				}								
			} else if (sr.getNotPrimaryAlignmentFlag()) {this.primarycu.update("non-primary", 1); continue;}
						
			rid = sr.getReadName(); rid = readid_transformer==null ? rid : readid_transformer.get(rid);
			
			SAMRecord f=null, r=null, first=null, second=null, mate=null;			
			
			
			// Single-end mode treats every read as a whole fragment, with no mate.
			if (!paired_end) {
				cu.update("mapped reads",1);
				f = sr;first=sr;
				MapBuilder.update(f_readlengths,sr.getReadLength());
			} else {
				MapBuilder.update(sr.getFirstOfPairFlag()?f_readlengths:r_readlengths, sr.getReadLength());
				// Records diverted by checkNonStandard are handled there and never reach normal
				// pairing.
				if (checkNonStandard(rid, sr)) continue;
				
				Pair<String,Integer> mate_key = Pair.create(rid, sr.getMateAlignmentStart()); 
				mate = open.get(mate_key);								
				
				// The first mate to arrive is parked under its own start until its partner looks
				// it up.
				if (mate==null) {open.put(Pair.create(rid, sr.getAlignmentStart()), sr); continue;}
				
				cu.update("mapped pairs",1);
								
				open.remove(mate_key);
				
				
				// f is the mate that starts further left (the parked mate on a tie) and r the
				// other; first and second follow the first-of-pair flag instead.
				f = mate.getAlignmentStart()<=sr.getAlignmentStart()?mate:sr; 
				r = mate.getAlignmentStart()<=sr.getAlignmentStart()?sr:mate;
	
				first = f.getFirstOfPairFlag()?f:r;
				second = f.getFirstOfPairFlag()?r:f;
			}
			
			//construct strand
			boolean fr_strand = !first.getReadNegativeStrandFlag();
			// Same strand rule as in handle_nonstandard.
			strand = !paired_config.strand_specific?null:(paired_config.first_read_on_sense?fr_strand:!fr_strand);
			
			int first_start = f.getAlignmentStart();
			int last_end = f.getAlignmentEnd();			
						
			splits.clear(); deletions.clear();
			RegionVector merged = (r==null?toRV(f, splits, deletions, MINSKIP_SIZE):RegionVector.merge(toRV(f, splits, deletions, MINSKIP_SIZE), toRV(r, splits, deletions, MINSKIP_SIZE)));
			// Passes the vector through the cacher, which may return a shared instance.
			merged = RV_CACHER.get(merged);// cache the RV
		
			// A fragment that encloses genes without lying in one is diverted before any counting.
			if (chrInfo!=null) {				
				UPair<Integer> gene_ov_info = chrInfo.getOverlapInfos(strand,merged.getX1(), merged.getX2());
				if (gene_ov_info.getFirst()==0 && gene_ov_info.getSecond()>0) {
					handle_nonstandard(sr, mate, gene_ov_info);
					continue;
				}
			}
			
			MapBuilder.update(frcoverlengths, merged.getCoveredLength());
			
			frdu.update(first);
			if (second!=null) srdu.update(second);
			
			// Mismatches of the second read are added unless they are reported per fragment.
			int mm = frdu.num_mismatch + ((!mismatch_reported_per_fragment && second!=null)?srdu.num_mismatch:0);
			
			int del = frdu.ndel + (second==null?0:srdu.ndel); 
			int nclip = frdu.fw_clip + frdu.rw_clip + (second==null?0:(srdu.fw_clip+srdu.rw_clip));
							
			
			this.mismatch.update("mismatch="+mm, 1);
			
			classInfo.reset();
			classInfo.fw=sr;
			classInfo.chr = refname;
			classInfo.strand = strand;
			classInfo.rw = mate;
			classInfo.merged_vector = merged;
			classInfo.nmismatch =mm; 
			classInfo.ndeletion=del;
			classInfo.nclipping=nclip;
			classInfo.nsplit = splits.size();
			
			boolean incons_debug=false;
			if (incons_debug) System.err.printf("read: %s\nsplits: %s\nmerged: %s\nincons: %s\n", sr.getReadName(), splits,merged, CountExtractor.isInconsistent(merged, splits));
			
			// Inconsistent fragments are counted and handed only to the callback: as a long
			// rearrangement when they span genes, otherwise marked inconsistent. They never reach
			// addRead.
			if (null != CountExtractor.isInconsistent(merged, splits)) {

				this.cu.update("inconsistent",1);		
				if (chrInfo!=null && classification_callback!=null) {
					UPair<Integer> gene_ov_info = chrInfo.getOverlapInfos(strand,merged.getX1(), merged.getX2());
					if (gene_ov_info.getFirst()==0 && gene_ov_info.getSecond()>0) {						 
						classInfo.matchtype = GeneMatchingType.LONG_REARRANGMENT;
						classification_callback.process(chrInfo, splits, deletions, classInfo);
						classInfo.reset();
						continue;
					}					
				}
				
				classInfo.inconsistent=true;
				
				if (chrInfo!=null && classification_callback!=null) {
					classification_callback.process(chrInfo, splits, deletions, classInfo);
					classInfo.reset();
				}
				
				continue;			
			}
			
			this.deletion.update("deletion="+del, 1);
			this.totalclipping.update("nclip="+nclip, 1);
			
			clipflags.clear();				
			clipflags.add("fw-fwclip="+frdu.fw_clip);
			clipflags.add("fw-rwclip="+frdu.rw_clip);		
			
			
			if (second!=null) {
				clipflags.add("rw-fwclip="+srdu.fw_clip);
				clipflags.add("rw-rwclip="+srdu.rw_clip);		
			}
			this.clipping.updateMulti(1,clipflags);
			
			if (auto_update && chrInfo==null) {log.info("unknown chr: >%s<",refname); cu.update("unknown chr", 1);continue;}
			
			int x1 = merged.getX1();
			int x2 = merged.getX2();
			
			// POST is the right edge up to which genes must be open before this fragment is
			// matched.
			int PRE = x1 - AROUND;
			int POST = x2 + AROUND;
			
			if (chrInfo!=null) {
				// Opens every gene whose start is at or before POST and that is not yet open.
				// Because the list is sorted by start, the iterator passes over each gene once per
				// chromosome. Example: a fragment at 10000-10300 with AROUND 500 opens genes
				// starting at or before 10800.
				while (chrInfo.pk!=null && chrInfo.pk.hasNext() && chrInfo.pk.peak()!=null && chrInfo.pk.peak().get2().getX1()<=POST) {				
					Tuple3<String,Boolean,Region1D<String>> gli = chrInfo.pk.next();
					if (openGenes.containsKey(gli.get2().getObject())) continue;
					MultiIsoformRegion gg  = this.region_getter.getRegionById(gli.get2().getObject());
					openGenes.put(gg.id, addMultiIsoformRegion(gg));
				}
			}
			
			Boolean S = strand;
			// ovg holds open genes that overlap the fragment; ingene narrows them to genes whose
			// span, padded by AROUND, contains the fragment. Only ingene goes to addRead, on both
			// strands, and addRead applies the strand itself.
			Vector<MultiIsoformRegionCount> ovg = ObjectGetter.filter(openGenes.values(),gc->RegionVector.getOverlap(x1, x2, gc.isoform_region.start, gc.isoform_region.end)>0);						
			Vector<MultiIsoformRegionCount> strandspec_ovg = strand==null?ovg:ObjectGetter.filter(ovg,gc->gc.isoform_region.strand==S);
			Vector<MultiIsoformRegionCount> ingene = ObjectGetter.filter(ovg, gc->x1>=gc.isoform_region.start-AROUND && x2<=gc.isoform_region.end+AROUND);						
			Vector<MultiIsoformRegionCount> strandspec_ingene = ObjectGetter.filter(strandspec_ovg, gc->x1>=gc.isoform_region.start-AROUND && x2<=gc.isoform_region.end+AROUND);
			
			ov_infos.update("full overlapping="+strandspec_ingene.size(), 1);
			maxopen = Math.max(openGenes.size(), maxopen);
			
			if (!unknown_chr) {
				// addRead returns true only when strand detection has seen enough, so the loop
				// ends.
				if (addRead(rid, strand, fr_strand, merged, splits, mm, deletions, ingene, classInfo)) break;
				if (classification_callback!=null) classification_callback.process(chrInfo, splits, deletions, classInfo);
			}

			
			// Every 100000 pairs, minpos is the smaller of this fragment's start and the smallest
			// start still waiting in open. Example: at 5,000,000 with a mate pending at 4,900,000,
			// a gene ending at 4,899,000 is flushed when AROUND is 500, because 4,899,500 <
			// 4,900,000.
			if (++npairs%100000!=0) continue;
			int minpos = Math.min(merged.getX1(),NumUtils.getDefault(NumUtils.min(open.keySet(), p->p.getSecond()), merged.getX1()));			
			
			
			if (classification_callback!=null) {				
				classification_callback.clear(minpos-1);
			}
			
			// every 100K pairs -> delete genes ending before the minimal open position
			Vector<MultiIsoformRegionCount> todel = ObjectGetter.filter(openGenes.values(), g->g.isoform_region.end+AROUND<minpos);			
			for (MultiIsoformRegionCount gc : todel) {
				clear(gc);
				openGenes.remove(gc.isoform_region.id);
			}
			// A full report is printed every million pairs.
			if (npairs%1000000==0) reportInfo();
			
			long t2 = System.currentTimeMillis();
			
			log.debug("processed %2.2f Mio took: %2.2f sec max open :%d \n", npairs/1E6, (t2-t1)/1000.0,maxopen);
		}		
		
		// clear all open genes 
		Vector<MultiIsoformRegionCount> todel = ObjectGetter.toVector(openGenes.values());
		// Reports every gene still open when the input ends.
		ObjectGetter.apply(todel, gc->clear(gc));
		igu.reset(); // hands over the open intergenic regions of the last chromosome

		reportInfo();
		if (unknown_chrs.size()>0) log.warn("got %d unknown chr-s: %s", unknown_chrs.size(),unknown_chrs);
	}
	
	/**
	 * Builds writer and extractor on one region getter with AROUND 500, processes everything and
	 * closes the writer.
	 */
	static void writeCounts(GTFAnnotation annot, Iterator<SAMRecord> it, File out, File ig_out, File mapout, PairedEndConfig pec) {
		GTFIsoformRegionGetter igetter = new GTFIsoformRegionGetter(annot);
		CountWriter cw = new CountWriter(igetter, out, ig_out, mapout);
		CountExtractor cex = new CountExtractor(igetter, 500, cw.gene_handler, cw.ighandler);
		cex.process(it);

		cw.close();				
	}
			
	
	public static Pair<Boolean,PairedEndConfig> auto_detect(IsoformRegionGetter annot, File bam) {return auto_detect(annot,bam,null,null);}	
	public static Pair<Boolean,PairedEndConfig> auto_detect(IsoformRegionGetter annot, File bam, MapGetter<String,String> chr_transformer, MapGetter<String,String> readid_transformer) {return auto_detect(annot,bam,chr_transformer,readid_transformer,1000000);}
	
	/**
	 * Counts paired against unpaired among the first 100000 aligned records, each count starting
	 * at 1 so the ratio never divides by zero. Paired means more than five times as many paired
	 * records: 95000 paired to 5000 unpaired gives about 19. A trial run with no-op handlers then
	 * collects sense and antisense votes until test_count is exceeded.
	 */
	public static Pair<Boolean,PairedEndConfig> auto_detect(IsoformRegionGetter annot, File bam, MapGetter<String,String> chr_transformer, MapGetter<String,String> readid_transformer, int test_count) {
		System.out.printf("got chr transformer: %s\n",chr_transformer);
		
		
		int naligned =0;
		int[] pairinfo = new int[] {1,1};
		SAMRecordIterator dit = BAMHandler.getReads(bam);
		while (dit.hasNext() && naligned<100000) {
			SAMRecord sr = dit.next();
			if (sr.getReadUnmappedFlag()) continue;
			naligned++;
			pairinfo[sr.getReadPairedFlag()?0:1]++;
		}
		dit.close();
		double pfc = pairinfo[0]/(double)pairinfo[1];
		Logger log = LogConfig.getLogger();
		log.info("paired after %d aligned: %d vs %d fc %2.2f chr transformer: %s\n", naligned,pairinfo[0], pairinfo[1], pfc,chr_transformer);
		
		// A ratio of 5.0 or less is treated as single-end.
		boolean paired=pfc>5.0;
				
		CountExtractor dcex = new CountExtractor(annot, 500, g->{},ig->{});
		dcex.chr_transformer = chr_transformer;
		dcex.readid_transformer = readid_transformer;
		dcex.setPairedEnd(paired);		
		dcex.strandspec_detect_count = test_count;
		dit = BAMHandler.getReads(bam);
		dcex.process(dit);		
		
		dcex.strandspec.printBestN(-1);
		
		double sense = 1.0+dcex.strandspec.getCount(SENSE,0);
		double antisense = 1.0+dcex.strandspec.getCount(ANTISENSE,0);
		// The log2 ratio uses pseudocounts of 1. Example: 9000 sense to 1000 antisense gives
		// log2(9001/1001) ≈ 3.17, so the data are stranded with the first read on the sense
		// strand; |log2| ≤ 0.9 means unstranded.
		double logv = NumUtils.logN(sense/antisense,2);
		
		System.out.printf("strandspec logv: %2.2f\n", logv);
		
		PairedEndConfig pec = new PairedEndConfig();
		
		pec.strand_specific = Math.abs(logv)>0.9;
		pec.first_read_on_sense=logv>0.0;
		System.out.printf("pec config: %s\n",pec);
		dit.close();
		
		return Pair.create(paired,pec);
	}

	/**
	 * Accepts lengths within mean ± cutsd·SD, ends included, and returns null when any parameter
	 * is missing. Example: mean 300, SD 50 and cutsd 2 accept 200..400.
	 */
	static ObjectGetter.Filterer<Integer> getFRLengthFilterer(Double mean, Double SD, Double cutsd) {
		if (mean==null || SD==null || cutsd==null) return null;
		
		double min = mean-cutsd*SD;
		double max = mean+cutsd*SD;
				
		return l->(l>=min && l<=max);
	}
	
	/**
	 * An explicit option wins; otherwise the result is fname in dir, or null when there is no dir.
	 */
	static File getOFile(SimpleOptionParser cmd, String key, File dir, String fname) {
		return cmd.getOptionalFile(key, dir==null?null:new File(dir,fname));		
	}
	
	static HashSet<String> DEBUG_READIDS = new HashSet<String>();
	
	public static CountExtractor getGeneExtractor(String orgname, ObjectGetter.Handler<MultiIsoformRegionCount> gene_handler) {
		return getExtractor(orgname,null,gene_handler,igh->{});
	}
	
	/**
	 * An explicit GTF file wins over the organism's configured annotation; caching is turned off
	 * and the getter is initialised before the extractor is built.
	 */
	public static CountExtractor getExtractor(String orgname, File gtffile, ObjectGetter.Handler<MultiIsoformRegionCount> gene_handler, ObjectGetter.Handler<InterGenicInfo> intergenic_handler) {
		GTFAnnotation annot = gtffile!=null?GTFAnnotation.getGTFWithLookup(gtffile):ConfigManager.getGenomicOrganism(orgname).getAnnot();
		annot.setCaching(false);
		GTFIsoformRegionGetter gtf_info = new GTFIsoformRegionGetter(annot);		
		gtf_info.init();
		return new CountExtractor(gtf_info, 500, gene_handler,intergenic_handler);
	}
	
	public static CountExtractor auto_detect(CountExtractor cex, File bam) {
		return auto_detect(cex,bam,null,null);
	}
	
	/**
	 * Runs the detection and applies its paired and strand settings to the given extractor.
	 */
	public static CountExtractor auto_detect(CountExtractor cex, File bam, MapGetter<String,String> chr_transformer, MapGetter<String,String> readid_transformer) {						
		Pair<Boolean,PairedEndConfig> auto = auto_detect(cex.region_getter, bam,chr_transformer,readid_transformer);
		System.out.printf("autodetect: %s got: %s\n", bam.getAbsolutePath(),auto);
		
		boolean paired = auto.getFirst().booleanValue();
		PairedEndConfig pec = auto.getSecond();
				
		cex.setPairedEnd(paired);
		cex.setPairedEndInfo(pec.strand_specific, pec.first_read_on_sense);       
		return cex; 
		
	}
	
	/**
	 * Parses options and defaults outputs to files in -od; either -od, or both -o and -igo, must
	 * be set. It reads the whole BAM or one region (-loc, or -gene ±500), and a region run turns
	 * auto_update off and preloads genes. It chooses a callback, processes, and writes the summary
	 * XML, the unique fragment-size histogram and the callback's outputs.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser("bam",
			"o","nonoverlapout","igo","org","mapout",
			"frstrand","loc","gtf","fannot","gene", "minskipsize","cutchrprefix","transformpairreadid","summaryout",
			"debugreadids","unpaired","autodetect","fruniqout","frambigout","mmperfragment","multitrout","properout","checkannot","mtname",
			"frlength_mean","frlength_sd","frlength_cutsd",
			"debug","debugtsvout",
			"intronout","foreignchrs","foreignchrname","gfout", "od");
		
		cmd.setFile("bam","gtf","fannot","debugreadids","foreignchrs"); cmd.setDir("od");
		cmd.setDefault("org","human"); cmd.setInt("minskipsize");cmd.setDefault("minskipsize","0");
		cmd.setDouble("frlength_mean","frlength_sd","frlength_cutsd");
		cmd.setOptional("od","o","igo","nonoverlapout","frstrand","loc","gtf","org","gene","intronout","properout","gfout","checkannot","mapout","summaryout","fruniqout","frambigout","multitrout","debugtsvout");
		cmd.setOptional("debugreadids","frlength_mean","frlength_sd","frlength_cutsd","debug");
		cmd.setOptional("foreignchrs","foreignchrname");
		cmd.setOptional("gtf","fannot");cmd.setDefault("mtname","MT");cmd.setDefault("foreignchrname", "extrachr");
		cmd.setSwitches("cutchrprefix","transformpairreadid","unpaired","autodetect","mmperfragment");
		cmd.addSubParameterSet("gtf","org","fannot");
		
		if (!OptionParser.parseParams(args, true, false, true,cmd)) return;		
		
		if (cmd.isOptionSet("debugreadids")) {DEBUG_READIDS = FileUtils.readSet(cmd.getFile("debugreadids"));}
		
		File outdir = cmd.getOptionalFile("od");
		if (outdir==null && (!cmd.isOptionSet("o") || !cmd.isOptionSet("igo"))) {System.err.printf("pls set either outdir (-od) or gene and intergenic counts (-o/-igo)"); return;}
				
		File gene_count_out = cmd.getOptionalFile("o", outdir==null?null:new File(outdir,"gene.counts"));		
		File gene_nonoverlap_out = cmd.getOptionalFile("nonoverlapout", outdir==null?null:new File(outdir,"nonov_gene.counts"));
		File intergenic_out = cmd.getOptionalFile("igo",outdir==null?null:new File(outdir,"intergenic.counts"));

		File summary_out = cmd.getOptionalFile("summaryout", outdir==null?null:new File(outdir,"summary.xml"));
		
		File fruniq_out =  cmd.getOptionalFile("fruniqout",outdir==null?null:new File(outdir,"fr_uniq.map"));
		File frambig_out =  cmd.getOptionalFile("frambigout",outdir==null?null:new File(outdir,"fr_ambig.map"));
		
		File multitr_out =  getOFile(cmd,"multitrout",outdir,"mulittr.map");
		File map_out = cmd.getOptionalFile("mapout");
		File intron_out = cmd.getOptionalFile("intronout",outdir==null?null:new File(outdir,"intronic.counts"));
		
		// These three outputs exist only with -od.
		File pcrbias_out=  outdir==null?null:new File(outdir,"pcrbias.tsv");
		File splic_out=  outdir==null?null:new File(outdir,"genesplit.tsv");
		File igsplic_out = outdir==null?null:new File(outdir,"intergenic_split.tsv");
				
		// Paired unless -unpaired is set; -frstrand makes the run stranded and sets which read
		// lies on the sense strand.
		boolean paired=!cmd.isSet("unpaired");
		PairedEndConfig pec = new PairedEndConfig();
		
		if (cmd.isOptionSet("frstrand")) {
			pec.strand_specific = true;
			pec.first_read_on_sense = Boolean.parseBoolean(cmd.getValue("frstrand"));
		}
				
		Tuple3<String,Integer,Integer> DEBUG_LOC = !cmd.isOptionSet("loc")?null:GenomicUtils.parseChrRegion(cmd.getValue("loc"));
				
		// An -fannot file is preferred; otherwise the -gtf file is read.
		IsoformRegionGetter gtf_info = cmd.isOptionSet("fannot")?new FileBasedIsoformRegionGetter(cmd.getFile("fannot"), "unknown", "unknown"):null;
		
		if (gtf_info == null) gtf_info = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		if (cmd.isOptionSet("gene")) {
			MultiIsoformRegion g = gtf_info.getRegionById(cmd.getValue("gene"));
			if (g==null) {System.err.printf("cannot find gene: >%s<\n",cmd.getValue("gene"));return;}
			
			DEBUG_LOC = Tuple3.create(g.chr,g.start-500,g.end+500);
			System.out.printf("set debug loc to %s due to %s\n", DEBUG_LOC,g.getLocationInfo());
		}
						
		File bam = cmd.getFile("bam");		
		// With a debug location, only reads in that region are read.
		Iterator<SAMRecord> it = DEBUG_LOC==null?BAMHandler.getReads(bam):BAMHandler.getReads(bam, DEBUG_LOC.get0(), DEBUG_LOC.get1(), DEBUG_LOC.get2());
		
		long t1 = System.currentTimeMillis();
		
		Sample.ChrTransformer chr_trans = !cmd.isSet("cutchrprefix")?null:new Sample.ChrTransformer("chr",cmd.getValue("mtname"),"MT");
		MapGetter<String,String> chr_transformer = chr_trans==null?null:s->chr_trans.transform(s);		
		// Keeps the part before the first '/', so "read1/1" becomes "read1"; names must contain
		// '/', or substring throws.
		MapGetter<String,String> readid_transformer = cmd.isSet("transformpairreadid")?s->s.substring(0,s.indexOf('/')):null;
		
		System.out.printf("chr transformer: %s\n",chr_transformer);
		
		gtf_info.init();
		// Detection overrides -unpaired and -frstrand.
		if (cmd.isSet("autodetect")) {
			Pair<Boolean,PairedEndConfig> auto = auto_detect(gtf_info, bam,chr_transformer,readid_transformer);
			paired = auto.getFirst();
			pec = auto.getSecond();
		}
					
		CountWriter cw = new CountWriter(gtf_info, gene_count_out, gene_nonoverlap_out, intergenic_out, map_out);
		CountExtractor cex = new CountExtractor(gtf_info, 500, cw, cw.ighandler);
		cex.chr_transformer = chr_transformer;
		
		if (cmd.isOptionSet("foreignchrs")) {cex.FOREGIN_CHRS=FileUtils.readSet(cmd.getFile("foreignchrs")); System.out.printf("FOREIGN CHRS: %s\n", cex.FOREGIN_CHRS);					
		}
	
		cex.MINSKIP_SIZE = cmd.getInt("minskipsize");
		cex.setPairedEnd(paired);
		cex.setPairedEndInfo(pec.strand_specific, pec.first_read_on_sense);
		// Region runs keep the genes preloaded through update instead of opening them per
		// chromosome.
		cex.setAutoUpdate(DEBUG_LOC==null);
		
		File annotcheck = cmd.getOptionalFile("checkannot");
		
		File annot_bam_out = cmd.getOptionalFile("debug");
		File annot_tsv_out = cmd.getOptionalFile("debugtsvout");
		cw.pcr_bias_writer = pcrbias_out==null?null:FileUtils.getWriter(pcrbias_out);
		
		// Without a check file, the debug writer samples pairs to the -debug BAM and/or writes the
		// TSV; BAM sampling uses higher caps.
		if (annotcheck==null && (annot_bam_out!=null || annot_tsv_out!=null)) {
			cex.classification_callback = new ReadClassificationDebuggerWriter(bam,annot_bam_out);
			if (annot_bam_out!=null) {
				((ReadClassificationDebuggerWriter)cex.classification_callback).RECORDS_TO_WRITE=50000;	
				((ReadClassificationDebuggerWriter)cex.classification_callback).RECORDS_TO_WRITE2=2000;	
			}
			((ReadClassificationDebuggerWriter)cex.classification_callback).setOutTSV(annot_tsv_out);
		}
		
		// Check mode writes results to the -debug file; caps of -1 turn off the progress and exit
		// block.
		if (annotcheck!=null) {	
			cex.classification_callback = new ReadClassificationDebuggerWriter(bam,annotcheck,cmd.getFile("debug"));			
			((ReadClassificationDebuggerWriter)cex.classification_callback).check_out.printf("TOCHECK: %s\nBAM: %s\n\n", annotcheck.getAbsolutePath(),bam.getAbsolutePath());
			((ReadClassificationDebuggerWriter)cex.classification_callback).RECORDS_TO_WRITE=-1;
			((ReadClassificationDebuggerWriter)cex.classification_callback).RECORDS_TO_WRITE2=-1;		
		}

		// -properout replaces any callback chosen above.
		if (cmd.isOptionSet("properout")) cex.classification_callback = new ProperReadPairWriter(cmd.getFile("properout"), cmd.getOptionalFile("gfout"));
		
		System.err.printf("multit tr out: %s\n", multitr_out);
		cw.addMultiTrCountOut(multitr_out);
		
		cw.addSplitFileWriter(splic_out, igsplic_out);
		cw.addIntronWriterHandler(intron_out);
		
		cex.mismatch_reported_per_fragment = cmd.isSet("mmperfragment");
		
		final PrintWriter ambig_fw = frambig_out==null?null:FileUtils.getWriter(frambig_out);
				
		// Single-length fragments feed this histogram, later written to fruniq_out; multi-length
		// ones go as comma lists to the ambiguous file.
		HashMap<Integer, Integer> sizes = new HashMap<Integer,Integer>();
		if (ambig_fw!=null || fruniq_out!=null) {
			final PrintWriter afw = ambig_fw;
			cex.setFRLengthHandler(h->{
				if (h == null || h.size()==0) return;
				if (h.size()==1) {MapBuilder.update(sizes,ObjectGetter.first(h));return;}
				if (afw==null) return;
				afw.println(StringUtils.joinObjects(",", h));
			});
		}
		
		
		// Registers the genes of the debug region before processing, since auto_update is off
		// there.
		if (DEBUG_LOC!=null) cex.update(DEBUG_LOC.get0(), DEBUG_LOC.get1(), DEBUG_LOC.get2());
		
		cex.process(it, chr_transformer, readid_transformer);
		cw.close();
		
		long t2 = System.currentTimeMillis();
				
		if( summary_out!=null) {
			PrintWriter pw = FileUtils.getWriter(summary_out);
			pw.println(XMLUtils.prettyXML(cex.getReport()));
			pw.close();
		}
		
		if (ambig_fw!=null) ambig_fw.close();

		// Writes one "length<TAB>count" line per entry of the unique fragment-size histogram.
		PrintWriter uniq_writer = fruniq_out==null?null:FileUtils.getWriter(fruniq_out);
		if (uniq_writer!=null) {
			ObjectGetter.apply(sizes.entrySet(), e->uniq_writer.printf("%d\t%d\n", e.getKey(),e.getValue()));
			uniq_writer.close();			
		}
		
		if (cex.classification_callback!=null) cex.classification_callback.close();
		
		System.out.printf("extracting ready took: %2.2f secs\n", (t2-t1)/1000.0);
	}
	
	
}
