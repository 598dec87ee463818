/*
 * Builds an in-memory index that links HiC contacts to transcription-factor peaks, chromatin
 * states and fold changes, and renders region and gene images from it. The Infos constructor reads
 * promoter-promoter contacts, then gene-to-region contacts, and intersects each region with every
 * condition's peaks. readInfos then layers on symbols, intergenic and intronic regions,
 * fold-change tables and TADs in a fixed order, because the fold-change readers resolve ids
 * through maps filled by the earlier calls. The drawing methods each build one horizontal strip
 * scaled to the same window. getRegionImage stacks those strips over an arc panel of contacts, and
 * main either answers location queries typed on stdin or writes statistics and per-TF plots into
 * the output directory.
 */
package genome.reads.analysis;

import static genome.reads.analysis.ChromHMMCheck.ChromHMMInfo;
import config.ConfigManager;

import genome.BedEntry;
import genome.GTFAnnotation;
import genome.GTFAnnotation.GeneLookupInfo;
import genome.GTFAnnotation.LocationQueryResult;
import genome.Gene;
import genome.GenomicRegionVector;
import genome.reads.analysis.TADCheck.TAD;
import genome.reads.readcount.foldchange.FoldChangeOverview;
import genome.reads.readcount.foldchange.FoldChangeOverview.PeakInfo;
import genome.reads.readcount.foldchange.FoldChangeOverview.TFPeak;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.DataTable;
import lmu.utils.DenseRegionLayouter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.Converter;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.FileUtils.StringSplitter;
import lmu.utils.ImageUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Applyer;
import lmu.utils.ObjectGetter.Filterer;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

import static lmu.utils.DataTable.buildHeader;
import static lmu.utils.FileUtils.getFieldSetIterator;
import static lmu.utils.FileUtils.getHeaderedReader;
import static lmu.utils.FileUtils.getLineIterator;
import static lmu.utils.FileUtils.getRecordSplitter;
import static lmu.utils.FileUtils.getWriter;
import static lmu.utils.ImageUtils.getDrawnTextDimension;
import static lmu.utils.ImageUtils.vconcat;
import static lmu.utils.IteratorUtils.rangev;
import static lmu.utils.MapBuilder.update;
import static lmu.utils.MapBuilder.updateM;
import static lmu.utils.MapBuilder.updateV;
import static lmu.utils.NumUtils.max;
import static lmu.utils.NumUtils.min;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filterToSet;
import static lmu.utils.ObjectGetter.filteredSize;
import static lmu.utils.ObjectGetter.first;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.mapToSet;
import static lmu.utils.ObjectGetter.toVector;
import static lmu.utils.StringUtils.join;
import static lmu.utils.StringUtils.joinObjects;

/**
 * contains methods that parse HiC gene-contacts and peaks, orders them by
 * genes, runs basic stats on the peak interactions with chromatin annotation
 * and builds multi-level plots that visualizes this
 */
public class Interacton2Peak
{ 
	/**
	 * Infos class contains all data + methods for visualizing
	 * this is goal of the analysis
	 */
	public static class Infos
	{
		/**
		 * Counts contact regions that overlapped at least one peak from any condition; nprocessed
		 * below counts every region line read, and both feed the progress output.
		 */
		int nwithhit=0;
		int nprocessed=0;
		ChromHMMInfo chromInfo;
		/**
		 * Keyed by condition name; each PeakInfo answers overlap queries by chromosome, start and
		 * end.
		 */
		HashMap<String, PeakInfo> cond2peaks;
		/**
		 * Output directory. readInfos leaves it null and main assigns it, so writeEdges and the
		 * file outputs in main need it set first.
		 */
		File od=null;
		
		
		/**
		 * Condition -> gene -> peaks that overlap those of the gene's contact regions whose
		 * chromatin state names an enhancer; getGeneImage and the per-chromosome plots read it.
		 */
		HashMap<String,HashMap<String,HashSet<TFPeak>>> tf2prom2enhancer=new HashMap<>();
		/**
		 * Condition -> gene -> every peak overlapping any contact region of that gene; getGenic
		 * and Contacts2Show read it.
		 */
		HashMap<String,HashMap<String,HashSet<TFPeak>>> tf2prom=new HashMap<>();
		
		/**
		 * Filled in both directions by readSymbols, so one symbol can map to several gene ids and
		 * one id to several symbols.
		 */
		HashMap<String,HashSet<String>> symbol2gene=new HashMap<>();
		HashMap<String,HashSet<String>> gene2symbol=new HashMap<>();
		
		/**
		 * Distinct contact regions as (chromosome without prefix, start, end), deduplicated by
		 * tuple equality.
		 */
		HashSet<Tuple3<String,Integer,Integer>> other_regions=new HashSet<>();
		
		/**
		 * Gene id -> its contact regions, one entry per edge line, so a region listed twice for a
		 * gene appears twice.
		 */
		HashMap<String, Vector<Tuple3<String, Integer, Integer>>> gene2other=new HashMap<>();
		HashMap<String, HashMap<String, Vector<Tuple3<String, Integer, Integer>>>> gene2otherwithpeak=new HashMap<>();
		
		/**
		 * Number of times each peak/region pair was seen across the edge file.
		 */
		HashMap<Pair<TFPeak,Tuple3<String,Integer,Integer>>, Integer> peakother2count=new HashMap<>();
		
		/**
		 * Keyed by the TF field of each overlapping peak, not by condition name, and holds the
		 * regions that peak overlapped.
		 */
		HashMap<String,HashSet<Tuple3<String,Integer,Integer>>> tf2matchedother=new HashMap<>();
	
		/**
		 * Keyed by the first chromosome column of the promoter-promoter file exactly as written
		 * there; only same-chromosome contacts are stored.
		 */
		HashMap<String, Vector<UPair<Region1D>>> chr2prom2prom=new HashMap<>();
		/**
		 * A contact is listed under every gene named on either side, so one contact can sit under
		 * several genes.
		 */
		HashMap<String, Vector<UPair<Region1D>>> gene2prom2prom=new HashMap<>();
		
		/**
		 * Score of each region from the edge file; when a region repeats, the last line read sets
		 * its value.
		 */
		HashMap<Tuple3<String,Integer, Integer>, Double> t2score=new HashMap<>();
		
		HashSet<String> allgenes=new HashSet<>();
		
		/**
		 * TF -> list of (condition-pair directory name, element id -> fold change), in the order
		 * the fcpairs table lists them; the three maps below share this layout for other element
		 * types.
		 */
		HashMap<String, Vector<Pair<String,HashMap<String,FCInfo>>>> tf2genefoldchanges=new HashMap<>();
		HashMap<String, Vector<Pair<String,HashMap<String,FCInfo>>>> tf2ncgenefoldchanges=new HashMap<>();
		HashMap<String, Vector<Pair<String,HashMap<String,FCInfo>>>> tf2intergenicfoldchanges=new HashMap<>();
		HashMap<String, Vector<Pair<String,HashMap<String,FCInfo>>>> tf2intronicfoldchanges=new HashMap<>();
	
		/**
		 * Region id -> region, filled by readIntergenic; readFCPairs resolves intergenic ids
		 * through this map, so it must be read first.
		 */
		HashMap<String, GenomicRegionVector> intergenic=new HashMap<>();
		HashMap<String, GenomicRegionVector> intronic=new HashMap<>();
		
		/**
		 * Interval index over other_regions keyed by chromosome, start and end; main uses it to
		 * find regions that overlap each other.
		 */
		KeyedIntervalForest<Tuple3<String,Integer,Integer>,String> othf;
		
		/**
		 * Chromosome -> TADs, set by readTADS; getTads and getFCTADs need it filled because they
		 * read it without a null check.
		 */
		HashMap<String, HashSet<TAD>> tads=null;
		
		GTFAnnotation gtf;
		/**
		 * Snapshot of every annotated gene, scanned linearly by the drawing methods to find genes
		 * overlapping a window.
		 */
		Vector<GTFAnnotation.GeneLookupInfo> allgeneinfos;
		
		/**
		 * Cache of TAD fold-change results per condition pair, paired with the minimum fold change
		 * used in cp2tadsfc so getFCTADs can tell when a cached result is stale.
		 */
		HashMap<String,UPair<Vector<FCTAD>>> cp2tads=new HashMap<>();
		HashMap<String,Double> cp2tadsfc=new HashMap<>();
		
		public GTFAnnotation getAnnot() { return gtf; }
		
		public Vector<UPair<Region1D>> getGenePromoterContacts(String gene){
			return gene2prom2prom.get(gene);
		}
		public Vector<Tuple3<String, Integer, Integer>> getGeneOtherContacts(String gene){
			return gene2other.get(gene);
		}
		
		/**
		 * builds a table of the fold change TADs of a condition pair
		 * within a region
		 * 
		 * @param condpair - the cond pair
		 * @param minfc - the minfc required for hit
		 * @param containing - guaranteed superset or just have overlap ?
		 * @param chr - reg : chr
		 * @param start - reg : start
		 * @param end - reg: end
		 */		
		public DataTable getFCTADTable(String condpair, double minfc,boolean containing,String chr,int start,int end) {
			// Reuses the cached TAD results; the minimum fold change only triggers a recompute if
			// it differs from the cached one by 0.01 or more.
			UPair<Vector<FCTAD>> u=getFCTADs(condpair,minfc,false);
			
			// Overlap mode keeps any TAD touching [start,end] with inclusive bounds; containing
			// mode keeps only TADs whose span covers the whole query region, e.g. a TAD 0-500000
			// for query 100000-200000.
			Filterer<FCTAD> F=!containing ? (_fct -> {
				return (_fct.tad.loc.get0().equals(chr) &&_fct.tad.loc.get1()<=end&&_fct.tad.loc.get2()>=start);
			}): (_fct -> {
				return (_fct.tad.loc.get0().equals(chr) && _fct.tad.loc.get1()<=start&&_fct.tad.loc.get2()>=end);	
			});
				
			Vector<FCTAD> v=u.get(!containing);
			return FCTAD.toTable(filter(v,F));
		}
		
		/**
		 * Synchronized because it reads and writes both cache maps together. A hit needs a cached
		 * entry, no forced redo and a minimum fold change within 0.01, e.g. 1.005 reuses a result
		 * built with 1.0 while 1.02 rebuilds it.
		 */
		synchronized UPair<Vector<FCTAD>> getFCTADs(String condpair, double minfc,boolean force_redo){
			UPair<Vector<FCTAD>> rv=cp2tads.get(condpair);
			Double oldfc=cp2tadsfc.get(condpair);
			if (rv!=null && !force_redo && Math.abs(oldfc-minfc)<0.01){
				return rv;
			}
			cp2tadsfc.put(condpair, minfc);
			Vector<TAD> alltads=new Vector<>();
			// All TADs of all chromosomes are pooled, so the result is genome-wide and
			// getFCTADTable narrows it afterwards.
			apply(tads.values(), _t -> alltads.addAll(_t));
			rv=FCTAD.getFCTADS(alltads,getCondPairFCMap(condpair),minfc);
			cp2tads.put(condpair,rv);
			return rv;
		}
		
