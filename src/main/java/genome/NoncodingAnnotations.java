/*
 * Compares query transcript regions against several named annotation sources and reports how they
 * overlap. Sources go into src2annot, either from GTF files or from .regvecs files in a directory.
 * getOverlaps scans every source for same-strand regions near a query and scores the overlap at
 * region level and for the best isoform pair. getOverlapInfos filters those overlaps by a
 * threshold and counts, per source, how many query ids have a passing hit, counting ids with no
 * hit as novel; getOverlapPlot turns the counts into a bar chart. main wires this to command-line
 * options and can instead export all isoforms or write one table row per overlap.
 */
package genome;

import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.GTFIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class NoncodingAnnotations {

	Logger log = LogConfig.getLogger();
	
	/**
	 * Maps each source name to its region getter; adding a source again under the same name
	 * replaces the earlier one. Every overlap search iterates all entries.
	 */
	HashMap<String,IsoformRegionGetter> src2annot = new HashMap<String, IsoformRegionGetter>();
	/**
	 * Filled only from the optional annots file in main; maps an annotation id to a sorted,
	 * comma-joined list of labels shown in link tables.
	 */
	HashMap<String,String> id2annot = new HashMap<String, String>();
	
	
	public int getNumSources() {
		return src2annot.size();
	}
	
	public void addGTF(String src, File g) {
		src2annot.put(src, new GTFIsoformRegionGetter(new GTFAnnotation(g)));
	}
	
	public void addFileBased(String src, File f, String version) {
		log.info("add src: %s", src);
		src2annot.put(src, new FileBasedIsoformRegionGetter(f, src, version));
		
		// Asks the new getter for all its region infos only to log how many there are.
		log.info("src: %s got %d regions\n", src, src2annot.get(src).getRegionInfos().size());

	}
	
	/**
	 * One hit of a query against one annotated region. The region_ fields compare the outer spans
	 * and the tr_ fields compare the best-matching isoform pair. Each min_ percentage divides by
	 * the longer of the two lengths and each max_ by the shorter, so min never exceeds max.
	 */
	public static class IsoformOverlap {
		public String src;
		public String id;
		public int tr_ov;
		public double min_tr_ovp;
		public double max_tr_ovp;
		public int region_ov;
		public double min_region_ovp;
		public double max_region_ovp;
		/**
		 * Keyed by annotation isoform id; only isoforms that share at least one covered base with
		 * some query isoform get an entry.
		 */
		HashMap<String,Double> iso2perc = new HashMap<>();
		
		@Override
		public String toString() {
			return String.format("%s: %s tr: %d bases (%2.2f%%, %2.2f%%) region: %d bases (%2.2f%%, %2.2f%%)%s",
					src,id,tr_ov,min_tr_ovp,max_tr_ovp, region_ov,min_region_ovp,max_region_ovp,iso2perc.size()==0?"":String.format("isoform overlaps: %s",
							StringUtils.joinObjects(",", iso2perc.entrySet(), _e->String.format("%s: %2.2f%%)",_e.getKey(),_e.getValue()))));
		}
	}
	
	/**
	 * Returns one IsoformOverlap per same-strand annotated region that any source reports for the
	 * query's chromosome span; the result is empty when nothing matches.
	 */
	public Vector<IsoformOverlap> getOverlaps(MultiIsoformRegion query) {
		Vector<IsoformOverlap> rrv = new Vector<>();
		for (Map.Entry<String,IsoformRegionGetter> e : src2annot.entrySet()) {
			IsoformRegionGetter irg = e.getValue();
			for (Tuple3<String, Boolean, Region1D<String>> t : irg.getRegionInfos(query.chr, query.start, query.end)) {
				if (query.strand != t.get1())
					continue;
				IsoformOverlap io = new IsoformOverlap();
				io.src = e.getKey();
				io.id = t.get2().getObject();
				MultiIsoformRegion mirg = irg.getRegionById(t.get2().getObject());

				// Example: a query of length 1000 and an annotated region of length 500 sharing a
				// span of 400 give min_region_ovp 40 and max_region_ovp 80.
				io.region_ov = Region1D.getOverlap(query.start, query.end, mirg.start, mirg.end);
				io.min_region_ovp = 100*io.region_ov/(double)Math.max(mirg.getLength(), query.getLength());
				io.max_region_ovp = 100*io.region_ov/(double)Math.min(mirg.getLength(), query.getLength());
				
				RegionVector bestQuery = null;
				RegionVector bestHit = null;
				double bestAvgPerc = 0;
				
				// pick the isoform pair with the best mean overlap percentage
				for (RegionVector qrv : query.isoforms.values()) {
					for (Map.Entry<String,RegionVector> _e : mirg.isoforms.entrySet()) {
						RegionVector mrv = _e.getValue();
						int cov = mrv.intersect(qrv).getCoveredLength();
						// The score is the overlap relative to the mean covered length: cov 300
						// with lengths 400 and 800 gives 200*300/1200 = 50. Only a strictly
						// greater score replaces the best pair, so on a tie the first pair found
						// is kept.
						double perc = 200*cov/(double)(qrv.getCoveredLength()+mrv.getCoveredLength());
						if (cov>0)
							io.iso2perc.put(_e.getKey(),Math.max(cov, io.iso2perc.getOrDefault(_e.getKey(),0.0)));
						if (perc>bestAvgPerc) {
							bestAvgPerc = perc;
							bestHit = mrv;
							bestQuery = qrv;
						}
					}
				}
				// Stays null when no isoform pair shares a base, because every score is then 0 and
				// never exceeds the initial 0; the tr_ fields then remain 0.
				if (bestHit!=null) {
					io.tr_ov = bestHit.intersect(bestQuery).getCoveredLength();
					io.min_tr_ovp = 100*io.tr_ov/(double)Math.max(bestHit.getCoveredLength(), bestQuery.getCoveredLength());
					io.max_tr_ovp = 100*io.tr_ov/(double)Math.min(bestHit.getCoveredLength(), bestQuery.getCoveredLength());
				}
				
				rrv.add(io);
			}
		}
		return rrv;
	}
	
	/**
	 * get a map source -> number of regions with an overlap passing the transcript (mintrov) or region (minov) filter;
	 * regions without any passing overlap are counted as "novel"
	 */
	public HashMap<String,Integer> getOverlapInfos(Vector<String> ids, HashMap<String,MultiIsoformRegion> id2location, double mintrov, double minov) {
		return getOverlapInfos(ids,id2location,mintrov,minov,true);
	}
	/**
	 * TROV and GOV are built from onmin and used by the filters below; a
	 * negative mintrov switches to the region filter, mintrov of 0 applies no filter, and sources
	 * whose name contains "onlyregion" never pass the transcript filter.
	 */
	public HashMap<String,Integer> getOverlapInfos(Vector<String> ids, HashMap<String,MultiIsoformRegion> id2location, double mintrov, double minov, boolean onmin) {
		HashMap<String,Integer> src2count = new HashMap<>();
		// onmin selects whether the thresholds apply to the min_ percentages (share of the longer
		// feature) or the max_ percentages (share of the shorter feature); all comparisons are
		// strict.
		ObjectGetter.Filterer<IsoformOverlap> TROV = 
				 onmin?(io->io.min_tr_ovp>mintrov && io.src.indexOf("onlyregion")<0):(io->io.max_tr_ovp>mintrov && io.src.indexOf("onlyregion")<0);
		ObjectGetter.Filterer<IsoformOverlap> GOV = 
				onmin?(io->io.min_region_ovp>minov):(io->io.max_region_ovp>minov);
		for (String id:ids) {
			Vector<IsoformOverlap> v = getOverlaps(id2location.get(id));
			// Example with the defaults mintrov -1 and minov 0: the transcript filter is skipped,
			// and the region filter keeps only overlaps whose region percentage is above 0.
			if (mintrov>0)
				v = ObjectGetter.filter(v, TROV);

			if (mintrov<0)
				v = ObjectGetter.filter(v, GOV);
			// A query id whose overlaps were all filtered out, or that had none, counts once as
			// novel.
			if (v.size()==0) {
				MapBuilder.update(src2count, "novel");
			} else {
				// mapToSet collapses several hits from the same source, so each source is counted
				// at most once per query id.
				ObjectGetter.apply(ObjectGetter.mapToSet(v, _io->_io.src), _s->MapBuilder.update(src2count, _s));
			}
		}
		return src2count;
	}
	/**
	 * Bars show the novel count first, then the other sources in sorted order; a missing key is
	 * plotted as 0.
	 */
	public static BufferedImage getOverlapPlot(HashMap<String,Integer> h, PlotCreator pc, String title) {
		// getImage is called with true only when the plotter was created here; a plotter passed in
		// by the caller gets false.
		boolean destroy = pc==null;
		pc = pc!=null?pc:new PlotCreator();
		Vector<String> srcs = ObjectGetter.toSortedVector(ObjectGetter.filter(h.keySet(), _k->!_k.equals("novel")),true);
		srcs.insertElementAt("novel", 0);
		pc.simple_barplot("", srcs, _s->_s,_s->h.getOrDefault(_s,0));
		pc.setTitle(title);
		pc.setLabels("","num regions", null);
		return pc.getImage(destroy);
	}
	
	public void readDir(File dir) {
		final String SUFFIX = "regvecs";
		// Each file whose name ends in .regvecs becomes one source, named from the file name and
		// loaded without a version.
		for (File f: FileUtils.getFiles(dir, ".+\\."+SUFFIX)) {
			addFileBased(StringUtils.substring(f.getName(), -SUFFIX.length()-1), f, null);
		}
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser(
				"lncat","vectors","mintrov","minov","table","idfield","o","onmax","exportgedi"
		);
		
		cmd.setDir("lncat");
		cmd.setFile("vectors","table");
		cmd.setDefault("idfield","id");
		cmd.setDouble("mintrov","minov");
		cmd.setDefault("minov","0.0");
		cmd.setDefault("mintrov","-1.0");
		cmd.setSwitches("onmax");

		cmd.setOptional(new String[]{"exportgedi"});
		cmd.setOptional(new String[]{"table"});

		cmd.setSwitches("linktable");
		
		cmd.setOptional("table", "annots");
		
		
		// Returns early when option parsing fails.
		if (!OptionParser.parseParams(args, true,false, true, true, cmd))
			return;
		
		double mintrov = cmd.getDouble("mintrov");
		double minov = cmd.getDouble("minov");
		
		NoncodingAnnotations nca = new NoncodingAnnotations();

		// read dir with .regvecs files
		nca.readDir(cmd.getFile("lncat"));
		
		PrintWriter gedi_pw = cmd.getOptionalWriter("exportgedi");
		// Writes one tab-separated line per isoform of every region in every source: the
		// chromosome without a leading chr, the strand character, the isoform's simple
		// representation, the isoform id and the source name.
		if (gedi_pw!=null) {
			
			for (String s : nca.src2annot.keySet()) {
				
				for (MultiIsoformRegion mir : ObjectGetter.toVector(nca.src2annot.get(s).getRegions())) {
					
					for (Map.Entry<String,RegionVector> rv : mir.isoforms.entrySet()) {
						String chr = mir.chr;
						chr = mir.chr.startsWith("chr")?chr.substring(3):chr;
						gedi_pw.printf("%s%c:%s\t%s\t%s\n",chr,GenomicUtils.getStrand(mir.strand),rv.getValue().getSimpleRepresentation(),rv.getKey(),s);
					}
				}
			}
			gedi_pw.close();
		}
		
		// On each line the first column is an annotation id and the second is a label; all labels
		// for one id are sorted and comma-joined.
		File ann = cmd.getOptionalFile("annots");
		if (ann!=null)
			ObjectGetter.apply(FileUtils.readMultiMapSet(ann, "\t", 0, 1).entrySet(), _e->{
				nca.id2annot.put(_e.getKey(), StringUtils.join(",", ObjectGetter.toSortedVector(_e.getValue(), true)));
			});
		
		// read vectors
		HashMap<String,MultiIsoformRegion> id2location = new FileBasedIsoformRegionGetter(cmd.getFile("vectors"), null, null).getRegionMap();
		// By default every query region is evaluated; the table option below can narrow this.
		Vector<String> ids = ObjectGetter.toVector(id2location.keySet());
		// Link table mode writes one CSV row per query-to-annotation overlap across all query
		// regions and then returns, so the table, threshold and plot steps never run.
		if (cmd.isSet("linktable")) {
			
			Vector<LinkInfo> lnks = new Vector<>();
			ObjectGetter.apply(id2location.values(), _m->{
				lnks.addAll(ObjectGetter.map(nca.getOverlaps(_m), _io->new LinkInfo(_m,_io)));
			});
			// Numbers the rows by their position in the final list, so lnkid runs 0, 1, 2 and so
			// on.
			ObjectGetter.applyIndex(lnks.size(),_i->lnks.get(_i).idx=_i);
			
			DataTable.HeaderGetterManager hgm = 
			DataTable.buildHeader("lnkid", (LinkInfo l)->l.idx)
						.add("geneid", l->l.mir.id)
						.add("nc_src", l->l.ov.src)
						.add("nc_id", l->l.ov.id)
						.add("nc_annot", l->nca.id2annot.getOrDefault(l.ov.id, ""))
						
						.add("region_overlap",l->l.ov.region_ov)
						.add("region_overlap_minp",l->l.ov.min_region_ovp)
						.add("region_overlap_maxp",l->l.ov.max_region_ovp)
						
						.add("tr_overlap",l->l.ov.tr_ov)
						.add("tr_overlap_minp",l->l.ov.min_tr_ovp)
						.add("tr_overlap_maxp",l->l.ov.max_tr_ovp);
			DataTable.buildTable(lnks, hgm).writeCSV(cmd.getFile("o"));
			return;
		}
		
		File table = cmd.getOptionalFile("table");
		if (table!=null) {
			// Replaces ids with the values of the idfield column (id by default); each value is
			// then looked up in id2location.
			ids = ObjectGetter.convert(DataTable.readFile(table).getFieldVector(cmd.getValue("idfield")));
		}
		
		
		// With onmax set, the filters use the max_ percentages; the resulting bar chart is written
		// to the o file.
		HashMap<String, Integer> h = nca.getOverlapInfos(ids, id2location, mintrov, minov, !cmd.isSet("onmax"));
		BufferedImage bim = getOverlapPlot(h, null, String.format("trov: %2.2f ov: %2.2f", mintrov,minov));
		
		ImageUtils.saveImage(bim, cmd.getFile("o"));
	}
	
}
