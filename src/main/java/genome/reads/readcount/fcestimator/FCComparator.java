/*
 * Computes per-gene log2 fold changes between pairs of RNA-seq samples from read-count tables, and
 * browses them in Swing windows. Without -view or -localfoldchanges, main merges the count files
 * of each mapper and count type into an EBSetup, and runComparison fills g2fc through
 * estimateSampleFCS or estimateFCS with one FCEstimator per FC_TYPE. It then optionally shifts the
 * values by DESeq size factors, writes one row per gene and sample pair, and clears g2fc before
 * the next pair. With -view the written table is read back into GeneFCObjects keyed by sample pair
 * and gene, with optional norm factors and local fold changes, and shown as summary and detail
 * frames. With -localfoldchanges, reads per gene from BAM files become binary per-pair records.
 * The FC_TYPES list, extended by the static block, fixes the column order shared by writing and
 * reading.
 */
package genome.reads.readcount.fcestimator;

import static lmu.utils.ObjectGetter.toDoubleArray;

import genome.reads.CoverageModifier;
import genome.reads.CoverageModifier.Coverage;
import genome.reads.CoverageModifier.ReadCollection;
import genome.reads.readcount.EBSetup;
import genome.reads.readcount.EBSetup.COUNT_NORMALIZER;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.NumUtils.BasicNumberInfo;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.PlotCreator.BoxPlotBuilder;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.swing.PagedDataTable.MJFrame;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.random.EmpiricalDistribution;
import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;

public class FCComparator {

	public static class StandardFCEstimator implements FCEstimator {
		public void estimateFC(double c1, double c2, GeneFCObject go) {
			// A pseudocount of one keeps zero counts finite: c1=7, c2=3 gives log2(8/4)=1, and
			// c1=c2=0 gives log2(1)=0.
			go.fold_changes.put("log2FC", log2((c1+1)/(c2+1)));
		}
	}
	public static class LFCDistributionEstimator implements FCEstimator {
		/**
		 * Each percentile becomes a key such as "LFCQ_0.05"; the static block appends the same
		 * formatted names to FC_TYPES, so toFCString finds every key this estimator writes.
		 */
		static double[] percentiles = new double[] {0.05,0.15,0.25,.5,0.75,0.85,0.95};
		public void estimateFC(double c1, double c2, GeneFCObject go) {
			// With a uniform prior the posterior share of sample 1 is Beta(c1+1, c2+1); each
			// percentile of that share is logged as an LFCQ value. The log is of the odds of the
			// share, as for the LFC values.
			BetaDistribution bd = new BetaDistribution(c1+1,c2+1);
			for (double perc:percentiles) {
				double tmp = bd.inverseCumulativeProbability(perc);	
				// Example for c1=c2=0: Beta(1,1) is uniform, so percentile 0.5 gives tmp=0.5 and
				// log2(1)=0, while 0.75 gives log2(0.75/0.25)≈1.585.
				go.fold_changes.put(String.format("LFCQ_%.2f",perc), log2(tmp/(1-tmp)));
			}
		} 
	}
	
	public static double getQuantileNormFactor(Vector<Double> quantiles) {
		return 100;
	}
	public static Vector<Double> getDistributionFromQuantiles(Vector<Double> inputs,Vector<Double> quantiles) {
		return getDistributionFromQuantiles(inputs, quantiles, false);
	}
	
	public static Vector<Double> getDistributionFromQuantiles(Vector<Double> inputs, Vector<Double> quantiles, boolean check_factor) {
		Vector<Double> res = new Vector<>();
		Double norm_factor = check_factor?getQuantileNormFactor(quantiles):100d;
		Vector<Integer> nums = ObjectGetter.map(quantiles,_d -> (int) (_d * norm_factor ));
		int so_far = 0;
		for (int i = 0; i<inputs.size();i++) {
			int nums_to_generate = nums.get(i);
			double value = inputs.get(i);
		}
		
		return res;
	}
	public static class LFCEstimator implements FCEstimator {
		public void estimateFC(double c1, double c2, GeneFCObject go) {
			// The share of sample 1 gets a Beta(c1+1, c2+1) posterior; the midpoint of its central
			// 95% interval is turned into log2 odds and stored as "LFC".
			BetaDistribution dist = new BetaDistribution(c1+1,c2+1);
			double lower = dist.inverseCumulativeProbability(0.025);
			double upper = dist.inverseCumulativeProbability(0.975);
			// For equal counts the Beta is symmetric, so lower+upper=1, prob=0.5 and LFC=0; larger
			// c1 pushes both ends up and gives a positive value.
			double prob = (upper+lower)/2;
			go.fold_changes.put("LFC",log2(prob/(1-prob)));	
			
			// Each entry of QUARTS adds a key "LFC_0.50", "LFC_0.75" or "LFC_0.90", matching the
			// names the static block adds to FC_TYPES.
			for (double q : QUARTS) {
				double t = dist.inverseCumulativeProbability(q);
				go.fold_changes.put(String.format("LFC_%.2f",q), log2(t/(1-t)));
			}
			
		}
	}
	/**
	 * Finds the narrowest range that holds ceil(p*n) consecutive values by sliding a window of
	 * that size over the list and keeping the smallest last-minus-first span. The list must be
	 * sorted ascending, as getDetailedView does before calling it. Example: [0,1,1.5,4] with p=0.5
	 * gives windows of 2 with spans 1, 0.5 and 2.5, so the result is (1,1.5). When no window fits
	 * (p=0, or p above 1), the result stays (-1,-1).
	 */
	public static UPair<Double> smallestIntervalContaining(Vector<Double> sv,double p) {
		int num_elements = (int) Math.ceil(p*sv.size());
		
		 int i = 0;
		 int j = num_elements-1;
		 double distance = Double.POSITIVE_INFINITY;
		 
		 double s = -1;
		 double e = -1;
		 // An empty list gives a window of no elements (j = -1), which has no interval either.
		 while(j >= 0 && j<sv.size()) {
			 double t1 = sv.get(j);
			 double t2 = sv.get(i);
			 if (t1-t2<distance) {
				 distance = t1-t2;
				 e = t1;
				 s = t2;
			 }
			 j++;i++;
		 }
		return UPair.createU(s,e);
	}
	/**
	 * Implementations write their results into go.fold_changes under their own keys; toFCString
	 * later looks those keys up by the names in FC_TYPES.
	 */
	public interface FCEstimator {
		void estimateFC(double c1, double c2, GeneFCObject go);
	}
	/**
	 * Picks the estimator in estimateSampleFCS; runComparison runs every value in turn, so one
	 * GeneFCObject collects the keys of all three.
	 */
	public enum FC_TYPE {LOCAL,LOCAL_Q,STANDARD}
	/**
	 * Holds the values for one gene and one pair of samples. fold_changes is filled by the
	 * estimators and shifted by normalize_fold_changes. new_counts and fold_changes_new are filled
	 * only in view mode, keyed by mapper and count type, and for fold changes also by norm type
	 * and FC type name.
	 */
	static public class GeneFCObject {
		
		String id;
		String s1;
		String s2;
		Double count1;
		Double count2;
		
		HashMap<Pair<MAPPER,HT_COUNTTYPE>,UPair<Double>> new_counts = new HashMap<Pair<MAPPER,HT_COUNTTYPE>,UPair<Double>>();
		
		HashMap<String,Double> fold_changes = new HashMap<>();
		
		HashMap<Tuple4<MAPPER,HT_COUNTTYPE,String,String>,Double> fold_changes_new = new HashMap<>();
		