		/**
		 * Collects every fold-change element of one condition pair, grouped under the type names
		 * genes, nc_genes, intergenic and intronic.
		 */
		public HashMap<String,Vector<FCInfo>> getCondPairFCMap(String condpair) {
			Vector<String> TYPENAMES=toVector("genes","nc_genes","intergenic","intronic");
			Vector<HashMap<String,Vector<Pair<String,HashMap<String,FCInfo>>>>> alldata=toVector(
					tf2genefoldchanges,
					tf2ncgenefoldchanges,
					tf2intergenicfoldchanges,
					tf2intronicfoldchanges
			);
			HashMap<String,Vector<FCInfo>> rv=new HashMap<>();
			for (int i=0; i<TYPENAMES.size(); ++i){
				HashMap<String,FCInfo> tdata=null;
				// A condition pair is looked up across all TFs; the first TF in hash-map order
				// whose list contains that name supplies the data, so equal names under two TFs
				// yield just one of them.
				for (Vector<Pair<String,HashMap<String,FCInfo>>>  v:alldata.get(i).values()) {
					Pair<String, HashMap<String, FCInfo>> hit = ObjectGetter.filterOne(v, _p -> _p.getFirst().equals(condpair));
					if (hit!=null) {
						tdata=hit.getSecond();
						break;
					}
				}
				// A type with no matching pair still gets an empty vector, so callers always find
				// all four keys.
				rv.put(TYPENAMES.get(i),(tdata==null)?(new Vector<>()):toVector(tdata.values()));
			}
			
			return rv;
		}
		
		public Infos(File peaks, File edges, File ppedges, File chromhmm,File od)
		{
			// The chromatin and peak data must be ready before the edge loop below, which queries
			// both for every region.
			chromInfo=new ChromHMMInfo(chromhmm);
			gtf=ConfigManager.getGenomicOrganism("human").getAnnot();
			allgeneinfos=toVector(gtf.getInfos());
			cond2peaks=FoldChangeOverview.readCond2Peaks(peaks);
			// Maps file columns to short keys; the observed/expected column becomes score and the
			// gene id column becomes gid.
			HeaderedReader hr=getHeaderedReader("\t")
					.add("chr").add("start").add("end").add("log(observed/expected)","score")
					.add("Ensembl Gene ID","gid");
			
			
			Iterator<String> it=getLineIterator(edges);
			// The first edge line is the header and only sets up the column positions.
			hr.init(it.next());
			
			this.od=od;
			
			Iterator<String> p_it=getLineIterator(ppedges);
			StringSplitter RSP=getRecordSplitter("\t");
			// The first promoter-promoter line is a header and is read and discarded.
			RSP.split(p_it.next());

			
			Converter C=new Converter();
			
			while (p_it.hasNext())
			{
				String[] sp=RSP.split(p_it.next());
				C.set(sp);
				
				// Columns 0 to 5 describe one anchor and 6 to 11 the other: chromosome, start and
				// end at offsets 0 to 2, and a "|"-separated gene list at offset 4.
				String ch1=sp[0],ch2=sp[6];
				// Contacts between two chromosomes are reported on stderr and dropped, because the
				// contact maps are keyed by one chromosome.
				if (!ch1.equals(ch2))
				{
					System.err.printf("line diff chr: %s\n",join(",",sp));
					continue;
				}
				
				String[] g1=sp[4].split("\\|"),g2=sp[10].split("\\|");
				Region1D r1=new Region1D<>(C.toInt(1),C.toInt(2)),r2=new Region1D<>(C.toInt(7),C.toInt(8));
				UPair<Region1D> contact=UPair.createU(r1, r2);
				
				updateV(chr2prom2prom,ch1,contact);
				// fill gene2prom2prom
				apply(g1, _g -> updateV(gene2prom2prom,_g,contact));
				apply(g2, _g -> updateV(gene2prom2prom,_g,contact));
			}
			

			
			while (it.hasNext())
			{
				hr.setRecord(it.next());
				
				// Drops the first three characters of the chromosome, so "chr7" becomes "7"; every
				// later chromatin lookup adds "chr" back.
				String chr=hr.getString("chr").substring(3);
				int start=hr.getInt("start");
				int end=hr.getInt("end");
				
				double score=hr.getDbl("score");
				String gid=hr.getString("gid");
				
				// One region line can name several genes joined by "|", e.g. "A|B" gives the
				// region to both A and B in gene2other.
				Vector<String> allgids=toVector(gid.split("\\|"));
				
				allgenes.addAll(allgids);
			
				Tuple3<String,Integer,Integer> r=Tuple3.create(chr, start, end);
				
				t2score.put(r,score);
				other_regions.add(r);
				apply(allgids, _g -> updateV(gene2other,_g,r));
				
				// nhit counts overlapping peaks over all conditions, so a region hit by two peaks
				// of one condition adds 2 here but still counts once in nwithhit.
				int nhit=0;
				for (PeakInfo pi:cond2peaks.values())
				{
					Vector<TFPeak> v=pi.getOverlapping(chr, start, end);
					if (v.size()==0) continue;
					
					for (TFPeak tf:v)
					{
						update(tf2matchedother,tf.TF,r);
						++nhit;
						update(peakother2count,Pair.create(tf,r));
					}
				}
				
				if (nhit>0) ++nwithhit;
				++nprocessed;
				if (nprocessed%100000==0)
					System.out.printf("proc: %d hit: %d\n",nprocessed,nwithhit);
			}
			
			// Built only after the loop, once other_regions holds every distinct region.
			othf=new KeyedIntervalForest<>(_t -> _t.get0(), _t -> _t.get1(), _t -> _t.get2());
			apply(other_regions, _r -> othf.add(_r));
			
			
			// Per condition: classify the regions its peaks hit by chromatin state, then link each
			// gene to the peaks on its contact regions.
			for (String s:cond2peaks.keySet())
			{
				// direct hits
				HashSet<Tuple3<String,Integer,Integer>> enhancer_hits=new HashSet<>();
				HashMap<String,Integer> ch2c=new HashMap<>();
				
				
				// A condition whose peaks never overlapped any other region has no entry, and the
				// loop then runs over an empty set.
				for (Tuple3<String,Integer,Integer> t:tf2matchedother.getOrDefault(s, new HashSet<>()))
				{
					Vector<BedEntry> chinfo=chromInfo.getChromatinInfo("chr"+t.get0(),t.get1(),t.get2());
					
					if (chinfo.size()==0)
					{
						update(ch2c,"heterochrom");
						continue;
					}
					
					
					// A region counts as an enhancer hit if any chromatin entry id contains
					// "Enhancer"; the match is case-sensitive.
					if (0<filteredSize(chinfo, _be->_be.id.indexOf("Enhancer")>=0))
					{
						enhancer_hits.add(t);
					}
					
					// ch2c counts one per chromatin entry, so a region covering three states adds
					// to three counters.
					apply(chinfo, _be -> update(ch2c,_be.id));
				}
				
				HashMap<String,HashSet<TFPeak>> prom2enhancer=new HashMap<>();
				HashMap<String,HashSet<TFPeak>> prom2s=new HashMap<>();
				

				PeakInfo pi=cond2peaks.get(s);

				
				// The empty maps are registered before they are filled; the loop below writes into
				// the same objects, so the stored entries end up complete.
				tf2prom2enhancer.put(s,prom2enhancer);
				tf2prom.put(s, prom2s);
				// gene-centric
				
				HashMap<String,HashSet<GTFAnnotation.GeneLookupInfo>> chr2genes=new HashMap<>();
				HashMap<String,Vector<String>> gene2otherpeakinfo=new HashMap<>();
				
				HashSet<String> unknown_genes=new HashSet<>();
				
				for (Entry<String, Vector<Tuple3<String, Integer, Integer>>> e:gene2other.entrySet())
				{
					// Keys of gene2other come from ids already split on "|", so this split yields
					// just the key itself.
					Vector<String> gs=toVector(e.getKey().split("\\|"));

					HashMap<TFPeak,Double> tf2maxtscore=new HashMap<>();
					
					for (Tuple3<String,Integer,Integer> t:e.getValue())
						for (TFPeak tp:pi.getOverlapping(t.get0(), t.get1(), t.get2()))
						{
							// Keeps, for each peak, the highest score among this gene's regions it
							// overlaps, e.g. a peak touching regions with scores 1.2 and 0.7 keeps
							// 1.2.
							tf2maxtscore.put(tp,Math.max(t2score.get(t),tf2maxtscore.getOrDefault(tp, Double.NEGATIVE_INFINITY)));
						}
					
					Vector<String> peakinfos=new Vector<>();
					
					for (TFPeak tp:tf2maxtscore.keySet())
					{
						Vector<BedEntry> chinfo=chromInfo.getChromatinInfo("chr"+tp.chr, tp.start,tp.end);
						update(prom2s, e.getKey(), tp);
						
						String a=(chinfo.size()==0)?"heterochrom":joinObjects(",", map(chinfo, _be->_be.id));
						// Summary string: peak location, chromatin states (or heterochrom), best
						// contact score to three decimals and peak signal.
						peakinfos.add(String.format("%s:%d-%d:%s:e:%2.3f:tf:%d", tp.chr,tp.start,tp.end,a,tf2maxtscore.get(tp),tp.signal));
					}
			
					
					if (peakinfos.size()>0)
					for (String gid:gs)
						gene2otherpeakinfo.put(gid, peakinfos);
					
					
					// Only regions already marked as enhancer hits for this condition decide
					// whether the gene gets an entry in prom2enhancer.
					HashSet<Tuple3<String,Integer,Integer>> ehs=filterToSet(e.getValue(), _t -> enhancer_hits.contains(_t));
					
					// Genes without an enhancer-annotated contact region are left out of
					// prom2enhancer, so lookups there return null for them.
					if (ehs.size()==0) continue;
					
					
					HashSet<TFPeak> tfhits=new HashSet<>();
					
					for (Tuple3<String,Integer,Integer> t:ehs)
					{
						tfhits.addAll(pi.getOverlapping(t.get0(), t.get1(), t.get2()));
					}
					
					
					
					String gene=first(gs);
					// The entry is keyed by the first id of gs, which here is the gene2other key.
					prom2enhancer.put(gene, tfhits);
				
					Vector<GeneLookupInfo> glis=new Vector<>();
					
					for (String gn:gs)
					{
						 GTFAnnotation.GeneLookupInfo gli=gtf.getGeneInfo(gene);
						 if (gli==null)
						 {
							 unknown_genes.add(gn);
							 continue;
						 }
						 glis.add(gli);
					}
					
					if (glis.size()==0) continue;
					
					GTFAnnotation.GeneLookupInfo gli=glis.get(0);
					update(chr2genes,gli.chr,gli);
				}
				
				
			}
		}
		
		public HashMap<String,HashSet<TAD>> readTADS(File f) {
			// Groups TADs by their chromosome, stores the map in tads and returns it as well.
			return tads =ObjectGetter.buildReverseMultiMap(TADCheck.read(f),(MapGetter<TAD,String>) _t->_t.loc.get0());			
		}
		
