/*
 * Builds HTML reports with plots that compare DNA-seq read counts across samples. main first
 * prints what fraction of each chromosome lies in genes and in promoter windows. It then loads one
 * SampleInfo per row of the overview table, unions each sample's most-covered blocks into touse,
 * and loads each sample's counts for just those blocks. Finally writeOverview writes index.html,
 * the all-pairs scatter table and the per-condition pages. The shared fields touse, minreads,
 * outdir and sample2idx must be set in that order, because counts are cached on first load and
 * plot file names depend on sample2idx.
 */
package genome.reads.readcount;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class DNASeqCountSummary {
	/**
	 * Name of a per-sample block count file for one minimum read level; for example, level 16
	 * gives blockcounts_minreads_0016.tsv.
	 */
	static final String BLOCKCOUNT_FMT = "blockcounts_minreads_%04d.tsv";
	File outdir;
	/**
	 * One row of the overview table, with fragment length statistics from its directory and a
	 * cache of block counts for each minimum read level.
	 */
	static class SampleInfo {
		int num_reads;
		String mapper;
		String cond;
		String sample;
		String run;
		File dir;
		/**
		 * Maps fragment length to the number of reads with that length; the sum of its values is
		 * nmapped.
		 */
		HashMap<Integer,Integer> frlengthDistrib = new HashMap<Integer, Integer>(); 
		int nmapped;
		double avg_frlength;
		int median_frlength;
		int p95_frlength;
		Tuple key = null;
		/**
		 * Scales raw counts to counts per million mapped reads; for example, 2,000,000 mapped
		 * reads give 0.5. With nmapped 0 the double division yields infinity.
		 */
		double NORM = 0.0;
		/**
		 * Keyed first by minimum read level, then by (chromosome, block start); filled by
		 * getCounts and emptied by clear.
		 */
		HashMap<Integer,HashMap<Pair<String,Integer>,DNASeqCountReport.ChrRegionInfo>> minlevel2info = new HashMap<>(); 
		/**
		 * Reads the columns nreads, mapper, dir (resolved against basedir), run, condition and
		 * sample, then derives the statistics from fraglengths.tsv in dir.
		 */
		SampleInfo(ObjectGetter og, File basedir) {
			this.num_reads = og.getInt("nreads");
			this.mapper = og.getString("mapper");
			this.dir = og.getPath("dir",basedir);
					
			this.run = og.getString("run");
			this.cond = og.getString("condition");
			this.sample = og.getString("sample");
			this.key = Tuple.tupleFromCollection(ObjectGetter.toVector(cond, sample, run, mapper));
			
			frlengthDistrib = FileUtils.readMap(new File(this.dir,"fraglengths.tsv"),"\t", 0, 1, "int", "int");
			nmapped = NumUtils.sum(frlengthDistrib.values()).intValue();
			// medpos and p95 are cumulative read ranks. For counts {100:3, 200:5, 300:2}, nmapped
			// is 10, medpos 5 and p95 9. The cumulative total reaches 8 at length 200, so the
			// median is 200, and it reaches 10 at 300, so p95 is 300.
			int medpos = (int)(0.5*nmapped);
			int p95 = (int)(0.95*nmapped);
			this.NORM = 1000000.0/(nmapped);
			System.out.printf("mapped: %d medpos: %d p90: %d norm: %.5f\n", nmapped,medpos,p95,NORM);
			long total = 0;
			// Lengths must be visited in ascending order for the cumulative total to match the
			// ranks.
			for(int frl : ObjectGetter.toSortedVector(frlengthDistrib.keySet(), true)) {
				int nr = frlengthDistrib.get(frl);
				this.avg_frlength += (nr*frl);
				// Because the test is total < medpos, a rank of 0 (nmapped 0 or 1) never matches
				// and the statistic stays 0.
				if(total < medpos && total+nr >= medpos) this.median_frlength = frl;
				if(total < p95 && total+nr >= p95) this.p95_frlength = frl;
					
				total += nr;
			}
			// Until here avg_frlength held the weighted sum; in the example above it is
			// (300+1000+600)/10 = 190.
			this.avg_frlength/= (0.0+this.nmapped);
		System.out.printf("%s frlength med: %s avg: %.2f p90: %d\n",run,this.median_frlength,this.avg_frlength,this.p95_frlength);
			
		}
		void clear() {this.minlevel2info.clear();}
		
		/**
		 * Sums n_overlap per category over the blocks that getCounts returns, then scales to
		 * percent of mapped reads. The categories overlap: one block can add to promoter, exonic
		 * and genic at once. Intergenic is counted only when the block touches neither promoters
		 * nor genes. Keys are walked sorted by (chromosome, start) so overlapping blocks are
		 * adjacent.
		 */
		HashMap<String,Double> getCategoryInfos(int minlevel, HashSet<Pair<String,Integer>> toread) {
			HashMap<Pair<String,Integer>, DNASeqCountReport.ChrRegionInfo> info = getCounts(minlevel,toread);
			HashMap<String,Double> rv = new HashMap<String, Double>() ;
			int nproc = 0;
			DNASeqCountReport.ChrRegionInfo last = null;
			for(Pair<String,Integer> k :  ObjectGetter.toSortedVector(info.keySet(),true) ) {
				DNASeqCountReport.ChrRegionInfo c = info.get(k);
				// skip blocks that start inside the previous block and extend past its end
				if(last== null || !last.chr.equals(c.chr) || last.end <= c.start || last.end >= c.end) {
					last = c;
				} else {
					continue;	
				}
				double update = c.n_overlap;
				if(c.overlapping_promoters.size()>0) MapBuilder.update(rv,"promoter",update);
				if(c.tr_genes.size()>0) MapBuilder.update(rv,"exonic",update);
				if(c.genes.size()>0) MapBuilder.update(rv,"genic",update);
				if(c.overlapping_promoters.size()==0 && c.genes.size()==0) {
					MapBuilder.update(rv,"intergenic",update);
				}

				nproc++;
				// Progress output every 1000 kept blocks.
				if(nproc%1000==0 ) {
					System.out.printf("%s after: %d rv: %s current: %s\n",run,nproc,rv, c);
					System.out.printf("prom: %s :%d::%s:: tr: %s gene: %s interg: %s\n", c.overlapping_promoters.size()>0, c.overlapping_promoters.size(), c.overlapping_promoters,c.tr_genes.size()>0, c.genes.size()>0,(c.overlapping_promoters.size()==0 && c.genes.size()==0));
				}
			}
			System.out.printf("%s: %s\n", run,rv);
			// For example, 50,000 overlaps with 1,000,000 mapped reads give 5.0.
			return ObjectGetter.buildMap(rv.entrySet(), _e -> _e.getKey(),_e -> _e.getValue()*100/nmapped );
			
		}
		/**
		 * If the PNG already exists it is returned without recomputing, so a plot stays as it is
		 * after its inputs change.
		 */
		File getCategoryHistogram(File od, int minlevel, HashSet<Pair<String,Integer>> touse ) {
			File png = new File(od,run+"_catbp_"+minlevel+".png");
			if(png.exists()) return png;
			HashMap<String, Double> cats = getCategoryInfos(minlevel, touse);
			Vector<String> keys =  ObjectGetter.toSortedVector(cats.keySet(), true);
			PlotCreator pc = new PlotCreator();
			pc.simple_barplot("", keys, _k -> _k, _k-> cats.get(_k));
			pc.setLabels("", "perc. mapped",null);
			pc.setTitle(run+"\nmapper: "+mapper);
			BufferedImage bim1 = pc.getImage();
			ImageUtils.saveImage(bim1, png);
			pc.destroy();
			return png;
			
		}
		/**
		 * Streams the block file through a min-heap on n_overlap. Once full, a smaller block is
		 * skipped and a larger one replaces the minimum, but a tie with the minimum is added
		 * without removal, so the heap can grow past num_regions. Example with num_regions 2 and
		 * counts 5, 7, 7: the heap holds {5,7}, then the second 7 evicts 5, and both 7s pass the
		 * threshold. Returns (chromosome, start) keys.
		 */
		HashSet<Pair<String,Integer>> readRegionsWithMostOverlappingReads(int minlevel, int num_regions) {
			PriorityQueue<Tuple3<String,Integer,Integer>> pq=  new PriorityQueue<Tuple3<String,Integer,Integer>>((_t1,_t2)-> Integer.compare(_t1.get2(), _t2.get2()));
			File inf = new File(dir,String.format(BLOCKCOUNT_FMT, minlevel));
			if(!inf.exists()) throw new FRuntimeException("file for %s and mincount per block: %d does not exists: %s",
					run,minlevel,inf.getAbsolutePath());
			// A lambda Iterable, so the for-each calls read(inf) once to get the iterator.
			Iterable<DNASeqCountReport.ChrRegionInfo> it  = () ->DNASeqCountReport.ChrRegionInfo.read(inf);
			for(DNASeqCountReport.ChrRegionInfo chr : it) {
				if(pq.size() >= num_regions) {
					if(chr.n_overlap  < pq.peek().get2()) continue;
					if(pq.peek().get2() < chr.n_overlap) pq.poll(); 
				} 
				pq.add(Tuple3.create(chr.chr, chr.start, chr.n_overlap));
			}
			Vector<Tuple3<String,Integer,Integer>> sel = ObjectGetter.toSortedVector(pq, _p -> _p.get2(),false);
			if(sel.isEmpty()) return new HashSet<>();
			// The threshold is the count at rank num_regions, or at the last entry when fewer
			// remain, so every block tied at that count is kept.
			int treshold = sel.get(Math.min(num_regions,sel.size()-1)).get2();
			Vector<Tuple3<String,Integer,Integer>> fsel = ObjectGetter.filter(sel, _t -> _t.get2()>= treshold);
			System.out.printf("%s:%s:%s read overlap distrib: %s\n",cond,run,mapper,NumUtils.getNumInfo(fsel,_t -> _t.get2()).getInfoWithQ());
			return  ObjectGetter.mapToSet(fsel,_p -> Pair.create(_p.get0(), _p.get1()) );
			
		}
		
		
		/**
		 * The filter toread only applies on the first call for a minlevel; later calls return the
		 * cached map whatever set they pass, so touse must be complete before the first call.
		 */
		HashMap<Pair<String,Integer>, DNASeqCountReport.ChrRegionInfo> getCounts(int minlevel, HashSet<Pair<String,Integer>> toread) {
			HashMap<Pair<String, Integer>, DNASeqCountReport.ChrRegionInfo> rv = minlevel2info.get(minlevel);
			if(rv!=null) return rv; 
			File inf = new File(dir,String.format(BLOCKCOUNT_FMT, minlevel));
			if(!inf.exists()) throw new FRuntimeException("file for %s and mincount per block: %d does not exists: %s",
					run,minlevel,inf.getAbsolutePath());
			rv = ObjectGetter.buildReverseMap(ObjectGetter.filter(DNASeqCountReport.ChrRegionInfo.read(inf), _f -> toread.contains(Pair.create(_f.chr,_f.start))),_c -> Pair.create(_c.chr, _c.start));
			minlevel2info.put(minlevel, rv);
			return rv;
			
		}
		
	}
	/**
	 * Union of every sample's top blocks, filled in main before any counts are loaded.
	 */
	HashSet<Pair<String,Integer>> touse = new HashSet<>();
	int minreads;
	static final int DEFAULT_MINREADS=16;
	Vector<SampleInfo> runs;
	
	/**
	 * Writes an upper-triangle matrix of scatter plots for the given samples, ordered by
	 * sample2idx. The page is named after their indices; for example, indices 0, 3 and 5 give
	 * 0_3_5.html. Points are per-million normalised counts on the blocks both samples share. An
	 * existing PNG of the same name is kept, and writeAllPairsScatterHtml writes to names from the
	 * same getScatterPlotName.
	 */
	File getScatterComparison(	Vector<SampleInfo> samples , int min_reads) {
		Vector<SampleInfo> sorted = ObjectGetter.toSortedVector(samples, _s -> sample2idx.get(_s), true);
		String prefix = StringUtils.joinObjects("_", sorted, _s -> sample2idx.get(_s)+"" );
		File of = new File(outdir,prefix+".html");
		PrintWriter pw = FileUtils.getWriter(of);
		pw.printf("<h2>consistency on blocks with at least %d reads per blocks axis: per Mio read per block</h2>\n",min_reads);
		pw.printf("<table border=1><tr><td></td>%s</tr>\n",StringUtils.joinObjects(" ",sorted,_s -> "<th>"+_s.run+"</th>"));
		PlotCreator pc = new PlotCreator();
		for(int i  =0; i < sorted.size(); i++) {
			SampleInfo s1 = sorted.get(i);
			pw.printf("<tr><td>%s: %s</td>",s1.run,s1.mapper);
			for(int j  =0; j < sorted.size(); j++) {
				// The diagonal and the lower triangle stay empty, so each pair appears once.
				if(j<=i ) pw.printf("<td></td>");
				else {
					SampleInfo s2 = sorted.get(j);
					HashMap<Pair<String, Integer>, DNASeqCountReport.ChrRegionInfo> c1 = s1.getCounts(min_reads,touse);
					HashMap<Pair<String, Integer>, DNASeqCountReport.ChrRegionInfo> c2 = s2.getCounts(min_reads, touse);
					Set<Pair<String, Integer>> common = SetInfo.intersect(c1.keySet(), c2.keySet());
					File compf = getScatterPlotName(s1,s2);
					if(!compf.exists()) {
						Vector<UPair<Double>> normed =  ObjectGetter.map(common,_c -> UPair.createU(c1.get(_c).n_overlap*s1.NORM,c2.get(_c).n_overlap*s2.NORM));
						System.out.printf("overlap: c1: %s\n",NumUtils.getNumInfo(normed,_p -> _p.getFirst()).getInfoWithQ());
						System.out.printf("overlap: c2: %s\n",NumUtils.getNumInfo(normed,_p -> _p.getSecond()).getInfoWithQ());
						pc.dens_scatter2("", normed, _p -> _p.getFirst(), _p -> _p.getSecond());
						pc.setLog(true,true);
						pc.setLabels(s1.run+" "+s1.mapper, s2.run+" "+s2.mapper,null);
						pc.writeImage(compf);					
					}
					pw.printf("<td>block detected: %d,%d common: %d<br><img src='%s'></td>\n",c1.size(),c2.size(),common.size(),compf.getName());
				}
			}
			pw.printf("</tr>\n");
		}
		pc.destroy();
		pw.printf("</table>\n");
		pw.close();
		return of;
	}
	/**
	 * One SampleInfo per table row; each reads its fragment length file at construction.
	 */
	DNASeqCountSummary(DataTable infos, File basedir) {
		this.runs = ObjectGetter.map(infos.data,og -> new SampleInfo(og,basedir));
	}
	DNASeqCountSummary(File f, File basedir) {
		this(DataTable.readFile(f, "\t"),basedir);
	}
	/**
	 * A page for one condition: an overlay of fragment length histograms, written only if missing,
	 * above one category bar plot per run.
	 */
	File writeConditionCategories(String cond, int minlevel) {
		File of = new File(outdir,cond+"_categories_"+minlevel+".html");
		PrintWriter  pw = FileUtils.getWriter(of);
		pw.printf("<h2>%s</h2>\n",cond);
		Vector<SampleInfo> sinfos = ObjectGetter.filter(runs,_r -> _r.cond.equals(cond));
		File fof = new File(outdir, cond+"_fraglengths.png");
		if(!fof.exists()) {
			PlotCreator pc = new PlotCreator();
			for(SampleInfo si : sinfos) {
				pc.hist(si.run, si.frlengthDistrib);
			}
			pc.setTitle("fraglengths");
			pc.setLabels("fragment lengths","freq","topright");
			pc.setLog(true,false);
			pc.writeImage(fof);
			pc.destroy();
		}
		pw.printf("<img src='%s'><br>\n",fof.getName());
		pw.printf("<table><tr>");
		pw.printf(StringUtils.joinObjects(" ",sinfos,_s-> String.format("<td><img src='%s'></td>", _s.getCategoryHistogram(outdir, minlevel,touse).getName())));
		pw.printf("</tr></table>\n");
		
		pw.close();
		return of;
	}
	void writeConditionComparisons( PrintWriter pw, int min_reads) {
		pw.printf("<h2>with condition consistencies</h2>\n");
		pw.printf("<ul>");
		// Conditions are handled in sorted order, each getting a scatter matrix page and a
		// category page.
		for(String cond : ObjectGetter.toSortedVector(ObjectGetter.mapToSet(runs ,_r -> _r.cond), true))  {
			File scomp = 
					getScatterComparison(ObjectGetter.filter(runs, _s -> _s.cond.equals(cond)), min_reads);
			 
			File scat =writeConditionCategories(cond, min_reads);
			pw.printf("<li>%s <a href='%s'>mapping infos</a> <a href='%s'>scatterplots</a></li>\n",cond,scat.getName(),scomp.getName());
		} 
		pw.printf("</ul>\n");
		
	}
	HashMap<SampleInfo,Integer> sample2idx = null;
	/**
	 * Sorting by median fragment length, ascending, sets sample2idx. It must happen before
	 * writeAllPairsScatterHtml and writeConditionComparisons, since every scatter file name is
	 * built from it.
	 */
	void writeOverview( int min_reads) {
		Vector<SampleInfo> sorted = NumUtils.sort(runs, _r -> _r.median_frlength, true);
		sample2idx = ObjectGetter.buildIndexMap(sorted);
		String allscatters = writeAllPairsScatterHtml();
		
		PrintWriter pw = FileUtils.getWriter(outdir,"index.html");
		pw.printf("<a href='%s'>all scatters table</a>\n",allscatters);
		pw.flush();
		pw.printf("<h2>fragment length distribs</h2>\n");
		File img = writeFrLengthDistribs();
		pw.printf("<img src='%s'>",img.getName());
		pw.printf("<h2>mapped percentage distribs</h2>\n");
		PlotCreator pc = new PlotCreator();
		// Mapped percentage is nmapped over num_reads; for example, 900,000 of 1,000,000 gives 90.
		pc.cumhist("", ObjectGetter.map(runs,r -> 100.0*r.nmapped/r.num_reads),runs.size(),false,false);
		pc.setLabels("runs", "percetage mapped <= x", null);
		File of = new File(outdir,"mappedperc.png");
		pc.writeImage(of);
		pc.destroy(); // an open R session keeps the JVM running
		pw.printf("<img src='%s'>", of.getName());
		pw.printf("<table border=1><tr><th>run</th><th>condition</th><th>sample</th><th>mapper</th><th>mapped perc</th><th>median frlength</th><th>avg frlength</th><th>p95frlength</th></tr>\n");				
		for(SampleInfo si : sorted) {
			pw.printf("<tr><th>%s</th><td>%s</td><td>%s</td><td>%s</td><td>%.2f</td><td>%d</td><td>%.2f</td><td>%d</td></tr>",
					si.run,si.cond,si.sample,si.mapper,100.0*si.nmapped/si.num_reads,
					si.median_frlength,si.avg_frlength,si.p95_frlength);
		}
		pw.printf("</table>");		
		writeConditionComparisons(pw, min_reads);
		pw.close();
					
		
	}
	
	/**
	 * For indices 2 and 5 this gives scat_2_5.png; swapping the samples gives a different file.
	 */
	File getScatterPlotName(SampleInfo s1, SampleInfo s2) {
		return new File(outdir,String.format("scat_%d_%d.png",sample2idx.get(s1),sample2idx.get(s2)));
	}
	/**
	 * Builds one Spair per sample pair, sharing a single PlotCreator that is destroyed once all
	 * pairs are done, then writes a sortable table with a plot link per row.
	 */
	public String writeAllPairsScatterHtml() {
		PlotCreator pc = new PlotCreator();
		class Spair {
			SampleInfo s1,s2; 
			double corr;
			File img;
			int num_overlapping_regions = 0;
			int s1_nregions = 0, s2_nregions = 0;
			Spair(UPair<SampleInfo> samples,PlotCreator pc) {
				s1 = samples.getFirst();
				s2 = samples.getSecond();
				HashMap<Pair<String, Integer>, DNASeqCountReport.ChrRegionInfo> m1 = s1.getCounts(minreads, touse);
				HashMap<Pair<String, Integer>, DNASeqCountReport.ChrRegionInfo> m2 = s2.getCounts(minreads, touse);
				s1_nregions = m1.size();
				s2_nregions = m2.size();
				Vector<Pair<String, Integer>> r = ObjectGetter.toVector(SetInfo.intersect(m1.keySet(), m2.keySet()));
				num_overlapping_regions = r.size();
				// Below 100 shared blocks the correlation is set to 0 and no image is written, so
				// img stays null and the detail writer prints nothing.
				if(num_overlapping_regions < 100)  {
					corr = 0.0;
					return;
				}
				ObjectGetter.map(r,_c -> UPair.createU(m1.get(_c).n_overlap*s1.NORM, m2.get(_c).n_overlap*s2.NORM));
				// The correlation and plot use raw n_overlap rather than NORM-scaled counts; the
				// image is always rewritten.
				corr = NumUtils.corr(ObjectGetter.map(r ,_s -> m1.get(_s).n_overlap ),ObjectGetter.map(r ,_s -> m2.get(_s).n_overlap ));
				pc.dens_scatter2("", r, _s -> m1.get(_s).n_overlap, _s -> m2.get(_s).n_overlap );
				pc.setTitle(s1.cond+":"+s1.mapper+" vs\n"+s2.cond+":"+s2.mapper);
				pc.setLabels(s1.run+"( "+s1_nregions+" )", s2.run+"( "+s2_nregions+" )", null);
				pc.setLog(true, true);
				pc.writeImage(img = getScatterPlotName(s1,s2));
			}
			DataTable buildTable(Vector<Spair> data) {
				return DataTable.buildTable(data,
						DataTable.<Spair>buildHeader("cond1", s -> s.s1.cond )
						.add("sample1", s -> s.s1.run )
						.add("mapper1", s -> s.s1.mapper )
						.add("nreads1", s -> s.s1.num_reads )
						.add("medianfr1", s -> s.s1.median_frlength )
						.add("cond2", s -> s.s2.cond )
						.add("sample2", s -> s.s2.run )
						.add("mapper2", s -> s.s2.mapper )
						.add("nreads2", s -> s.s2.num_reads )
						.add("medianfr2", s -> s.s2.median_frlength )
						.add("s1.nregions", s -> s.s1_nregions )
						.add("s2.nregions", s -> s.s2_nregions )
						.add("num.ov.regions", s -> s.num_overlapping_regions )
						.add("corr", s -> s.corr )
						);
				
			}
		}
		Vector<Spair> pairs = ObjectGetter.map(ObjectGetter.getPairs(runs,true),_p -> new Spair(_p, pc));
		pc.destroy();
		
		// pairs.get(0) requires at least one pair; buildTable reads only its argument.
		HtmlDataTable hdt = HtmlDataTable.create(pairs.get(0).buildTable(pairs),".",true);
		hdt.addDetailWriter("scatterplot", (_pw,_dt,_og) -> {
			Spair sp = (Spair) _og.getInData();
			if(sp.img == null) return;
			_pw.printf("<a href='%s'>plot</a>",sp.img.getName());
		});
		String outname = "allscatters.html";
		hdt.write(this.outdir, outname);
		return outname;
	}
	/**
	 * Cumulative distributions across runs of median, p95 and average fragment length, rewritten
	 * on each call.
	 */
	File writeFrLengthDistribs() {

		File of = new File(outdir,"frlengthdists.png");
		PlotCreator pc = new PlotCreator();
		pc.cumhist("median", ObjectGetter.map(runs,r -> r.median_frlength), runs.size(),false,false);
		pc.cumhist("p95", ObjectGetter.map(runs,r -> r.p95_frlength), runs.size(),false,false);
		pc.cumhist("avg", ObjectGetter.map(runs,r -> r.avg_frlength), runs.size(),false,false);
		pc.setLabels("fragment length","#samples with frlength <=x ","bottomright");
		pc.writeImage(of);
		pc.destroy();
		return of;
	}
	// total length covered by the union of the given regions
	static <A> long getLength(Vector<A> regs,Function<A, Integer> start_getter, Function<A, Integer> end_getter ) {
		// Turns each region into a start event (true) and an end event (false), then sweeps them
		// in position order. A union segment opens when the open count rises from 0 and is added
		// when it falls back to 0. Example: [0,10], [5,20] and [30,40] give 20 + 10 = 30.
		Vector<Pair<Integer, Boolean>> rinfos = ObjectGetter.map(regs,_a -> Pair.create(start_getter.apply(_a),true));
		rinfos.addAll(ObjectGetter.map(regs,_a -> Pair.create(end_getter.apply(_a),false)));
		int nopen = 0;
		long length = 0;
		int last_start = 0;
		for(Pair<Integer,Boolean> p: NumUtils.sort(rinfos,_p -> _p.getFirst(), false)) {
			if(p.getSecond()) {
				if(nopen ==0) last_start = p.getFirst();
				nopen++;
			} else {
				nopen--;
				if(nopen>0) continue;
				
				length += p.getFirst() - last_start;
			}
		}
		return length;
		
		
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("overview","od","bd","minreads","bestk","gtf");
		cmd.setFile("overview");
		cmd.setDir("od","bd");
		cmd.setOptional("bd");
		cmd.setInt("minreads","bestk");
		cmd.setDefault("minreads", "32");
		cmd.setDefault("bestk", "20000");
		if(!OptionParser.parseParams(args, true,false,true,true, cmd)) return;
		
		// This block only prints genome fractions. Each chromosome's length is estimated as its
		// largest gene end plus 2000, and the totals accumulate across chromosomes.
		GFFBasedIsoformRegionGetter gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		HashMap<String, Vector<MultiIsoformRegion>> chr2genes = new HashMap<String, Vector<MultiIsoformRegion>>();
		ObjectGetter.apply(gtf.getRegions(), _r -> MapBuilder.updateV(chr2genes,_r.chr, _r));
		long fulllength = 0L, glength = 0L, plength = 0L;
		for(String chr : chr2genes.keySet()) {
			Vector<MultiIsoformRegion> genes = chr2genes.get(chr);
			int maxl = NumUtils.max(genes, _m -> _m.end)+2000;
			fulllength += maxl;
			glength += getLength(genes, _g -> _g.start,  _g -> _g.end);
			Vector<Region1D> promoters = new Vector<>();
			for(MultiIsoformRegion g : genes) {
				for(RegionVector rv : g.isoforms.values()) {
					// The promoter window is taken around the transcript start: getX1 on the plus
					// strand gives [x-1000, x+200], getX2 on the minus strand gives [x-200,
					// x+1000], with the start clamped at 0. For example, plus-strand x=5000 gives
					// [4000, 5200].
					int x = g.strand? rv.getX1() : rv.getX2();
					int start = g.strand?Math.max(0,x-1000):Math.max(0,x-200);
					int end = g.strand?x+200:x+1000;
					promoters.add(new Region1D(start, end));
				}
			}
			plength += getLength(promoters,_r -> _r.getX1(), _r -> _r.getX2());
			System.out.printf("glength: %d plength: %d full: %d\n",glength,plength,fulllength);
			System.out.printf("after %s genes: %.4f%% promoters. %.4f\n",chr,100.0*glength/fulllength,100.0*plength/(fulllength));
		}
		

		int minreads = cmd.getInt("minreads");
		int bestk = cmd.getInt("bestk");
		DNASeqCountSummary dsm = new DNASeqCountSummary(cmd.getFile("overview"),cmd.getOptionalFile("bd"));
		// The Spair pairs load counts with this field, so it must equal the level passed to
		// writeOverview for the cache to match.
		dsm.minreads = minreads;
		Logger log = LogConfig.getLogger();
		int nsamples_read =0;
		// touse must be complete before the next loop, whose getCategoryInfos calls fill each
		// sample's count cache filtered by it.
		for(SampleInfo si : dsm.runs) {
			dsm.touse.addAll(si.readRegionsWithMostOverlappingReads(minreads, bestk));
			nsamples_read++;
			log.info("after %d samples got %d regions\n",nsamples_read,dsm.touse.size());
		}
		log.info("will evaluate consistency on the %d highest regions of %d samples\n",dsm.touse.size(),nsamples_read);
		nsamples_read = 0;
		for(SampleInfo si: dsm.runs) {
			si.getCategoryInfos(minreads, dsm.touse);
			nsamples_read++;
			log.info("after reading the %d relevant regions for %d samples\n",dsm.touse.size(),nsamples_read);
		}
		// outdir is set only here, after loading; every writer resolves its files against it.
		dsm.outdir = cmd.getFile("od");
		dsm.writeOverview(minreads);
				
	
	}
	
	
}