		public GeneFCObject(String id, String s1,String s2) {
			this.id = id;
			this.s1 = s1;
			this.s2 = s2;
		}
		/**
		 * Each call overwrites the stored counts. In view mode, rows of several mappers and count
		 * types reach the same object, so it keeps the counts of the last row read; the counts for
		 * each combination are kept in new_counts.
		 */
		public void addCounts(double c1, double c2) {
			count1 = c1;
			count2 = c2;
		}
		public String toFCString() {
			return toFCString("\t");
		}
		/**
		 * Emits one field per FC_TYPES entry in that order, formatted with %g, and an empty field
		 * for a type no estimator produced. The columns therefore line up with the names getHeader
		 * puts after its seven fixed columns.
		 */
		public String toFCString(String separator) {
			Vector<String> tmp = ObjectGetter.map(FC_TYPES,_fc -> {
				if (!fold_changes.containsKey(_fc)) {
					return "";
				}
				return String.format("%g",fold_changes.get(_fc));
			});
			return StringUtils.join(separator,tmp);   
		}
		public void addFC(String type, double val) {
			fold_changes.put(type,val);
		}
	}
	/**
	 * runComparison calls this after writing each pair, so objects of one pair are not written
	 * again with the next.
	 */
	public void clear() {
		g2fc.clear();
	}
	/**
	 * Two-level lookup, gene id then the pair of sample names. Repeated calls for the same gene
	 * and pair return the same object, which lets the estimators of different FC_TYPEs add their
	 * keys to one object.
	 */
	public GeneFCObject getOrCreate(String id, String s1, String s2) {
		HashMap<UPair<String>,GeneFCObject> tmp = g2fc.get(id);
		if (tmp==null) {
			tmp = new HashMap<>();
			g2fc.put(id,tmp);
		}
		UPair<String> ts = UPair.createU(s1,s2); 
		if (tmp.containsKey(ts)) {
			return tmp.get(ts);
		}
		GeneFCObject tmp_o = new GeneFCObject(id,s1,s2);
		tmp.put(ts,tmp_o);
		return tmp_o;
	}
	/**
	 * fname is the file stem readMergedSamples looks for, as fname + ".counts". is_ht picks the
	 * HTSeq reader and an "_HTCOUNTS" directory; GENE, the only constant built with false, is read
	 * from "_COUNTS" with fromGergiCounts. The constant names are written into the output and the
	 * count directories, and parsed back with valueOf.
	 */
	public enum HT_COUNTTYPE {
		CDS_NE("CDS.intersection-nonempty"), CDS_S("CDS.intersection-strict"), CDS_U("CDS.union"), GENE_NE("gene.intersection-nonempty"),GENE_S("gene.intersection-strict"),GENE_U("gene.union"),TRANSCRIPT_NE("transcript.intersection-nonempty"),TRANSCRIPT_S("transcript.intersection-strict"),TRANSCRIPT_U("transcript.union"),GENE("gene",false);	
		private HT_COUNTTYPE(String fname) {
			this.fname = fname;
		}
		private HT_COUNTTYPE(String fname, boolean is_ht) {
			this.fname = fname;
			this.is_ht = is_ht; 
		}
		String fname;
		boolean is_ht = true;
	}
	/**
	 * fname prefixes the count directory name; the constant names are written to the table and
	 * parsed back with valueOf in view mode.
	 */
	public enum MAPPER {
		STAR("STAR"), HISAT("HISAT"), CONTEXTMAP("CONTEXTMAP"), TOPHAT2("TOPHAT2");
		private MAPPER(String fname) {
			this.fname = fname;
		}
		String fname;		
	}
	public static double log2(double val) {
		// Natural-log ratio; a zero argument gives negative infinity and a negative one gives NaN.
		return Math.log(val)/Math.log(2);
	}
	/**
	 * Supplies genes, counts, condition-to-sample lists and normalization factors for every
	 * estimate.
	 */
	EBSetup eb;
	/**
	 * Gene id mapped to the pair of sample names, then to the object holding that pair's fold
	 * changes; filled by getOrCreate, emptied by clear.
	 */
	HashMap<String, HashMap<UPair<String>,GeneFCObject>> g2fc = new HashMap<String, HashMap<UPair<String>,GeneFCObject>>();
	public FCComparator(EBSetup eb) {
		this.eb = eb;
	}
	public void normalize_fold_changes() {
		// Uses the DESeq size factors that eb computes for its samples.
		normalize_fold_changes(eb.getNormFactors(COUNT_NORMALIZER.DESEQ));
	}
	/**
	 * Subtracts log2(f1/f2) from every stored value of each pair's object, whatever its key.
	 * Example: factors 2 and 1 give a shift of 1, so a log2FC of 1.5 becomes 0.5. Shifts add up
	 * across calls, so runComparison calls this once per pair before clearing. A sample without a
	 * factor makes the unboxing of the null value throw a NullPointerException.
	 */
	public void normalize_fold_changes(HashMap<String, Double> norm_factors) {
		System.out.println("normalizing fold changes...");
		for (HashMap<UPair<String>,GeneFCObject> hm: g2fc.values()) {
			for (Entry<UPair<String>,GeneFCObject> en: hm.entrySet()) {
				String s1 = en.getKey().getFirst();
				String s2 = en.getKey().getSecond();
				double normed = log2(norm_factors.get(s1)/norm_factors.get(s2));
				GeneFCObject go = en.getValue();
				ObjectGetter.apply(go.fold_changes.keySet(), _k -> go.fold_changes.put(_k, go.fold_changes.get(_k) -normed));
			}
		}
	}
	
	/**
	 * Picks the estimator for fc_type, then runs it for every gene that has counts in both
	 * samples; genes missing either sample get no object at all.
	 */
	public void estimateSampleFCS(String sample1,String sample2, FC_TYPE fc_type) {
		FCEstimator est = null;
		switch(fc_type) {
		case LOCAL: est = new LFCEstimator(); break;
		case STANDARD: est = new StandardFCEstimator(); break;
		case LOCAL_Q: est = new LFCDistributionEstimator(); break;
		default: throw new FRuntimeException("not implementd yet"); 
		}
		for (String g : eb.getGenes()) {
			HashMap<String, Double> counts = eb.getGene2Sample2Count().get(g);
			if (counts.containsKey(sample1) && counts.containsKey(sample2)) {
				
				GeneFCObject go = getOrCreate(g,sample1,sample2);
				est.estimateFC(counts.get(sample1), counts.get(sample2), go);
			}
		}
	}
	/**
	 * Compares every sample of cond1 with every sample of cond2; two and three samples give six
	 * pairs. The integers are condition indices as used by eb.getCond2Sample.
	 */
	public void estimateFCS(int cond1,int cond2, FC_TYPE fc_type) {
		HashMap<Integer,Vector<String>> c2s = eb.getCond2Sample();
		Vector<String> c1 = c2s.get(cond1);
		Vector<String> c2 = c2s.get(cond2);
		for (String s1: c1) {
			for (String s2:c2) {
				estimateSampleFCS(s1,s2,fc_type);
			}
		}
	}

	
	/**
	 * The first line is taken as the header; the reader needs "sra" and "condition" columns and
	 * maps each sra value to its condition. A repeated sra keeps the condition of its last row.
	 */
	public static HashMap<String,String> readSamples(File f) {
		HashMap<String,String> res = new HashMap<String, String>();
		FileUtils.HeaderedReader hr = new FileUtils.HeaderedReader("\t").add("sra").add("condition");
		Iterator<String> lineit = FileUtils.getLineIterator(f);
		hr.init(lineit.next());
		while (lineit.hasNext()) {
			hr.setRecord(lineit.next());
			res.put(hr.getString("sra"),hr.getString("condition"));
		}
		return res;
	}
	/**
	 * Column order of the fold-change part of each row. The static block below appends three LFC_
	 * names and seven LFCQ_ names, giving twelve columns: log2FC, LFC, then those ten.
	 */
	static Vector<String> FC_TYPES = ObjectGetter.toVector(new String[] {"log2FC","LFC"});