		GeneLookupInfo getGeneBySymbol(String s) {
			// Returns null for an unknown symbol; otherwise prefers a gene placed on a chromosome
			// named X, Y or a plain integer over other sequence names.
			HashSet<String> gids=symbol2gene.get(s);
			if (gids==null) return null;
			
			if (gids.size()==0) return gtf.getGeneInfo(first(gids));
			
			for (String g:gids) {
				GeneLookupInfo gli=gtf.getGeneInfo(g);
				// getGeneInfo may return null for an ID absent from the annotation, and such an ID
				// is skipped.
				if (gli==null) continue;
				// A one-character name of X or Y is accepted directly; any other name is accepted
				// only if it parses as an integer, e.g. "7" passes and "7_random" does not.
				if (gli.chr.length()==1 && (gli.chr.charAt(0)=='X' || gli.chr.charAt(0)=='Y')) return gli;
				try {
					Integer.parseInt(gli.chr);
					return gli;
				} catch (NumberFormatException nfe) {				
				}
			}
			// If no gene passes the chromosome test, the first id in set iteration order is used.
			return gtf.getGeneInfo(first(gids));			
		}
		
		
		public void readSymbols(File f)
		{
			// Each line holds a gene id in column 0 and a symbol in column 1; extra columns are
			// ignored.
			Iterator<String[]> it=getFieldSetIterator(f, "\t");
			
			while (it.hasNext())
			{
				String[] sp=it.next();
				String gid=sp[0];
				String symbol=sp[1];
				
				update(symbol2gene, symbol,gid);
				update(gene2symbol, gid, symbol);
			}
			
			// Symbols shared by more than one gene id are only counted here; getGeneBySymbol
			// chooses among them later.
			Vector<String> multisym=filter(symbol2gene.keySet(), _s->symbol2gene.get(_s).size()>1);
			System.out.printf("got %d symbols, %d genes multi: %d\n",symbol2gene.size(),gene2symbol.size(),multisym.size());
		}
		
		public void writeEdges()
		{
			// With od null the file is created relative to the working directory, because a File
			// with a null parent behaves like one built from the child name alone.
			PrintWriter pw=getWriter(new File(od,"tfother_peaks.tsv"));
			
			
			pw.printf("tf\tchr\tstart\tend\tsignal\tgene\tscore\n");			
			
			// Writes one row per (gene, contact region, overlapping peak of any condition), so a
			// region shared by two genes yields duplicate peak rows with different gene ids.
			for (Entry<String, Vector<Tuple3<String,Integer,Integer>>> e:gene2other.entrySet())
			{
				String gid=e.getKey();
				for (Tuple3<String,Integer,Integer> t:e.getValue())
				{
					String chr=t.get0();
					int start=t.get1(), end=t.get2();
					
					double score=t2score.get(t);

					for (PeakInfo pi:cond2peaks.values())
					{
						Vector<TFPeak> v=pi.getOverlapping(chr, start, end);
						if (v.size()==0) continue;
						for (TFPeak tf:v)
							pw.printf("%s\t%s\t%d\t%d\t%d\t%s\t%2.4f\n", tf.TF, tf.chr, tf.start, tf.end, tf.signal, gid, score);							
					}
				}
			}
			
			pw.close();
		}
		

		
		public BufferedImage getRegionImage(int im_width,String tfname,String chr,int X1,int X2,String target_gene,boolean only_gene_contacts)
		{
			// Fixed arc-panel height of 300 pixels; the full overload below does the drawing.
			return getRegionImage(tfname,chr,X1,X2,im_width,300,target_gene,only_gene_contacts);
		}
		
		public BufferedImage getTitledImage(BufferedImage bim,String title) {
			return getTitledImage(bim,title,null);
		}
		
		public BufferedImage getTitledImage(BufferedImage bim,String title,Applyer<Graphics2D> appl) {			
			// Title strip is 20 pixels high and as wide as the image, and the text baseline at
			// y=18 keeps an 18-point font inside it.
			BufferedImage nb=ImageUtils.getWhiteImage(bim.getWidth(),20);
			Graphics2D g2d=nb.createGraphics();
			g2d.setColor(Color.BLACK);
			g2d.setFont(g2d.getFont().deriveFont(18f));
			g2d.drawString(title, 0, 18);
			
			// The optional callback draws extra content into the same strip before the graphics
			// context is released.
			if (appl!=null) appl.apply(g2d);
			
			g2d.dispose();
			return ImageUtils.vconcat(nb, bim);
		}
		
		
		static boolean gotHeader(Vector<String> header,String totest) {
			// Exact, case-sensitive match against the split header fields.
			return filteredSize(header, _h -> _h.equals(totest))>0;
		}
		
		public static Vector<FCInfo> getFCs(HashMap<String, FCInfo> data,String chr,int start,int end,boolean containing){
			// Containing keeps elements fully inside [start,end]; otherwise any overlap counts,
			// e.g. element 100-200 against query 150-300 passes only in overlap mode.
			Filterer<FCInfo> F=containing ? 
					(_f -> _f.region.getX1()>=start &&_f.region.getX2()<=end) : 
					(_f -> _f.region.getX2()>=start &&_f.region.getX1()<=end);
			return filter(data.values(), _fc -> _fc.chr.equals(chr) && F.filter(_fc));
		}
		
		public BufferedImage getRegionFoldChangePlot(String tfname,String loc,boolean containing) {
			if (loc==null) throw new FRuntimeException("location is null!");
			// Expects "chromosome:start-end", e.g. "7:1000-2000" gives chromosome "7", start 1000
			// and end 2000; anything else, including a negative coordinate, raises the same
			// invalid-location error.
			String[] sp=loc.split(":");
			if (sp.length!=2)
				throw new FRuntimeException("invalid location %s!",loc);
			String[] sp2=sp[1].split("-");
			if (sp2.length!=2)
				throw new FRuntimeException("invalid location %s!",loc);
			try {
				return getRegionFoldChangePlot(tfname,sp[0], Integer.parseInt(sp2[0]), Integer.parseInt(sp2[1]),containing);
			} catch (NumberFormatException nfe) {
				throw new FRuntimeException("invalid location %s!",loc);
			}
		}
		
		/**
		 * The TF must have entries in all three fold-change maps used below, because their lists
		 * are iterated without a null check.
		 */
		public BufferedImage getRegionFoldChangePlot(String tfname,String chr,int start,int end,boolean containing) {
	 		HashMap<String,HashMap<String,FCInfo>> condpair2changes=new HashMap<>();
	 		
	 		// get all fold changes (tf2genefoldchanges,tf2intergenicfoldchanges,tf2intronicfoldchanges)
			for (Pair<String,HashMap<String,FCInfo>> p:tf2genefoldchanges.get(tfname)) {
				apply(getFCs(p.getSecond(),chr, start, end,containing),_fci -> updateM(condpair2changes, p.getFirst(), _fci.id, _fci));
			}
			for (Pair<String,HashMap<String,FCInfo>> p:tf2intergenicfoldchanges.get(tfname)) {
				apply(getFCs(p.getSecond(),chr, start, end,containing),_fci -> updateM(condpair2changes, p.getFirst(), _fci.id, _fci));
			}
			for (Pair<String,HashMap<String,FCInfo>> p:tf2intronicfoldchanges.get(tfname)) {
				apply(getFCs(p.getSecond(),chr, start, end,containing),_fci -> updateM(condpair2changes, p.getFirst(), _fci.id, _fci));
			}
			
			
			// built map id->fc
			HashMap<String,FCInfo> id2fc=new HashMap<>();
			// Merges elements of all condition pairs by id, so the x axis lists each element once
			// even when several pairs report it.
			for (HashMap<String,FCInfo> v:condpair2changes.values()) {
				apply(v.values(),_fc-> {
					FCInfo info=id2fc.put(_fc.id, _fc);
				});
			}			
		
			// build sorted (by x1) Vector<FCInfo>
			Vector<FCInfo> sorted=NumUtils.sort(toVector(id2fc.values()),_fc->_fc.region.getX1(),false	);
	
			Vector<String> condpairs=map(tf2genefoldchanges.get(tfname), _p-> _p.getFirst());
			Iterator<Color> colit=ColorManager.getColorIterator();
			ObjectGetter.buildMap(condpairs, _c -> colit.next());
			
			// regionid -> int offset
			buildMap(rangev(sorted.size()), _i -> sorted.get(_i).id, _i -> _i*condpairs.size());
			
			PlotCreator pc=new PlotCreator();
			
			double maxfc=0;
			double minfc=0;
			// Element i of condition pair c sits at x = c + i*n, where n is the number of pairs,
			// and its tick at n/2 + i*n; with 3 pairs element 2 uses x 6, 7 and 8 and its label
			// sits at 7.5.
			double xtic_offset=condpairs.size()*0.5;
			pc.setXTics(mapIndex(sorted.size(), _i-> Pair.create(xtic_offset+_i*condpairs.size(),	sorted.get(_i).symbol)));

			
			FCInfo DEF=new FCInfo();
			DEF.fc=0; // empty fill
			
			// Pairs come from the gene fold-change list, so a pair present only in the intergenic
			// or intronic lists gets no line.
			for (int cpi=0; cpi< condpairs.size(); ++ cpi) {
				String condpair=condpairs.get(cpi);
				// A pair with no element in the region gets an empty map.
				HashMap<String, FCInfo> m = condpair2changes.getOrDefault(condpair, new HashMap<>());
				
				double OFFSET=cpi;
				// minfc and maxfc start at 0, so the y range always includes zero and the abline
				// drawn later stays visible.
				if (m.size()>0) {
					maxfc=Math.max(maxfc,max(m.values(), _f->_f.fc));	
					minfc=Math.min(minfc,min(m.values(), _f->_f.fc));									
				}
				
				// An element missing from this pair is drawn at fold change 0 through the shared
				// DEF value.
				Vector<UPair<Double>> values=mapIndex(sorted.size(), _i -> UPair.createU(
						OFFSET+_i*condpairs.size(), 
						m.getOrDefault(sorted.get(_i).id,DEF).fc)
						);
				
				pc.line(condpair,values,_up->_up.getFirst(),_up->_up.getSecond());
			}
			
			// Extra room above the largest fold change gives the top legend space.
			pc.setLimits(null,null, minfc-0.2, maxfc+2.5);
			pc.abline(null, null, 0.0, null, null);
			pc.setLabels("", "log2(FC)","top");
			pc.setTitle("REGION: %s:%d-%d containing: %s",chr,start,end,containing);
			pc.setXticsScale(0.8);
			BufferedImage bim=pc.getImage();
			pc.destroy();
			
			return bim;
			
		}
		
