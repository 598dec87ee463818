/*
 * Loads splice-site count tables and differential test results for one or more experiments, then
 * either writes a summary report directory or opens an interactive site table with plotting menus.
 * main first collects site descriptions from every experiment config into one shared map keyed by
 * chromosome, strand and interval, then builds one ExperimentResults per config. Each
 * ExperimentResults reads per-site counts into SVCounts objects, then reads three result files
 * whose row objects register themselves on the matching SVCounts, and finally calls compile on
 * each SVCounts to derive best p-values. Per-experiment ErEvidence summaries are merged into
 * "best" columns of a DataTable, and the report and GUI both read that table.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.Organism;
import genome.reads.readcount.foldchange.DiffObject;
import genome.reads.readcount.foldchange.DiffSrc;
import genome.reads.readcount.foldchange.FoldChangeCalculator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.HTMLFrame;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

import org.jdom.Element;

public class DiffSplicingViewer {
	/**
	 * Prefix of the "type" column; DiffCondPair drops rows starting with it when skip_sense is
	 * set.
	 */
	static final String SENSE_PREFIX = "SENSE";

	/**
	 * One row of a per-condition-pair result file, read from the headered reader's current record.
	 */
	static class  DiffResult{
		String obj_id;
		double diffreg_pval;
		double adj_pval;
		boolean signif;
		double meanfc;
		/**
		 * Reads only the record currently set on og, so setRecord must be called first; signif is
		 * true only for the exact string "yes".
		 */
		public DiffResult(FileUtils.HeaderedReader og) {
			obj_id=og.getString("geneid");
			diffreg_pval=og.getDbl("diffreg_pval");
			adj_pval=og.getDbl("adj_pval");
			signif=og.getString("signif").equals("yes");
			meanfc=og.getDbl("meanfc");
		}
		@Override
		public String toString() {
			return String.format("%s pval: %g signif: %s mean fc: %2.3f",obj_id,adj_pval,signif,meanfc);
		}
	}

	/**
	 * Result rows for one condition pair, keyed by gene id; the two condition names come from the
	 * file name, not from the file contents.
	 */
	static class DiffCondPair{
		String cond1;
		String cond2;
		HashMap<String,DiffResult> diff_objects = new HashMap<String,DiffResult> ();

		public DiffCondPair(File f,double pval_treshold,boolean skip_sense) {
			// The name is split on dots and the first two pieces are the conditions, e.g.
			// "A.B.tsv" gives cond1 "A" and cond2 "B"; a name without a dot leaves sp with one
			// element and sp[1] throws.
			String[] sp=f.getName().split("\\.");
			cond1=sp[0];
			cond2=sp[1];
			FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t").add("type").add("geneid")
					.add("diffreg_pval").add("adj_pval").add("signif").add("meanfc");
			Iterator<String> it=FileUtils.getLineIterator(f);
			// The first line must be the header; it fixes the column positions for every later
			// setRecord call.
			hr.init(it.next());
			while (it.hasNext()) {
				hr.setRecord(it.next());
				// A row is dropped when skip_sense is set and its type starts with SENSE, or when
				// signif is "no" and the raw p-value exceeds the threshold. With threshold 0.05, a
				// "no" row with p 0.03 is still kept, and any row whose signif is not "no" is kept
				// whatever its p-value.
				if(
						(skip_sense && hr.getString("type").startsWith(SENSE_PREFIX)) ||
						(
								(hr.getString("signif").equals("no") && hr.getDbl("diffreg_pval")>pval_treshold)
								)
						)
					continue;
				DiffResult dr=new DiffResult(hr);
				// A later row with the same gene id replaces the earlier one.
				diff_objects.put(dr.obj_id, dr);
			}

		}
	}
	static FileUtils.StringSplitter DSP=FileUtils.getRecordSplitter(".");

	/**
	 * Counts for one evidence type in one condition, one entry per replicate in repl_names order.
	 * Index i of reads, ds, normed_reads, normed_ds and ds_normv all refer to the same replicate,
	 * which pairwise code relies on. fp_ds only receives entries for replicates whose name
	 * contains "FP", so its indexes do not line up with the others.
	 */
	static class SupportCounts{
		SpliceVariantDownSampler.EvidenceType type;
		Vector<Double> reads = new Vector<Double> ();
		Vector<Double> ds = new Vector<Double> ();
		Vector<Double> fp_ds = new Vector<Double> ();
		Vector<Double> normed_reads=new Vector<Double> ();
		Vector<Double> normed_ds =  new Vector<Double> ();
		Vector<Double> ds_normv = new Vector<Double> ();
		Vector<Double> read_normv = new Vector<Double> ();
		public SupportCounts(SpliceVariantDownSampler.EvidenceType type,Vector<String> repl_names
				,ObjectGetter og
				,HashMap<String,Double> readcount_norm_map
				,HashMap<String,Double> ds_norm_map
				, int length
				) {
			this.type =type;
			// Per-kilobase factor: a length of 100 gives 10, a length of 500 gives 2; a length of
			// 0 makes this double division Infinity.
			double lnorm=1000.0/length;
			for (String rep: repl_names) {
				// Column names are "<replicate>.<type>.reads" and "<replicate>.<type>.ds", built
				// from the evidence type's string form.
				double nreads=og.getDouble(rep+"."+type+".reads");
				double nds =og.getDouble(rep+"."+type+".ds");
				if(rep.contains("FP") ) {
					fp_ds.add(nds);
				}
				// The raw total for the replicate is kept for building DiffSrc objects later; a
				// replicate missing from either norm map fails with a NullPointerException when
				// the next lines unbox the value.
				ds_normv.add(ds_norm_map.get(rep));
				// Totals are turned into millions so the normalised values come out per million.
				double ds_norm=ds_norm_map.get(rep)/1e6;
				double read_norm=readcount_norm_map.get(rep)/1e6;
				reads.add(nreads);

				ds.add(nds);

				// Per kilobase per million: length 100, 50 reads and a total of 2e6 reads give
				// 10*50/2 = 250.
				normed_reads.add((lnorm*nreads)/read_norm);

				normed_ds.add((lnorm*nds) / ds_norm);
			}

		}

	}


	/**
	 * All counts for one site in one experiment, as condition -> evidence type -> SupportCounts,
	 * plus the result rows that involve the site. The three result vectors are filled by the
	 * RegulatedSpliceSite and DiffRegulatedSpliceSites constructors, so compile gives meaningful
	 * p-values only after every result file has been read.
	 */
	static class SVCounts{
		SpliceInfoExtractor.SKey key;
		HashMap<String,HashMap<SpliceVariantDownSampler.EvidenceType, SupportCounts>> cond2info = new HashMap<String,HashMap<SpliceVariantDownSampler.EvidenceType,SupportCounts>>();
		HashMap<String, Vector<Double>> cond2ds =  new HashMap<String, Vector<Double>>();
		HashMap<String, Vector<Double>> normed_cond2nreads = new HashMap<String, Vector<Double>>();
		HashMap<String, Vector<Double>> normed_cond2ds = new HashMap<String, Vector<Double>>();
		/**
		 * Per evidence type, the largest over all conditions of the smallest replicate ds count,
		 * i.e. the highest level that every replicate of one condition reaches.
		 */
		HashMap<SpliceVariantDownSampler.EvidenceType, Double> max_repl_cons_ds=null;
		/**
		 * Per evidence type, sum over all conditions and replicates of log2(ds), where null values
		 * and values below 0.01 count as 0.
		 */
		HashMap<SpliceVariantDownSampler.EvidenceType, Double> sum_repl_cons_ds =  new HashMap<SpliceVariantDownSampler.EvidenceType, Double>();
		/**
		 * These six values stay at 1.0 until compile runs, and stay 1.0 for a list that has no
		 * rows.
		 */
		double best_diff_p = 1.0;
		double best_ediff_p =1.0;
		double best_cdiff_p = 1.0;
		double adj_best_diff_p =1.0;
		double adj_best_ediff_p =1.0;
		double adj_best_cdiff_p=1.0;

		public SVCounts(ObjectGetter og,HashMap<String, Vector<String>> cond2replnames,HashMap<String, Double> readcount_norm, HashMap<String, Double> ds_norm) {
			// The key must be built exactly as the site map and the result readers build theirs,
			// since all lookups go through SKey equality.
			key=new SpliceInfoExtractor.SKey(
					og.getString("chr"),
					GenomicUtils.getStrand(og.getString("strand")),
					UPair.createU(og.getInt("start"),og.getInt("end"))
					);
			// Every evidence type starts at 0.0 so the Math.max below always has a value to
			// compare with.
			max_repl_cons_ds=ObjectGetter.buildMap(ObjectGetter.toVector(SpliceVariantDownSampler.EvidenceType.values()), (ev)->ev, (ev)->0.0);
			for (String cond: cond2replnames.keySet()) {
				HashMap<SpliceVariantDownSampler.EvidenceType, SupportCounts> m=new HashMap<SpliceVariantDownSampler.EvidenceType,SupportCounts>();
				cond2info.put(cond, m);
				for (SpliceVariantDownSampler.EvidenceType et: SpliceVariantDownSampler.EvidenceType.values()) {
					// RETAIN uses the interval width as length, every other type the fixed 100;
					// start 1000 and end 1500 give 500 for RETAIN.
					int length=(et!=SpliceVariantDownSampler.EvidenceType.RETAIN?100:key.get2().getSecond()-key.get2().getFirst());
					SupportCounts sc = new SupportCounts(et,cond2replnames.get(cond),og,readcount_norm,ds_norm, length);
					// Example: condition A with ds [3,5] and condition B with ds [8,2] give minima
					// 3 and 2, so the stored value ends as 3; an empty replicate list falls back
					// to 0.0.
					max_repl_cons_ds.put(et,Math.max(max_repl_cons_ds.get(et),NumUtils.getDefault(NumUtils.min(sc.ds), 0.0)));
					// Example: ds [4, 0.005, 8] contributes 2 + 0 + 3 = 5 to the running sum for
					// this type.
					MapBuilder.update(sum_repl_cons_ds,et ,NumUtils.getDefault(NumUtils.sum(ObjectGetter.map(sc.ds,(v)->( v==null || v<0.01?0.0:NumUtils.logN(v, 2.0)))), 0.0));
					m.put(et, sc);
				}
			}
		}

		/**
		 * Takes the minimum p and adjusted p over each result list, with 1.0 for an empty list;
		 * ExperimentResults calls this once after all three result files are read.
		 */
		public void compile() {
			best_diff_p = NumUtils.min(regulated,(p)->p.pval,1.0);
			best_ediff_p = NumUtils.min(diff_regulated,(p)->p.pval,1.0);
			best_cdiff_p = NumUtils.min(pair2diff_regulated,(p)->p.pval,1.0);
			adj_best_diff_p = NumUtils.min(regulated,(p)->p.adj_pval,1.0);
			adj_best_ediff_p = NumUtils.min(diff_regulated,(p)->p.adj_pval,1.0);
			adj_best_cdiff_p = NumUtils.min(pair2diff_regulated,(p)->p.adj_pval,1.0);
		}

		/**
		 * Field initializers run before the constructor body regardless of where they appear in
		 * the class, so these lists exist before any result row is attached.
		 */
		Vector<RegulatedSpliceSite> regulated = new Vector<RegulatedSpliceSite> ();
		Vector<DiffRegulatedSpliceSites> diff_regulated = new Vector<DiffRegulatedSpliceSites> ();
		Vector<DiffRegulatedSpliceSites> pair2diff_regulated = new Vector<DiffRegulatedSpliceSites> ();
	}

	/**
	 * One row of the "diffreg" file: a site and evidence type tested between two conditions. The
	 * constructor attaches the row to the SVCounts of its site, which is how SVCounts learns its
	 * regulated rows.
	 */
	static class RegulatedSpliceSite{
		SpliceInfoExtractor.SKey key;
		SpliceVariantDownSampler.EvidenceType evtype;
		String cond1;
		String cond2;
		SupportCounts counts1;
		SupportCounts counts2;
		double pval;
		double adj_pval;
		Vector<DiffObject<SpliceInfoExtractor.SKey>> regulations=null;
		public RegulatedSpliceSite(FileUtils.HeaderedReader hr,HashMap<SpliceInfoExtractor.SKey,SVCounts> counts) {
			key=new SpliceInfoExtractor.SKey(hr);
			evtype=SpliceVariantDownSampler.EvidenceType.get(hr.getString("etype"));
			cond1=hr.getString("cond1");
			cond2=hr.getString("cond2");
			pval=hr.getDbl("pval");
			adj_pval = hr.getDbl("adj_pval");
			// The site must be present in counts and both conditions in its cond2info, otherwise
			// the following lines throw a NullPointerException.
			SVCounts svc=counts.get(key);
			counts1 = svc.cond2info.get(cond1).get(evtype);
			counts2 = svc.cond2info.get(cond2).get(evtype);
			svc.regulated.add(this);
		}
		/**
		 * The first line is the header and rows starting with "TOTAL" are skipped; the single
		 * reader is reset for each row, so each constructor must read all its fields before the
		 * next row is set.
		 */
		static Vector<RegulatedSpliceSite> read(File f,HashMap<SpliceInfoExtractor.SKey,SVCounts> counts){
			FileUtils.HeaderedReader hr=initReader();
			Iterator<String> it=FileUtils.getLineIterator(f);
			hr.init(it.next());
			return ObjectGetter.filter_and_map(it,(l)->!l.startsWith("TOTAL"),(l)->{
				hr.setRecord(l);
				return new RegulatedSpliceSite(hr,counts);
			});
		}
		public static FileUtils.HeaderedReader initReader() {
			return FileUtils.getHeaderedReader("\t").add("chr").add("strand").add("start").add("end").add("etype").add("cond1").add("cond2").add("pval").add("adj_pval");
		}
		/**
		 * Builds one DiffObject for every pair of a cond1 replicate with a cond2 replicate,
		 * ordered by the cond1 index and then the cond2 index, so 2 and 3 replicates give 6
		 * entries. Each pair uses the two ds counts and the two replicates' total ds counts from
		 * ds_normv. The result is cached on the first call, so later changes to the counts are not
		 * reflected.
		 */
		public Vector<DiffObject<SpliceInfoExtractor.SKey>> getRegulations() {

			if(regulations!=null) return regulations;
			regulations = new Vector<DiffObject<SpliceInfoExtractor.SKey>>();
			for (int di1 = 0; di1 < counts1.ds.size(); di1++) {
				double d1=counts1.ds.get(di1);
				for (int di2=0;di2<counts2.ds.size();di2++) {
					double d2=counts2.ds.get(di2);
					DiffSrc<SpliceInfoExtractor.SKey> src=new DiffSrc<>("","","","",counts1.ds_normv.get(di1),counts2.ds_normv.get(di2));
					regulations.add(new DiffObject<SpliceInfoExtractor.SKey>(src,key, d1, d2));

				}
			}
			return regulations;
		}
	}

	/**
	 * One row comparing two evidence types between two conditions, either at one site or across
	 * two sites. t1 refers to key1/evtype1, t2 to key2/evtype2, and counts1/counts2 to
	 * cond1/cond2, giving four SupportCounts.
	 */
	static class DiffRegulatedSpliceSites {
		SpliceInfoExtractor.SKey key1;
		SpliceInfoExtractor.SKey key2;
		SpliceVariantDownSampler.EvidenceType evtype1;
		SpliceVariantDownSampler.EvidenceType evtype2;
		String cond1;
		String cond2;
		double pval;
		double adj_pval;
		SupportCounts t1_counts1;
		SupportCounts t1_counts2;
		SupportCounts t2_counts1;
		SupportCounts t2_counts2;
		Vector<DiffObject<SpliceInfoExtractor.SKey>> reg1=null;
		Vector<DiffObject<SpliceInfoExtractor.SKey>> reg2=null;
		public DiffRegulatedSpliceSites(FileUtils.HeaderedReader hr, boolean cross_site,HashMap<SpliceInfoExtractor.SKey,SVCounts> counts) {
			// Cross-site rows carry start1/end1 and start2/end2; same-site rows use start/end and
			// key2 is the very same key.
			key1=cross_site?new SpliceInfoExtractor.SKey(hr,"start1","end1"):(new SpliceInfoExtractor.SKey(hr));
			key2=cross_site?new SpliceInfoExtractor.SKey(hr,"start2","end2"):key1;
			evtype1=SpliceVariantDownSampler.EvidenceType.get(hr.getString("evtype1"));
			evtype2=SpliceVariantDownSampler.EvidenceType.get(hr.getString("evtype2"));
			cond1 = hr.getString("cond1");
			cond2 = hr.getString("cond2");
			// The file's t-test p-values are stored as pval and adj_pval so callers can sort all
			// row types the same way.
			pval =hr.getDbl("ttest_pval");
			adj_pval=hr.getDbl("adj_ttest_pval");
			SVCounts svc1=counts.get(key1);
			SVCounts svc2=counts.get(key2);
			t1_counts1 = svc1.cond2info.get(cond1).get(evtype1);
			t1_counts2= svc1.cond2info.get(cond2).get(evtype1);
			t2_counts1 = svc2.cond2info.get(cond1).get(evtype2);
			t2_counts2= svc2.cond2info.get(cond2).get(evtype2);
			// Cross-site rows go to both sites' pair2diff_regulated lists (twice onto one list
			// when both keys are equal); same-site rows go only to diff_regulated of their site.
			if(cross_site) {
				svc1.pair2diff_regulated.add(this);
				svc2.pair2diff_regulated.add(this);
			} else{
				svc1.diff_regulated.add(this);
			}
		}

		/**
		 * Same-site files must have start and end columns, cross-site files start1, start2, end1
		 * and end2, on top of the common columns.
		 */
		public static FileUtils.HeaderedReader initReader(boolean cross_site) {
			FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t")
					.add("chr").add("strand")
					.add("evtype1").add("evtype2")
					.add("cond1").add("cond2")
					.add("ttest_pval").add("adj_ttest_pval");
			ObjectGetter.decide(cross_site,
					()->hr.add("start1").add("start2").add("end1").add("end2"),
					()->hr.add("start").add("end"));
			return hr;
		}

		/**
		 * Same header and "TOTAL" handling as RegulatedSpliceSite.read; cross_site selects both
		 * the expected columns and how each row registers itself.
		 */
		public static Vector<DiffRegulatedSpliceSites> readDiffRegSpliceSites(File f,HashMap<SpliceInfoExtractor.SKey,SVCounts> counts,boolean cross_site){
			FileUtils.HeaderedReader hr=initReader(cross_site);
			Iterator<String> it=FileUtils.getLineIterator(f);
			hr.init(it.next());
			return ObjectGetter.filter_and_map(it,(l)->!l.startsWith("TOTAL"),(l)->{
				hr.setRecord(l);
				return new DiffRegulatedSpliceSites(hr,cross_site,counts);
			});
		}

		/**
		 * Both lists are built together on the first call, so checking reg1 alone is enough for
		 * the cache; first selects reg1 (key1, evtype1 counts), otherwise reg2.
		 */
		public Vector<DiffObject<SpliceInfoExtractor.SKey>> getRegulations(boolean first){
			if(reg1!=null) return (first?reg1:reg2);
			reg1 = new Vector<DiffObject<SpliceInfoExtractor.SKey>>();
			reg2 = new Vector<DiffObject<SpliceInfoExtractor.SKey>>();
			for (int i=0;i<2;i++) {//indiv splice stuff
				SpliceInfoExtractor.SKey sk = i == 0?key1:key2;
				SupportCounts cond1counts = i==0?t1_counts1:t2_counts1;
				SupportCounts cond2counts = i==0?t1_counts2:t2_counts2;
				Vector<DiffObject<SpliceInfoExtractor.SKey>> target = i==0?reg1:reg2;
				// Same pairing as in RegulatedSpliceSite: every cond1 replicate against every
				// cond2 replicate for this side.
				for (int di1 = 0; di1 < cond1counts.ds.size(); di1++) {
					double d1=cond1counts.ds.get(di1);
					for (int di2=0;di2<cond2counts.ds.size();di2++) {
						double d2=cond2counts.ds.get(di2);
						DiffSrc<SpliceInfoExtractor.SKey> src=new DiffSrc<>("","","","",cond1counts.ds_normv.get(di1),cond2counts.ds_normv.get(di2));
						target.add(new DiffObject<SpliceInfoExtractor.SKey>(src,sk, d1, d2));
					}
				}
			}
			return (first?reg1:reg2);
		}
	}

	/**
	 * Wraps the site's splice interval in a single-region vector whose id and symbol are the
	 * variant type's string form.
	 */
	static GenomicRegionVector toGRV(SpliceInfoExtractor.SpliceSiteInfo obj){
		GenomicRegionVector grv = new GenomicRegionVector(obj.vtype+"",obj.chr,obj.strand,
				ObjectGetter.toVector(new Region1D(obj.splice.getFirst(),obj.splice.getSecond())));
		grv.symbol=obj.vtype+"";
		return grv;
	}

	/**
	 * Colours each handler whose label ends with a split filter type name: SUPPORT green,
	 * CONTRADICT red, WITHIN_INTRON gray, any other type null. With strand null or true the colour
	 * goes to color, otherwise to antisense_color.
	 */
	static void configureHandlerPlot(Vector<DataViewConfig.DataHandler> dhv,Boolean strand) {
		for (DataViewConfig.DataHandler dh: dhv) {
			System.out.printf("configure dh with  label: >%s<\n", dh.label);
			for (DataViewConfig.SplitFilterType sft:DataViewConfig.SplitFilterType.values()){
				if(dh.label.endsWith(sft+"")){
					Color color=null;
					switch(sft) {
					case SUPPORT:color=Color.GREEN;
					break;
					case CONTRADICT:color=Color.RED;
					break;
					case WITHIN_INTRON:color=Color.GRAY;
					break;
					default:;
					}
					final Color C=color;
					ObjectGetter.decide(strand==null || strand,()->dh.color=C,()->dh.antisense_color=C);
				}
			}
		}
	}
	/**
	 * Shows the site together with every site linked to it by a cross-site result in this
	 * experiment. Returns silently when the site has no counts here, and shows a dialog when it
	 * has no cross-site partner.
	 */
	public static void showCrossReadData(SpliceInfoExtractor.SpliceSiteInfo obj,GTFAnnotation gtf,ExperimentResults exp,boolean get_image){
		SVCounts svc=exp.results.get(obj.getKey());
		if(svc==null) return;
		CountViewer cv=exp.cv;
		cv.getDataConfig().clearDerivedPanels();
		// Both keys of every cross-site row are collected, since the site may appear on either
		// side, and the site itself is added.
		HashSet<SpliceInfoExtractor.SKey> keyset=ObjectGetter.mapToSet(svc.pair2diff_regulated,(r)->r.key1);
		keyset.addAll(ObjectGetter.mapToSet(svc.pair2diff_regulated,(r)->r.key2));
		keyset.add(obj.getKey());
		HashSet<UPair<Integer>> key2=ObjectGetter.mapToSet(keyset,(sk)->sk.get2());
		Vector<SpliceInfoExtractor.SKey> keys=ObjectGetter.toSortedVector(keyset, true);
		int start=keys.get(0).get2().getFirst();
		int end=keys.get(keys.size()-1).get2().getSecond();
		// Map from interval to region vector for every partner; each partner key must have an
		// entry in exp.sites, since toGRV reads its fields.
		HashMap<UPair<Integer>,GenomicRegionVector> ov_regulated=ObjectGetter.buildMap(ObjectGetter.filter(keys,(sk)->!sk.equals(obj.getKey())), (sk)->sk.get2(),
				(sk)->toGRV(exp.sites.get(sk)));
		if(ov_regulated.size()==0){
			JOptionPane.showMessageDialog(null, "no differential cross site found for "+obj);
			return;
		}
		showReadData(obj, gtf,exp,ov_regulated,get_image);
	}

	public static BufferedImage showReadData(SpliceInfoExtractor.SpliceSiteInfo obj,GTFAnnotation gtf,ExperimentResults exp,boolean get_image){
		return showReadData(obj, gtf, exp, null, get_image);
	}
	/**
	 * Draws read coverage around a site using the experiment's shared viewer, whose derived panels
	 * are cleared first. It adds split-filtered panels, hides the opposite strand on
	 * strand-specific data, sets a shared scale for the added panels and plots the region with 500
	 * bases on each side. Returns the combined image when get_image is set, otherwise opens an
	 * 800x600 window and returns null; null is also returned when the site has no counts.
	 */
	public static BufferedImage showReadData(SpliceInfoExtractor.SpliceSiteInfo obj,GTFAnnotation gtf,ExperimentResults exp,
			HashMap<UPair<Integer>,GenomicRegionVector> ov_regulated,boolean get_image){
		SVCounts svc=exp.results.get(obj.getKey());
		if(svc==null) return null;
		CountViewer cv=exp.cv;
		cv.getDataConfig().clearDerivedPanels();
		System.out.printf("target: %s OV REGULATED: %s\n",obj,ov_regulated);
		GenomicRegionVector obj_grv = toGRV(obj);
		String target_suffix="split infos";
		int start=obj.splice.getFirst();
		int end=obj.splice.getSecond();
		// Without partners every split filter panel for the site's own interval is added; with
		// partners each partner is a red SUPPORT filter and the site itself a green one named
		// TARGET. Handler labels on the added panels are blanked in both cases.
		if(ov_regulated==null){
			cv.getDataConfig().addAllSplitFilteredPanels(target_suffix, obj.chr,obj.strand,true, null, obj.splice);
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,(p)->p.panelname.endsWith(target_suffix)),
					(p)->ObjectGetter.apply(p.source2data.values(),(dhv)->ObjectGetter.apply(dhv,(dh)->dh.label="")));
		}else{
			Vector<Tuple4<String, UPair<Integer>, DataViewConfig.SplitFilterType, Color>> v = ObjectGetter.map(ov_regulated.entrySet(),
					(e)->Tuple4.create(e.getValue().id,e.getKey(),DataViewConfig.SplitFilterType.SUPPORT,Color.RED));
			v.add(Tuple4.create("TARGET", obj.splice, DataViewConfig.SplitFilterType.SUPPORT, Color.GREEN));
			System.out.printf("will add split infos:\n%s\n",v);
			cv.getDataConfig().addSplitFilteredPanels(target_suffix, obj.chr,obj.strand,v,true);
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,(p)->p.panelname.endsWith(target_suffix)),
					(p)->ObjectGetter.apply(p.source2data.values(),(dhv)->ObjectGetter.apply(dhv,(dh)->dh.label="")));

		}

		// On a plus-strand site the antisense tracks of the added panels are hidden, on a
		// minus-strand site the sense tracks.
		if(exp.strand_specific){
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,
					(panel)->panel.panelname.endsWith(target_suffix)),
					(p)->ObjectGetter.apply(p.source2data.values(),(dv)->ObjectGetter.apply(dv,
							(d)->
							ObjectGetter.decide(obj.strand,
									()->d.antisense_visible=false,
									()->d.sense_visible=false))));
		}
		// Non-target panels keep their own integer value, while every panel ending with
		// target_suffix gets the largest value among those panels, so they share one scale; e.g.
		// target values 30 and 80 both become 80, and with no target panels the fallback is 0.
		cv.setPlotOptionGetter((map)->{
			HashMap<DataViewConfig.DataPanelConfig,Pair<Double,Integer>> rv=new HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer>>();
			int maxvalue = NumUtils.getDefault(NumUtils.max(ObjectGetter.filter_and_map(map.entrySet(),
					(e)->e.getKey().panelname.endsWith(target_suffix),
					(e)->e.getValue())), 0);
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->!e.getKey().panelname.endsWith(target_suffix)),
					(e)-> rv.put(e.getKey(), Pair.create(2.0, e.getValue())));
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->e.getKey().panelname.endsWith(target_suffix)),
					(e)-> {
						rv.put(e.getKey(), Pair.create(2.0, maxvalue));
					});
			return rv;
		});
		// The region start is clamped at 0: a splice from 300 to 900 gives 0 to 1400.
		CountViewer.RegionInfoPlot rip=cv.setRegion(obj_grv.chr, Math.max(0,start-500), end+500);
		rip.addOtherSet("TARGET: "+obj.vtype,ObjectGetter.toVector(obj_grv),obj.strand?Color.BLUE:Color.RED,true);
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp =cv.plot();
		if(get_image){
			BufferedImage bim = zmmp.getCombinedImage();
			zmmp.setVisible(false);
			return bim;
		}else{
			zmmp.setAutoSize(800, 600);
			zmmp.setSize(800, 600);
			zmmp.setVisible(true);
		}
		return null;
	}

	/**
	 * Everything loaded for one experiment config: samples, condition-to-replicate mapping, totals
	 * used for normalisation, per-site SVCounts, the three result lists with their distinct site
	 * keys, and a viewer with one view per condition.
	 */
	static class ExperimentResults {
		String srcname;
		Vector<Sample> samples;
		Vector<String> conditions;
		Vector<Pair<String, Vector<String>>> cond2replicates;
		HashMap<SpliceInfoExtractor.SKey,SVCounts> results = new HashMap<SpliceInfoExtractor.SKey,SVCounts>();
		HashMap<String,Double> total_read_counts=null;
		HashMap<String,Double> total_ds_counts=null;
		DataViewConfig dvc;
		CountViewer cv = null;
		boolean strand_specific=true;
		HashSet<SpliceInfoExtractor.SKey> regulated_keys;
		HashSet<SpliceInfoExtractor.SKey> diff_ev_keys;
		Set<SpliceInfoExtractor.SKey> crossdiff_keys;
		Vector<RegulatedSpliceSite> regulated = null;
		Vector<DiffRegulatedSpliceSites> diff_evidence = null;
		Vector<DiffRegulatedSpliceSites> cross_diff_evidence = null;
		HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo> sites;
		HashMap<String, Vector<Sample>> cond2samples =new HashMap<String, Vector<Sample>>();
		IsoformRegionGetter annot;

		/**
		 * The order of steps matters: counts must be in results before the three result files are
		 * read, because each result row looks up its SVCounts, and compile must follow them. The
		 * config needs a name attribute and children samples, conditions, total, splice_ds_table,
		 * diffreg, diffevidence and crossdiff; basedir is optional.
		 */
		public ExperimentResults(File exp_config,IsoformRegionGetter annot,HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo> sites) {
			this.sites=sites;
			this.annot = annot;
			Element root=XMLUtils.getResolvedRootElement(exp_config);
			srcname = XMLUtils.getAttrib(root,"name" ,null, true);
			Element bdelem=root.getChild("basedir");
			File BD=bdelem==null?null:XMLUtils.readPath(bdelem);
			samples=Sample.readSamples(XMLUtils.readPath(root.getChild("samples")),BD,annot,false);
			// Marked strand-specific as soon as at least one sample is strand-specific.
			strand_specific=0<ObjectGetter.filteredSize(samples,(s)->s.pec.strand_specific);
			cond2replicates = FoldChangeCalculator.readConditionMap(XMLUtils.readPath(root.getChild("conditions")));
			conditions = ObjectGetter.map(cond2replicates,(p)->p.getFirst());
			System.out.println(cond2replicates);
			HashMap<String, Vector<String>> c2rmap = FoldChangeCalculator.getConditionMap(cond2replicates);
			File total = XMLUtils.readPath(root.getChild("total"));
			// Per-replicate totals from the same file, once with the ".reads" and once with the
			// ".ds" suffix; SupportCounts divides by these.
			total_read_counts= FoldChangeCalculator.getTotalCounts(total,c2rmap,".reads");
			total_ds_counts=FoldChangeCalculator.getTotalCounts(total,c2rmap,".ds");
			DataTable spvalues=DataTable.readFile(XMLUtils.readPath(root.getChild("splice_ds_table")),"\t");
			for(int i=0;i<spvalues.getSize();i++){
				// Rows whose chr is "TOTAL" hold totals, not sites, and are skipped.
				if(spvalues.getDataAt(i).get("chr").equals("TOTAL")) continue;
				SVCounts svc=new SVCounts(spvalues.getDataAt(i),c2rmap,total_read_counts,total_ds_counts);
				// A later row with the same key replaces the earlier one.
				results.put(svc.key,svc);
			}
			File diffreg=XMLUtils.readPath(root.getChild("diffreg"));
			regulated =RegulatedSpliceSite.read(diffreg,results);
			regulated_keys=ObjectGetter.mapToSet(regulated,(r)->r.key);
			File diffevidence=XMLUtils.readPath(root.getChild("diffevidence"));
			diff_evidence = DiffRegulatedSpliceSites.readDiffRegSpliceSites(diffevidence,results,false);
			diff_ev_keys=ObjectGetter.mapToSet(diff_evidence,(r)->r.key1);
			File crossdiff=XMLUtils.readPath(root.getChild("crossdiff"));
			cross_diff_evidence= DiffRegulatedSpliceSites.readDiffRegSpliceSites(crossdiff,results,true);
			crossdiff_keys=SetInfo.union(ObjectGetter.mapToSet(cross_diff_evidence,(r)->r.key1),ObjectGetter.mapToSet(cross_diff_evidence,(r)->r.key2));
			ObjectGetter.apply(results.values(),(s)->s.compile());
			cv=new CountViewer(annot);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.DEFAULT);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.EXON);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.INTRON);
			Element cfg=new Element("dcfg");
			HashMap<String, String> repl2cond = new HashMap<String, String>();
			// Inverts condition -> replicates; a replicate listed under two conditions keeps the
			// condition assigned last.
			ObjectGetter.apply(c2rmap.entrySet(),(e)->ObjectGetter.apply(e.getValue(),(r)-> repl2cond.put(r,e.getKey())));
			// Samples are grouped by the condition of their name; a sample whose name is not a
			// listed replicate lands under a null condition key.
			ObjectGetter.apply(samples,(s)->MapBuilder.updateV(cond2samples,repl2cond.get(s.name),s));
			// One view per condition in config order, with samples labelled r1, r2 and so on; a
			// condition without any sample makes vs null and vs.size() throws.
			for(String cn:conditions){
				Vector<Sample> vs = cond2samples.get(cn);
				Element view=new Element("view");
				view.setAttribute("label", cn);
				for(int i=0;i<vs.size();i++){
					Element de = vs.get(i).getViewDataElem("r"+(i+1));
					de.setAttribute("color", "blue");
					de.setAttribute("antisensecolor", "red");
					view.addContent(de);
				}
				cfg.addContent(view);
			}
			dvc=new DataViewConfig(annot, cfg);
			System.out.printf("will set data:\n%s\n",XMLUtils.prettyXML(cfg));
			cv.setData(dvc);
		}
		/**
		 * Builds a fresh viewer restricted to the two conditions; the shared cv is not touched.
		 */
		public CountViewer getCondPairViewer(String cond1,String cond2){
			return getCondViewer(ObjectGetter.toVector(cond1,cond2));
		}
		/**
		 * Returns a new viewer showing only the given condition-to-sample map, labelled like the
		 * constructor's views. It also replaces this object's dvc field with the new configuration
		 * while cv keeps its own.
		 */
		public CountViewer getCondViewer(HashMap<String, Vector<Sample>> cond2s){
			CountViewer cv=new CountViewer(annot);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.DEFAULT);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.EXON);
			cv.setZoom(1.0, CountViewer.ZOOM_TYPE.INTRON);
			Element cfg=new Element("dcfg");
			for (Map.Entry<String, Vector<Sample>> e:cond2s.entrySet()){
				String cn=e.getKey();
				Vector<Sample> vs=e.getValue();
				Element view=new Element("view");
				view.setAttribute("label", cn);
				for(int i=0;i<vs.size();i++){
					Element de = vs.get(i).getViewDataElem("r"+(i+1));
					de.setAttribute("color", "blue");
					de.setAttribute("antisensecolor", "red");
					view.addContent(de);
				}
				cfg.addContent(view);
			}
			dvc=new DataViewConfig(annot, cfg);
			cv.setData(dvc);
			return cv;
		}
		public CountViewer getCondViewer(Vector<String> conds)
		{
			// Conditions are looked up in cond2samples; a repeated condition appears once in the
			// map.
			return getCondViewer(ObjectGetter.buildMap(conds, (c)->c,(c)->cond2samples.get(c)));
		}
		/**
		 * Counts are shown as distinct sites / rows for the three result kinds.
		 */
		@Override
		public String toString(){
			return String.format("%s %d detected, %d/%d diff, %d/%d ediff, %d/%d cdiff",
					srcname,results.size(),regulated_keys.size(),regulated.size(),diff_ev_keys.size(),diff_evidence.size(),crossdiff_keys.size(),cross_diff_evidence.size());
		}

		/**
		 * Adds a SpliceSiteInfo for every site of the config's "sites" file that is not yet in
		 * map, so the first config listing a key decides its info. main runs this for all configs
		 * before any ExperimentResults is built, so later code can look up every site.
		 */
		public static void addSpliceInfos(File exp_config,HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo> map,IsoformRegionGetter annot,GenomeSequenceExtractor gex){
			Element root=XMLUtils.getResolvedRootElement(exp_config);
			Element bdelem=root.getChild("basedir");
			File BD=bdelem==null?null:XMLUtils.readPath(bdelem);
			File sites=XMLUtils.readPath(root.getChild("sites"));
			FileUtils.HeaderedReader hr=SpliceInfoExtractor.SpliceSiteInfo.configureHeaderedReader(FileUtils.getHeaderedReader("\t"));
			Iterator<String> it=FileUtils.getLineIterator(sites);
			hr.init(it.next());
			while(it.hasNext()){
				hr.setRecord(it.next());
				SpliceInfoExtractor.SKey sk=new SpliceInfoExtractor.SKey(
						hr.getString("chr"), GenomicUtils.getStrand(hr.getString("strand")),
						UPair.createU(hr.getInt("start"), hr.getInt("end")));
				if(map.containsKey(sk)) continue;
				map.put(sk, new SpliceInfoExtractor.SpliceSiteInfo(sk.get0(),sk.get1(),sk.get2(),annot,gex));
			}
		}
	}

	/**
	 * Fixed order SUPPORT, CONTRA, RETAIN; index i of ErEvidence.best_evidence and the
	 * ".support/.contra/.retain" columns follow it.
	 */
	static Vector<SpliceVariantDownSampler.EvidenceType> evtypev=ObjectGetter.toVector(
			SpliceVariantDownSampler.EvidenceType.SUPPORT,
		SpliceVariantDownSampler.EvidenceType.CONTRA,
		SpliceVariantDownSampler.EvidenceType.RETAIN
		);

		/**
		 * Per-site summary for one experiment, or, after update calls, the best over all
		 * experiments. best_evidence is indexed by evtypev, but index 0, 1 and 2 of pvals and
		 * adj_pvals mean regulated, same-site differential and cross-site differential p-values.
		 */
		static class ErEvidence{
			double[] best_evidence={0.0,0.0,0.0};
			double[] pvals={1.0,1.0,1.0};
			double[] adj_pvals={1.0,1.0,1.0};
			boolean annotated=false;
			double total_evidence = 0.0;

			ErEvidence(SpliceInfoExtractor.SpliceSiteInfo ssi){
				this.annotated=ssi.vtype==SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED;
			}

			/**
			 * Keeps the larger evidence and the smaller p-values per index and adds total
			 * evidence; annotated is left as set by the constructor.
			 */
			void update(ErEvidence ee){
				for (int i=0;i<3;i++){
					best_evidence[i]=Math.max(best_evidence[i], ee.best_evidence[i]);
					pvals[i]=Math.min(pvals[i], ee.pvals[i]);
					adj_pvals[i]=Math.min(adj_pvals[i], ee.adj_pvals[i]);
				}
				total_evidence+=ee.total_evidence;
			}

			/**
			 * A null SVCounts means the site was not detected in this experiment, and the defaults
			 * of 0 evidence and p-value 1.0 stay.
			 */
			ErEvidence(SpliceInfoExtractor.SpliceSiteInfo ssi,SVCounts s){this(ssi);
				if(s==null) return;
				for (int i=0;i<3;i++){
				best_evidence[i]=s.max_repl_cons_ds.get(evtypev.get(i));
					pvals[i]=(i==0?s.best_diff_p:(i==1?s.best_ediff_p:s.best_cdiff_p));
					adj_pvals[i]=(
							i==0?s.adj_best_diff_p:(i==1?s.adj_best_ediff_p:s.adj_best_cdiff_p));
				}
				// Novel sites count SUPPORT evidence, annotated sites CONTRA plus RETAIN evidence,
				// both as summed log2 ds values.
				total_evidence=(
				!annotated
				?s.sum_repl_cons_ds.get(SpliceVariantDownSampler.EvidenceType.SUPPORT)
				:s.sum_repl_cons_ds.get(SpliceVariantDownSampler.EvidenceType.CONTRA)+s.sum_repl_cons_ds.get(SpliceVariantDownSampler.EvidenceType.RETAIN));
			}
		}

	/**
	 * Appends ten columns per call, named prefix.evidence, prefix.support, prefix.contra,
	 * prefix.retain, prefix.regul, prefix.dereg, prefix.diffr and the three prefix.adj.* ones, one
	 * row per ErEvidence in the order of evs.
	 */
	static void extend(DataTable dt,Vector<ErEvidence> evs,String prefix){
		dt.extendTable(evs, DataTable.buildHeader(
				prefix+".evidence",(ErEvidence ee)->ee.total_evidence
				).add(prefix+".support",(ee)->ee.best_evidence[0]
				).add(prefix+".contra",(ee)->ee.best_evidence[1]
				).add(prefix+".retain",(ee)->ee.best_evidence[2]
				).add(prefix+".regul",(ee)->ee.pvals[0])
				.add(prefix+".dereg",(ee)->ee.pvals[1])
				.add(prefix+".diffr",(ee)->ee.pvals[2])
				.add(prefix+".adj.regul",(ee)->ee.adj_pvals[0])
				.add(prefix+".adj.dereg",(ee)->ee.adj_pvals[1])
				.add(prefix+".adj.diffr",(ee)->ee.adj_pvals[2])
				);
	}
	/**
	 * Selects which SupportCounts vector a plot uses; name becomes the y-axis label.
	 */
	enum CountPlotType {
		READS("read count"),DS("ds-readcount"),NORMED_READS("FPKM"),NORMED_DS("ds-FPKM");
		String name;
		CountPlotType(String n){
			name=n;
		}
		public Vector<Double> getData(SupportCounts sc){
			switch(this){
			case READS: return sc.reads;
			case DS: return sc.ds;
			case NORMED_READS: return sc.normed_reads;
			case NORMED_DS: return sc.normed_ds;
			default: return null;
			}
		}
	}

	/**
	 * Maps an evidence type to the split filter type used for coverage panels; any other type
	 * gives null.
	 */
	static DataViewConfig.SplitFilterType toFilterType(SpliceVariantDownSampler.EvidenceType et){
		switch(et){
		case SUPPORT: return DataViewConfig.SplitFilterType.SUPPORT;
		case CONTRA: return DataViewConfig.SplitFilterType.CONTRADICT;
		case RETAIN: return DataViewConfig.SplitFilterType.WITHIN_INTRON;
		default: return null;
		}
	}

	/**
	 * Writes into hf one scatter plot per CountPlotType of replicate values per condition, with
	 * cond1, cond2 and all other conditions as three series, then a fold-change plot, then a
	 * coverage image. The coverage part is skipped when any sample lacks data; the scatter and
	 * fold-change plots are written either way.
	 */
	public static void showRegulationData(PlotCreator pc,ExperimentResults exp,RegulatedSpliceSite rss,HTMLFrame hf,boolean relative){
		SVCounts svc=exp.results.get(rss.key);
		Vector<String> images = new Vector<String>();
		for(CountPlotType ct:CountPlotType.values()){
			Vector<UPair<Double>> c1_data = new Vector<UPair<Double>>();
			Vector<UPair<Double>> c2_data= new Vector<UPair<Double>>();
			Vector<UPair<Double>> other_data = new Vector<UPair<Double>>();
			Vector<Pair<Double, String>> xtics = new Vector<Pair<Double, String>>();
			for(int i=0;i<exp.conditions.size();i++){
				String n = exp.conditions.get(i);
				// Conditions sit at x = 1, 2, 3 ... in config order, with 50 pixels of width per
				// condition.
				double x = 1.0+i;
				xtics.add(Pair.create(x, n));
				Vector<UPair<Double>> v = ObjectGetter.map(ct.getData(svc.cond2info.get(n).get(rss.evtype)),
						(value)->UPair.createU(x,value));
				if(n.equals(rss.cond1))
					c1_data.addAll(v);
				else if(n.equals(rss.cond2))
					c2_data.addAll(v);
				else
					other_data.addAll(v);
			}
			pc.setWidth(exp.conditions.size()*50);
			pc.reset();
			pc.points(rss.cond1,c1_data);
			pc.points(rss.cond2,c2_data);
			pc.points("rest",other_data);
			pc.setLabels("", ct.name, null);
			pc.setXTics(xtics);
			String pid=hf.createTmpPlot(pc,relative);
			images.add(String.format("<img src='%s'>",pid));
		}
		PrintWriter pw = hf.getWriter();
		SpliceInfoExtractor.SpliceSiteInfo si=exp.sites.get(rss.key);
		pw.printf("regulation: %s:%s:%s in %s %s vs %s p: %g adj: %g\n",
				si.stype,si.vtype,rss.evtype,
				exp.srcname,rss.cond1,rss.cond2,rss.pval,rss.adj_pval);
		// images holds one entry per CountPlotType, four in total, shown as two rows of two.
		pw.printf("<table border=0><tr><td>%s</td><td>%s</td></tr></table>\n", images.get(0),images.get(1));
		pw.printf("<table border=0><tr><td>%s</td><td>%s</td></tr></table>\n", images.get(2),images.get(3));
		// Each replicate pair becomes three points at the same x: corrected lower bound, log fold
		// change and upper bound.
		Vector<DiffObject<SpliceInfoExtractor.SKey>> fc=rss.getRegulations();

		pc.setWidth(fc.size()*40);
		pc.reset();
		Vector<UPair<Double>> target = new Vector<UPair<Double>>();
		for(int i=0;i<fc.size();i++){
			DiffObject<SpliceInfoExtractor.SKey> diff = fc.get(i);
			double x = 1.0+i;
			target.add(UPair.createU(x, diff.corr_lower));
			target.add(UPair.createU(x, diff.corr_logfc));
			target.add(UPair.createU(x, diff.corr_upper));
		}
		pc.points("", target);
		pc.setLabels("", "log2(FC)", null);
		String pid=hf.createTmpPlot(pc,relative);
		pw.printf("<td><img src='%s'></td>\n", pid);
		boolean bam_missing = 0<ObjectGetter.filteredSize(exp.samples,(s)->!s.gotData());
		if(bam_missing){
			return;
		}
		CountViewer cv=exp.getCondPairViewer(rss.cond1,rss.cond2);
		GenomicRegionVector obj=toGRV(si);
		String target_suffix="splice infos";
		// The panel label combines split type, variant type and evidence type so the coverage
		// image names what was tested.
		cv.getDataConfig().addAllSplitFilteredPanels(target_suffix, si.chr,si.strand,true, String.format("%s:%s:%s",si.stype,si.vtype,rss.evtype), si.splice);
		if(exp.strand_specific){
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,
					(panel)->panel.panelname.endsWith(target_suffix)),
					(p1)->ObjectGetter.apply(p1.source2data.values(),(dv)->ObjectGetter.apply(dv,
							(d)->
							ObjectGetter.decide(obj.strand,
									()->d.antisense_visible=false,
									()->d.sense_visible=false))));
		}
		cv.setPlotOptionGetter((map)->{
			HashMap<DataViewConfig.DataPanelConfig,Pair<Double,Integer>> rv=new HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer>>();
			int maxvalue = NumUtils.getDefault(NumUtils.max(ObjectGetter.filter_and_map(map.entrySet(),
					(e)->e.getKey().panelname.endsWith(target_suffix),
					(e)->e.getValue())), 0);
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->!e.getKey().panelname.endsWith(target_suffix)),
					(e)-> rv.put(e.getKey(), Pair.create(2.0, e.getValue())));
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->e.getKey().panelname.endsWith(target_suffix)),
					(e)-> {
						rv.put(e.getKey(), Pair.create(2.0, maxvalue));
					});
			return rv;
		});
		CountViewer.RegionInfoPlot rip=cv.setRegion(obj.chr, Math.max(0,si.splice.getFirst()-500), si.splice.getSecond()+500);
		rip.addOtherSet("target: "+si.stype+":"+si.vtype+":"+rss.evtype,ObjectGetter.toVector(obj),
				obj.strand?Color.BLUE:Color.RED,true);
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp =cv.plot();
		BufferedImage im2 = zmmp.getCombinedImage();
		// The combined image is saved to a temporary file of hf and referenced from the page by
		// its path.
		Pair<String, File> p = hf.createTmpImage("png",relative);
		ImageUtils.saveImage(im2, p.getSecond());
		hf.printf("<br><img src='%s'>\n",p.getFirst());

	}

	/**
	 * Builds a coverage image for the site from only the selected samples, without opening a
	 * window; the scaling and strand handling match showRegulationData.
	 */
	public static BufferedImage getEvidenceImage(SpliceInfoExtractor.SpliceSiteInfo si,ExperimentResults exp,HashMap<String,Vector<Sample>> selection){
		CountViewer cv=exp.getCondViewer(selection);
		GenomicRegionVector obj=toGRV(si);
		String target_suffix="splice infos";
		cv.getDataConfig().addAllSplitFilteredPanels(target_suffix, si.chr,si.strand,true, String.format("%s:%s",si.stype,si.vtype), si.splice);
		if(exp.strand_specific){
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,
					(panel)->panel.panelname.endsWith(target_suffix)),
					(p)->ObjectGetter.apply(p.source2data.values(),(dv)->ObjectGetter.apply(dv,
							(d)->
							ObjectGetter.decide(obj.strand,
									()->d.antisense_visible=false,
									()->d.sense_visible=false))));
		}
		cv.setPlotOptionGetter((map)->{
			HashMap<DataViewConfig.DataPanelConfig,Pair<Double,Integer>> rv=new HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer>>();
			int maxvalue = NumUtils.getDefault(NumUtils.max(ObjectGetter.filter_and_map(map.entrySet(),
					(e)->e.getKey().panelname.endsWith(target_suffix),
					(e)->e.getValue())), 0);
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->!e.getKey().panelname.endsWith(target_suffix)),
					(e)-> rv.put(e.getKey(), Pair.create(2.0, e.getValue())));
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->e.getKey().panelname.endsWith(target_suffix)),
					(e)-> {
						rv.put(e.getKey(), Pair.create(2.0, maxvalue));
					});
			return rv;
		});
		CountViewer.RegionInfoPlot rip=cv.setRegion(obj.chr, Math.max(0,si.splice.getFirst()-500), si.splice.getSecond()+500);
		rip.addOtherSet("target: "+si.stype+":"+si.vtype,ObjectGetter.toVector(obj),
				obj.strand?Color.BLUE:Color.RED,true);
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp =cv.plot();
		return zmmp.getCombinedImage();
	}

	/**
	 * Writes into hf a heading, four scatter plots, a fold-change plot for both sides and, when
	 * all samples have data, a coverage image of both sites. In the scatter plots t1 values sit at
	 * x 1 (cond1) and 4 (cond2) and t2 at 2 and 5, so ticks at 1.5 and 4.5 name each condition's
	 * pair of columns.
	 */
	public static void showDiffData(PlotCreator pc,ExperimentResults exp,DiffRegulatedSpliceSites rss,HTMLFrame hf,boolean relative){
		pc.setWidth(480);
		pc.reset();
		PrintWriter pw = hf.getWriter();
		pw.printf("<h2>%s %s:%s:%s vs %s:%s:%s pval: %g adj: %g</h2> ",exp.srcname,
				rss.cond1,rss.key1,rss.evtype1,
				rss.cond2,rss.key2,rss.evtype2,
				rss.pval,rss.adj_pval);
		Vector<String> images = new Vector<String>();
		for(CountPlotType ct:CountPlotType.values()){
			String n1=rss.evtype1+"";
			String n2=rss.evtype2+"";
			Vector<Double> t1_c1 = ct.getData(rss.t1_counts1);
			Vector<Double> t1_c2 = ct.getData(rss.t1_counts2);
			Vector<Double> t2_c1 = ct.getData(rss.t2_counts1);
			Vector<Double> t2_c2= ct.getData(rss.t2_counts2);
			Vector<UPair<Double>> t1_data = ObjectGetter.map(t1_c1,(d)->UPair.createU(1.0, d));
			t1_data.addAll(ObjectGetter.map(t1_c2,(d)->UPair.createU(4.0, d)));
			Vector<UPair<Double>> t2_data = ObjectGetter.map(t2_c1,(d)->UPair.createU(2.0, d));
			t2_data.addAll(ObjectGetter.map(t2_c2,(d)->UPair.createU(5.0, d)));
			Vector<Pair<Double, String>> xtics = ObjectGetter.toVector(
					Pair.create(1.5,rss.cond1),Pair.create(4.5,rss.cond2));

			pc.points(n1,t1_data );
			pc.points(n2,t2_data);
			pc.setLabels("", ct.name,"topright");
			pc.setXTics(xtics);
			String pid=hf.createTmpPlot(pc,relative);
			images.add(String.format("<img src='%s'>",pid));
		}
		pw.printf("<table border=0><tr><td>%s</td><td>%s</td></tr></table>\n", images.get(0),images.get(1));
		pw.printf("<table border=0><tr><td>%s</td><td>%s</td></tr></table>\n", images.get(2),images.get(3));
		Vector<DiffObject<SpliceInfoExtractor.SKey>> fc1=rss.getRegulations(true);
		Vector<DiffObject<SpliceInfoExtractor.SKey>> fc2=rss.getRegulations(false);
		pc.setWidth(40*fc1.size()+40*fc2.size());
		pc.reset();
		// t2 points start after the t1 points plus a gap: 4 t1 pairs occupy x 1 to 4 and t2 starts
		// at 7, with the t1 tick at 1 + 4*0.5 = 3.
		double offset = 1.0+fc1.size()+2.0;
		Vector<Pair<Double, String>> xtics = ObjectGetter.toVector(
				Pair.create(1.0+fc1.size()*0.5,"t1"),Pair.create(offset+fc2.size()*0.5, "t2"));
		Vector<UPair<Double>> fcp1 =new Vector<UPair<Double>>();
		Vector<UPair<Double>> fcp2 =new Vector<UPair<Double>>();
		for(int idx=0;idx<2;idx++){
			Vector<DiffObject<SpliceInfoExtractor.SKey>> src = idx==0?fc1:fc2;
			Vector<UPair<Double>> target=idx==0?fcp1:fcp2;
			double off = idx==0?1.0:offset;
			String label=idx==0?"t1":"t2";
			for(int i=0;i<src.size();i++){
				DiffObject<SpliceInfoExtractor.SKey> diff = src.get(i);
				double x = off+i;
				target.add(UPair.createU(x, diff.corr_lower));
				target.add(UPair.createU(x, diff.corr_logfc));
				target.add(UPair.createU(x, diff.corr_upper));
			}
			System.out.printf("%s will draw: %s\n",label,target);
			pc.points(label, target);
		}
		pc.setLabels("", "log2(FC)", null);
		pc.setXTics(xtics);
		String pid=hf.createTmpPlot(pc,relative);
		pw.printf("<td><img src='%s'></td>\n", pid);
		boolean bam_missing = 0<ObjectGetter.filteredSize(exp.samples,(s)->!s.gotData());
		if(bam_missing){
			return;
		}
		CountViewer cv=exp.getCondPairViewer(rss.cond1,rss.cond2);
		SpliceInfoExtractor.SpliceSiteInfo si1=exp.sites.get(rss.key1);
		SpliceInfoExtractor.SpliceSiteInfo si2=exp.sites.get(rss.key2);

		// The plotted region spans both sites, taking the smaller start and the larger end.
		int start=Math.min(si1.splice.getFirst(),si2.splice.getFirst());
		int end=Math.max(si1.splice.getSecond(),si2.splice.getSecond());
		GenomicRegionVector obj1=toGRV(si1);
		GenomicRegionVector obj2=toGRV(si2);
		String target_suffix="split infos";
		Vector<Tuple4<String, UPair<Integer>, DataViewConfig.SplitFilterType, Color>> toshow =  ObjectGetter.toVector(
				Tuple4.create("t1", si1.splice, toFilterType(rss.evtype1), Color.GREEN),
				Tuple4.create("t2", si2.splice, toFilterType(rss.evtype2), Color.RED)
				);
		// Both filters are added on the chromosome and strand of the first site.
		cv.getDataConfig().addSplitFilteredPanels(target_suffix, si1.chr,si1.strand,toshow,true);
		if(exp.strand_specific){
			ObjectGetter.apply(ObjectGetter.filter(cv.getDataConfig().panels,
					(panel)->panel.panelname.endsWith(target_suffix)),
					(p1)->ObjectGetter.apply(p1.source2data.values(),(dv)->ObjectGetter.apply(dv,
							(d)->
							ObjectGetter.decide(obj1.strand,
									()->d.antisense_visible=false,
									()->d.sense_visible=false))));
		}

		cv.setPlotOptionGetter((map)->{
			HashMap<DataViewConfig.DataPanelConfig,Pair<Double,Integer>> rv=new HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer>>();
			int maxvalue = NumUtils.getDefault(NumUtils.max(ObjectGetter.filter_and_map(map.entrySet(),
					(e)->e.getKey().panelname.endsWith(target_suffix),
					(e)->e.getValue())), 0);
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->!e.getKey().panelname.endsWith(target_suffix)),
					(e)-> rv.put(e.getKey(), Pair.create(2.0, e.getValue())));
			ObjectGetter.apply(ObjectGetter.filter(map.entrySet(),(e)->e.getKey().panelname.endsWith(target_suffix)),
					(e)-> {
						rv.put(e.getKey(), Pair.create(2.0, maxvalue));
					});
			return rv;
		});
		CountViewer.RegionInfoPlot rip=cv.setRegion(obj1.chr, Math.max(0,start-500), end+500);
		rip.addOtherSet("t1: "+si1.vtype+":"+rss.evtype1,ObjectGetter.toVector(obj1),
				obj1.strand?Color.BLUE:Color.RED,true);
		rip.addOtherSet("t2: "+si2.vtype+":"+rss.evtype2,ObjectGetter.toVector(obj2),
				obj2.strand?Color.BLUE:Color.RED,true);
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp =cv.plot();
		BufferedImage im2 = zmmp.getCombinedImage();

		Pair<String, File> p = hf.createTmpImage("png",relative);
		ImageUtils.saveImage(im2, p.getSecond());
		hf.printf("<br><img src='%s'>\n",p.getFirst());
	}
	/**
	 * Collects the rows of the chosen kind that involve the site from every experiment and lists
	 * them by ascending p-value. With nothing to show and an outdir given, it returns silently instead of opening a
	 * dialog.
	 */
	public static void showDiffData(SpliceInfoExtractor.SpliceSiteInfo site,PlotCreator pc,Vector<ExperimentResults> experiments,boolean cross_evidence,File outdir){

		Vector<Pair<ExperimentResults, DiffRegulatedSpliceSites>> v = new Vector<>();
		for (ExperimentResults er:experiments)
		{
			Vector<DiffRegulatedSpliceSites> src = (cross_evidence?er.cross_diff_evidence:er.diff_evidence);
			v.addAll(ObjectGetter.map(ObjectGetter.filter(src,(s)->s.key1.equals(site.getKey()) || s.key2.equals(site.getKey())),(s)->Pair.create(er,s)));
		}
        if(v.size()==0) {
        	if (outdir!=null) return;
            JOptionPane.showMessageDialog(null, "no diff for "+site);
            return;
        }

		NumUtils.sort(v, (pair)->pair.getSecond().pval,false);

		HTMLFrame hf= new HTMLFrame();
		if(outdir!=null) hf.setTempDir(outdir);
		hf.printf("<h1>%s</h1>",site);
        for (Pair<ExperimentResults, DiffRegulatedSpliceSites> p: v){
        	showDiffData(pc,p.getFirst(),p.getSecond(),hf,false);
        }
		if(outdir!=null){
			hf.writeHTML(new File(outdir,"index.html"));
		}else
		hf.showHTML();
	}

	/**
	 * Plots the site and, when a forest is given, every intersecting site with a different
	 * interval, all in the target's strand colour. Returns the image when get_image is set,
	 * otherwise shows a window and returns null.
	 */
	public static BufferedImage showAnnotInfo(CountViewer cv,SpliceInfoExtractor.SpliceSiteInfo obj,
			KeyedIntervalForest<SpliceInfoExtractor.SpliceSiteInfo,Pair<String,Boolean>> sites,boolean get_image){
		GenomicRegionVector obj_grv =toGRV(obj);
		CountViewer.RegionInfoPlot rip=cv.setRegion(obj.chr, Math.max(0,obj.splice.getFirst()-500), obj.splice.getSecond()+500);
		rip.addOtherSet("TARGET: "+obj.stype+":"+obj.vtype,ObjectGetter.toVector(obj_grv),obj.strand?Color.BLUE:Color.RED,true);
		if(sites!=null){
			for(SpliceInfoExtractor.SpliceSiteInfo ssi:sites.getIntersecting(obj)){
				if(ssi.splice.equals(obj.splice)) continue;
				rip.addOtherSet(ssi.stype+":"+ssi.vtype,ObjectGetter.toVector(toGRV(ssi)),obj.strand?Color.BLUE:Color.RED,true);
			}
		}
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp =cv.plot();
		if(get_image){
			return zmmp.getCombinedImage();
		}else{
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.setVisible(true);
		return null;
		}
	}

	/**
	 * For every experiment with counts for the site, writes one table row of four plots, one per
	 * CountPlotType, into an HTML page that is written to outdir/index.html or shown.
	 */
	public static void showRawData(SpliceInfoExtractor.SpliceSiteInfo site,PlotCreator pc,Vector<ExperimentResults> v,File outdir){
		HTMLFrame hf= new HTMLFrame();
		if(outdir!=null) hf.setTempDir(outdir);
		PrintWriter pw = hf.getWriter();
		for (ExperimentResults e:v) {
			SVCounts svc=e.results.get(site.getKey());
			if(svc==null) continue;
			pw.printf("<h2>%s</h2>\n",e);
			pw.printf("<table border='0'><tr> ");
			pc.setHeight(300);
			pc.setWidth(e.conditions.size()*80);
			pc.reset();
			for (CountPlotType ct:CountPlotType.values()){
				double xtic=0;
				Vector<Pair<Double, String>> xtics = new Vector<Pair<Double,String>>();
				HashMap<SpliceVariantDownSampler.EvidenceType, Vector<UPair<Double>>> points = new HashMap<>();
				// Evidence types within a condition are offset by 0.2: the first condition gives
				// SUPPORT 1.2, CONTRA 1.4, RETAIN 1.6 and the second 2.8, 3.0, 3.2, and each
				// condition's tick is placed at its CONTRA position.
				for (String c:e.conditions){
					HashMap<SpliceVariantDownSampler.EvidenceType, SupportCounts> m = svc.cond2info.get(c);
					xtic+=1.0;
					for(SpliceVariantDownSampler.EvidenceType et:evtypev) {
						xtic+=0.2;
						SupportCounts sc=m.get(et);
						Vector<Double> values=ct.getData(sc);
						if(et==SpliceVariantDownSampler.EvidenceType.CONTRA) {
							xtics.add(Pair.create(xtic, c));
						}
						final double X=xtic;
						// Points are grouped by evidence type, so each type forms one series
						// across all conditions.
						ObjectGetter.apply(values,value->MapBuilder.updateV(points, et, UPair.createU(X, value)));
					}
				}
				ObjectGetter.apply(points.entrySet(),entry->pc.points(entry.getKey()+"",entry.getValue()));
				pc.setLabels("", ct.name,"topright");
				pc.setXTics(xtics);
				String pid=hf.createTmpPlot(pc);
				pw.printf("<td><img src='%s'></td>\n", pid);
			}
			pw.printf("</tr></table>\n");
		}
		if(outdir!=null){
			File html = new File(outdir,"index.html");
			hf.writeHTML(html);
		}else
		hf.showHTML();

	}

	/**
	 * Writes the summary files into outdir: overview.tsv, isars.html, score_overview.png, eight
	 * support barplots, diffreg.html, diff_evidence.html and cross_site.html. With write_detail it
	 * also writes index.html and the fp_dir, regulations, evdiff and crosssite pages. The table
	 * must already hold the "best.*" columns it sorts by.
	 */
	public static void writeSummaryReport(PlotCreator pc,GTFAnnotation annot, File outdir,
			DataTable dt
			,Vector<ExperimentResults> ev
			,HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo> sites
			,boolean write_detail){
		// main_pw exists only with write_detail, and every use below sits inside a write_detail
		// branch.
		PrintWriter main_pw =!write_detail?null:FileUtils.getWriter(outdir, "index.html");
		dt.sortByHeader("best.evidence", true);
		Vector<Pair<SpliceInfoExtractor.SpliceSiteInfo, Double>> site2fp_support = new Vector<>();
		Vector<Pair<SpliceInfoExtractor.SpliceSiteInfo, Double>> site2support = new Vector<>();
		dt.writeCSV(new File(outdir,"overview.tsv"));
		Vector<Tuple3<SpliceInfoExtractor.SpliceSiteInfo, String,Double>> isar_supports = new Vector<>();
		for(int i=0;i<dt.getSize();i++) {
			ObjectGetter og = dt.getDataAt(i);
			SpliceInfoExtractor.SpliceSiteInfo ssi = (SpliceInfoExtractor.SpliceSiteInfo) og.getInData();
			String isar = og.getString("isar");

			// Novel sites are judged by SUPPORT evidence, annotated ones by CONTRA and RETAIN, as
			// in ErEvidence.
			Vector<SpliceVariantDownSampler.EvidenceType> rel_evidences = ssi.vtype!= SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED?
					ObjectGetter.toVector(SpliceVariantDownSampler.EvidenceType.SUPPORT):
					ObjectGetter.toVector(SpliceVariantDownSampler.EvidenceType.CONTRA,SpliceVariantDownSampler.EvidenceType.RETAIN);
					double fp_support=0;
					double total_support = 0;
					for (ExperimentResults e:ev) {
						SVCounts svc =e.results.get(ssi.getKey());
						if(svc==null) continue;
						for (HashMap<SpliceVariantDownSampler.EvidenceType, SupportCounts> m : svc.cond2info.values()) {
							for (SpliceVariantDownSampler.EvidenceType et:rel_evidences) {
								SupportCounts sc = m.get(et);
								if(sc==null) continue;
								// Summed over every experiment, condition and replicate;
								// fp_support uses only the FP replicates, e.g. FP ds values 4 and
								// 2 add 2 + 1 = 3.
								total_support += NumUtils.sum(ObjectGetter.map(sc.ds,(value)->(value<0.01?0.0:NumUtils.logN(value, 2.0))),0.0);
								if(sc.fp_ds.size()==0) continue;
								fp_support += NumUtils.sum(ObjectGetter.map(sc.fp_ds,(value)->(value<0.01?0.0:NumUtils.logN(value, 2.0))),0.0);
							}
						}
					}
					site2support.add(Pair.create(ssi, total_support));
					if (isar!=null && isar.length()>0){
						isar_supports.add(Tuple3.create(ssi, isar, total_support));
					}
					// Sites below 1 are left out of the FP list, e.g. a single FP replicate with
					// ds 1.9 gives about 0.93.
					if(fp_support<1) continue;
					site2fp_support.add(Pair.create(ssi, fp_support));
		}

		// Writes one annotation image per novel site carrying an isar entry, ordered by total
		// support, numbered isar_0.png, isar_1.png and so on.
		if(isar_supports.size()>0) {
			CountViewer annot_cv = new CountViewer(ev.get(0).annot);
			annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.DEFAULT);
			annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.EXON);
			annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.INTRON);
			int isar_idx=0;
			PrintWriter pw = FileUtils.getWriter(new File(outdir,"isars.html"));
			for (Tuple3<SpliceInfoExtractor.SpliceSiteInfo, String, Double> t: NumUtils.sort(isar_supports, (t3)->t3.get2(), true)){
				if(t.get0().vtype == SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED) continue;
				pw.printf("<h3>%s %s,%s score: %2.3f</h3>\n",t.get0().getKey(),t.get0().stype,t.get0().vtype,t.get2());
				BufferedImage bim = showAnnotInfo(annot_cv, t.get0(), null, true);
				File im=new File(outdir,"isar_"+isar_idx+".png");
				isar_idx++;
				ImageUtils.saveImage(bim, im);
				pw.printf("<img src='%s'/>\n",im.getName());
			}
			pw.close();
		}
		// Four cumulative histograms drawn into one image, with the x range limited to 0..50.
		pc.cumhist("total ev ", site2support, (pair)->pair.getSecond(),1000,true);
		pc.cumhist("FP support ", site2fp_support, (pair)->pair.getSecond(),1000,true);
		pc.cumhist("total novel ", ObjectGetter.filter(site2support, (pair)->pair.getFirst().vtype != SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED), (pair)->pair.getSecond(),1000,true);
		pc.cumhist("FP novel ", ObjectGetter.filter(site2fp_support, (pair)->pair.getFirst().vtype != SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED), (pair)->pair.getSecond(),1000,true);
		pc.setLabels("sum log2(fragments)", "num sites", "topright");
		pc.setLimits(0.0, 50.0, null, null);

		File ov_img = new File(outdir,"score_overview.png");
		pc.writeImage(ov_img);
		if(write_detail){
			main_pw.printf("<h2>overview</h2><img src='%s'><br>",ov_img.getName());
		}
		// Counts how many FP sites have been written per split type and variant type pair, to cap
		// the detail pages.
		HashMap<Pair<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE>, Integer> fp2shown = new HashMap<>();
		NumUtils.sort(site2fp_support, (pair)->pair.getSecond(), true);
		if(write_detail){
			main_pw.printf("<h2>FP evidences</h2><ul>\n");
		File fp_dir = new File(outdir,"fp_dir");
		fp_dir.mkdirs();
		int fp_idx=0;
		int fp2write = 20;
		for (Pair<SpliceInfoExtractor.SpliceSiteInfo, Double> p:site2fp_support) {
			SpliceInfoExtractor.SpliceSiteInfo ssi = p.getFirst();
			// Genic, overlapping and proximal sites are skipped when their closest gene's biotype
			// does not contain "protein"; the cases fall through into default, so kept sites carry
			// on.
			if(ssi.closest_gene_id!=null){
				switch(ssi.stype){
				case GENIC:
				case GENE_OVERLAPPING:
				case GENE_PROXIMAL:
					Gene g=annot.getGene(ssi.closest_gene_id);
					System.out.printf("FP skip site %s biotype: %s\n",ssi,g.biotype);
					if(g.biotype.toLowerCase().indexOf("protein")<0) continue;
				default:;
				}
			}
			Pair<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE> k =
					Pair.create(p.getFirst().stype,p.getFirst().vtype);
			// Once the count for a type pair exceeds fp2write, further sites of that pair get no
			// detail page.
			if(fp2shown.get(k)!=null && fp2shown.get(k)>fp2write) continue;
			MapBuilder.update(fp2shown,k );
			Vector<SpliceVariantDownSampler.EvidenceType> rel_evidences = ssi.vtype!= SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED?
					ObjectGetter.toVector(SpliceVariantDownSampler.EvidenceType.SUPPORT):
					ObjectGetter.toVector(SpliceVariantDownSampler.EvidenceType.CONTRA,SpliceVariantDownSampler.EvidenceType.RETAIN);
					// Each shown site gets fp_dir/<n>/index.html with one image per experiment
					// that has FP samples in a condition carrying relevant FP evidence.
					File subfp = new File(fp_dir,fp_idx+"");
					subfp.mkdirs();
					fp_idx++;
					main_pw.printf("<li>%s score: %2.2f <a href='fp_dir/%s/index.html'>detail</a></li>\n",k,p.getSecond(),subfp.getName());
					PrintWriter pw = FileUtils.getWriter(new File(subfp,"index.html"));
					int eidx=0;
					for (ExperimentResults e:ev) {
						SVCounts svc =e.results.get(ssi.getKey());
						if(svc==null) continue;
						HashMap<String, Vector<Sample>> rel_samples = new HashMap<String, Vector<Sample>>();
						for (Map.Entry<String,HashMap<SpliceVariantDownSampler.EvidenceType, SupportCounts>> m:svc.cond2info.entrySet()) {
							boolean relevant=false;
							for (SpliceVariantDownSampler.EvidenceType et:rel_evidences) {
								SupportCounts sc = m.getValue().get(et);
								if(sc==null||sc.fp_ds.size()==0) continue;
								relevant=true;
								break;
							}
							if(!relevant) continue;
							// Only samples whose name contains "FP" are drawn.
							Vector<Sample> rvs =ObjectGetter.filter(e.cond2samples.get(m.getKey()), (s)->s.getName().contains("FP"));
							if(rvs.size()==0) continue;
							rel_samples.put(m.getKey(),rvs);

						}
						if(rel_samples.size()==0)continue;
						boolean bam_missing = 0<ObjectGetter.filteredSize(e.samples,(s)->!s.gotData());
						System.out.printf("%s got FP: %s\n",ssi,rel_samples);
						// Experiments with any sample lacking data get no image for this site.
						if(bam_missing){
							continue;
						}
						BufferedImage bim = getEvidenceImage(ssi, e, rel_samples);
						ImageUtils.saveImage(bim, new File(subfp,eidx+".png"));
						pw.printf("<h2>%s</h2><img src='%d.png'/>\n",e.srcname,eidx);
						eidx++;
					}
					pw.close();
		}
		}
		// Eight barplots: "all" and "FP" sites at minimum support 0, 2, 5 and 10, named e.g.
		// "all_support_5.png", each counting sites per split type and variant type.
		for(int i=0;i<2;i++) {
			String n = (i==0?"all":"FP");
			Vector<Pair<SpliceInfoExtractor.SpliceSiteInfo, Double>> src = (i==0?site2support:site2fp_support);
			for (double minlevel: ObjectGetter.toVector(0.0,2.0,5.0,10.0)) {
				HashMap<Pair<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE>, HashSet<SpliceInfoExtractor.SpliceSiteInfo>> hits = 	ObjectGetter.buildMultiMap(ObjectGetter.filter(src, (pair)->pair.getSecond()>=minlevel),
						(pair)->Pair.create(pair.getFirst().stype,pair.getFirst().vtype), (pair)->pair.getFirst());
				Vector<Pair<Pair<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE>, Integer>> results = NumUtils.sort(
						ObjectGetter.map(hits.entrySet(),(entry)->Pair.create(entry.getKey(),entry.getValue().size())), (pair)->pair.getSecond(), true);
				pc.simple_barplot("", results,
						(pair)->pair.getFirst()+"",
						(pair)->pair.getSecond());
				pc.setLabels("", "num. sites", null);
				pc.setTitle(String.format("%s sites min support >= %2.2f",n,minlevel));
				File img = new File(outdir,String.format("%s_support_%.0f.png",n,minlevel));
				pc.writeImage(img);
			}
		}

		// Groups FP sites by variant type only for the console message below.
		HashMap<SpliceInfoExtractor.VARIANT_TYPE, HashSet<SpliceInfoExtractor.SpliceSiteInfo>> m =ObjectGetter.buildMultiMap(ObjectGetter.filter(site2fp_support, (pair)->pair.getSecond()>=0),
				(pair)->pair.getFirst().vtype,(pair)->pair.getFirst());
		System.out.printf("got %d sites with fp support: %s\n",site2fp_support.size(),ObjectGetter.map(m.entrySet(),(entry)->String.format("%s:%d",entry.getKey(),entry.getValue().size())));
		// The loop below stops at the first row whose best.adj.regul exceeds 0.01, so it relies on
		// this sort putting small values first.
		dt.sortByHeader("best.adj.regul", true);
		HashMap<Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE,SpliceVariantDownSampler.EvidenceType>, Vector<Pair<ExperimentResults, RegulatedSpliceSite>>> type2_diffreg = new HashMap<>();
		double pval_t=0.01;
		String h="best.adj.regul";
		for(int i=0;i<dt.getSize();i++){
			ObjectGetter og = dt.getDataAt(i);
			if(og.getDouble(h)>pval_t) break;
			SpliceInfoExtractor.SpliceSiteInfo ssi = (SpliceInfoExtractor.SpliceSiteInfo) og.getInData();
			for (ExperimentResults e:ev){
				SVCounts svc=e.results.get(ssi.getKey());
				if(svc==null || svc.regulated.size()==0) continue;
				// Per site, rows are taken in ascending adjusted p order until one reaches 0.01;
				// annotated sites with SUPPORT evidence are not counted.
				for (RegulatedSpliceSite rss : NumUtils.sort(svc.regulated, (r)->r.adj_pval,false)){
					if (ssi.vtype == SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED && rss.evtype==SpliceVariantDownSampler.EvidenceType.SUPPORT) continue;
					if (rss.adj_pval >=pval_t) break;
					MapBuilder.updateV(type2_diffreg, Tuple3.create(ssi.stype,ssi.vtype,rss.evtype), Pair.create(e,rss));
				}
			}
		}
		System.out.println(ObjectGetter.map(type2_diffreg.entrySet(),(entry)->String.format("%s: %d",entry.getKey(),entry.getValue().size())));
		// One table row per split type, variant type and evidence type triple, with the number of
		// hits and of distinct sites, largest groups first.
		PrintWriter pwd = FileUtils.getWriter(new File(outdir,"diffreg.html"));
		pwd.printf("<table border=1><tr><th>type1</th><th>type2</th><th>type3</th><th>hits</th><th>involved sites</th></tr>");
		for (Map.Entry<Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType>, Vector<Pair<ExperimentResults, RegulatedSpliceSite>>> e:NumUtils.sort(ObjectGetter.toVector(type2_diffreg.entrySet()), (entry)->entry.getValue().size(), true)) {
			Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType> t = e.getKey();
			String n = t+"";
			Vector<Pair<ExperimentResults, RegulatedSpliceSite>> hits = e.getValue();
			int nsites=ObjectGetter.mapToSet(hits,(pair)->pair.getSecond().key).size();
			pwd.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%d</td><td>%d</td></tr>\n",t.get0(),t.get1(),t.get2(),hits.size(),nsites);
		}
		pwd.printf("\n</table>\n\n");
		pwd.close();
		if(write_detail){
		main_pw.printf("<h1> regulations </h1><ul>\n");
		File rdir = new File(outdir,"regulations");rdir.mkdirs();
		int ri=0;
		// Each triple gets regulations/ri<n>/index.html listing up to six rows in ascending p
		// order, each with its own detail page and temp directory.
		for(Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType> t: type2_diffreg.keySet()) {
			if (t.get1() == SpliceInfoExtractor.VARIANT_TYPE.ANNOTATED && t.get2() == SpliceVariantDownSampler.EvidenceType.SUPPORT) continue;
			Vector<Pair<ExperimentResults, RegulatedSpliceSite>> v = type2_diffreg.get(t);
			File odd = new File(rdir,"ri"+ri);
			odd.mkdirs();
			main_pw.printf("<li>%s:%s:%s : %d <a href='%s/%s/index.html'>list</a> </li>"
			,t.get0(),t.get1(),t.get2(),v.size(),rdir.getName(),odd.getName());
			ri++;
			File rhtml = new File(odd,"index.html");
			PrintWriter pw = FileUtils.getWriter(rhtml);
			pw.printf("<h2>%s:%s:%s</h2><ul>\n",t.get0(),t.get1(),t.get2());
			int rri=0;
			for(Pair<ExperimentResults, RegulatedSpliceSite> p:NumUtils.sort(v, (pair)->pair.getSecond().pval,false)){
				File html_od = new File(odd,""+rri);
				html_od.mkdirs();
				File site_html = new File(odd,String.format("%d.html",rri));
				ExperimentResults exp=p.getFirst();
				RegulatedSpliceSite rss=p.getSecond();
				SpliceInfoExtractor.SpliceSiteInfo si=sites.get(rss.key);
				String info =String.format("%s:%s:%s in %s %s vs %s p: %g adj: %g",
						si.stype,si.vtype,rss.evtype,
						exp.srcname,rss.cond1,rss.cond2,rss.pval,rss.adj_pval);
				pw.printf("<li>%s <a href='%s'>details</a></li>\n",info,site_html.getName());
				rri++;
				html_od.mkdirs();
				HTMLFrame hf= new HTMLFrame();
				hf.setRelativePath(html_od.getName());
				hf.setTempDir(html_od);
				showRegulationData(pc, p.getFirst(), p.getSecond(), hf, true);
				hf.writeHTML(site_html);
				// rri is already incremented, so the loop stops after the sixth detail page.
				if (rri>5) break;
			}
			pw.close();
		}
		main_pw.printf("\n</ul>\n");
		}
		// Pass 0 groups same-site differential rows by best.adj.dereg, pass 1 cross-site rows by
		// best.adj.diffr, using the same 0.01 cutoff and early stop.
		for (int TYPE = 0;TYPE<2;TYPE++) {


			String hn =TYPE==0?"best.adj.dereg":"best.adj.diffr";
					dt.sortByHeader(hn, true);
					HashMap<String, Vector<Pair<ExperimentResults, DiffRegulatedSpliceSites>>> t2dr = new HashMap<>();
					for(int i=0;i<dt.getSize();i++){
						ObjectGetter og = dt.getDataAt(i);
						if(og.getDouble(hn)>pval_t) break;
						SpliceInfoExtractor.SpliceSiteInfo ssi = (SpliceInfoExtractor.SpliceSiteInfo) og.getInData();
						for (ExperimentResults e:ev){
							SVCounts svc=e.results.get(ssi.getKey());
							if(svc==null) continue;
							Vector<DiffRegulatedSpliceSites> src = (TYPE==0?svc.diff_regulated:svc.pair2diff_regulated);
							if(svc==null || src.size()==0) continue;
							for (DiffRegulatedSpliceSites rss : NumUtils.sort(src, (r)->r.adj_pval,false)){
								 if (rss.adj_pval >=pval_t) break;
								 SpliceInfoExtractor.SpliceSiteInfo si1=sites.get(rss.key1);
								 SpliceInfoExtractor.SpliceSiteInfo si2=sites.get(rss.key2);
								 // Rows involving a site missing from the site map are left out.
								 if(si1==null || si2==null) continue;
								 SpliceInfoExtractor.SpliceSiteInfo sorted1=null;
								 SpliceInfoExtractor.SpliceSiteInfo sorted2=null;
								 SpliceVariantDownSampler.EvidenceType et1=null,et2=null;
								 // Index differences of split type, variant type and evidence
								 // type, compared in this order for the swap below; only the
								 // labels t1 and t2 are swapped, the row itself is unchanged, so
								 // "A vs B" and "B vs A" end up in one group.
								 final Vector<Integer> diffs = ObjectGetter.toVector(si1.stype.idx-si2.stype.idx,
										 si1.vtype.idx-si2.vtype.idx,
										 rss.evtype1.idx-rss.evtype2.idx);
								 Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType> t1 = Tuple3.create(si1.stype, si1.vtype,rss.evtype1);
								 Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType> t2 = Tuple3.create(si2.stype, si2.vtype,rss.evtype2);
								 // swap the pair when the first nonzero type difference is negative, i.e. the second one ranks lower
								 for(int d:diffs) if(d>0) break; else if(d<0) {
									 Tuple3<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE, SpliceVariantDownSampler.EvidenceType> tmp=t1; t1=t2; t2=tmp;
									 break;
								 }
									String info = String.format("%s:%s:%s vs %s:%s:%s", t1.get0(),t1.get1(),t1.get2(),t2.get0(),t2.get1(),t2.get2());
									MapBuilder.updateV(t2dr, info,Pair.create(e, rss));
							}
						}
					}
					System.out.println(hn+" : "+ObjectGetter.map(t2dr.entrySet(),(entry)->String.format("%s: %d",entry.getKey(),entry.getValue().size())));
					PrintWriter pwe = FileUtils.getWriter(new File(outdir,TYPE==0?"diff_evidence.html":"cross_site.html"));
					pwe.printf("<table border=1><tr><th>type</th><th>hits</th><th>involved sites</th></tr>");
					for (Map.Entry<String, Vector<Pair<ExperimentResults, DiffRegulatedSpliceSites>>> e:NumUtils.sort(ObjectGetter.toVector(t2dr.entrySet()), (entry)->entry.getValue().size(), true)) {
						String n = e.getKey();
						// Groups whose label contains "DISTANT" are left out of this table only;
						// the detail pages below still list them.
						if(n.indexOf("DISTANT")>=0) continue;
						Vector<Pair<ExperimentResults, DiffRegulatedSpliceSites>> v = e.getValue();
						// A site is counted once even when it appears as key1 in one row and key2
						// in another.
						HashSet<SpliceInfoExtractor.SKey> skeys=ObjectGetter.mapToSet(v,(pair)->pair.getSecond().key1);
						skeys.addAll(ObjectGetter.mapToSet(v,(pair)->pair.getSecond().key2));
						int nsites=skeys.size();
						pwe.printf("<tr><td>%s</td><td>%d</td><td>%d</td></tr>\n",n,v.size(),nsites);
					}

					pwe.printf("</table>");
					pwe.close();
					pc.setHeight(500);
					pc.reset();
					if(write_detail){
					main_pw.printf("<h2>%s evidences</h2>\n<ul>", TYPE==0?"evdiff":"crosssite");
					File od= new File(outdir,TYPE==0?"evdiff":"crosssite");
					od.mkdirs();
					int odd_idx=0;
					for (String p:t2dr.keySet()){

						// Each group gets <evdiff|crosssite>/<n>/index.html listing its rows, in
						// the order they were collected, with up to six detail pages.
						File odd = new File(od,""+odd_idx);odd_idx++;odd.mkdirs();
						File thtml=new File(odd,"index.html");
						PrintWriter pw = FileUtils.getWriter(thtml);
						Vector<Pair<ExperimentResults, DiffRegulatedSpliceSites>> hits =t2dr.get(p);
						main_pw.printf("<li>%s : %d hits: <a href='%s/%s/%s'>list</a></li>\n",p,hits.size(),od.getName(),odd.getName(),thtml.getName());
						int di=0;
						pw.printf("<h2> %s (%d hits)</h2>\n",p,hits.size());
						for(Pair<ExperimentResults, DiffRegulatedSpliceSites> pp:hits){
							ExperimentResults exp=pp.getFirst();
							DiffRegulatedSpliceSites rss=pp.getSecond();
							String info =String.format("%s %s:%s:%s vs %s:%s:%s pval: %g adj: %g</h2> ",exp.srcname,
									rss.cond1,rss.key1,rss.evtype1,
									rss.cond2,rss.key2,rss.evtype2,
									rss.pval,rss.adj_pval);
							File html_od = new File(odd,""+di);

							File site_html = new File(odd,String.format("%d.html",di));
							pw.printf("<li>%s <a href='%s'>details</a></li>\n",info,site_html.getName());
							di++;
							html_od.mkdirs();
							HTMLFrame hf= new HTMLFrame();
							hf.setTempDir(html_od);hf.setRelativePath(html_od.getName());
							SpliceInfoExtractor.SpliceSiteInfo info1=sites.get(rss.key1);
							SpliceInfoExtractor.SpliceSiteInfo info2=sites.get(rss.key2);
							// The page heading uses split type, variant type and evidence type of
							// both sides, in the row's own order.
							hf.printf("<h1>%s:%s:%s vs %s:%s:%s</h1>\n",info1.stype,info1.vtype,rss.evtype1,info2.stype,info2.vtype,rss.evtype2);
							SpliceInfoExtractor.SpliceSiteInfo si1=sites.get(pp.getSecond().key1);
							SpliceInfoExtractor.SpliceSiteInfo si2=sites.get(pp.getSecond().key2);
							showDiffData(pc,pp.getFirst(),pp.getSecond(),hf,true);
							hf.writeHTML(site_html);
							pw.flush();
							if(di>5) break;
						}
						pw.close();
					}
					main_pw.printf("</ul>\n");main_pw.flush();
					}
		}
		if(main_pw!=null)
			main_pw.close();
	}
	/**
	 * Options: a file listing experiment configs, an organism, an optional summary directory with
	 * a detail switch, an optional isar intron file and an optional table to join onto the sites.
	 */
	public static void main(String[] args){
		SimpleOptionParser cmd=new SimpleOptionParser(
				"experiments",
				"org",
				"summarydir","detail","isarintrons","extend");
		cmd.setFile("experiments","isarintrons","extend");
		cmd.setDir("summarydir");
		cmd.setOptional("summarydir","isarintrons","extend");
		cmd.setSwitches("detail");
		if(!OptionParser.parseParams(args, true, false, true,cmd))
			return;
		Organism org=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation gtf=org.getAnnot();
		gtf.setCaching(false);
		IsoformRegionGetter annot = new GTFIsoformRegionGetter(gtf);
		HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo> sites =
				new HashMap<SpliceInfoExtractor.SKey,SpliceInfoExtractor.SpliceSiteInfo>();
		HashMap<String,ExperimentResults> experiments =
				new HashMap<String,ExperimentResults>();
		Vector<File> expfiles=FileUtils.readPaths(cmd.getFile("experiments"));
		// Sites from all configs are collected before any experiment is loaded, so the shared map
		// is complete when results are read.
		ObjectGetter.apply(expfiles,(f)->ExperimentResults.addSpliceInfos(f,sites,annot,org.getGenome()));
		Logger log = LogConfig.getLogger();
		log.info("got %d sites",sites.size());
		String expname = null;
		Vector<ExperimentResults> ev = new Vector<>();
		for (File f :expfiles) {
			ExperimentResults er = new ExperimentResults(f,annot,sites);
			ev.add(er);
			experiments.put(er.srcname, er);
		}

		// Only these split types enter the table, the report and the GUI.
		Vector<SpliceInfoExtractor.SpliceSiteInfo> vdata = ObjectGetter.filter(sites.values(),(ssi)->{
			switch(ssi.stype){
			case GENIC:
			case GENE_OVERLAPPING:
			case GENE_PROXIMAL:
			case INTERGENIC:
			case PROXIMAL_GENE_FUSION:
				return true;
			default:
				return false;
			}
		});
		DataTable dt = SpliceInfoExtractor.SpliceSiteInfo.toTable(vdata);
		// Adds an "isar" column holding the evidences string of a matching intron from the given
		// file.
		if (cmd.isOptionSet("isarintrons")) {
			HashMap<SpliceInfoExtractor.SKey, SpliceInfoExtractor.SpliceSiteInfo> lookup =  ObjectGetter.buildReverseMap(vdata, (c)->c.getKey());
			FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("chr").add("strand").add("start").add("end").add("evidences");
			Iterator<String> it = FileUtils.getLineIterator(cmd.getFile("isarintrons"));
			hr.init(it.next());
			HashMap<SpliceInfoExtractor.SKey, String> isarinfo = new HashMap<SpliceInfoExtractor.SKey, String>();
			while (it.hasNext()) {
				hr.setRecord(it.next());
				String chr = hr.getString("chr");
				Boolean strand=GenomicUtils.getStrand(hr.getString("strand"));
				int start = hr.getInt("start");
				int end=hr.getInt("end");
				// A record matches sites whose start lies in start-5 .. start+4 and whose end lies
				// in end-5 .. end+4, i.e. 100 candidate keys; a later record overwrites an earlier
				// match for the same site.
				for(int i=start-5;i<start+5;i++){
					for(int j=end-5;j<end+5;j++){
						SpliceInfoExtractor.SpliceSiteInfo ssi =
								lookup.get(new SpliceInfoExtractor.SKey(chr,strand,UPair.createU(i,j)));
						if(ssi!=null){
							isarinfo.put(ssi.getKey(), hr.getString("evidences"));
						}
					}
				}
			}
			// Sites without a match get a null isar value.
			Vector<String> isar_annots = ObjectGetter.map(vdata, (ssi)->isarinfo.get(ssi.getKey()));
			dt.extendTable(isar_annots, DataTable.buildHeader("isar",(s)->s));
		}
		// Joins extra columns onto the table by chromosome, strand, start and end; a file missing
		// any of these columns prints an error and ends main before any report or window.
		File extend=cmd.getOptionalFile("extend");
		if (extend!=null){
			DataTable edt=DataTable.readFile(extend, "\t");
			HashSet<String> needed_keys = ObjectGetter.toSet("chr","strand","start","end");
			HashMap<Tuple4<String,Boolean,Integer,Integer>,ObjectGetter> key2infos = new HashMap<Tuple4<String,Boolean,Integer,Integer>,ObjectGetter>();
			HashSet<String> hnames=ObjectGetter.toSet(edt.header.getHeaderNames());
			if(SetInfo.intersect(needed_keys, hnames).size()!=needed_keys.size()){
				System.err.printf("cannot extend with table: %s some of the needed keys (%s) are missing\n",
				extend.getAbsolutePath(),needed_keys);
				return;
			}
			Set<String> extend_headers=SetInfo.minus(hnames,needed_keys);
			System.out.printf("will extend by headers: %s\n",extend_headers);
			for(int i=0;i<edt.getSize();i++){
				ObjectGetter og=edt.getDataAt(i);
				// A later row with the same coordinates replaces the earlier one.
				key2infos.put(Tuple4.create(og.getString("chr"),GenomicUtils.getStrand(og.getString("strand")), og.getInt("start"), og.getInt("end")), og);
			}
			Vector<ObjectGetter> edata = new Vector<ObjectGetter>();
			for(int i=0;i<dt.getSize();i++){
				ObjectGetter og=dt.getDataAt(i);
				edata.add(key2infos.get(Tuple4.create(og.getString("chr"),GenomicUtils.getStrand(og.getString("strand")), og.getInt("start"), og.getInt("end"))));
			}
			DataTable.HeaderGetterManager<ObjectGetter> hgm = new DataTable.HeaderGetterManager<>();
			for(String header:extend_headers){
				// Sites without a matching row get null in every added column.
				hgm.add(header,(row)-> row==null?null:row.get(header));
			}
			dt.extendTable(edata, hgm);
		}

		// best starts at defaults and is merged with each experiment's ErEvidence; per-experiment
		// columns use the experiment's srcname as prefix.
		Vector<ErEvidence> best = ObjectGetter.map(vdata,(ssi)->new ErEvidence(ssi));
		Vector<Pair<SpliceInfoExtractor.SpliceSiteInfo, ErEvidence>> best_infos = ObjectGetter.mapIndex(vdata.size(),(i)->Pair.create(vdata.get(i), best.get(i)));
		for (ExperimentResults er:ev){
			Vector<ErEvidence>evs=ObjectGetter.map(vdata,(ssi)->new ErEvidence(ssi,er.results.get(ssi.getKey())));
			ObjectGetter.apply(IteratorUtils.range(best),(i)->best.get(i).update(evs.get(i)));
			extend(dt, evs, er.srcname);
		}
		// The "best.*" columns are added only when more than one experiment is loaded or a
		// summary directory is given.
		// writeSummaryReport and the summary branch below sort by "best.evidence",
		// "best.adj.regul", "best.adj.dereg" and "best.adj.diffr".
		if(ev.size()>1 || cmd.getOptionalFile("summarydir")!=null)
			extend(dt, best, "best");
		// Interval lookup by chromosome and strand over splice intervals; only sites whose best
		// total evidence is at least 10 are added, so showAnnotInfo draws only those neighbours.
		KeyedIntervalForest<SpliceInfoExtractor.SpliceSiteInfo, Pair<String,Boolean>> site_forest = new KeyedIntervalForest<SpliceInfoExtractor.SpliceSiteInfo, Pair<String, Boolean>>(
				(ssi)->Pair.create(ssi.chr, ssi.strand),
				(ssi)->ssi.splice.getFirst(),
				(ssi)->ssi.splice.getSecond());
		ObjectGetter.apply(ObjectGetter.filter(best_infos,(bi)->bi.getSecond().total_evidence>=10),
					(s)->site_forest.add(s.getFirst()));
		CountViewer annot_cv = new CountViewer(annot);
		annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.DEFAULT);
		annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.EXON);
		annot_cv.setZoom(1.0, CountViewer.ZOOM_TYPE.INTRON);
		PlotCreator pc = new PlotCreator();
		File summary_dir=cmd.getOptionalFile("summarydir");
		// Summary mode: one annotation image per split type and variant type pair, taken from the
		// first site in best.evidence order, then the report, then the process exits.
		if (summary_dir!=null){
			dt.sortByHeader("best.evidence",true);
			File aninfo = new File(summary_dir,"aninfos");
			aninfo.mkdirs();
			HashSet<Pair<SpliceInfoExtractor.SPLIT_TYPE, SpliceInfoExtractor.VARIANT_TYPE>> ans=new HashSet<Pair<SpliceInfoExtractor.SPLIT_TYPE,SpliceInfoExtractor.VARIANT_TYPE>>();
			for (int i=0;i<dt.getSize();i++){
				ObjectGetter og = dt.getDataAt(i);
				SpliceInfoExtractor.SpliceSiteInfo ssi=(SpliceInfoExtractor.SpliceSiteInfo) og.getInData();
				if(!ans.contains(Pair.create(ssi.stype, ssi.vtype))){
					BufferedImage bim = showAnnotInfo(annot_cv, (SpliceInfoExtractor.SpliceSiteInfo)og.getInData(), site_forest, true);
					ImageUtils.saveImage(bim, new File(aninfo,String.format("%s_%s.png",ssi.stype, ssi.vtype)));
					ans.add(Pair.create(ssi.stype, ssi.vtype));
				}
			}
			writeSummaryReport(pc,gtf,summary_dir,dt,ev,sites, cmd.isSet("detail"));
			pc.destroy();
			System.exit(0);
			return;
		}
		// Interactive mode: a paged table whose menus act on the selected row's site, with one
		// read-data and one cross-site entry per experiment.
		PagedDataTable.MJFrame frame = PagedDataTable.getDetailViewFrame(dt, null, null);
		frame.addMenu("show annot",og->showAnnotInfo(annot_cv,(SpliceInfoExtractor.SpliceSiteInfo)og.getInData(),site_forest,false));
		frame.addMenu("show raw data",og->{showRawData((SpliceInfoExtractor.SpliceSiteInfo) og.getInData(),pc,ev,null);});
		JMenu read_data =frame.addJMenu("read data");
		JMenu cross_data =frame.addJMenu("cross reg. data");
		ObjectGetter.apply(experiments.values(),(e)->{
			frame.addMenu(read_data,"read data for "+e.srcname,og->showReadData((SpliceInfoExtractor.SpliceSiteInfo)og.getInData(),gtf,e,false));
			frame.addMenu(cross_data,"cross reg. read data for "+e.srcname, og->showCrossReadData((SpliceInfoExtractor.SpliceSiteInfo)og.getInData(),gtf,e,false));
		});
	}
}