	static final double PSEUDO = 1d;
	static final double CRED = 0.05;
	static final double[] QUARTS = new double[] {0.5,0.75,0.9};
	static Vector<String> NORM_TYPES = ObjectGetter.toVector(new String[] {"DESeq","TOTAL"});
	static {
		// QUARTS is declared above this block, so it is already set when the static initializer
		// reaches this loop.
		for (double d: QUARTS) {
			FC_TYPES.add(String.format("LFC_%.2f",d));
		}
		for (double d : LFCDistributionEstimator.percentiles) {
			FC_TYPES.add(String.format("LFCQ_%.2f",d));
		}
	}
	/**
	 * Seven fixed columns, then FC_TYPES. writeFoldChanges prints its fields in the same order,
	 * and view mode reads the file back by these names.
	 */
	static Vector<String> getHeader() {
		Vector<String> tmp = new Vector<>();
		tmp.add("gene_id");
		tmp.add("sample_1");
		tmp.add("sample_2");
		tmp.add("count_sample_1");
		tmp.add("count_sample_2");
		tmp.add("count_type");
		tmp.add("mapper");
		ObjectGetter.apply(FC_TYPES, _s -> tmp.add(_s));
		return tmp;
	}
	public static void writeHeader(PrintWriter pw) {
		pw.printf("%s\n",StringUtils.join("\t",getHeader()));
	}
	/**
	 * Writes one row per gene and sample pair held in g2fc, in hash-map order. The two counts come
	 * from eb rather than from the object. ct and mp fill the count_type and mapper columns; mp
	 * prints as the enum name, which view mode parses with MAPPER.valueOf.
	 */
	public void writeFoldChanges(PrintWriter pw, String ct, MAPPER mp) {
		for (HashMap<UPair<String>,GeneFCObject> m: g2fc.values()) {
			for (Entry<UPair<String>,GeneFCObject> en: m.entrySet()) {
				String gene = en.getValue().id;
				pw.printf("%s\t",gene);
				pw.printf("%s\t%s\t",en.getKey().getFirst(),en.getKey().getSecond());
				pw.printf("%g\t",eb.getCount(gene,en.getKey().getFirst()));
				pw.printf("%g\t",eb.getCount(gene,en.getKey().getSecond()));
				pw.printf("%s\t%s\t",ct,mp);
				pw.printf("%s\n",en.getValue().toFCString());
			}
		}
	}
	public void runComparison(Vector<UPair<String>> samplepairs, Vector<UPair<String>> condpairs, HashMap<String,Integer> condnames, boolean normalize, PrintWriter output, String h, MAPPER m) {
						// The DESeq factors are computed once, whether or not normalize is set,
						// and reused for every pair.
						HashMap<String, Double> factors = eb.getNormFactors(COUNT_NORMALIZER.DESEQ);
						// Each sample pair and each condition pair goes through the same cycle:
						// estimate all FC_TYPEs into g2fc, optionally shift, write the rows, then
						// clear, so every written block covers exactly one pair.
						if (samplepairs!=null) {
							for (UPair<String> up :samplepairs) {
								// Running all three types gives each object log2FC, LFC and the
								// LFC_ and LFCQ_ keys; a type left out would leave its columns
								// empty in toFCString.
								for (FCComparator.FC_TYPE fct : FCComparator.FC_TYPE.values()) {
									estimateSampleFCS(up.getFirst(), up.getSecond(), fct);
								}
								if (normalize) {
									normalize_fold_changes(factors);
								}
								writeFoldChanges(output,h,m);
								this.clear();
							}
						}
						if (condpairs != null) {
							System.out.println("running conpair comparison");
							for (UPair<String> cp: condpairs) {
								System.out.println(cp);
								// Condition names become the indices used by eb; a name missing
								// from condnames unboxes null and throws a NullPointerException.
								int c1 = condnames.get(cp.getFirst());
								int c2 = condnames.get(cp.getSecond());
								for (FCComparator.FC_TYPE fct: FCComparator.FC_TYPE.values()) {
									estimateFCS(c1,c2,fct);
								}
								if (normalize) {
									normalize_fold_changes(factors);
								}
								writeFoldChanges(output,h,m);
								this.clear();
							}
						}
	}
	/**
	 * Builds one EBSetup per sample from its count file and merges those found. The dots of a
	 * sample name become directory levels: "a.b" with STAR and HTSeq counts of CDS.union resolves
	 * to base/a/b/STAR_HTCOUNTS/CDS.union.counts. Samples without that file are skipped, and if
	 * none are found the result is null, which main treats as "skip this combination".
	 */
	public static EBSetup readMergedSamples(Collection<String> samples, boolean is_HT,  MAPPER m, String counttype, Path base, HashMap<String,Integer> sample2cond) {
		EBSetup[] tmp = new EBSetup[samples.size()];
		int i = 0;
		for (String s: samples) {
			String s_corrected = s.replaceAll("\\.", "/");
			Path b = Paths.get(base.toString(),s_corrected,m.fname + (is_HT?"_HTCOUNTS":"_COUNTS"));
			Path p = Paths.get(b.toString(),counttype+".counts");
			if (!Files.exists(p)) {
				System.out.println("skipping " + s);
				System.out.println(p);
				continue;
			}
			EBSetup eb = is_HT?EBSetup.fromHTSeq(p.toFile(),s,sample2cond):EBSetup.fromGergiCounts(p.toFile(),s,sample2cond);
								// Only found samples advance i, so the first i slots hold the
								// setups and the rest stay null; the copy below trims them off
								// before merging.
								tmp[i++] = eb;
		}
		if (i==0) {
			return null;
		}
		System.out.println(i);
		EBSetup[] tmp2 = new EBSetup[i];
		for (int j = 0; j<i;j++) {
			tmp2[j] = tmp[j];
		}

		System.out.println("will merge...");
		System.out.println(i);
		return EBSetup.merge(sample2cond,tmp2);
	}
	/**
	 * Reads the table main writes with -normfactors: norm_type, mapper and count_type, then one
	 * column per sample. Rows are grouped by the tuple of the three keys, each group mapping a
	 * sample to its factor.
	 */
	public static HashMap<Tuple3<String,MAPPER,HT_COUNTTYPE>,HashMap<String,Double>> readNormFactors(File infile) {
		HashMap<Tuple3<String,MAPPER,HT_COUNTTYPE>,HashMap<String,Double>> results = new HashMap<>();
		Iterator<String> lit = FileUtils.getLineIterator(infile);
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t");
		String header = lit.next();
		List<String> all_headers = Arrays.stream(header.split("\t")).collect(Collectors.toList());
		// The reader gets every column, including the three key columns, before they are dropped
		// from the list; what remains is the set of sample columns.
		ObjectGetter.apply(all_headers,_s -> hr.add(_s));
		all_headers.remove("norm_type");
		all_headers.remove("mapper");
		all_headers.remove("count_type");
		hr.init(header);
		System.out.println(header);
		System.out.println(all_headers);
		while (lit.hasNext()) {
			hr.setRecord(lit.next());
			Tuple3<String,MAPPER,HT_COUNTTYPE> idx = Tuple3.create(hr.getString("norm_type"),MAPPER.valueOf(hr.getString("mapper")),HT_COUNTTYPE.valueOf(hr.getString("count_type")));
			HashMap<String,Double> tmp = results.get(idx);
			if (tmp==null) {
				tmp = new HashMap<>();
				results.put(idx, tmp);
			}
			System.out.println(idx);
			for (String sample: all_headers) {
				double fac = -1;
				// Cells that are empty or not numbers are skipped, so a sample without a factor in
				// that row is simply absent from the group.
				try {
					fac = hr.getDbl(sample);
				} catch (NullPointerException | NumberFormatException e) {
					continue;
				}
				tmp.put(sample,fac);
			}
		}
		return results;
	}
	/**
	 * Pools, for each gene, all fold_changes_new values over every sample pair and every mapper,
	 * count type, norm type and FC type combination. It summarizes them into rows of gene_id,
	 * median, min and max. The rows are the map entries themselves, which getDetailedView reads
	 * back from the table.
	 */
	public static DataTable getDetailedTable(HashMap<String,Vector<GeneFCObject>> data) {
		HashMap<String,Vector<Double>> fold_changes = new HashMap<>();
		for (Entry<String,Vector<GeneFCObject>> en : data.entrySet()) {
			Vector<Double> v = new Vector<>();
			for (GeneFCObject gfco: en.getValue()){
				v.addAll(gfco.fold_changes_new.values());
			}
			fold_changes.put(en.getKey(),v);
		}
		HashMap<String,BasicNumberInfo> number_infos = ObjectGetter.buildMap(fold_changes.entrySet(), _en -> _en.getKey(), _en->NumUtils.getNumInfo(_en.getValue()));
		
				
		HeaderGetterManager<Entry<String,BasicNumberInfo>> hgm2 = DataTable.<Entry<String,BasicNumberInfo>>buildHeader("gene_id", _me -> _me.getKey()).add("median", _me -> _me.getValue().median).add("min", _me -> _me.getValue().min).add("max", _me -> _me.getValue().max);
		return DataTable.buildTable(number_infos.entrySet(), hgm2);
		
	}
	/**
	 * Opens a per-gene frame for one condition pair, with plot buttons and two context menus; the
	 * pooled values are rebuilt here in the same way as in getDetailedTable.
	 */
	public static MJFrame getDetailedView(HashMap<String,Vector<GeneFCObject>> data,ObjectGetter _og, DataTable detail_table,HashMap<String, HashMap<String, Vector<DiffExpResult>>> de_results ) {
		
		HashMap<String,Vector<Double>> tmp_fcs = new HashMap<>();
		for (Entry<String,Vector<GeneFCObject>> en : data.entrySet()) {
			Vector<Double> v = new Vector<>();
			for (GeneFCObject gfco: en.getValue()){
				v.addAll(gfco.fold_changes_new.values());
			}
			tmp_fcs.put(en.getKey(),v);
		}
		// Sorting each gene's list ascending is what smallestIntervalContaining requires.
		ObjectGetter.apply(tmp_fcs.values(),_v -> Collections.sort(_v));
		
		// The summaries come from the table's own rows rather than being recomputed, so
		// detail_table must have been built by getDetailedTable.
		HashMap<String,BasicNumberInfo> number_infos = ObjectGetter.buildMap((Vector<Entry<String,BasicNumberInfo>>) detail_table.getInData(), _en -> _en.getKey(), _en-> _en.getValue());
		PagedDataTable.MJFrame details = PagedDataTable.getDetailViewFrame(detail_table,null,null);
		details.setPreferredSize(new Dimension(1200,675));
		
		JPanel pan = new JPanel();
		final JButton but = new JButton("summary");
		// First image: median, max and min per gene, genes ordered by median. Second image: for
		// each coverage fraction from 1 down to 0.5, a cumulative histogram over genes of the
		// width of the narrowest range holding that fraction of the gene's values.
		but.addActionListener(_p->{
			Vector<BufferedImage> imgs = new Vector<>();
			Vector<BasicNumberInfo<Double>> num_data = ObjectGetter.map(number_infos.values(), _ni->_ni);
			Collections.sort(num_data, Comparator.comparingDouble(_ni -> _ni.median));
			PlotCreator pc = new PlotCreator();
			pc.idxline("median", num_data, _ni -> _ni.median);
			pc.idxline("max", num_data, _ni -> _ni.max);
			pc.idxline("min", num_data, _ni -> _ni.min);
			pc.setTitle("fold_changes:\n%s  vs %s", _og.getString("cond_1"),_og.getString("cond_2"));
			pc.setLabels("sorted genes", "log2foldchange", "topleft");
			imgs.add(pc.getImage());
			for (Double percent: ObjectGetter.toVector(1d,.95,.9,.8,.7,.6,.5)) {
				// Example: a gene with 20 values and fraction 0.5 uses windows of 10 consecutive
				// values.
				Vector<UPair<Double>> borders = ObjectGetter.map(tmp_fcs.values(), _v -> smallestIntervalContaining(_v,percent));
				pc.cumhist(String.format("%.2f",percent),borders,_pair -> _pair.getSecond() - _pair.getFirst());
			}
			pc.setTitle("distrib min max of percentages");
			pc.setLabels("(diff) log2 fold change", "frequency","bottomright");
			imgs.add(pc.getImage());
			ImageUtils.showImage(null, ImageUtils.concat(imgs), false);
		});
		but.setVisible(true);
		pan.add(but);
		
		final JButton compare_de_but = new JButton("compare to DE analysis");
		
		// For each DE method, plots one point per gene: x is the width of the narrowest range
		// holding 95% of its fold changes, y is the median of -log10 FDR over that gene's results.
		// Genes with no pooled fold changes are left out.
		compare_de_but.addActionListener(_event->{
			PlotCreator pc = new PlotCreator();
			for (String method: de_results.keySet()) {
				Vector<UPair<Double>> plot_data = new Vector<>();
				HashMap<String,Vector<DiffExpResult>> relevant_result = de_results.get(method);
				for (String gene: relevant_result.keySet()) {
					if (!tmp_fcs.containsKey(gene)) {
						continue;
					}
					UPair<Double> borders = smallestIntervalContaining(tmp_fcs.get(gene), 0.95);
					BasicNumberInfo bni = NumUtils.getNumInfo(relevant_result.get(gene), _der -> -Math.log10(_der.fdr));
					plot_data.add(UPair.createU(borders.getSecond()-borders.getFirst(),(Double) bni.median));
				
				}
				pc.points(method, plot_data,_p -> _p.getFirst(),_p -> _p.getSecond());
			}
			ImageUtils.showImage("",pc.getImage(),false);
			
		});
		
		compare_de_but.setVisible(true);
		pan.add(compare_de_but);
		pan.setVisible(true);
		details.getTable().addControl(pan);
		
		// For the selected gene, fits a normal distribution with the pooled mean and SD and runs a
		// Kolmogorov-Smirnov test against it. It then plots cumulative histograms per sample pair
		// and merged, the fitted CDF, and a Q-Q plot.
		details.addMenu("split gene info", _oog->{
			
			
			String gene = _oog.getString("gene_id");
			Vector<Double> merged_foldchanges = tmp_fcs.get(gene);
			if (merged_foldchanges==null) {
				return;
			}
			BasicNumberInfo bni = number_infos.get(gene);
			
			NormalDistribution nd = new NormalDistribution(bni.mean,bni.SD);
			KolmogorovSmirnovTest kst= new KolmogorovSmirnovTest();
			
			double ks_pval = kst.kolmogorovSmirnovTest(nd, toDoubleArray(merged_foldchanges));
			
			// The x grid maps min to 100 and steps by |min|/100. Example: min=0.5 and max=2 give
			// f=200, integers 100 to 400, and xs from 0.5 to 2 in steps of 0.005. For a negative
			// min the ends are swapped, so the integers still ascend.
			double f = 100/bni.min.doubleValue();
			int start = 100;
			int end = (int) (bni.max.doubleValue() * f );
			if (start>end) {
				int save = start;
				start = end;
				end = save;
			}
	
			
			Vector<Integer> it = IteratorUtils.rangev(start,end);
			Vector<Double> xs = ObjectGetter.map(it, _i->_i/f);
			
			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> imgs = new Vector<>();
		
			for (GeneFCObject gfco: data.get(gene)) {
				pc.cumhist(String.format("%s vs %s", gfco.s1,gfco.s2),gfco.fold_changes_new.values(),gfco.fold_changes_new.size(),false,true);
			}
			pc.setLabels("log2 foldchange", "frequency", "bottomright");
			pc.setTitle("%s: foldchanges per sample pair\n%d FCs in total",gene,merged_foldchanges.size() );
			imgs.add(pc.getImage());
			pc.cumhist("merged", merged_foldchanges, merged_foldchanges.size(),false,true);
			pc.line("merged-fit", xs,_n -> _n, _n -> nd.cumulativeProbability(_n) * 100d);
			pc.setLabels("log2 foldchange", "frequency", "bottomright");
			pc.setTitle("%s: KS-pval: %.3f",gene,ks_pval);
			imgs.add(pc.getImage());
			
			IteratorUtils.rangev(1,merged_foldchanges.size());
			
			// cumulative counts per distinct fold change value
			TreeMap<Double,Integer> tm = new TreeMap<>();
			// Counts duplicates first; the loop below then replaces each count by the running
			// total in key order.
			for (Double d:merged_foldchanges) {
				if(!tm.containsKey(d)) {
					tm.put(d, 1);
					continue;
				}
				tm.put(d, tm.get(d)+1);
			}
			
			int running = 0;
			
			// Only values of existing keys change, so calling put while iterating the entry set
			// does not alter the map's structure.
			for (Entry<Double,Integer> me : tm.entrySet()) {
				running+=me.getValue();
				tm.put(me.getKey(), running);
			}
			
			// Each distinct value is paired with the normal quantile of its empirical cumulative
			// fraction. Example: values [0,0,1] give fractions 2/3 and 1. The last fraction is
			// always 1, whose normal quantile is infinite, so the filter drops that point.
			Vector<UPair<Double>> to_plot = ObjectGetter.map(tm.entrySet(),_me -> UPair.createU(_me.getKey(),nd.inverseCumulativeProbability(_me.getValue()/(double) merged_foldchanges.size())));
			List<UPair<Double>> plot_data = to_plot.stream().filter(_p -> Double.isFinite(_p.getFirst()) && Double.isFinite(_p.getSecond()) && !Double.isNaN(_p.getFirst())&& !Double.isNaN(_p.getSecond())).collect(Collectors.toList());
			pc.points("Q-Q", plot_data, _p -> _p.getFirst(), _p -> _p.getSecond());
			pc.abline("", null, null, 0d, 1d);
			pc.setTitle("%d to %d",to_plot.size(),plot_data.size());
			// The TreeMap yields ascending keys, so the first and last kept points set the common
			// plot limits.
			double mini = Math.min(plot_data.get(0).getFirst(), plot_data.get(0).getSecond());
			double maxi = Math.max(plot_data.get(plot_data.size()-1).getFirst(), plot_data.get(plot_data.size()-1).getSecond());
			pc.setLimits(mini, maxi, mini, maxi);
			
			pc.setLabels("empirical distribution", "theoretical normal", null);
			imgs.add(pc.getImage());
			
			ImageUtils.showImage("", ImageUtils.concat(imgs),false);
			// Prints each pair's sample names and counts for the gene to standard output.
			for (GeneFCObject gfco:data.get(_oog.getString("gene_id"))) {
				System.out.println(gfco.s1);
				System.out.println(gfco.s2);
				System.out.println(gfco.count1);
				System.out.println(gfco.count2);
				System.out.println("------------------------");
			}
			
		});
		// For the selected gene, plots the cumulative histogram against the fitted normal CDF with
		// the KS p-value, a plain histogram, and the normal density beside the
		// EmpiricalDistribution density. It uses the same x grid as the menu above.
		details.addMenu("gene info", _oog->{
			
			
			String gene = _oog.getString("gene_id");
			Vector<Double> fcss = tmp_fcs.get(gene);
			if (fcss==null) {
				return;
			}
			// EmpiricalDistribution bins the loaded values and supplies the density drawn as
			// "empirical KDR".
			EmpiricalDistribution ed = new EmpiricalDistribution();

			ed.load(toDoubleArray(fcss));
			BasicNumberInfo bni = number_infos.get(gene);
			NormalDistribution nd = new NormalDistribution(bni.mean,bni.SD);

			double f = 100/bni.min.doubleValue();
			int start = 100;
			int end = (int) (bni.max.doubleValue() * f );
			if (start>end) {
				int save = start;
				start = end;
				end = save;
			}
			
			
			Vector<Integer> it = IteratorUtils.rangev(start,end);
			Vector<Double> xs = ObjectGetter.map(it, _i->_i/f);
			KolmogorovSmirnovTest kst= new KolmogorovSmirnovTest();
			
			double ks_pval = kst.kolmogorovSmirnovTest(nd, toDoubleArray(fcss));
			Vector<BufferedImage> imgs = new Vector<>();
			PlotCreator pc = new PlotCreator();
			pc.cumhist("empirical",fcss,fcss.size(),false,true);

			pc.line("cumulative normal", xs,_n -> _n, _n -> nd.cumulativeProbability(_n) * 100d);
			pc.setLabels("log2 fold change", "frequency", "topleft");
			pc.setTitle("%s (%d), KS-pval: %.4f",gene,fcss.size(),ks_pval);
			imgs.add(pc.getImage());
			pc.hist("empirical", fcss,fcss.size(),false,true);	
			pc.setLabels("log2 fold change", "frequency","topright");
			pc.setTitle("%s (%d)",gene,fcss.size());
			
			imgs.add(pc.getImage());
			double norm_factor = 1d-(nd.cumulativeProbability(xs.get(xs.size()-1))-nd.cumulativeProbability(xs.get(0)));
			pc.line("normal", xs, _n -> _n, _n->nd.density(_n)*norm_factor);
			pc.line("empirical KDR", xs,_n -> _n,_n->ed.density(_n));
			pc.setLabels("log2 fold change", "frequency","topright");
			pc.setTitle("%s (%d)",gene,fcss.size());
			imgs.add(pc.getImage());
			
			System.out.println(xs.get(0));
			System.out.println(xs.get(xs.size()-1));
			System.out.println(bni.min);
			System.out.println(bni.max);
			ImageUtils.showImage("", ImageUtils.concat(imgs),false);
			
		});
		return details;
	}