		/**
		 * Reads one fold-change table; chr_getter and region_getter must resolve every id in the
		 * file.
		 */
		static HashMap<String,FCInfo> readFC(File f,MapGetter<String, String> chr_getter,MapGetter<String, Region1D> region_getter){
			Iterator<String> it=getLineIterator(f);
			String hl=it.next();
			Vector<String> header=toVector(hl.split("\t"));
			
			// Header variants are handled here: the id column may be named id or name, and the
			// p-value column corr-pval or pval.
			HeaderedReader hr=getHeaderedReader("\t")
					.add(gotHeader(header,"id")?"id":"name","id")
					.add("mapper_conssignif","mcons")
					.add("mapper_fccons","mfcons")
					.add("consistent")
					.add(gotHeader(header,"corr-pval")?"corr-pval":"pval","pval")
					.add("mapper_consfc","fc")
					;
			boolean gotsymbol=gotHeader(header,"symbol");
			
			if (gotsymbol) hr.add("symbol");
			
			boolean gotcorrfc=gotHeader(header,"corr-log2fc");
			
			if (gotcorrfc) hr.add("corr-log2fc", "cfc");
			
			hr.init(hl);
							
			
			HashMap<String,FCInfo> rv=new HashMap<>();
			
			
			while (it.hasNext()) {
				hr.setRecord(it.next());
				
				FCInfo info=new FCInfo();
				info.id=hr.getString("id");
				info.symbol=gotsymbol?hr.getString("symbol"):info.id;
				// An element counts as consistent only if all three boolean columns are true.
				info.consistent=hr.getBool("consistent") && hr.getBool("mcons") && hr.getBool("mfcons");
				info.fc=hr.getDbl("fc");
				// The corrected fold change replaces the mapped one when it is smaller in
				// magnitude, keeping its own sign, e.g. 2.0 against -1.5 gives -1.5.
				if (gotcorrfc && Math.abs(hr.getDbl("cfc"))<Math.abs(info.fc)) info.fc=hr.getDbl("cfc");
				// Inconsistent elements keep their row but get fold change 0, which draws them
				// white.
				if (!info.consistent) info.fc=0;
				info.chr=chr_getter.get(info.id);
				info.pval=hr.getDbl("pval");
				info.region=region_getter.get(info.id);
				
				// A repeated id overwrites the earlier row.
				rv.put(info.id, info);
			}
			
			System.out.printf("%s -> %d fcs\n",f.getAbsolutePath(),rv.size());
			
			return rv;
		}
		
		
		/**
		 * The fold-change directory name becomes the condition-pair name shared by its three
		 * tables.
		 */
		public void readFCPairs(File tsv) {
			DataTable dt=DataTable.readFile(tsv,"\t");
			// columns: tf, fcdir
			
			for (int i=0; i<dt.getSize(); ++i) {
				ObjectGetter og=dt.getDataAt(i);
				System.out.printf("og: %s\n",og);
				
				File path=og.getPath("fcdir");
				String condpair=path.getName();
				
				// Each table row appends one entry per element type to the TF's lists, so a TF
				// listed in several rows collects several condition pairs.
				updateV(tf2genefoldchanges, og.getString("tf"),Pair.create(condpair,	
						readFC(new File(path,"genes_peaks.tsv"),
								_id -> gtf.getGeneInfo(_id).chr,
								_id -> {
									GeneLookupInfo gli=gtf.getGeneInfo(_id);
									// Gene end is stored as end+1, matching how the drawing code
									// treats gene ends.
									return new Region1D<>(gli.start,(gli.end+1));
								})
						));
				
			
				// Intergenic and intronic ids are resolved through the maps from readIntergenic
				// and readIntronic, which must therefore run first.
				updateV(tf2intergenicfoldchanges, og.getString("tf"),Pair.create(condpair,	
						readFC(new File(path,"intergenic_peaks.tsv"),
								_id -> intergenic.get(_id).getChr(),
								_id -> intergenic.get(_id)
								)
						));

				updateV(tf2intronicfoldchanges, og.getString("tf"),Pair.create(condpair,	
						readFC(new File(path,"intronic_peaks.tsv"),
								_id -> intronic.get(_id).getChr(),
								_id -> intronic.get(_id)
								)
						));
				
				
				
			}
			
		}

		/**
		 * containing is true: fully contained
		 * else: partial overlap		
		 */
		public Vector<TAD> getTads(String chr, int start, int end,boolean containing) {
			Vector<TAD> rv=new Vector<>();
			
			// A chromosome without TADs yields an empty vector instead of an error.
			HashSet<TAD> tl=tads.get(chr);
			if (tl==null) return rv;
			
			
			// Bounds are inclusive in both modes, so a TAD ending exactly at start still counts as
			// overlapping.
			return ObjectGetter.filter(tl, _t -> containing ? (_t.loc.get1()<=start && _t.loc.get2()>=end ) : (_t.loc.get1()<=end && _t.loc.get2()>=start));
		}
		
		public void readIntergenic(File f) {
			intergenic=FoldChangeOverview.readRegions(f);
		}
		
		public void readIntronic(File f) {
			intronic=FoldChangeOverview.readRegions(f);
		}
		
		/**
		 * 
		 * @param chr - the chromosome to use
		 * @param X1 - genomic region start - displayed at 0
		 * @param X2 - genomic region end; 
		 * @param W - total image width (in pixels)
		 * @param fcmap - the fold change map for colors - null for strand colors
		 * @param title - null for no title
		 */
		public BufferedImage getIntergenic(String chr,int X1,int X2,int W,HashMap<String, FCInfo> fcmap,String title) {
			// zoom converts bases to pixels over the inclusive window, e.g. W=1000 with X1=0 and
			// X2=9999 gives 0.1, so an element at 500-700 starts at pixel 50 and is 20 pixels
			// wide.
			BufferedImage bim=ImageUtils.getWhiteImage(W, 20);
		
			int MAXL=(1+X2-X1);
			double zoom=W/(0.0+MAXL);
			
			Graphics2D g2d=bim.createGraphics();
			
			for (GenomicRegionVector grv:filter(intergenic.values(),_gr -> _gr.chr.equals(chr) && _gr.getX2()>=X1 && _gr.getX1()<=X2)) {
				if (fcmap==null)
					g2d.setColor(grv.strand?Color.BLUE:Color.RED);
				else
					g2d.setColor(getColor(fcmap.get(grv.id)));
								
				// Elements are clipped to the window and drawn at least one pixel wide so that
				// very short ones stay visible.
				int gs=Math.max(grv.getX1(),X1);
				int ge=Math.min(grv.getX2(),X2);
				int gw=Math.max(1,(int)(zoom*(ge-gs)));
				int st=(int)(zoom*(gs-X1));
				
				g2d.fillRect(st, 0, gw, 20);
				
			}
			g2d.dispose();
			return title==null ? bim : getTitledImage(bim,title);
		}
		
		/**
		 * Absolute fold change at which the color is fully saturated; larger values look the same.
		 */
		static float MAXFC=6.0f;
				
		public static Color getColor(FCInfo fc) {
			return getColor(fc==null?null:fc.fc);
		}
		
		/**
		 * Zero maps to white, positive values fade towards green and negative ones towards red,
		 * and null is gray. For fc 3, normed is 0.5 and the color is (0.5, 1, 0.5); for fc -8 it
		 * is capped to pure red (1, 0, 0).
		 */
		public static Color getColor(Double fc) {
			if (fc==null) return Color.GRAY;
			
			
			float normed=Math.min((float)(Math.abs(fc)),MAXFC)/MAXFC;
						
			float red=1;
			float green=1-normed;
			float blue=1-normed;

			return new Color(fc>0?green:red,fc>0?red:green,blue);
		}
		
		/**
		 * 
		 * @param chr - the chromosome to use
		 * @param X1 - genomic region start - displayed at 0
		 * @param X2 - genomic region end; 
		 * @param W - total image width (in pixels)
		 * @param tfname - used if fcmap==null
		 * @param fcmap - the fold change map for colors - null for strand colors
		 * @param title - null for no title
		 */
		public BufferedImage getGenic(String chr,int X1,int X2,int W,String tfname,HashMap<String, FCInfo> fcmap,String title) {
			BufferedImage annot_bim=ImageUtils.getWhiteImage(W, 20);
		
			// Genes overlapping the window, with inclusive bounds on both sides.
			Vector<GeneLookupInfo> genes=filter(allgeneinfos,_gli -> _gli.chr.equals(chr) && _gli.end>=X1 && _gli.start<=X2);
			
			int MAXL=(1+X2-X1);
			double zoom=W/(0.0+MAXL);
			
			Graphics2D annot_g2d=annot_bim.createGraphics();
			
			int minstart=X1;
			HashSet<TFPeak> peaks=new HashSet<>();
			
			for (GeneLookupInfo g:genes) {
				if (fcmap==null) {
					if (tfname!=null) {
						// Without a fold-change map the TF's peaks at each shown gene are
						// collected; tfname must then be a key of tf2prom.
						HashSet<TFPeak> gpeaks=tf2prom.get(tfname).get(g.gene);
						if (gpeaks!=null)
							peaks.addAll(gpeaks);
					}
					
					annot_g2d.setColor(g.strand?Color.BLUE:Color.RED);
				}
				else
					annot_g2d.setColor(getColor(fcmap.get(g.gene)));
				
				int gs=Math.max(g.start,X1);
				// Gene ends are inclusive, so end+1 gives the pixel span its full length before
				// clipping to X2.
				int ge=Math.min(g.end+1,X2);
				int gw=Math.max(1,(int)(zoom*(ge-gs)));
				int st=(int)(zoom*(gs-minstart));
				
				annot_g2d.fillRect(st, 0, gw, 20);
				
			}
			annot_g2d.setColor(Color.GRAY);
			System.out.printf("got %d peaks\n",peaks.size());
			// Peaks are drawn in gray after all genes so they stay on top; they are not clipped,
			// and whatever falls outside the strip is cut off by the image bounds.
			for (TFPeak tf:peaks)
			{
				int tw=(int)(zoom*(tf.end-tf.start));
				annot_g2d.fillRect((int)(zoom*(tf.start-minstart)), 0, Math.max(tw, 1), 20);
			}
			annot_g2d.dispose();
			return title==null ? annot_bim : getTitledImage(annot_bim,title);
		}
		
		BufferedImage getChromatinImage(String chr,int X1,int X2,int W,String title) {
			
			// chromatin annotation
			int MAXL=(1+X2-X1);
			double zoom=W/(0.0+MAXL);
		
			BufferedImage chrom_bim=ImageUtils.getWhiteImage(W, 20);
			Graphics2D chg2d=chrom_bim.createGraphics();
			
			// The chromatin annotation is queried with the "chr" prefix added back to the
			// chromosome name.
			Vector<BedEntry> chinfo=chromInfo.getChromatinInfo("chr"+chr,X1,X2);
			
			for (BedEntry be:chinfo)
			{
				RegionVector rv=be.regvec;
				boolean wk=be.id.toLowerCase().indexOf("weak")>=0;
				boolean strong=be.id.toLowerCase().indexOf("strong")>=0;
				boolean enh=be.id.toLowerCase().indexOf("enhan")>=0;
				boolean act=be.id.toLowerCase().indexOf("acti")>=0;
				boolean supr=be.id.toLowerCase().indexOf("repres")>=0;
				boolean prom=be.id.toLowerCase().indexOf("promot")>=0;
				boolean txn=be.id.toLowerCase().indexOf("txn")>=0;
				
				// Keyword checks run in a fixed order, so repressed overrides promoter, which
				// overrides enhancer; strong or active then darkens and weak brightens, e.g. a
				// weak enhancer comes out light green.
				Color c=Color.GRAY;
				
				if (enh) c=Color.GREEN;
				if (prom) c=Color.BLUE.brighter();
				if (supr) c=Color.RED;
				
				if (strong || act) c=c.darker();
				if (wk) c=c.brighter();
				
				int gs=Math.max(rv.getX1(),X1);
				int ge=Math.min(rv.getX2(),X2);
				int gw=Math.max(1,(int)(zoom*(ge-gs)));
				int st=(int)(zoom*(gs-X1));
				
				chg2d.setColor(c);
				chg2d.fillRect(st, 0, gw, 20);
			}
			chg2d.setColor(Color.BLACK);
			chg2d.dispose();
			return title!=null ? getTitledImage(chrom_bim, title) : chrom_bim;
		}
		
		/**
		 * collects all contacts for the given genes (genes can be empty)
		 */
		public Contacts2Show getContacts(Vector<GeneLookupInfo> genes) {
			Contacts2Show rv=new Contacts2Show();
			
			rv.addAllProm2Prom(genes);
			rv.addAllOthers(genes);
			rv.addAllTFPeaks(genes);
			
			return rv;
		}
		
		/**
		 * Inner class, so its add methods read the enclosing Infos maps directly; it holds the
		 * contacts one region image will draw.
		 */
		public class Contacts2Show{
			public HashSet<UPair<Region1D>> prom2prom=new HashSet<>();
			public HashMap<String,HashMap<String,HashSet<TFPeak>>> ctf2prom=new HashMap<>(); // condition - tf -> gene | peaks
			public Vector<Pair<GeneLookupInfo,Vector<Tuple3<String,Integer,Integer>>>> others=new Vector<>(); // gene info -> n"others"
			
			/**
			 * Returns a new filtered copy. Promoter contacts need both anchors inside prom_rv;
			 * other regions need any overlap with other_rv, and a gene whose list empties keeps
			 * its entry; peaks are filtered by prom_rv.
			 */
			public Contacts2Show restrict(RegionVector prom_rv,RegionVector other_rv) {
				Contacts2Show c2s=new Contacts2Show();
				
				c2s.prom2prom=filterToSet(prom2prom, _p -> prom_rv.getCoveredOverlap(_p.getFirst())>0 && prom_rv.getCoveredOverlap(_p.getSecond())>0);
				System.out.printf("filtered %d/%d of the prom2proms\n",c2s.prom2prom.size(),prom2prom.size());
				
				c2s.others=map(others, _p -> Pair.create(
						_p.getFirst(),
						filter(_p.getSecond(),_t -> 0<other_rv.getCoveredOverlap(new Region1D<>(_t.get1(), _t.get2())))
						)
				);
				
				// condition - tf -> gene | peaks
				for (String tf:ctf2prom.keySet()) {
					c2s.ctf2prom.put(tf,new HashMap<>());
					for (Entry<String, HashSet<TFPeak>> e:ctf2prom.get(tf).entrySet())
						updateM(c2s.ctf2prom,tf,e.getKey(),filterToSet(e.getValue(), _t -> prom_rv.getCoveredOverlap(new Region1D<>(_t.start,_t.end))>0)); 
				}				
				return c2s;
			}
			
			void addAllTFPeaks(Vector<GeneLookupInfo> genes) {
				// Each call replaces a condition's gene map, so peaks gathered for earlier genes
				// of that condition are dropped if this runs twice.
				for (String condpair:tf2prom.keySet())
				{
					ctf2prom.put(condpair, new HashMap<>());
					for (GeneLookupInfo gl:genes)
					{
						// condition - tf -> gene | peaks
						HashSet<TFPeak> gpeaks=tf2prom.get(condpair).get(gl.gene);
						
						if (gpeaks==null) continue;
						
						updateM(ctf2prom,condpair,gl.gene,gpeaks);
					}
				}
			}
			
			void addAllProm2Prom(Vector<GeneLookupInfo> genes) {
				for (GeneLookupInfo gl:genes) {
					Vector<UPair<Region1D>> gprom2prom=gene2prom2prom.get(gl.gene);
					if (gprom2prom==null) continue;
					
					// Using a set removes contacts listed under several of the given genes.
					prom2prom.addAll(gprom2prom);
				}				
			}
			
			/**
			 * Appends without checking, so calling it twice for one gene lists that gene twice and
			 * draws its arcs twice.
			 */
			public void addAllOthers(Vector<GeneLookupInfo> genes) {
				for (GeneLookupInfo gl:genes) {
					Vector<Tuple3<String,Integer,Integer>> oth=gene2other.get(gl.gene);
					if (oth==null) continue;
					
					others.add(Pair.create(	gl,oth));
				}
			}
			
		}
		
		/**
		 * a plot
		 * for a region:
		 * 1. a gene annotation (top)
		 * 2. intergenic elements / EBV detected fragments (maybe bottom)
		 * 3. chromatin annotation
		 * 4. fc plots for every
		 * 5. contacts
		 * 
		 * 1-3e are aligned horizontally
		 * fc plots are aligned (vertically first)
		 * 
		 * @param tfname  the TF being represented as a gene
		 */
		public BufferedImage getRegionImage(
					String tfname,
					String chr,int X1,int X2,
					int W,int H,
					String target_gene,
					boolean only_gene_contacts
					){
			return getRegionImage(tfname, chr, X1, X2, W, H, target_gene, only_gene_contacts,null);
		}
		