	/**
	 * Depth-first search that adds a directory when it directly contains a file whose name ends in
	 * "exprs.txt". Subdirectories are searched either way, and they are added before their parent
	 * because the parent is added only after its loop.
	 */
	public static void findCountDirs(Vector<File> current,File start) {
		boolean found = false;
		for (File f: start.listFiles()) {
			if (f.toString().endsWith("exprs.txt")) {
				found = true;
			} else if (f.isDirectory()) {
				findCountDirs(current, f);
			}
		}
		if (found) {
			current.add(start);
		}
		
	}
	/**
	 * The last two path components, split on '/', must be a MAPPER and an HT_COUNTTYPE name,
	 * matching the layout main writes with -writecounts; other names make valueOf throw.
	 */
	public static HashMap<Pair<MAPPER,HT_COUNTTYPE>,File> getCountDirst(File start) {
		Vector<File> relevant_dirs = new Vector<>();
		findCountDirs(relevant_dirs, start);
		HashMap<Pair<MAPPER,HT_COUNTTYPE>,File> countDirs = new HashMap<>();
		for (File f: relevant_dirs) {
			String[] sp = f.toString().split("/");
			countDirs.put(Pair.create(MAPPER.valueOf(sp[sp.length-2]),HT_COUNTTYPE.valueOf(sp[sp.length-1])), f);
		}
		return countDirs;
	}
	public static HashMap<String,Vector<DiffExpResult>> readResults(File f) {
		Vector<String> methods = ObjectGetter.toVector("DESeq","edgeR","limma");
		// Reads DESeq.out, edgeR.out and limma.out from the directory into a map keyed by those
		// three method names.
		return ObjectGetter.buildMap(methods ,_s -> _s,_s -> DiffExpResult.readFromEB(new File(f.toString(),_s+".out")));
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("mapper","condpairs","samplepairs","sampletable","basedir","outfile","view","normalization","countbasedir","normfactors","writecounts","localfoldchanges","gtf","noheader");
		cmd.setOptional("basedir","normalization","samplepairs","normfactors","writecounts","localfoldchanges","gtf","mapper");
		cmd.setSwitches("view","noheader");
		cmd.setDefault("condpairs", "condition.pairs");
		cmd.setDefault("sampletable", "sample.table");
		cmd.setDefault("countbasedir", "./");
		// Stops without output when the options cannot be parsed.
		if (!OptionParser.parseParams(args,false,true,true,new OptionParser[] {cmd})) return;
		HashMap<String,String> samples = LFCViewer.readSamples(cmd.isOptionSet("basedir")?new File(cmd.getFile("basedir"),cmd.getValue("sampletable")):cmd.getFile("sampletable"),!cmd.isSet("noheader"));
		// Inverts sample-to-condition into condition-to-samples; the first pass creates an empty
		// set per condition so the second pass can add to it.
		HashMap<String, HashSet<String>> c2s = ObjectGetter.buildMap(samples.values(), _v->_v, _v -> new HashSet<>());
		ObjectGetter.apply(samples.entrySet(), _me -> c2s.get(_me.getValue()).add(_me.getKey()));
		
		Vector<UPair<String>> samplepairs = null; 
		if (cmd.isOptionSet("samplepairs")) {
			samplepairs = new Vector<>();
			for (String l:FileUtils.getLines(cmd.getFile("samplepairs"))) {
				String sp[] = l.split("\t");
				samplepairs.add(UPair.createU(sp[0],sp[1]));
			}
		}
		
		System.out.println(samplepairs);
		
		System.out.println(samples);
		// View mode reads the fold-change table written by an earlier run, so its columns must
		// match getHeader and FC_TYPES of this build.
		if (cmd.isSet("view")) {
			
			// Norm factors are used only when the option is set and the file exists; otherwise the
			// values are kept unshifted under norm type "NONE".
			HashMap<Tuple3<String,MAPPER,HT_COUNTTYPE>,HashMap<String,Double>> norm_factors = (cmd.isOptionSet("normfactors") && Files.exists(Paths.get(cmd.getValue("normfactors"))))?readNormFactors(cmd.getFile("normfactors")):null;
			Path count_base_dir = cmd.isOptionSet("writecounts")?Paths.get(cmd.getValue("writecounts")):null;
			FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t");
			ObjectGetter.apply(getHeader(), _s -> hr.add(_s));
			Iterator<String> lit = FileUtils.getLineIterator(cmd.getFile("outfile"));
			hr.init(lit.next());
			// Sample pair mapped to gene id and then to the object collecting all rows of that
			// pair and gene, across mappers and count types.
			HashMap<UPair<String>,HashMap<String,GeneFCObject>> new_data = new HashMap<>();
			System.out.println("iterating over input file...");
			int i= 0;
			while(lit.hasNext()) {
				i++;
				// Prints a progress count every 100000 rows.
				if (i % 100000==0) {
					System.out.println(i);					
				}
				hr.setRecord(lit.next());
				String gene = hr.getString("gene_id");
				String s1 = hr.getString("sample_1");
				String s2 = hr.getString("sample_2");
				UPair<String>  up = UPair.createU(s1,s2);
				HashMap<String,GeneFCObject> tmp2 = new_data.get(up);
				if (tmp2==null) {
					tmp2 = new HashMap<>();
					new_data.put(up,tmp2);
				}
				
				if (!tmp2.containsKey(gene)) {
					tmp2.put(gene, new GeneFCObject(gene, up.getFirst(),up.getSecond()));
				}
				GeneFCObject go = tmp2.get(gene);
				go.addCounts(hr.getDbl("count_sample_1"), hr.getDbl("count_sample_2"));
				// Counts are also kept per mapper and count type, since addCounts keeps only the
				// last row's pair.
				go.new_counts.put(Pair.create(MAPPER.valueOf(hr.getString("mapper")),HT_COUNTTYPE.valueOf(hr.getString("count_type"))), UPair.createU(hr.getDbl("count_sample_1"),hr.getDbl("count_sample_2")));

				HT_COUNTTYPE h = HT_COUNTTYPE.valueOf(hr.getString("count_type"));
				MAPPER m = MAPPER.valueOf(hr.getString("mapper"));
				if (norm_factors!=null) {
					new StringBuilder();
					// For each norm type that has factors for this mapper and count type, stores
					// every FC column minus log2(f1/f2), keyed by mapper, count type, norm type
					// and FC name. Example: factors 4 and 2 subtract 1. If either sample lacks a
					// factor the shift is 0.
					ObjectGetter.apply(ObjectGetter.toVector("DESeq","TOTAL"), _norm_type-> {
							Tuple3<String,MAPPER,HT_COUNTTYPE> idx = Tuple3.create(_norm_type,m,h);
							if (!norm_factors.containsKey(idx)) return;
							HashMap<String,Double> factors = norm_factors.get(idx);
							double normed_fc = (factors.containsKey(s1) && factors.containsKey(s2))?log2(factors.get(s1)/factors.get(s2)):0;
							ObjectGetter.apply(FC_TYPES, _s-> go.fold_changes_new.put(Tuple4.create(m,h,_norm_type,_s),hr.getDbl(_s)-normed_fc));
					});
				} else {
					System.out.println("unnormed...");
					// Unnormalized values also go to fold_changes, and to fold_changes_new under
					// norm type "NONE".
					ObjectGetter.apply(FC_TYPES, _s-> go.addFC(_s, hr.getDbl(_s)));
					ObjectGetter.apply(FC_TYPES, _s-> go.fold_changes_new.put(Tuple4.create(m,h,"NONE",_s),hr.getDbl(_s)));
				}
			}
			
			// Each row of the local fold-change table joins the object read above for the same
			// sample pair and gene, under the FC name "median_lfc" and count type GENE.
			if (cmd.isOptionSet("localfoldchanges")) {
				FileUtils.HeaderedReader hr_local = FileUtils.getHeaderedReader("\t");
				Iterator<String> lit_local = FileUtils.getLineIterator(cmd.getFile("localfoldchanges"));
				String[] sp_local = lit_local.next().split("\t");
				ObjectGetter.apply(sp_local, _h -> hr_local.add(_h));
				while (lit_local.hasNext()) {
					hr_local.setRecord(lit_local.next());
					GeneFCObject go_local = new_data.get(UPair.createU(hr_local.getString("sample_1"),hr_local.getString("sample_2"))).get(hr_local.getString("gene_id"));
					String s1 = hr_local.getString("sample_1");
					String s2 = hr_local.getString("sample_2");
	
					// The mapper is the one given with -mapper, for which the local fold changes
					// were generated; without it, the main reader's last record is used.
					MAPPER m = cmd.isOptionSet("mapper")?MAPPER.valueOf(cmd.getValue("mapper")):MAPPER.valueOf(hr.getString("mapper"));
					final HT_COUNTTYPE h = HT_COUNTTYPE.GENE;
					// without norm factors the value is kept unshifted, as for the main records
					if (norm_factors==null) {
						go_local.fold_changes_new.put(Tuple4.create(m,h,"NONE","median_lfc"),hr_local.getDbl("median_lfc"));
						continue;
					}
					// Applies the same per-norm-type shift as for the main records.
					ObjectGetter.apply(ObjectGetter.toVector("DESeq","TOTAL"), _norm_type-> {
						Tuple3<String,MAPPER,HT_COUNTTYPE> idx = Tuple3.create(_norm_type,m,h);
						if (!norm_factors.containsKey(idx)) return;
						HashMap<String,Double> factors = norm_factors.get(idx);
						double normed_fc = (factors.containsKey(s1) && factors.containsKey(s2))?log2(factors.get(s1)/factors.get(s2)):0;
						go_local.fold_changes_new.put(Tuple4.create(m,h,_norm_type,"median_lfc"),hr_local.getDbl("median_lfc")-normed_fc);
					});
				}
			}
			
			System.out.println("finished reading data....");
			// One summary row per sample pair, with both conditions and the number of genes read.
			HeaderGetterManager<Entry<UPair<String>,HashMap<String,GeneFCObject>>> hgm1 = DataTable.<Entry<UPair<String>,HashMap<String,GeneFCObject>>>buildHeader("sample_1", _me -> _me.getKey().getFirst()).add("cond_1", _me -> samples.get(_me.getKey().getFirst())).add("sample_2", _me -> _me.getKey().getSecond()).add("cond_2",_me -> samples.get(_me.getKey().getSecond())).add("num_genes", _me -> _me.getValue().size());
			
			MJFrame summary = PagedDataTable.getDetailViewFrame(DataTable.buildTable(new_data.entrySet(),hgm1),null,null);
			
			summary.setPreferredSize(new Dimension(1200,675));
			// Collects every sample pair that goes from cond1 to cond2 and pools its objects per
			// gene. It adds mean counts to the detail table and groups the diff-exp results, if
			// any, by method and gene.
			summary.addMenu("condpair_details", _og->{
				String cond1 = _og.getString("cond_1");
				String cond2 = _og.getString("cond_2");
				
				// without -writecounts there are no count and diffexp result files to read
				File count_base_cond_dir = count_base_dir==null?null:new File(count_base_dir.toString(),String.format("%s.%s",cond1,cond2));
				
				if (count_base_cond_dir!=null && !count_base_cond_dir.exists()) {
					throw new FRuntimeException("no count and diffexp result files for this?");
				}
				System.out.println("reading diff exp result");
				
				HashMap<Pair<MAPPER,HT_COUNTTYPE>,File> count_dirs = count_base_cond_dir==null?new HashMap<>():getCountDirst(count_base_cond_dir);
				HashMap<Pair<MAPPER,HT_COUNTTYPE>,HashMap<String,Vector<DiffExpResult>>> diff_exp_results = ObjectGetter.buildMap(count_dirs.entrySet(), _en->_en.getKey(),_en->readResults(_en.getValue()));
				System.out.printf("read %d diff exp results!\n",diff_exp_results.size());
				HashMap<String,Vector<GeneFCObject>> pair_data = new HashMap<>();
				HashMap<String,UPair<Vector<Double>>> counts = new HashMap<>();
				System.out.println(c2s);
				for (UPair<String> spair:new_data.keySet()) {

					// A pair is taken only if it does not also fit the reverse direction; with
					// cond1 equal to cond2, for example, every pair fits both ways and all are
					// skipped.
					if (c2s.get(cond1).contains(spair.getFirst()) && c2s.get(cond2).contains(spair.getSecond()) && (!(c2s.get(cond2).contains(spair.getFirst()) && c2s.get(cond1).contains(spair.getSecond())))) {
						System.out.printf("adding %s\n",spair);
						for (GeneFCObject fco: new_data.get(spair).values()) {
							if (!pair_data.containsKey(fco.id)) {
								pair_data.put(fco.id, new Vector<GeneFCObject>());
								counts.put(fco.id, UPair.createU(new Vector<>(),new Vector<>()));
							}

							Vector<GeneFCObject> tmp1 = pair_data.get(fco.id);
							tmp1.add(fco);
							UPair<Vector<Double>> tmp2 = counts.get(fco.id);
							// Counts of every mapper and count type are pooled per gene; their
							// means fill the two added count columns.
							tmp2.getFirst().addAll(ObjectGetter.map(fco.new_counts.values(),_p -> _p.getFirst()));
							tmp2.getSecond().addAll(ObjectGetter.map(fco.new_counts.values(),_p -> _p.getSecond()));
						}
					} else {
						System.out.printf("skipping %s\n",spair);
					}
				}
				DataTable detail_table = getDetailedTable(pair_data);
				
				HeaderGetterManager<Entry<String,BasicNumberInfo>> hgm2 = DataTable.<Entry<String,BasicNumberInfo>>buildHeader("count_sample_1", _me -> NumUtils.mean(counts.get(_me.getKey()).getFirst())).add("count_sample_2", _me -> NumUtils.mean(counts.get(_me.getKey()).getSecond()));
				
				detail_table.extendTable(ObjectGetter.toVector(detail_table.getInData()), hgm2);
				HashMap<String,HashMap<String, Vector<DiffExpResult>>> de_res = new HashMap<>();
				de_res.put("DESeq",new HashMap<>());
				de_res.put("edgeR",new HashMap<>());
				de_res.put("limma",new HashMap<>());
				
				// Results from every mapper and count-type directory are merged per method and
				// gene; the method keys come from readResults, which uses the same three names.
				for (HashMap<String, Vector<DiffExpResult>> tmp_m: diff_exp_results.values()) {
					for (Entry<String, Vector<DiffExpResult>> tmp_v : tmp_m.entrySet()) {
						String method = tmp_v.getKey();
						HashMap<String, Vector<DiffExpResult>> relevant_results = de_res.get(method);
						for (DiffExpResult der: tmp_v.getValue()) {
							Vector<DiffExpResult> get_it = relevant_results.get(der.id);
							if (get_it==null) {
								get_it = new Vector<>();
								relevant_results.put(der.id,get_it);
							}
							get_it.add(der);
						}
					}
				}
				PagedDataTable.MJFrame details = getDetailedView(pair_data,_og,detail_table,de_res);
				details.update();
				details.update();
			});
			// Opens a per-gene frame for one sample pair, summarizing each gene's fold_changes_new
			// values with median, min and max.
			summary.addMenu("details", _og->{
				
				Entry<UPair<String>, HashMap<String,GeneFCObject>> pair_data = (Entry<UPair<String>, HashMap<String,GeneFCObject>>) _og.getInData();
				
				
				HashMap<String,BasicNumberInfo> number_infos = ObjectGetter.buildMap(pair_data.getValue().entrySet(),_me->_me.getKey(), _me->NumUtils.getNumInfo(ObjectGetter.map(_me.getValue().fold_changes_new.values(),_d->_d)));
				HeaderGetterManager<Entry<String,BasicNumberInfo>> hgm2 = DataTable.<Entry<String,BasicNumberInfo>>buildHeader("gene_id", _me -> _me.getKey()).add("median", _me -> _me.getValue().median).add("min", _me -> _me.getValue().min).add("max", _me -> _me.getValue().max);
				
				PagedDataTable.MJFrame details = PagedDataTable.getDetailViewFrame(DataTable.buildTable(number_infos.entrySet(), hgm2),null,null);
				details.setPreferredSize(new Dimension(1200,675));
				JPanel pan = new JPanel();
				final JButton but = new JButton("summary");
				but.addActionListener(_p->{
					Vector<BufferedImage> imgs = new Vector<>();
					Vector<BasicNumberInfo<Double>> num_data = ObjectGetter.map(number_infos.values(), _ni->_ni);
					Collections.sort(num_data, Comparator.comparingDouble(_ni -> _ni.median));
					PlotCreator pc = new PlotCreator();
					pc.idxline("median", num_data, _ni -> _ni.median);
					pc.idxline("max", num_data, _ni -> _ni.max);
					pc.idxline("min", num_data, _ni -> _ni.min);
					pc.setTitle("fold_changes:\n%s (%s) vs %s(%s)", _og.getString("sample_1"),_og.getString("cond_1"),_og.getString("sample_2"),_og.getString("cond_2"));
					pc.setLabels("sorted genes", "log2foldchange", "topleft");
					imgs.add(pc.getImage());
					// Cumulative histograms of max minus min, and of the difference between two
					// entries of each gene's quantile list, both cut to the range 0 to 2.
					pc.cumhist("diff", num_data, _ni -> _ni.max-_ni.min);
					pc.setLabels("max - min (log2foldchange)", "number of genes",null);
					pc.setTitle("difference between max and min\nlog2foldchange (cumulative)");
					pc.setLimits(0d,2d,null,null);
					imgs.add(pc.getImage());
					pc.cumhist("IQR", num_data, _ni -> _ni.quantiles.get(3)-_ni.quantiles.get(1));
					pc.setLabels("IQR?", "number of genes",null);
					pc.setTitle("differens Q3-Q1");
					pc.setLimits(0d,2d,null,null);
					imgs.add(pc.getImage());
					
					ImageUtils.showImage(null, ImageUtils.concat(imgs),false);
				});
				but.setVisible(true);
				pan.add(but);
				
				final JButton plot_total_bt = new JButton("plot total fold changes");
				// Plots every stored value of all genes of this sample pair as one cumulative
				// histogram.
				plot_total_bt.addActionListener(_p->{
					PlotCreator pc = new PlotCreator();
					Vector<Double> tmp1 = new Vector<>();
					HashMap<String, GeneFCObject> all_fold_changes = new_data.get(pair_data.getKey());
					ObjectGetter.apply(all_fold_changes.values(), _v -> tmp1.addAll(_v.fold_changes_new.values()));
					pc.cumhist("all fold changes", tmp1);
					pc.setTitle("total fold changes");
					pc.setLabels("log2 fold change", "frequency", null);
					ImageUtils.showImage("", pc.getImage(), false);
				});
				plot_total_bt.setVisible(true);
				pan.add(plot_total_bt);

				
				String[] tests = new String[] {"mapper","count_type","norm_type","fc_type"};
				JComboBox cbox = new JComboBox(tests);
				pan.add(cbox);
				
				final JButton detail_bt = new JButton("plot details");
				// Box plot of the selected gene's values grouped by one part of their key: mapper,
				// count type, norm type or FC name. Mapper and count-type groups are seeded with
				// every enum constant, so empty boxes still appear. Norm and FC groups are seeded
				// with the known names, and computeIfAbsent adds others such as "NONE" or
				// "median_lfc".
				detail_bt.addActionListener(_p->{
					ObjectGetter details_og = details.getTable().getSelected();
					if (details_og==null) return;
					String detail_gene = details_og.getString("gene_id");
					String s = cbox.getSelectedItem().toString();
					GeneFCObject fc_data = pair_data.getValue().get(detail_gene);
					PlotCreator pc = new PlotCreator();
					BoxPlotBuilder bpb = pc.buildBoxPlot();
					String title = "";
					switch(s) {
					case "mapper": HashMap<MAPPER,Vector<Double>> map = new HashMap<>();ObjectGetter.apply(MAPPER.values(), _m -> map.put(_m, new Vector<>()));ObjectGetter.apply(fc_data.fold_changes_new.entrySet(), _me -> map.get(_me.getKey().getFirst()).add(_me.getValue()));ObjectGetter.apply(map.entrySet(), _me->bpb.addBox(_me.getKey().toString(), _me.getValue()));title+="MAPPER for: "; break;
					case "count_type": HashMap<HT_COUNTTYPE,Vector<Double>> ct_map = new HashMap<>();ObjectGetter.apply(HT_COUNTTYPE.values(), _h -> ct_map.put(_h, new Vector<>()));ObjectGetter.apply(fc_data.fold_changes_new.entrySet(), _me -> ct_map.get(_me.getKey().getSecond()).add(_me.getValue()));ObjectGetter.apply(ct_map.entrySet(), _me->bpb.addBox(_me.getKey().toString(), _me.getValue()));title+="COUNT_TYPE for: "; break;
					case "norm_type": Vector<String> tmp_norm = ObjectGetter.toVector("DESeq","TOTAL");HashMap<String,Vector<Double>> norm_map = ObjectGetter.buildMap(tmp_norm, _s -> _s, _s -> new Vector<>());ObjectGetter.apply(fc_data.fold_changes_new.entrySet(), _me -> norm_map.computeIfAbsent(_me.getKey().getThird(), _k -> new Vector<>()).add(_me.getValue()));ObjectGetter.apply(norm_map.entrySet(), _me->bpb.addBox(_me.getKey(), _me.getValue()));title+="NORMALIZATIONS for: "; break;
					case "fc_type": HashMap<String,Vector<Double>> fct_map = ObjectGetter.buildMap(FC_TYPES, _s->_s,_s -> new Vector<>());ObjectGetter.apply(fc_data.fold_changes_new.entrySet(), _me -> fct_map.computeIfAbsent(_me.getKey().getFourth(), _k -> new Vector<>()).add(_me.getValue()));ObjectGetter.apply(fct_map.entrySet(), _me->bpb.addBox(_me.getKey(), _me.getValue()));title+="FC_TYPES for: "; break;
					}
					
					title+=detail_gene;
					pc.setTitle(title);
					ImageUtils.showImage("", bpb.plot(),false);
				});
				pan.add(detail_bt);

				pan.setVisible(true);
				details.getTable().addControl(pan);
			});
			// Closing the summary frame ends the program; main returns right after, and the open
			// frames keep it running until then.
			summary.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			return;
		}
		
		HashMap<String,Integer> condnames = new HashMap<>(); 
		// Each line of the condition-pair file gives two condition names, tab-separated.
		Vector<UPair<String>> condpairs = ObjectGetter.map(FileUtils.getLines(cmd.isOptionSet("basedir")?new File(cmd.getFile("basedir"),cmd.getValue("condpairs")):cmd.getFile("condpairs")), _s->{String sp1[] = _s.split("\t");return UPair.createU(sp1[0],sp1[1]);});
		
		// Local mode needs -gtf and -mapper, writes one binary file per sample comparison into the
		// -localfoldchanges directory, and returns without computing count-based fold changes.
		if (cmd.isOptionSet("localfoldchanges")) {
			if (!cmd.isOptionSet("gtf")) {
				throw new FRuntimeException("need to specify -gtf if you want local fold changes!");
			}
			
			File sample_basedir = cmd.isOptionSet("basedir")?cmd.getFile("basedir"):cmd.getFile("countbasedir");
			File lfc_base_dir = cmd.getFile("localfoldchanges");
			for (MAPPER m : ObjectGetter.toVector(MAPPER.valueOf(cmd.getValue("mapper")))) {
				
				HashMap<String,Coverage> coverages = new HashMap<>();
				Vector<String> samplev = new Vector<>();
				samplev.addAll(samples.keySet());
				ObjectGetter.buildIndexMap(samplev);
				HashMap<String,File> bams = new HashMap<>();
				for (String sample: samplev)  {
					System.out.println("processing " + sample);
					// BAM files are expected at <basedir>/<sample>/<lowercase mapper>.bam; samples
					// without one are left out of the coverage input.
					Path bamfilepath = Paths.get(sample_basedir.toString(),sample,m.toString().toLowerCase()+".bam");
					File bamfile = bamfilepath.toFile();
					if (!bamfile.exists()) continue;
					bams.put(sample,bamfile);
					
				}
				
				CoverageModifier cm = new CoverageModifier(cmd.getFile("gtf"), bams, true);
				Vector<UPair<Integer>> sample_comparisons = new Vector<>();
				
				// Builds index pairs for every sample of the first condition against every sample
				// of the second, using the input indices of the CoverageModifier.
				ObjectGetter.apply(condpairs, _cp -> {
					HashSet<String> s11 = c2s.get(_cp.getFirst());
					HashSet<String> s21 = c2s.get(_cp.getSecond());
					for (String s1: s11) {
						for (String s2: s21) {
							sample_comparisons.add(UPair.createU(cm.inputs2idx.get(s1),cm.inputs2idx.get(s2)));
						}
					}
				});
				HashMap<UPair<Integer>,HashMap<String,Vector<Double>>> fragment_based_foldchanges = ObjectGetter.buildMap(sample_comparisons, _p -> _p, _p -> new HashMap<>());
				
				
				HashMap<UPair<Integer>,RandomAccessFile> raf_files = ObjectGetter.buildMap(sample_comparisons, _p->_p, _p -> {
					try {
						// Each comparison gets its own file, named
						// "<sample1>.vs.<sample2>.<MAPPER>.lfc.out", which stays open while
						// records are added.
						RandomAccessFile raf_new = new RandomAccessFile(new File(lfc_base_dir,cm.getInputs().get(_p.getFirst()) + ".vs." + cm.getInputs().get(_p.getSecond()) + "." + m + ".lfc.out"),"rw");
						raf_new.setLength(0);
						return raf_new;
					} catch (IOException e1) {
						throw new FRuntimeException("error while creating raf");
					}
				});
				// The callback receives a chromosome and a position. It takes every queued
				// collection whose gene lies on another chromosome, or on this one but ends before
				// the position, and writes its records. It then removes those genes from
				// cm.getRcs.
				cm.prepare((_c,_i) -> {
					Vector<String> to_remove = new Vector<>();
					PriorityQueue<ReadCollection> pq = cm.getPq();
					while(pq.peek()!=null && (!pq.peek().gene.chr.equals(_c) || (pq.peek().gene.chr.equals(_c) && pq.peek().gene.end < _i))) {
						ReadCollection rc = pq.poll();
						Coverage co = new Coverage(samplev.size(), rc.gene);
						to_remove.add(rc.gene.id);
						// Each region vector is added once per read, so a vector seen three times
						// in a sample adds three reads' worth of coverage.
						for (int i = 0; i<cm.getInputs().size();i++) {
							for (Entry<RegionVector, Integer> en : rc.exact_reads.get(i).entrySet()) {
								for (int j =0;j<en.getValue();j++) {
									co.addRegionVector(i,en.getKey());
								}
							}
						}
						
						co.compile();
						// Per comparison the record holds the gene id, then the log2 ratio of each
						// position covered in both samples (6 and 3 reads give 1.0), with its
						// count first. It then holds the number of region vectors seen in both
						// samples, with both samples' read counts for them, then the counts for
						// vectors seen only in the first sample, then those seen only in the
						// second.
						for (UPair<Integer> spair: sample_comparisons) {
							
							String s11 = cm.getInputs().get(spair.getFirst());
							String s21 = cm.getInputs().get(spair.getSecond());
							HashMap<RegionVector, Integer> first = rc.exact_reads.get(spair.getFirst());
							HashMap<RegionVector, Integer> second = rc.exact_reads.get(spair.getSecond());
							Set<RegionVector> tmp1 = new HashSet<>(first.keySet());
							tmp1.retainAll(second.keySet());
							
							RandomAccessFile raf1 = raf_files.get(spair);
							
							try {
								
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								String gene1 = co.gene.id;
								Coverage.writeString(-1, dos, gene1);
								Vector<Double> tmp_coverages = new Vector<Double>();
								for (int[] counts: co.coverages) {
									int c1 = counts[spair.getFirst()];
									int c2 = counts[spair.getSecond()];
									if (c1==0 || c2==0) continue;
									tmp_coverages.add(FCComparator.log2(c1/(double) c2));
								}
								dos.writeInt(tmp_coverages.size());
								for (Double _d : tmp_coverages) {
									dos.writeDouble(_d);
								}
								dos.writeInt(tmp1.size());
								// Both loops walk the same unchanged set, so the i-th count of the
								// first sample and the i-th count of the second belong to the same
								// region vector.
								for (RegionVector rv: tmp1) {
									dos.writeInt(first.get(rv));
								}
								for (RegionVector rv: tmp1) {
									dos.writeInt(second.get(rv));
								}
								Set<RegionVector> ss1 = new HashSet<>(first.keySet());
								ss1.removeAll(second.keySet());
								dos.writeInt(ss1.size());
								for (RegionVector _ss1:ss1) {
									dos.writeInt(first.get(_ss1));
								}
								ss1 = new HashSet<>(second.keySet());
								ss1.removeAll(first.keySet());
								dos.writeInt(ss1.size());
								for (RegionVector _ss1:ss1) {
									dos.writeInt(second.get(_ss1));
								}
								// Each record is appended at the file's current position; the file
								// is emptied when opened, so no bytes from an earlier run remain
								// past the new data.
								raf1.write(baos.toByteArray());
							} catch (IOException e1) {
								throw new FRuntimeException("error while writin %s", co.gene.id);
							}
						
						}
						
					}
					
					ObjectGetter.apply(to_remove, _s -> cm.getRcs().remove(_s));
				});
				// Files are closed after the prepare pass has written every gene.
				for (RandomAccessFile raf:raf_files.values()) {
					try {
						raf.close();
					} catch (IOException e) {
						throw new FRuntimeException("could not close %s",raf);
					}
				}
				System.exit(0);
				ObjectGetter.apply(coverages.values(), _co -> _co.compile());
				
				ObjectGetter.apply(sample_comparisons, _up -> {
					RandomAccessFile raf1;
					try {
						System.out.println(new File(lfc_base_dir,cm.getInputs().get(_up.getFirst()) + ".vs." + cm.getInputs().get(_up.getSecond()) + "." + m + ".lfc.out"));
						raf1 = new RandomAccessFile(new File(lfc_base_dir,cm.getInputs().get(_up.getFirst()) + ".vs." + cm.getInputs().get(_up.getSecond()) + "." + m + ".lfc.out"),"rw");
					} catch (IOException e1) {
						throw new FRuntimeException("error while creating RAF..." +e1.getMessage());
					}
					ObjectGetter.apply(coverages.entrySet(), _me -> {
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						
						String gene1 = _me.getKey();
						Coverage co = _me.getValue();
						
						try {
							int size =  0;
							for (int[] counts: co.coverages) {
								if (counts[_up.getFirst()]==0 || counts[_up.getSecond()]==0) continue;
								size++;
								
							}
							if (size==0) return;
							Coverage.writeString(-1, dos, gene1);
							dos.writeInt(size);
							double[] fold_changes = new double[size];
							size=0;
							for (int[] counts: co.coverages) {
								if (counts[_up.getFirst()]==0 || counts[_up.getSecond()]==0) continue;
								fold_changes[size++] = FCComparator.log2(counts[_up.getFirst()]/(double) counts[_up.getSecond()]);
							}
							ByteBuffer bb = ByteBuffer.allocate(fold_changes.length*8);
							DoubleBuffer db = bb.asDoubleBuffer();
							db.put(fold_changes);
							System.out.printf("writing data for %s (%d)\n",gene1,fold_changes.length);
							System.out.println(fold_changes[0]);
							System.out.println(fold_changes[fold_changes.length-1]);
							dos.write(bb.array());
							HashMap<String,Vector<Double>> frag_based_foldchanges = fragment_based_foldchanges.get(_up);
							if (!frag_based_foldchanges.containsKey(gene1)) {
								dos.writeInt(0);  
							} else {
								Vector<Double> tmp1 = frag_based_foldchanges.get(gene1);
								dos.writeInt(tmp1.size());
								if (tmp1.size()==0) {
									throw new FRuntimeException("WHATASDT");
								}
								System.out.println(tmp1.size());
								bb = ByteBuffer.allocate(tmp1.size()*8);
								db = bb.asDoubleBuffer();
								db.put(toDoubleArray(tmp1));
								dos.write(bb.array());
							}
						} catch (IOException e2) {
							throw new FRuntimeException("Error while writing fold changes for ");
						}

						try {

							raf1.write(baos.toByteArray());
						} catch (IOException e2) {
							throw new FRuntimeException("error while writing to RAF...");
						}
						
					
					});
					
					try {
						System.out.println("properly closing raf...");
						raf1.close();
					} catch (IOException e1) {
						System.out.println("error while closing raf...");
					}
				});
			}
			
			return;
		}
		PrintWriter norm_writer = null;
		// The norm-factor file's header lists the samples in samples.keySet() order; the rows
		// below map that same key set in the same order, so each factor lands under its sample.
		if (cmd.isOptionSet("normfactors")) {
			norm_writer = FileUtils.getWriter(cmd.getFile("normfactors"));
			norm_writer.printf("%s\t%s\t%s\t","norm_type","mapper","count_type");
			norm_writer.printf("%s\n",StringUtils.join("\t",samples.keySet()));
		}
		int cond_counter = 0;
		System.out.println(condpairs);
		// Conditions get indices in order of first appearance: pairs (A,B) and (B,C) give A=0,
		// B=1, C=2.
		for (UPair<String> p:condpairs) {
			if (!condnames.containsKey(p.getFirst())) {
				condnames.put(p.getFirst(),cond_counter++);
			}
			if (!condnames.containsKey(p.getSecond())) {
				condnames.put(p.getSecond(),cond_counter++);
			}
		}
		
		HashMap<String,Integer> sample2cond = new HashMap<>();
		
		// Each sample is mapped to its condition's index; samples whose condition is in no pair
		// get null.
		ObjectGetter.apply(samples.entrySet(),_en->sample2cond.put(_en.getKey(),condnames.get(_en.getValue())));
		
		PrintWriter output = FileUtils.getWriter(cmd.getFile("outfile"));
		// The header is written once; rows of every mapper and count type follow in the same file.
		writeHeader(output);
		
		Path base = Paths.get(cmd.isOptionSet("basedir")?cmd.getValue("basedir"):cmd.getValue("countbasedir"));
		
		// Every mapper and count type is tried; combinations for which no sample has a count file
		// are skipped.
		for (MAPPER m: MAPPER.values()) {
			System.out.println(m);
			
			for (HT_COUNTTYPE h: HT_COUNTTYPE.values()) {
				System.out.println(h);
				EBSetup target = readMergedSamples(samples.keySet(), h.is_ht,m,h.fname,base,sample2cond);
				

				if (target==null) continue;
				if (cmd.isOptionSet("writecounts")) {
					for (UPair<String> condpair: condpairs) {
						// Writes count tables for each condition pair under
						// <writecounts>/<cond1>.<cond2>/<MAPPER>/<COUNTTYPE>, with the first
						// condition as 0 and the second as 1. This is the layout getCountDirst
						// parses in view mode.
						Path write_counts_dir = Paths.get(cmd.getValue("writecounts"),String.format("%s.%s",condpair.getFirst(),condpair.getSecond()),m.toString(),h.toString());
						File target_dir = new File(write_counts_dir.toString());
						
						target_dir.mkdirs();
						HashMap<Integer,Integer> tmp = new HashMap<>();
						tmp.put(condnames.get(condpair.getFirst()),0);
						tmp.put(condnames.get(condpair.getSecond()),1);
						target.writeConditions(target_dir, tmp);
					}
				}
				// A fresh comparator per combination keeps rows of different mappers and count
				// types apart; -normalization switches on the DESeq shift.
				FCComparator fcc = new FCComparator(target);
				fcc.eb.setCondNames(condnames);
				fcc.runComparison(null, condpairs, condnames, cmd.isOptionSet("normalization"),output,h.toString(),m);
				if (norm_writer!=null) {
					System.out.println("writing norms...");
					HashMap<String,Double> deseq_factors = fcc.eb.getNormFactors(COUNT_NORMALIZER.DESEQ);
					// Samples without a factor are written as empty cells, which readNormFactors
					// skips when reading the file back.
					Vector<Double> to_write = ObjectGetter.map(samples.keySet(), _s -> deseq_factors.containsKey(_s)?deseq_factors.get(_s):null);
					norm_writer.printf("%s\t%s\t%s\t%s\n","DESeq",m,h,StringUtils.join("\t", to_write,_s -> _s==null?"":_s.toString()));
					HashMap<String,Double> total_factors = fcc.eb.getNormFactors(COUNT_NORMALIZER.TOTAL);
					Vector<Double> to_writet = ObjectGetter.map(samples.keySet(), _s -> total_factors.containsKey(_s)?total_factors.get(_s):null);
					norm_writer.printf("%s\t%s\t%s\t%s\n","TOTAL",m,h,StringUtils.join("\t", to_writet,_s -> _s==null?"":_s.toString()));
				}
			}
		}
		if (norm_writer!=null) {
			norm_writer.close();
		}
		
		
		output.close();
	}

}