		/**
		 * 
		 * a plot
		 * for a region:
		 * 1. a gene annotation (top)
		 * 2. intergenic elements / EBV detected fragments (maybe bottom)
		 * 3. chromatin annotation
		 * 4. fc plots for every
		 * 5. contacts
		 * 
		 * 1-3e are aligned horizontally
		 * fc plots are aligned (vertically first)
		 * 
		 * @param tfname  the TF being represented as a gene
		 * @param chr,X1,X2 the location to query
		 * @param W,H the image width and height
		 * @param target_gene - target gene - check for overlap (useful for tf or collapsed genes) 
		 * @param c2s restrict or add contacts for a tf 
		 */
		public BufferedImage getRegionImage(String tfname,String chr,int X1,int X2,int W,int H,String target_gene,boolean only_gene_contacts,Contacts2Show c2s) {
			// Without a preset contact set, all contacts of the genes in the window are gathered;
			// with one, only the given contacts are drawn.
			boolean allcontacts=c2s==null;
			c2s= (c2s!=null) ? c2s : (new Contacts2Show());
				 
			Vector<GeneLookupInfo> pregenes=filter(allgeneinfos,_gli -> _gli.chr.equals(chr) && _gli.end>=X1 && _gli.start<=X2);
			Vector<GeneLookupInfo> genes=filter(pregenes,_g-> (target_gene==null || !target_gene.equals(_g.gene)));
			
			Region1D target_prom=null;
			// The target gene is always appended last, even if it lies outside the window, and it
			// must be known to the annotation. Its promoter spans 1000 bases upstream to 500
			// downstream of the TSS, e.g. a plus-strand gene starting at 50000 gives 49000-50500.
			if (target_gene!=null) {
				GeneLookupInfo gl=gtf.getGeneInfo(target_gene);
				genes.add(gl);
				target_prom=gl.strand ?
					 new Region1D<>(gl.start-1000,gl.start+500):
						 new Region1D<>(gl.end-500,gl.end+1+1000);
				System.out.printf("add target promoter: %s\n",target_prom);
			}
			
			HashSet<TFPeak> peaks=new HashSet<>();
			
			if (allcontacts) {
				c2s.addAllProm2Prom(genes);			
				c2s.addAllOthers(genes);				
				c2s.addAllTFPeaks(genes);
			}			

		
			// these are all peaks at the given gene with given tf
			for (GeneLookupInfo gl:genes) {
					if (c2s.ctf2prom.get(tfname)==null) continue;
				HashSet<TFPeak> gpeaks=c2s.ctf2prom.get(tfname).get(gl.gene);
				if (gpeaks==null) continue;
				peaks.addAll(gpeaks);
			}
			
			int minstart=X1;
			// Gene name labels are regions in pixel space, about 15 pixels per character, so the
			// layouter can stack overlapping labels into separate rows.
			Vector<Region1D<String>> gnames=new Vector<>();
			
			Region1D<String> TARGET_NAME=null;
			
			int MAXL=(1+X2-X1);
			double zoom=W/(0.0+MAXL);

			
			for (GeneLookupInfo g:genes)
			{
				int gs=Math.max(g.start,X1);
				int ge=Math.min(g.end+1,X2);
				int gw=Math.max(1,(int)(zoom*(ge-gs)));
				int st=(int)(zoom*(gs-minstart));
				
				Gene gg=gtf.getGene(g.gene);
				
				Region1D<String> gnr=new Region1D<>(
						st,
						st+gg.getName().length()*15,
						gg.getName()
				);
				// The label object is kept so that an identity check can paint the target's name
				// red later.
				if (target_gene!=null && target_gene.equals(g.gene)) TARGET_NAME=gnr;
				
				gnames.add(gnr);
			}
			
			// renderer
			Vector<Vector<Region1D<String>> > gnrows=DenseRegionLayouter.getDenseLayout(20,gnames);
			
			int row_height=20;
			
			// Each row takes 21 pixels, and the strip stays at least 20 pixels high when there are
			// no labels.
			int gn_height=(1+row_height)*gnrows.size();
			gn_height=Math.max(gn_height,row_height);
			
			BufferedImage gnames_img=ImageUtils.getWhiteImage(W, gn_height);
			Graphics2D gn2d=gnames_img.createGraphics();
			gn2d.setColor(Color.BLACK);
			
			for (int i=0; i<gnrows.size(); ++i)
			{
				int y=(i+1)*row_height;
				for (Region1D<String> r:gnrows.get(i))
				{
					gn2d.setColor(Color.GRAY);
					gn2d.drawLine(r.getX1(), y-row_height, r.getX1(), gn_height);
					gn2d.setColor((TARGET_NAME!=null && TARGET_NAME==r) ? Color.RED : Color.BLACK);
					gn2d.drawString(r.getObject(), r.getX1(), y);
				}
			}
			
			Vector<String> unit=toVector("1 Mb","100 K","10 K","1 K");
			int uniti=0;
			int unitwidth=-1;
			String unitstr=null;
			
			// largest unit that fits at least three times into the region
			int pow=6;
			// For a 50,000-base window, 10^6 and 10^5 fail and 3*10^4 < 50,000 picks "10 K" with a
			// bar zoom*10000 pixels wide; windows up to 3000 bases get no scale bar.
			while (pow>=3)
			{
				int w=(int)Math.pow(10, pow);
				if (3*w<MAXL)
				{
					unitstr=unit.get(uniti);
					unitwidth=(int)(zoom*w);
					break;
				}
				--pow;uniti++;
			}
			
			gn2d.dispose();
			
			double maxh=H;
			int minh=10;
			int STARTH=0;
			// Arc height grows linearly with genomic distance: h = 10 + distance*norm, so a
			// distance as long as the whole window reaches H. For H=300 and a 100,000-base window,
			// a 50,000-base contact gives h of about 155.
			double norm=(H-minh-STARTH)/(MAXL+0.0);
			
			BufferedImage contact_bim=ImageUtils.getWhiteImage(W, H);
			Graphics2D contact_g2d=contact_bim.createGraphics();
			
			// arcs from gene to its other regions
			contact_g2d.setColor(Color.LIGHT_GRAY);
			for (Pair<GeneLookupInfo,Vector<Tuple3<String,Integer,Integer>>> p:c2s.others)
			{
				GeneLookupInfo gl=p.getFirst(); 
				
				
				Vector<Tuple3<String,Integer,Integer>> others=p.getSecond();
				if (others==null) continue;
				
				// The height uses the strand-aware TSS, while the arc's pixel anchor uses the gene
				// start.
				int gstart=gl.strand ? gl.start : gl.end+1;
				int target_x=(int)(zoom*(gl.start-minstart));

				
				boolean target=target_gene!=null && target_gene.equals(gl.gene);
				if (target) System.out.printf("target got: %d others\n",others.size());
				
				// With a target and only_gene_contacts set, contacts of every other gene are
				// skipped.
				if (target_gene!=null && only_gene_contacts && !target) continue;

				contact_g2d.setColor(target?Color.LIGHT_GRAY:Color.GRAY);
				

				for (Tuple3<String,Integer,Integer> t:others)
				{
					int tf_middle=(int)(0.5*(t.get1()+t.get2()));
					int x2=(int)(zoom*(tf_middle-minstart));
					
					int start=Math.min(target_x, x2);
					int end=Math.max(target_x, x2);
					int middle=(int)(0.5*(start+end));
					int h=minh+(int)(Math.abs(tf_middle-gstart)*norm);
					
					// The ellipse is centered on the top edge and only its lower half (0 to -180
					// degrees) is drawn, so each arc hangs down h/2 pixels from y=0.
					contact_g2d.drawArc(start, STARTH-(int)(0.5*h), end-start, h, 0, -180);
				}
			}
			
			// arcs from genes to TF peaks
			for (GeneLookupInfo gl:genes)
			{
				if (c2s.ctf2prom.get(tfname)==null) continue;
				HashSet<TFPeak> gpeaks=c2s.ctf2prom.get(tfname).get(gl.gene);
				
				// The gene's own peak set only decides whether it gets arcs; the arcs run to each
				// peak in the union gathered earlier in this method.
				if (gpeaks==null) continue;
				
				int gstart=gl.strand ? gl.start : gl.end+1;
				int target_x=(int)(zoom*(gl.start-minstart));

				
				boolean target=target_gene!=null && target_gene.equals(gl.gene);
				if (target) System.out.printf("target got: %d others with TF peaks\n",gpeaks.size());
				
				if (target_gene!=null && only_gene_contacts && !target) continue;

				Color c=target ? Color.GREEN.darker().darker() : Color.GREEN;
				
				// Non-target arcs are drawn at 10% opacity so that dense contacts do not hide the
				// target's.
				if (!target) {
					float N=255f;
					c=new Color(c.getRed()/N,c.getGreen()/N,c.getBlue()/N,0.1f);
				}
				
				contact_g2d.setColor(c);
				
				
				for (TFPeak tf:peaks)
				{
					int tf_middle=(int)(0.5*(tf.start+tf.end));
					int x2=(int)(zoom*(tf_middle-minstart));
					
					int start=Math.min(target_x, x2);
					int end=Math.max(target_x, x2);
					int middle=(int)(0.5*(start+end));
					int h=minh+(int)(Math.abs(tf_middle-gstart)*norm);
					
					contact_g2d.drawArc(start, STARTH-(int)(0.5*h), end-start, h, 0, -180);
				}
			}
			
			Region1D TP=target_prom;
			
			// With a target, only contacts with an anchor overlapping its promoter are kept for
			// the second pass.
			Collection<UPair<Region1D>> targetprom2prom=target_gene==null ? (c2s.prom2prom) : 
				filter(c2s.prom2prom,ur1 -> TP.getOverlap(ur1.getFirst())+TP.getOverlap(ur1.getSecond())>0);
			
						System.out.printf("prom2prom: %d target: %d\n",c2s.prom2prom.size(),targetprom2prom.size());
			
			// ## contact twice, for target and the rest, in order to show target on top
			for (int ui=0; ui<2; ++ui) {
			
				Collection<UPair<Region1D>> p2p=(ui==0) ? c2s.prom2prom : targetprom2prom;
						
				if (p2p==null) continue;
				for (UPair<Region1D> ur:p2p)
				{
					int r1=(int)(0.5*(ur.getFirst().getX1()+ur.getFirst().getX2()));
					int r2=(int)(0.5*(ur.getSecond().getX1()+ur.getSecond().getX2()));
					
					int start=Math.min(r1, r2);
					int end=Math.max(r1, r2);
					
					int middle=(int)(0.5*(start+end));
					// Promoter contacts use half the height slope of the other arcs, measured
					// between the midpoints of the two anchors.
					int h=minh+(int)((end-start)*norm*0.5);
					
					int zstart=(int)(zoom*(start-minstart));
					int zwidth=(int)(zoom*(end-start));
					boolean target=target_gene!=null && (target_prom.getOverlap(ur.getFirst())+target_prom.getOverlap(ur.getSecond()))>0;
					
					if (target_gene!=null && only_gene_contacts && !target) continue;
					
					contact_g2d.setColor(target?Color.RED.darker():Color.RED.brighter());
					contact_g2d.drawArc(zstart, STARTH-(int)(0.5*h), zwidth, h, 0, -180);
				}
			}
			
			
			
			contact_g2d.dispose();
			
			// one fold change track per condition pair
			Vector<BufferedImage> fcimages=new Vector<>();
			// Only gene and intergenic fold changes are drawn here, one strip per condition pair;
			// the TF must have lists in both maps.
			for (Pair<String,HashMap<String,FCInfo>> p:tf2genefoldchanges.get(tfname)) {
				fcimages.add(getGenic(chr, X1, X2, W, null, p.getSecond(), "gene foldchanges: "+p.getFirst()));
			}
			for (Pair<String,HashMap<String,FCInfo>> p:tf2intergenicfoldchanges.get(tfname)) {
				fcimages.add(getIntergenic(chr, X1, X2, W, p.getSecond(), "intergenic foldchanges: "+p.getFirst()));
			}
			
			
			
			// Copied to final locals so the header callback below can read them.
			final String US=unitstr;
			final int UW=unitwidth;
			
			String t1="";
			
			BufferedImage im=vconcat(
					getTitledImage(gnames_img,t1,gd->{
						gd.setColor(Color.BLACK);
						int x=0;
						// Without a scale unit, x stays 0 and UW is -1, so the legend starts at
						// pixel 9.
						if (US!=null) {
							gd.drawString(US, 0, 20);
							x=10+getDrawnTextDimension(gd,US).getFirst();
							gd.fillRect(x, 0, UW, 20);
						}
						// paint color scheme
						drawFCScheme(gd,x+UW+10,MAXFC,0.2);
					}),
					getGenic(chr,X1,X2,W, tfname,null,"annotation"),
					getIntergenic(chr,X1,X2,W,null,"EBV detected intergenic regions"),
					getChromatinImage(chr,X1,X2,W,"chromatin annotation"),
					vconcat(fcimages),
					contact_bim
			);
			
			return im;
		}
		
		public BufferedImage getGeneImage(int width,String tfname,GeneLookupInfo gl,boolean only_gene_contacts) {
			System.out.printf("target gene: %s : %s\n",gl.gene,gene2symbol.get(gl.gene));
			
			// The window starts 1000 bases before the gene and is then widened to cover its
			// enhancer peaks and the anchors of its promoter contacts.
			Integer minstart=gl.start-1000;
			Integer maxend=gl.end+1;
			
			// tfname must be a condition key of tf2prom2enhancer, because the map is read without
			// a null check.
			HashSet<TFPeak> peaks=tf2prom2enhancer.get(tfname).get(gl.gene);
			Vector<UPair<Region1D>> prom2prom=gene2prom2prom.get(gl.gene);
			
			int gstart=gl.strand ? gl.start : gl.end+1;
			
			int maxl=0;
			if (peaks!=null) {
				minstart=Math.min(minstart, min(peaks, _tf -> _tf.start));
				maxend= Math.max(maxend,max(peaks, _tf -> _tf.end)   );
				
				maxl=(int)(0.0+max(peaks, _p -> Math.abs(0.5*(_p.start+_p.end)-gstart)));
			}
			if (prom2prom!=null)  {
				minstart=Math.min(minstart, min(prom2prom, _r->Math.min(_r.getFirst().getX1(),_r.getSecond().getX1())));
				maxend= Math.max(maxend,max(prom2prom, _r-> Math.max(_r.getFirst().getX2(),_r.getSecond().getX2()))   );

				maxl=Math.max(maxl,(int)(0.0+ max(prom2prom, _r->Math.abs(0.5*(_r.getFirst().getX2()-_r.getFirst().getX1())-0.5*(_r.getSecond().getX2()-_r.getSecond().getX1())))  ));
			}
			
			// The gene is passed as target, so its name and contacts are highlighted in the
			// 400-pixel arc panel.
			return getRegionImage(tfname,gl.chr,minstart,maxend, width, 400, gl.gene, only_gene_contacts);
			
			
		}
	}
	
	static void read(File peaks,File edges,File ppedges,File chromhmm)
	{
		
	}
	
	/**
	 * draws the fold change color legend starting at x
	 * @return the x position after the legend
	 */
	static int drawFCScheme(Graphics2D g2,int x,double abs_fc,double step) {
		double minfc=-abs_fc;
		double maxfc=abs_fc;
		double fcstep=step;
		
		// The number of color boxes is truncated, e.g. abs_fc 1 and step 0.3 gives 2/0.3 = 6.67,
		// so 6 boxes.
		int steps=(int)((maxfc-minfc)/fcstep);
		int stw=10;
		
		g2.setColor(Color.BLACK);
		
		String pre=String.format("fc color scheme -%2.2f",abs_fc);
		g2.drawString(pre, x, 20);
		x+=25+getDrawnTextDimension(g2, pre).getFirst();
		 
		System.out.printf("x after pre %s: %d\n",pre,x);
		
		// Box i shows the color of -abs_fc + i*step, so the boxes go from red through white to
		// green left to right.
		for (int i=0; i<steps; ++i) {
			g2.setColor(Infos.getColor(minfc+i*fcstep));
			g2.fillRect(x+i*stw, 0, stw, 20);
		}
		x+=5+steps*stw;		
		
		String post=String.format("%2.3f",abs_fc);
		g2.setColor(Color.BLACK);		
		System.out.printf("post at %s: %d\n",post,x);
		g2.drawString(post, x, 20);
			
		// The returned x lies just past the closing label, so a caller can keep drawing to its
		// right.
		return x+getDrawnTextDimension(g2, post).getFirst();
	}
	
	public static SimpleOptionParser getCMDParser() {
		SimpleOptionParser cmd=new SimpleOptionParser(
				"peaks","edges",
				"chromhmm",
				"ppedges",
				"g2s",
				"intergenic_regions",
				"intronic_regions",
				"fcpairs",
				"tads"
				);
		// All nine options are file paths.
		cmd.setFile("peaks","edges","chromhmm","ppedges","g2s","intergenic_regions","fcpairs","intronic_regions","tads");
		return cmd;
	}
	
	/**
	* create Infos class containing most important information
	*/
	public static Infos readInfos(File cmdfile) {
		SimpleOptionParser cmd=getCMDParser();		
		OptionParser.parseConfigXML(cmdfile, cmd);
		return readInfos(cmd);
	}
	
	public static  Tuple3<String,Integer,Integer> getLoc(Infos infos,String loc) {
		// Symbol lookup comes first; if it fails, the annotation query decides whether the text is
		// a gene or a region, and the result may be null.
		GeneLookupInfo symbol=infos.getGeneBySymbol(loc);
		if (symbol!=null)
			return Tuple3.create(symbol.chr, symbol.start, symbol.end+1);
		
		
		 LocationQueryResult res=infos.gtf.query(loc,200);
		 
		 if (res.gene_found!=null)
			 return Tuple3.create(res.gene_found.chr, res.gene_found.start, res.gene_found.end+1);
		 
		 return res.reg;
	}
	
	public static BufferedImage getImage(Infos infos,int im_width,String tfname,String loc,Integer extend_region,boolean only_gene_contacts) {
		
		GeneLookupInfo symbol=infos.getGeneBySymbol(loc);
		// A second attempt in upper case lets lower-case symbols resolve.
		if (symbol==null) symbol=infos.getGeneBySymbol(loc.toUpperCase());

		LocationQueryResult res=infos.gtf.query(loc,200);
		
		System.out.printf("res: %s\n",res.info);
		// A gene found by symbol fills in when the annotation query found none.
		if (res.gene_found==null && symbol!=null)
			res.gene_found=infos.gtf.getGene(symbol.gene);
		
		BufferedImage bim=null;
		
		if (res.gene_found!=null) {
			// With extend_region the window is the gene plus that many bases on each side; without
			// it getGeneImage sizes the window from the gene's contacts.
			if (extend_region!=null)
				return infos.getRegionImage(tfname, res.gene_found.chr, res.gene_found.start-extend_region, res.gene_found.end+extend_region, im_width, 400, res.gene_found.id, only_gene_contacts);
			else
				return infos.getGeneImage(im_width, tfname, infos.gtf.getGeneInfo(res.gene_found.id), only_gene_contacts);
		}
		else if (res.reg!=null) {
			// A plain region has no target gene, so all contacts in it are drawn at normal
			// emphasis.
			return infos.getRegionImage(tfname, res.reg.get0(), res.reg.get1(),res.reg.get2(), im_width, 400,null,false);
		}
		
		return null;
	}
	
	public static Infos readInfos(SimpleOptionParser cmd) {
		
		long t1=System.currentTimeMillis();
		
		// od is passed as null here; callers that write files must set it afterwards, as main
		// does.
		Infos infos=new Infos( 
				cmd.getFile("peaks"),
				cmd.getFile("edges"),
				cmd.getFile("ppedges"),
				cmd.getFile("chromhmm"),
				null
				);
		
		infos.readSymbols(cmd.getFile("g2s"));
		// Intergenic and intronic regions are read before readFCPairs, whose id resolvers depend
		// on them.
		infos.readIntergenic(cmd.getFile("intergenic_regions"));
		infos.readIntronic(cmd.getFile("intronic_regions"));

		// fold change pairs and TADs
		infos.readFCPairs(cmd.getFile("fcpairs"));
		infos.readTADS(cmd.getFile("tads"));
		
		long t2=System.currentTimeMillis();
		
		System.out.printf("loading data took: %2.2f sec\n",(t2-t1)/1000.0);

		
		return infos;
	}
	
	
	public static void main(String[] args) throws IOException
	{
		SimpleOptionParser cmd=getCMDParser();
		// extend is an optional file listing table paths; cmd and onlygenecontacts are on/off
		// switches.
		cmd.addSimpleOptions("cmd","od","onlygenecontacts","extend");

		cmd.setFile("extend");
		cmd.setDir("od");
		cmd.setOptional("extend");
		cmd.setSwitches("cmd","onlygenecontacts");
		
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		
		// show a color scheme for fold change color mapping !
		double minfc=-6;
		double maxfc=6;
		double fcstep=0.2;
		
		int steps=(int)((maxfc-minfc)/fcstep);
		int stw=10;
		
		
		// Builds and shows the fold-change color legend once at startup, independent of the data.
		BufferedImage hbim=ImageUtils.getWhiteImage(1000+steps*stw, 20);
		Graphics2D g2=hbim.createGraphics();

		int x=drawFCScheme(g2,0,maxfc,fcstep);
		
		g2.dispose();
		
		
		ImageUtils.showImage("heatmap", hbim);
		
		
		
		boolean onlygcontacts=cmd.isSet("onlygenecontacts");
		
		
		
		long t1=System.currentTimeMillis();
		
		Infos infos=readInfos(cmd);
		infos.od=cmd.getFile("od");
		
		String TFNAME="EBNA2";
		// interactive prompt - show plots for locations read from stdin
		
		if (cmd.isSet("cmd"))
		{
			BufferedImage bim;
			BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
			// Reads one location per line until end of input and then returns from main, so
			// interactive runs skip all file outputs below.
			while (true)
			{
				String loc=bfr.readLine();
				if (loc==null) return;
				
				Tuple3<String,Integer,Integer> ploc=getLoc(infos, loc);
				
				System.out.printf("got loc: %s",ploc);
				
				if (ploc!=null) {
					// Every TAD overlapping the location gets its own fold-change plot, and the
					// plots are stacked vertically.
					Vector<TAD> tads=infos.getTads(ploc.get0(), ploc.get1(), ploc.get2(), false);
					System.out.printf("got %d tads\n",tads.size());
	
					if (tads.size()>0) {
						ImageUtils.showImage("tads", 
										vconcat(map(tads, t->infos.getRegionFoldChangePlot(TFNAME, t.loc.get0(),t.loc.get1(),t.loc.get2(), false)))
								
								);
					}
				}
				
				// Region images are 1250 pixels wide for the TF named above; a null result means
				// the text matched neither a gene nor a region.
				bim = getImage(infos, 1250, TFNAME, loc, null, onlygcontacts);

				if (bim==null) {
					System.err.printf("could not parse region: %s\n",loc);
					continue;
				}
				
				ImageUtils.showImage(loc, bim, false);
			}
		}

		PlotCreator pc=new PlotCreator();
		// Cumulative distribution of how many contact regions each gene has.
		pc.cumhist("", infos.gene2other.values(), _v -> _v.size(), infos.gene2other.size(), false,false);
		pc.setLabels("num contact to other", "genes", null);
		pc.setLog(true, false);
		pc.writeImage(new File(infos.od,"gene2other.png"));
		
		// #### general stats of other regions to be overlapped
		pc.cumhist("", infos.other_regions, _r -> _r.get2()-_r.get1(), infos.other_regions.size(),false, false);
		pc.setLabels("region size", "'other regions'", null);
		pc.setLog(true, false);
		pc.writeImage(new File(infos.od,"other_lengths.png"));
		
		// #### general stats of number of overlaps / other   
		Vector<Double> minp=toVector(0.0,0.1,0.2,0.5);
		Vector<Vector<Integer>> overlaps=map(minp,_p -> new Vector<>());
		HashMap<String, Integer> chrominfo2count=new HashMap<>();
		
		
		int NOV=0;
		for (Tuple3<String,Integer,Integer> t:infos.other_regions)
		{
			int L=t.get2() - t.get1();
			
			Vector<BedEntry> chinfo=infos.chromInfo.getChromatinInfo("chr"+t.get0(),t.get1(),t.get2());
			
			if (chinfo.size()==0)
				update(chrominfo2count,"heterochrom");
			else
				for (BedEntry be:chinfo)
						update(chrominfo2count,be.id);
		
			// The region itself is removed by reference; the tuples come from one set, so each one
			// occurs only once.
			Vector<Tuple3<String,Integer,Integer>> hits=filter(infos.othf.getIntersecting(t),_o -> _o!=t);
			
			if (hits.size()>0) ++NOV;
			
			for (int i=0; i<minp.size(); ++i)
			{
				// A hit counts for threshold i only if it overlaps more than that fraction of the
				// region, e.g. for a 10,000-base region at 0.2 a 2,500-base overlap counts and a
				// 2,000-base one does not.
				int minov=(int)(minp.get(i)*L);
				int nh=filteredSize(hits, _t -> Region1D.getOverlap(t.get1(), t.get2(), _t.get1(), _t.get2())>minov);
				overlaps.get(i).add(nh);
			}
		}
		
		System.out.printf("edges: %d genes: %d (all: %d) others: %d OV: %d\n",infos.nprocessed,infos.gene2other.size(),infos.allgenes.size(),infos.other_regions.size(),NOV);
		
		for (int i=0; i<minp.size(); ++i)
		{
			pc.cumhist(String.format("ov > %2.2f%%",100.0*minp.get(i)),overlaps.get(i), overlaps.get(i).size(),true,true);
		}
		pc.setLabels("num overlaps","other regions","top");
		pc.writeImage(new File(infos.od,"other_overlaps.png"));
		
		
		Vector<Pair<Integer,String>> chv=Pair.convert_reverse_sorted(chrominfo2count, false);

		pc.setTitle("all");
		pc.simple_barplot("", chv, _p -> _p.getSecond(), _p -> _p.getFirst());
		pc.writeImage(new File(infos.od,"other_chrtypes.png"));
		
		HashMap<String, Vector<Tuple3<String, Integer, Integer>>> gene2other=new HashMap<>();
		
		GTFAnnotation gtf=ConfigManager.getGenomicOrganism("human").getAnnot();
		
		// NON TF-SPECIFIC TEXT OUTPUT !

		HashMap<Tuple3<String, Integer, Integer>, String> other2info=new HashMap<>();
		// Builds the label written into the extended tables: location, chromatin states and
		// contact score for every region.
		for (Tuple3<String,Integer,Integer> t:infos.other_regions)
		{
			Vector<BedEntry> chinfo=infos.chromInfo.getChromatinInfo("chr"+t.get0(),t.get1(),t.get2());
			String chromannot=(chinfo.size()==0)?"heterochrom":joinObjects(",", map(chinfo, _be->_be.id));
			String otherinfo=String.format("%s:%d-%d:%s:%2.3f",t.get0(),t.get1(),t.get2(),chromannot,infos.t2score.get(t));
			other2info.put(t,otherinfo);
		}
		
		
		HashMap<String,Vector<String>> gene2otherinfo=new HashMap<>();
		for (Entry<String, Vector<Tuple3<String, Integer, Integer>>> e:infos.gene2other.entrySet()) {
			// Every region of a gene keeps its place, so repeated regions repeat in the joined
			// text.
			Vector<String> oinfos=map(e.getValue(),_a -> other2info.get(_a));
			Vector<String> gs=toVector(e.getKey().split("\\|"));
			for (String gid:gs)
				gene2otherinfo.put(gid, oinfos);
		}
		
		HashMap<String, Vector<File>> extend_map=new HashMap<>();
		File ef=cmd.getOptionalFile("extend");
		if (ef!=null) {
			for (File f:FileUtils.readPaths(ef)) {
				File d=f.getParentFile();
				// The TF key is the parent directory name up to its first dot, e.g. a directory
				// "A.b" files its tables under "A".
				String tf=d.getName().split("\\.")[0];
				updateV(extend_map, tf, f);
			}
		}
		System.out.printf("extend map: %s\n",extend_map);
		
		// per TF stats
		for (String s:infos.tf2matchedother.keySet())
		{
			// direct hits
			HashSet<Tuple3<String,Integer,Integer>> enhancer_hits=new HashSet<>();
			HashMap<String,Integer> ch2c=new HashMap<>();
			for (Tuple3<String,Integer,Integer> t:infos.tf2matchedother.get(s))
			{
				Vector<BedEntry> chinfo=infos.chromInfo.getChromatinInfo("chr"+t.get0(),t.get1(),t.get2());
				
				if (chinfo.size()==0)
				{
					update(ch2c,"heterochrom");
					continue;
				}
				
				
				if (0<filteredSize(chinfo, _be -> _be.id.indexOf("Enhancer")>=0))
				{
					enhancer_hits.add(t);
				}
				
				apply(chinfo, _be -> update(ch2c,_be.id));
			}
			chv=Pair.convert_reverse_sorted(ch2c, false);
			
			pc.simple_barplot("", chv, _p -> _p.getSecond(), _p -> _p.getFirst());
			pc.setTitle(s);
			pc.writeImage(new File(infos.od,s+"_other_chrtypes.png"));
				
			// at this point: read mapped "other"s back to prot..
			HashMap<String,HashSet<TFPeak>> prom2enhancer=new HashMap<>();
			PeakInfo pi=infos.cond2peaks.get(s);

			// gene-centric 	
			HashMap<String,HashSet<GeneLookupInfo>> chr2genes=new HashMap<>();
			HashMap<String,Vector<String>> gene2otherpeakinfo=new HashMap<>();
			
			HashSet<String> unknown_genes=new HashSet<>();
			
			for (Entry<String, Vector<Tuple3<String, Integer, Integer>>> e:infos.gene2other.entrySet())
			{
				Vector<String> gs=toVector(e.getKey().split("\\|"));
				
				HashMap<TFPeak,Double> tf2maxtscore=new HashMap<>();
				
				for (Tuple3<String,Integer,Integer> t:e.getValue())
					for (TFPeak tp:pi.getOverlapping(t.get0(), t.get1(), t.get2()))
					{
						tf2maxtscore.put(tp,Math.max(infos.t2score.get(t),tf2maxtscore.getOrDefault(tp, Double.NEGATIVE_INFINITY)));
					}
				
				
				Vector<String> peakinfos=new Vector<>();
				for (TFPeak tp:tf2maxtscore.keySet())
				{
					Vector<BedEntry> chinfo=infos.chromInfo.getChromatinInfo("chr"+tp.chr, tp.start,tp.end);
					String a=(chinfo.size()==0)?"heterochrom":joinObjects(",", map(chinfo, _be->_be.id));
					peakinfos.add(String.format("%s:%d-%d:%s:e:%2.3f:tf:%d", tp.chr,tp.start,tp.end,a,tf2maxtscore.get(tp),tp.signal));
				}
				

				
				if (peakinfos.size()>0)
				for (String gid:gs)
					gene2otherpeakinfo.put(gid, peakinfos);
				
				// Only contact regions that this TF hit in an enhancer state feed prom2enhancer
				// and the chromosome plots.
				HashSet<Tuple3<String,Integer,Integer>> ehs=filterToSet(e.getValue(), _t -> enhancer_hits.contains(_t));
				
				if (ehs.size()==0) continue;
				
				HashSet<TFPeak> tfhits=new HashSet<>();
				
				for (Tuple3<String,Integer,Integer> t:ehs)
				{
					tfhits.addAll(pi.getOverlapping(t.get0(), t.get1(), t.get2()));
				}
				
				String gene=first(gs);
				prom2enhancer.put(gene, tfhits);
			
				Vector<GeneLookupInfo> glis=new Vector<>();
				for (String gn:gs)
				{
					// Genes of chr2genes are the keys of prom2enhancer, which the chromosome plots
					// below depend on.
					GeneLookupInfo gli=gtf.getGeneInfo(gene);
					if (gli==null)
					{
						unknown_genes.add(gn);
						continue;
					}
					glis.add(gli);
				}
				if (glis.size()==0) continue;
				GeneLookupInfo gli=glis.get(0);
				update(chr2genes,gli.chr,gli);
				
			}

			System.out.printf("got %d unknown genes\n",unknown_genes.size());
			
			// TFs without an extension entry get an empty list, so no tables are written for them.
			Vector<File> targets=extend_map.get(s);
			targets=targets==null?(new Vector<>()):targets;
			
			for (File f:targets)
			{
				File d=f.getParentFile();
				
				File ood=new File(infos.od,d.getName());
				ood.mkdirs();
				
				Vector<UPair<String>> extinfos=new Vector<>();
				
				// write out table with extended by info
				DataTable dt=DataTable.readFile(f, "\t");
				
				System.out.printf("will read: %s headers: %s got infos for %d genes peakinfos for %d\n",
						f.getAbsolutePath(),dt.header.getHeaderNames(),gene2otherinfo.size(),gene2otherpeakinfo.size());
				
				HashSet<String> ngids=mapToSet(dt.data, _og -> _og.getString("id"));
				

				System.out.printf("intersect infos: %d peakinfos: %d\n",SetInfo.intersect(ngids, gene2otherinfo.keySet()).size(),SetInfo.intersect(ngids, gene2otherpeakinfo.keySet()).size());
				
				int e1_added=0,e2_added=0;
				
				for (int di=0; di<dt.getSize(); ++di)
				{
					String gid=dt.getDataAt(di).getString("id");
					Vector<String> e1=gene2otherinfo.get(gid);
					Vector<String> e2=gene2otherpeakinfo.get(gid);
					
					e1_added+=(e1==null)?0:1;
					e2_added+=(e2==null)?0:1;
					// Rows without contact or peak info get empty strings, keeping one pair per
					// table row.
					extinfos.add(UPair.createU(
							e1==null?"":join("|",e1),
							e2==null?"":join("|",e2)
							));
				}
				
				System.out.printf("e1 added: %d e2 added: %d\n",e1_added,e2_added);
				// Adds two columns: every contact region of the gene, and only the peak summaries
				// for this TF.
				dt.extendTable(extinfos, 
						
						DataTable.<UPair<String>>buildHeader("HiC_conns",_p->_p.getFirst())
						.add("HiC_"+s+"_conns",_p->_p.getSecond())
						
						);
				File of=new File(ood,f.getName());
				dt.writeCSV(of);
				
				
				
			}
			
			
		
		
			File genepics=new File(infos.od,"GENEPICS");
			genepics.mkdirs();
			
			// Writes one image per annotated gene into GENEPICS, using this TF as the condition
			// key.
			for (GeneLookupInfo gl:infos.allgeneinfos) {
				BufferedImage bim=infos.getGeneImage(1250, s, gl,false);
				System.out.printf("write gene pic for %s %s\n",gl.gene,bim);
				ImageUtils.saveImage(bim, new File(genepics,gl.gene+".png"));
			}
			
			// for a condition
			// chromosome plots.. (for every chromosome)
			Vector<BufferedImage> vims=new Vector<>();
			
			
			for (Pair<String, Integer> info:toVector(gtf.getChromosomeLengths()))
			{
				HashSet<GeneLookupInfo> genes=chr2genes.get(info.getFirst());
				if (genes==null) continue;
				
				System.out.printf("%s chr: %s l: %d got %d genes with contats\n",s,info.getFirst(),info.getSecond(),genes.size());
				
				int H=300;
				int W=12500;
				
				HashSet<TFPeak> es=new HashSet<>();
				apply(genes, _g -> es.addAll(prom2enhancer.get(_g.gene)));
				
				// The scale covers the whole chromosome, widened to the last enhancer peak if one
				// ends beyond the stated length.
				int MAXL=(1+Math.max(info.getSecond(), max(es, _t->_t.end)));
				double zoom=W/(0.0+MAXL);
				
				
				BufferedImage bim=ImageUtils.getWhiteImage(W, H);
				Graphics2D g2d=bim.createGraphics();
				
				// genes
				for (GeneLookupInfo g:filter(gtf.getInfos(),_gli -> _gli.chr.equals(info.getFirst())))
				{
					g2d.setColor(g.strand?Color.BLUE:Color.RED);
					int gw=(int)(zoom*(g.end+1-g.start));
					g2d.fillRect((int)(zoom*g.start), 0, gw, 20);
				}
				g2d.setColor(Color.GRAY);
				// enhancer
				for (TFPeak tf:es)
				{
					int tw=(int)(zoom*(tf.end-tf.start));
					g2d.fillRect((int)(zoom*tf.start), 0, Math.max(tw,1), 20);
				}
				g2d.setColor(Color.BLACK);
			
				// tf -> prom lines
				
				int maxl=0;
				// The first pass only finds the widest gene-to-peak arc in pixels; norm then
				// scales it to height H-20, so every arc fits below the 20-pixel track.
				for (GeneLookupInfo gl:genes)
				{
					int x1=(int)(zoom*(gl.strand ? gl.start : gl.end+1));
					for (TFPeak tf:prom2enhancer.get(gl.gene))
					{
						int x2=(int)(zoom*0.5*(tf.start+tf.end)); 
						int start=Math.min(x1, x2);
						int end=Math.max(x1, x2);
						
						maxl=Math.max(maxl, end-start);
					}
				}
				
				double maxh=H;
				int minh=10;
				int STARTH=20;
				// Promoter contact arcs further down reuse this norm, so their heights are
				// comparable with the gene-to-peak arcs.
				double norm=(H-minh-STARTH)/(maxl+0.0);
				
				for (GeneLookupInfo gl:genes)
				{
					int x1=(int)(zoom*(gl.strand ? gl.start : gl.end+1));
					for (TFPeak tf:prom2enhancer.get(gl.gene))
					{
						int x2=(int)(zoom*0.5*(tf.start+tf.end)); 
						int start=Math.min(x1, x2);
						int end=Math.max(x1, x2);
						int middle=(int)(0.5*(start+end));
						int h=minh+(int)((end-start)*norm);
					
						g2d.setColor(Color.BLACK);
						g2d.drawArc(start, STARTH-(int)(0.5*h), end-start, h, 0, -180);
					}
				}
				
				
				g2d.setColor(Color.RED);
				// This lookup adds the "chr" prefix, so it matches only if the promoter-promoter
				// file writes chromosomes that way, and no arcs are drawn otherwise.
				for (UPair<Region1D> upr:infos.chr2prom2prom.getOrDefault("chr"+info.getFirst(), new Vector<>()))
				{
					int x1=(int)(zoom*0.5*(upr.getFirst().getX1()+upr.getFirst().getX2()));
					int x2=(int)(zoom*0.5*(upr.getSecond().getX1()+upr.getSecond().getX2())); 
					
					int start=Math.min(x1, x2);
					int end=Math.max(x1, x2);
	
					int h=minh+(int)((end-start)*norm);
					
					g2d.drawArc(start, STARTH-(int)(0.5*h), end-start, h, 0, -180);
				}	
				
				g2d.setColor(Color.BLACK);
				g2d.setFont(g2d.getFont().deriveFont(Font.BOLD,30));
				// Chromosome label drawn halfway down the image in bold 30-point text.
				g2d.drawString("chr"+info.getFirst(), 10, (int)(H*0.5));
				g2d.dispose();
				vims.add(bim);
			}
			// All chromosome strips of this TF are stacked into one image named after the TF.
			ImageUtils.saveImage(vconcat(vims), new File(infos.od,s+"_contacts.png"));	

		}
		
		pc.destroy();
	}
}
