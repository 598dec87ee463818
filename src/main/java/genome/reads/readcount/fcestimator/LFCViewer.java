/*
 * Browses per-gene fold-change records stored in one binary file per sample pair and mapper,
 * through paged tables and plot windows. The constructor groups samples by condition and expands
 * each condition pair into every cross-condition sample pair. locate_data_files then opens a
 * read-only file for each pair and mapper that exists. getBasicTableView scans every open file
 * once to build a summary row per pair and mapper, and fills gene2start, the per-file record
 * positions that loadLFC needs; it must therefore run before any per-gene view. The detail views
 * read records either in full with readAll or one gene at a time through loadLFC, and the
 * sequential scanning loops rewind the shared file to position zero when they finish.
 */
package genome.reads.readcount.fcestimator;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import genome.reads.readcount.fcestimator.FCComparator.MAPPER;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.UTuple3;

/**
 * Holds the open data files and lookup tables shared by all views; every menu action reads through
 * the same RandomAccessFile objects, so a file's read position is part of the shared state.
 */
public class LFCViewer {
	/*
	 * viewer-class for LFCViewer data 
	 */
	Vector<UPair<String>> condpairs;
	/**
	 * Maps each sample name to its condition, as read from the sample table.
	 */
	HashMap<String,String> sample2cond;
	/**
	 * Inverse of sample2cond, rebuilt by build_sample_pairs; samples appear in the iteration order
	 * of sample2cond.
	 */
	HashMap<String,Vector<String>> cond2sample;
	Vector<String> samplev;
	/**
	 * Key is a condition pair; value lists every (sample of first condition, sample of second
	 * condition) combination, so condition pair (A,B) with samples a1,a2 and b1 gives (a1,b1) and
	 * (a2,b1).
	 */
	HashMap<UPair<String>,Vector<UPair<String>>> sample_pairs;
	/**
	 * Filled by locate_data_files; a missing key means no file was found for that pair and mapper,
	 * and every reader treats that as nothing to show.
	 */
	HashMap<Pair<UPair<String>,FCComparator.MAPPER>,RandomAccessFile> data_files;
	/**
	 * Filled only by getBasicTableView from the raf_index of each record read, keyed by gene id
	 * plus the file object itself; loadLFC returns null for any gene not recorded here. Writes
	 * synchronize on the map because several scan threads fill it together.
	 */
	HashMap<Pair<String,RandomAccessFile>,Long> gene2start = new HashMap<Pair<String,RandomAccessFile>,Long>();
	File DE_BASEDIR = null;
	/**
	 * Read by the summary button; the subsampled-width plots and the per-gene median sampled fold
	 * changes are only computed while this is true.
	 */
	Boolean withSubsampledFCs = false;
	public void setWithSubsampledFCs (Boolean b) {
		withSubsampledFCs =b;
	}
	Logger log;
	/**
	 * Builds sample_pairs right away from the given maps; data files are not opened here, so
	 * locate_data_files must be called before any view is built.
	 */
	public LFCViewer(Vector<String> samplev, HashMap<String,String> sample2cond, Vector<UPair<String>> condpairs) {
		this.condpairs = condpairs;
		this.samplev = samplev;
		this.sample2cond = sample2cond;
		log = LogConfig.getLogger();
		build_sample_pairs();
	}
	
	/**
	 * Expects sv sorted ascending, as callers sort before calling. The window holds k = ceil(p*n)
	 * values, and the loop slides it from left to right, keeping the pair with the smallest span;
	 * the strict comparison keeps the leftmost window on ties. Example: sv = [1,2,3,4,10], p = 0.6
	 * gives k = 3; spans are 3-1 = 2, 4-2 = 2 and 10-3 = 7, so the result is (1,3).
	 */
	public static UPair<Double> smallestIntervalContaining(double [] sv, double p) {
		// shortest window over the sorted values that holds a fraction p of them
		int num_elements = (int) Math.ceil(p*sv.length);
		// Turns the count into the index of the window's last element, while i tracks its first
		// element.
		num_elements--;
		int i = 0;
		double distance = Double.POSITIVE_INFINITY;
		double s = -1, e = -1;
		for (;num_elements < sv.length; num_elements++) {
			double t1 = sv[num_elements];
			double t2 = sv[i];

			if (t1 - t2 < distance) {
				distance = t1-t2;
				e = t1;
				s = t2;
			}
			i++;
		}
		
		// For p above 1 the loop body never runs and the pair stays at its initial (-1,-1).
		return(UPair.createU(s,e));
	}
	
	/**
	 * Row object for the sample comparison table: one gene with at most one fold-change record per
	 * mapper.
	 */
	public static class GeneViewObject {
		String gene_id;
		HashMap<MAPPER,LocalFoldChanges> fold_changes = new HashMap<MAPPER,LocalFoldChanges>();
		public GeneViewObject (String id) {
			this.gene_id =id;
		}
	}
	
	/**
	 * Adds a "compare samples" menu to the given table frame; the selected row must supply sample1
	 * and sample2. The action loads every record for that sample pair under each mapper, groups
	 * them by gene, and opens a gene table whose own menu draws per-gene plots.
	 */
	public void sampleDetailView(PagedDataTable.MJFrame parent) {
		parent.addMenu("compare samples", (_og)->{
			String sample1 =_og.getString("sample1");
			String sample2 =_og.getString("sample2");
			HashMap<String,GeneViewObject> gene_data = new HashMap<String,GeneViewObject>();
			// Each mapper's file is scanned from start to end; a gene missing from some mapper's
			// file simply has no entry under that mapper.
			for (MAPPER m: FCComparator.MAPPER.values()) {
				RandomAccessFile raf = data_files.get(Pair.create(UPair.createU(sample1, sample2), m));
				if (raf == null) continue;
				try {
					LocalFoldChanges lfc;
					// LocalFoldChanges.read throws EOFException at the end of the file, which is
					// the normal end of this loop.
					while (true) {
						lfc =LocalFoldChanges.read(raf);
						GeneViewObject gvo =gene_data.get(lfc.id);
						if (gvo == null) {
							gvo = new GeneViewObject(lfc.id);
							gene_data.put(gvo.gene_id, gvo);
						}
						gvo.fold_changes.put(m, lfc);
					} 
				}
				catch (EOFException e) {
					// Reaching the end of the file is the expected exit, so it is only logged.
					log.info("iterated over..");
				}
				catch (IOException e) {
					throw(new FRuntimeException("error while iteratign over LocalFoldChanges"));
				}
				finally {
					try {
						raf.seek(0);
					} catch (IOException e) {
						throw(new FRuntimeException("error while resetting raf"));
					}
				}
			}
			// One column group per mapper: shared fragment count, read counts per sample and the
			// read-count log2 fold change.
			DataTable.HeaderGetterManager<GeneViewObject> hgm =  DataTable.buildHeader("gene_id", 
					(gvo)->gvo.gene_id);
			ObjectGetter.apply(MAPPER.values(),
					(_m)-> {
						// A gene absent under a mapper shows zero counts. read_log2fc is null when
						// either count is zero, so 8 and 2 reads show log2(8/2) = 2, while 8 and 0
						// reads leave the cell empty.
						hgm.add(_m+"_num_shared_frags", (_gvo)-> _gvo.fold_changes.get(_m)==null ? 0 : (_gvo.fold_changes.get(_m).fragment_based_foldchanges == null ? 0 : _gvo.fold_changes.get(_m).fragment_based_foldchanges.length))
						.add(_m+"_num_reads_s1", (_gvo)-> _gvo.fold_changes.get(_m)==null ? 0 : _gvo.fold_changes.get(_m).num_reads_s1)
						.add(_m+"_num_reads_s2", (_gvo)-> _gvo.fold_changes.get(_m)==null ? 0 : _gvo.fold_changes.get(_m).num_reads_s2)
						.add(_m+"_read_log2fc", (_gvo)-> _gvo.fold_changes.get(_m)==null ? null : ((_gvo.fold_changes.get(_m).num_reads_s1!=0 && _gvo.fold_changes.get(_m).num_reads_s2!=0) ? FCComparator.log2((double) _gvo.fold_changes.get(_m).num_reads_s1/_gvo.fold_changes.get(_m).num_reads_s2):null));
					});
					PagedDataTable.MJFrame sample_view = PagedDataTable.getDetailViewFrame(DataTable.buildTable(gene_data.values(), hgm),
							null, null); 
					// The detail menu works on the selected row's GeneViewObject, so it uses the
					// records already loaded rather than rereading the file.
					sample_view.addMenu("gene_details", (_oog) -> {
						Vector<BufferedImage> imgs = new Vector<BufferedImage>();
						PlotCreator pc = new PlotCreator();
						String gene_id = _oog.getString("gene_id");
						GeneViewObject indata = (GeneViewObject) _oog.getInData();
						// First image group: cumulative histograms of fragment copy numbers in
						// each sample, shared fragments always and sample-specific ones when
						// present, one plot per mapper that has shared counts.
						ObjectGetter.apply(MAPPER.values(), (_m)->{
							if (!indata.fold_changes.containsKey(_m)) return;
							LocalFoldChanges lfc1 = indata.fold_changes.get(_m);
							if (lfc1.shared_s1==null) return;
							pc.cumhist("sample1", ObjectGetter.toVector(lfc1.shared_s1));
							pc.cumhist("sample2", ObjectGetter.toVector(lfc1.shared_s2));
							if (lfc1.uniq_s1!=null) pc.cumhist("sample1_uniq", ObjectGetter.toVector(lfc1.uniq_s1));
							if (lfc1.uniq_s2!=null) pc.cumhist("sample2_uniq", ObjectGetter.toVector(lfc1.uniq_s2));
							pc.setTitle("copy number of fragments (%s)",_m.toString());
							pc.setLabels("number of copies", "fequency","bottomright");
							imgs.add(pc.getImage());
						});
						
						// Second image: the fragment fold-change distributions of all mappers on
						// one plot, each with a vertical line at its read-based fold change.
						ObjectGetter.apply(MAPPER.values(), (_m)->{							
							if (!indata.fold_changes.containsKey(_m)) return;

							LocalFoldChanges lfc1 = indata.fold_changes.get(_m);
							if (lfc1.fragment_based_foldchanges==null) return;
							pc.cumhist(_m.toString(),ObjectGetter.toVector(lfc1.fragment_based_foldchanges));
							pc.abline(_m.toString(), lfc1.getReadBasedFoldChange(), null, null, null);
						});
						pc.setLabels("log2 fold change", "frequency","bottomright");
						pc.setTitle("distribution of foldchanges\nfor %s", gene_id);
						imgs.add(pc.getImage());
						// Third group: a heatmap of the binned count matrix per mapper, with rows
						// and columns labelled from 1 upward.
						ObjectGetter.apply(MAPPER.values(), (_m)->{							
							if (!indata.fold_changes.containsKey(_m)) return;

							LocalFoldChanges lfc1 = indata.fold_changes.get(_m);
							if (lfc1.shared_s1==null) return;
							int [][] hm_matrix = lfc1.getBinnedCountMatrix();
							PlotCreator.HeatMapBuilder hmb = PlotCreator.getHeatMapBuilder(1);
							for(int i = 0; i < hm_matrix.length; i++) {
								int [] ar = hm_matrix[i];
								for(int j =0; j < ar.length; j++) {
									hmb.addValue(""+i, ""+j, ar[j]);
								}
							}
							hmb.setRownames(ObjectGetter.mapIndex(hm_matrix.length,(_i)->""+(_i+1)));
							hmb.setColnames(ObjectGetter.mapIndex(hm_matrix.length,(_i)->""+(_i+1)));
							pc.setTitle(_m.toString());
							imgs.add(hmb.getImage());
							
						});
						// All collected plots are joined side by side into one window.
						ImageUtils.showImage("", ImageUtils.concat(imgs), false);		

					}
					);
		});
		return;
	}
	/**
	 * One row of the overview table: a sample pair under one mapper, with the number of genes in
	 * its file and the read counts summed over those genes.
	 */
	public static class BasicViewEntry {
		String cond1, cond2, sample1, sample2;
		int num_genes;
		int nreads_s1 =0;
		int nreads_s2 =0;
		MAPPER m;
		/**
		 * The six-argument form leaves both read totals at zero.
		 */
		public BasicViewEntry(String cond1, String cond2, String sample1, String sample2, MAPPER m, int num_genes) {
			this.cond1 = cond1;
			this.cond2 = cond2;
			this.sample1 = sample1;
			this.sample2 = sample2;
			this.num_genes = num_genes;
			this.m = m;
		}
		public BasicViewEntry(String cond1, String cond2, String sample1, String sample2, MAPPER m, int num_genes, int nreads_s1, int nreads_s2) {
			this(cond1, cond2, sample1, sample2, m, num_genes);
			this.nreads_s1 = nreads_s1;
			this.nreads_s2 = nreads_s2;
		}

	}
	/**
	 * Builds the overview table. For each condition pair, its sample pairs are processed on four
	 * threads. Each lambda walks every mapper's file for its pair once, counting genes and summing
	 * reads, and records every gene's position in gene2start for later random access by loadLFC.
	 */
	PagedDataTable.MJFrame getBasicTableView() {
		Vector<BasicViewEntry>  data = new Vector<BasicViewEntry>();
		for (Vector<UPair<String>> pairs : sample_pairs.values()) {
			ThreadUtils.runLambdas(pairs, (sp)->{
				for (FCComparator.MAPPER m : FCComparator.MAPPER.values()) {
					int num_genes =0;
					int c_s1 = 0;
					int c_s2 = 0;
					// Pairs or mappers without a file contribute no row.
					RandomAccessFile raf = data_files.get(Pair.create(sp, m));
					if (raf == null) continue;
					try {
						LocalFoldChanges lfc;
						while (true) {
							// Records are read sequentially until EOFException; lfc.raf_index is
							// stored so that the same record can later be read directly.
							lfc = LocalFoldChanges.read(raf);
							c_s1 += lfc.num_reads_s1;
							c_s2 += lfc.num_reads_s2;
							// gene2start and data are shared by all worker threads, so writes to
							// them go through their monitors.
							synchronized(gene2start) {
								gene2start.put(Pair.create(lfc.id, raf), lfc.raf_index);
								num_genes++;
							}
						}
					}
					catch (EOFException e) {
						log.info("successfuly iterated over "+ raf);
					}
					catch (IOException e) {
						
						throw(new FRuntimeException("error while getting LFC statistics"));
					}
					finally {
						// Leaves the file at its start so later sequential reads see all records.
						try {
							raf.seek(0);
						} catch (IOException e) {
							throw(new FRuntimeException("error while resetting raf"));
						}
					}
					// The row is added even when the scan hit the end of the file at once, in
					// which case num_genes is zero.
					synchronized(data) {
							data.add(new BasicViewEntry(sample2cond.get(sp.getFirst()), sample2cond.get(sp.getSecond()), sp.getFirst(), sp.getSecond(), m, num_genes,c_s1,c_s2));
						}
				}
			}, 4);
		}
		
		// One entry per existing (sample pair, mapper) file.
		log.info("number of dt entries: %d", data.size());
		DataTable.HeaderGetterManager<BasicViewEntry> hgm= 
				DataTable.buildHeader("cond1", (BasicViewEntry bve)-> bve.cond1).
				add("cond2", (bve)-> bve.cond2).
				add("sample1", (bve)->bve.sample1).
				add("sample2", (bve)->bve.sample2).
				add("mapper", (bve)->bve.m).
				add("num_genes", (bve)->bve.num_genes).
				add("nreads_s1",(bve)->bve.nreads_s1).
				add("nreads_s2", (bve)->bve.nreads_s2);

		// Column order follows the header builder: conditions, samples, mapper, then counts.
		return(PagedDataTable.getDetailViewFrame(DataTable.buildTable(data, hgm), null, null));
	}
	
	/**
	 * Opens one read-only RandomAccessFile per sample pair and mapper whose file exists under
	 * basedir, named sample1.vs.sample2.mapper.lfc.out with the mapper's string form. For sample
	 * pair (a1,b1) and a mapper printed as X the name is a1.vs.b1.X.lfc.out. The files stay open
	 * and are shared by all views.
	 */
	void locate_data_files (File basedir) {
		data_files = new HashMap<Pair<UPair<String>,MAPPER>,RandomAccessFile>();

		for (Vector<UPair<String>> pairs : sample_pairs.values()) {
			for (UPair<String> sp : pairs) {
				for (FCComparator.MAPPER m : FCComparator.MAPPER.values()) {
					File tmp = new File(basedir, sp.getFirst()+".vs."+sp.getSecond()+"."+m+".lfc.out");
					if (tmp.exists()) {
						try {
							// A file that exists but cannot be opened raises an FRuntimeException
							// naming the file and the cause.
							data_files.put(Pair.create(sp,m), new RandomAccessFile(tmp, "r"));
						} catch (IOException e) {
							throw(new FRuntimeException("Error while adding RAF: %s (%s)",tmp.toString(), e.getMessage()));
						}
					}
				}
			}
		}
		log.info("added %d data files!",data_files.size());
	}
	
	
	/**
	 * Derives cond2sample from sample2cond and then, for each condition pair, the full cross
	 * product of the samples in the two conditions. Every condition named in condpairs must have
	 * at least one sample in the sample table.
	 */
	void build_sample_pairs() {
		this.sample_pairs = new HashMap<UPair<String>,Vector<UPair<String>>>();
		/*
		 * build cond2sample table!
		 */
		cond2sample = new HashMap<String,Vector<String>>();
		for (Entry<String,String> en : sample2cond.entrySet()) {
			Vector<String> samples = cond2sample.get(en.getValue());
			if (samples==null) {
				samples = new Vector<String>();
				cond2sample.put(en.getValue(), samples);
			}
			samples.add(en.getKey());
		}
		
		// A condition pair listed twice overwrites its entry with an identical list.
		for (UPair<String> sp :  this.condpairs) {
			Vector<UPair<String>> pairs = new Vector<UPair<String>>();
			for (String s1: cond2sample.get(sp.getFirst())) 
				for (String s2: cond2sample.get(sp.getSecond())) 
				{
					pairs.add(UPair.createU(s1, s2));
				}
			sample_pairs.put(sp, pairs);
		}
		System.out.println(sample_pairs);
	}
	
	/**
	 * Reads all records of one pair and mapper through LocalFoldChanges.readAll; returns an empty
	 * vector when no file exists.
	 */
	Vector<LocalFoldChanges> loadAllFCs(UPair<String> samplepair, FCComparator.MAPPER m) {
		Vector<LocalFoldChanges> result = new Vector<LocalFoldChanges>();
		RandomAccessFile raf = data_files.get(Pair.create(samplepair, m));
		if (raf==null) return(result);
		return (LocalFoldChanges.readAll(raf));
	}
	/**
	 * Random-access lookup of one gene's record. Returns null when the pair and mapper have no
	 * file, or when getBasicTableView has not seen the gene.
	 */
	public LocalFoldChanges loadLFC(String gene_id, UPair<String> samplepair, FCComparator.MAPPER m) {
		RandomAccessFile raf = data_files.get(Pair.create(samplepair, m));
		if (raf==null) return(null);

		// The key matches because data_files hands out the same RandomAccessFile instance that
		// getBasicTableView scanned.
		Long start = gene2start.get(Pair.create(gene_id,raf));
		if (start==null) return(null);
		LocalFoldChanges lfc=null;
			try {
				raf.seek(0);
				lfc = LocalFoldChanges.read(raf, start);
			} catch (IOException e) {
				throw(new FRuntimeException("error while loading %s", gene_id));
			}
		return(lfc);

	}

	/**
	 * Reads a tab-separated sample table: first column sample name, second column its condition;
	 * with hasHeader the first line is skipped. A sample listed twice keeps the condition of its
	 * last line, and every line that is read needs at least two columns.
	 */
	public static HashMap<String,String> readSamples(File sampleTable, boolean hasHeader) {
		HashMap<String,String> result = new HashMap<String,String>();
		Vector<String> lines = FileUtils.getLines(sampleTable);
		int start = (hasHeader ?  1 : 0 );
		for (int i = start; i < lines.size(); i++) {
			String [] sp = lines.get(i).split("\t");
			result.put(sp[0], sp[1]);
		}
		return(result);
	}
	/**
	 * Per-gene row for the sample-pair detail table; it collects read counts from every sample
	 * pair for each mapper and reduces them to means in compile.
	 */
	static class GeneViewObject2 {
		String gene_id;
		/**
		 * One list per mapper, filled by getSampleDetailsView with one count per sample pair and
		 * cleared by compile.
		 */
		HashMap<MAPPER,Vector<Integer>> number_of_reads_s1 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
				(_m)-> _m,
				(_m)-> new Vector<Integer>());
		HashMap<MAPPER,Vector<Integer>> number_of_reads_s2 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
				(_m)-> _m,
				(_m)-> new Vector<Integer>());
		/**
		 * Filled by the summary button with normalized subsampled fold changes from all sample
		 * pairs, then reduced to a median by compileMedianSampledFC.
		 */
		HashMap<MAPPER,Vector<Double>> median_sampled_fcs;
		HashMap<MAPPER,Double> mean_c1,mean_c2, mean_fc;
		/**
		 * Keeps its last median between summary runs, so a mapper that gets no new values keeps
		 * its previous entry.
		 */
		HashMap<MAPPER,Double> median_sampled_fc = new HashMap<MAPPER,Double>();
		public GeneViewObject2(String gene_id) {
			this.gene_id = gene_id;
			median_sampled_fcs = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
					(_m)->_m,
					(_m)-> new Vector<Double>());
		}
		/**
		 * Sorts each mapper's list and takes the element at index size/2, which for an even count
		 * is the upper middle: [-1,0,2,5] gives 2. The lists are then cleared so the next summary
		 * run starts empty.
		 */
		void compileMedianSampledFC() {
			ObjectGetter.apply(MAPPER.values(), (_m)->{
				Vector<Double> fcs =   median_sampled_fcs.get(_m);
				if (fcs==null || fcs.size()==0) return;
				Collections.sort(fcs);
				median_sampled_fc.put(_m, fcs.get(fcs.size()/2));
			});
			ObjectGetter.apply(median_sampled_fcs.values(), (_v)->_v.clear());
		}
		/**
		 * Turns the collected counts into per-mapper means and a log2 fold change of those means.
		 * It must run once, after all counts are added, because it clears the count lists and
		 * maps.
		 */
		void compile() {
			mean_c1 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
					(_m)->_m,
					(_v)->NumUtils.mean(number_of_reads_s1.get(_v), (_d)->_d.doubleValue()));
			mean_c2 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
					(_m)->_m,
					(_v)->NumUtils.mean(number_of_reads_s2.get(_v), (_d)->_d.doubleValue()));
			mean_c1 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
					(_m)->_m,
					(_m)->{
						Vector<Integer> data = number_of_reads_s1.get(_m);
						// A mapper with no collected counts gets mean 0; counts [4,6] give 10/2 =
						// 5.
						if (data==null || data.size()==0) return(0d);
						return((double)NumUtils.sum(data)/data.size());
					});
			mean_c2 = ObjectGetter.buildMap(ObjectGetter.toVector(MAPPER.values()),
					(_m)->_m,
					(_m)->{
						Vector<Integer> data = number_of_reads_s2.get(_m);
						if (data==null || data.size()==0) return(0d);
						return((double)NumUtils.sum(data)/data.size());
					});
			mean_fc = new HashMap<MAPPER,Double>();
			ObjectGetter.apply(MAPPER.values(),(_m)->{
				Double c1 = mean_c1.get(_m);
				Double c2 = mean_c2.get(_m);
				// No fold change is stored when either mean is zero, so the cell stays empty
				// instead of holding an infinite value; means 5 and 2.5 give log2(2) = 1.
				if (c1==0 || c2==0) return;
				mean_fc.put(_m, FCComparator.log2(c1/c2));
			});
			// The raw counts are not needed once the means exist, so they are released.
			ObjectGetter.apply(number_of_reads_s1.values(), (_v)->_v.clear());
			ObjectGetter.apply(number_of_reads_s2.values(), (_v)->_v.clear());
			number_of_reads_s1.clear();
			number_of_reads_s2.clear();
		}
	}
	/**
	 * Builds the per-gene table for the given sample pairs, which are first sorted in place by
	 * first sample, then by second. Reading runs per mapper on four threads, one lambda per sample
	 * pair. Each gene collects one read count per pair, and each pair and mapper gets a
	 * normalization factor, the log2 ratio of its summed reads. Menus then add per-gene plots, a
	 * count heatmap and a summary button.
	 */
	PagedDataTable.MJFrame getSampleDetailsView(Vector<UPair<String>> sample_pairs) {		
		// The sort changes the caller's vector, which for a condition pair is the one stored in
		// sample_pairs.
		Collections.sort(sample_pairs,(_up1,_up2)->{
			if (_up1.getFirst().equals(_up2.getFirst()))
				return(_up1.getSecond().compareTo(_up2.getSecond()));
			else
				return(_up1.getFirst().compareTo(_up2.getFirst()));
		});
		
		/*
		 * load all data into tables
		 */
		
		HashMap<String,GeneViewObject2> full_data = new HashMap<String,GeneViewObject2>();
		// log2(total reads s1 / total reads s2) per sample pair and mapper, subtracted from log2
		// fold changes to normalize them; totals of 3000 and 1500 give 1.
		HashMap<Pair<UPair<String>,MAPPER>,Double> total_reads  = new HashMap<Pair<UPair<String>,MAPPER>,Double>();
		for (MAPPER m : MAPPER.values()) {
			ThreadUtils.runLambdas(sample_pairs, (sp)->{
				RandomAccessFile raf = data_files.get(Pair.create(sp, m));
				if (raf == null) return;
				Vector<LocalFoldChanges> lfcs = LocalFoldChanges.readAll(raf);
				int s1 =0;
				int s2 =0;
				for (LocalFoldChanges lfc: lfcs)
				{

					s1 += lfc.num_reads_s1;
					s2 += lfc.num_reads_s2;
					// full_data is shared by all threads of this mapper's run, so creation and
					// count appends happen under its monitor.
					synchronized (full_data) {
						GeneViewObject2 gvo = full_data.get(lfc.id);
						if (gvo==null){
							gvo = new GeneViewObject2(lfc.id);
							full_data.put(lfc.id,gvo);
						}
						gvo.number_of_reads_s1.get(m).add(lfc.num_reads_s1);
						gvo.number_of_reads_s2.get(m).add(lfc.num_reads_s2);									
					}
				}
				synchronized(total_reads ) {
					total_reads.put(Pair.create(sp, m), FCComparator.log2((double) s1/s2));
				}
			}, 4);
		}
		// Means are compiled only after every mapper's counts are in, since compile clears the raw
		// counts.
		ObjectGetter.apply(full_data.values(), (_gvo)->_gvo.compile());
		DataTable.HeaderGetterManager<GeneViewObject2> hgm = 
				DataTable.buildHeader("gene_id", (_gvo)->_gvo.gene_id);
		// Four columns per mapper; median_sampled_log2fc stays empty until the summary button runs
		// with the subsampled option on.
		ObjectGetter.apply(MAPPER.values(),(_m)->{
			hgm.add(_m.toString()+"mean_nreads_s1", (_gvo)->_gvo.mean_c1.get(_m));
			hgm.add(_m.toString()+"mean_nreads_s2", (_gvo)->_gvo.mean_c2.get(_m));
			hgm.add(_m.toString()+"mean_log2fc", (_gvo)->_gvo.mean_fc.get(_m));	
			hgm.add(_m.toString()+"median_sampled_log2fc", (_gvo)->_gvo.median_sampled_fc.get(_m));
		});
		PagedDataTable.MJFrame detail_frame = PagedDataTable.getDetailViewFrame(DataTable.buildTable(full_data.values(), hgm), null, null);			
		// Plots one gene across all shown sample pairs. It loads the gene's record for each pair
		// and mapper by random access, then builds fold-change distribution plots, subsampled
		// distributions and, for a single pair, running estimates.
		detail_frame.addMenu("gene info", (_og)->{
			String gene_id = _og.getString("gene_id");
			HashMap<MAPPER,HashMap<UPair<String>,LocalFoldChanges>> data = new HashMap<MAPPER,HashMap<UPair<String>,LocalFoldChanges>>();
			ObjectGetter.apply(MAPPER.values(), 
					(_m)->{
						// loadLFC returns null for pairs without the gene, so map values may be
						// null and each plot skips them.
						HashMap<UPair<String>,LocalFoldChanges> lfcs =ObjectGetter.buildMap(sample_pairs, 
								(_sp )->_sp , 
								(_sp)->loadLFC(gene_id, _sp, _m));
						data.put(_m, lfcs);
					});
			
			Vector<BufferedImage> imgs = new Vector<BufferedImage>();
			
			/*
			 * plot all linear fold changes
			 */
			
			ThreadUtils.runLambdas(ObjectGetter.toVector(true,false), (_b)->{
				// Two passes run in parallel: true subtracts each pair's normalization factor and
				// false draws raw values; each pass owns its own PlotCreator and image list.
				PlotCreator pc1 = new PlotCreator();
				Vector<BufferedImage> local_imgs1 = new Vector<BufferedImage>();			

			ObjectGetter.apply(MAPPER.values(),(_m)->{
				HashMap<UPair<String>, LocalFoldChanges> relevant_data = data.get(_m);
				if (relevant_data==null) return;
				ObjectGetter.apply(sample_pairs, (_sp)->{
					LocalFoldChanges lfc1 = relevant_data.get(_sp);
					if (lfc1==null) return;
					UPair<String> conds = _sp;
					if (lfc1.fragment_based_foldchanges==null) return;
					double norm_factor = total_reads.get(Pair.create(conds, _m));
					// With normalization, a fragment log2 fold change of 1.5 in a pair whose
					// factor is 0.5 is drawn at 1.0.
					Vector<Double> normed =ObjectGetter.map(lfc1.fragment_based_foldchanges, (_d)-> _d - (_b ? norm_factor : 0));
					pc1.cumhist(String.format("%s vs %s", conds.getFirst(),conds.getSecond()), 
							normed, 
							normed.size(), false,true);
					pc1.abline("",lfc1.getReadBasedFoldChange() - (_b ? norm_factor : 0), null, null, null);
				});
				pc1.setTitle(_m.toString()+" log2fc distribtuion"+(_b ? "" : " unnormed"));
				pc1.setLabels("log2fc", "frequency", null);
				local_imgs1.add(pc1.getImage());
			});
			synchronized(imgs){imgs.add(ImageUtils.concat(local_imgs1));}
			},2);
			// One task per mapper, four at a time; each draws three plots, for subsample sizes 50,
			// 100 and 200.
			ThreadUtils.runLambdas(ObjectGetter.toVector(MAPPER.values()), (_m)->{
			
			
			/*
			 * plot sampled linear fold changes
			 */
			PlotCreator pc1 = new PlotCreator();
			Vector<BufferedImage> local_imgs1 = new Vector<BufferedImage>();			
			HashMap<UPair<String>,LocalFoldChanges> relevant_data = data.get(_m);
			if (relevant_data==null) return;
			for (int samplesize :ObjectGetter.toVector(50,100,200)) {
				
			// Pools the normalized subsampled fold changes of all pairs, so the final curve and
			// the 95% width describe them together.
			Vector<Double> all_fold_changes = new Vector<Double>();
				for (UPair<String> sp : sample_pairs) {	
					LocalFoldChanges lfc1 = relevant_data.get(sp);
					if (lfc1==null) continue;
					Vector<Double> fold_change_distribution = 
							lfc1.subsampleFoldchanges(samplesize);
					double norm_factor = total_reads.get(Pair.create(sp, _m));
					fold_change_distribution = ObjectGetter.map(fold_change_distribution, (_d) -> _d - norm_factor);
					all_fold_changes.addAll(fold_change_distribution);
					pc1.cumhist(String.format("%d", fold_change_distribution.size()), 
							fold_change_distribution, 
							fold_change_distribution.size(), false,true);
				}

			pc1.cumhist(String.format("%d", all_fold_changes.size()), 
					all_fold_changes, 
					all_fold_changes.size(), false,true);
			// Sorting comes first because the interval search assumes ascending values.
			Collections.sort(all_fold_changes);
			// The width in the title is the span of the shortest interval holding 95% of the
			// pooled values.
			UPair<Double> iv = FCComparator.smallestIntervalContaining(all_fold_changes,0.95);
			pc1.setTitle(String.format("%s: distribution of sampled fold changes\nsamplesize: %d\nwidth: %.2f",
					_m.toString(), 
					samplesize,
					iv.getSecond() - iv.getFirst()));
			pc1.setLabels("log2 fold change (normed)", "relative frequency", "topleft");
			local_imgs1.add(pc1.getImage());
			}
			synchronized(imgs) {
				imgs.add(ImageUtils.concat(local_imgs1));
			}
			},4);
			/*
			 * plot running linear foldchanges
			 */
			if (sample_pairs.size()==1)
			{
				// Running estimates are drawn only when exactly one sample pair is shown.
				Vector<BufferedImage> local_imgs = new  Vector<BufferedImage>();
				for (FCComparator.MAPPER m : FCComparator.MAPPER.values()) {
					// Uses that pair's record under each mapper; mappers without shared counts are
					// skipped.
					LocalFoldChanges lfc = data.get(m).get(ObjectGetter.first(sample_pairs));
					if (lfc == null || lfc.shared_s1 == null) continue;
					PlotCreator pc = new PlotCreator();
					// Draws two orderings: fragments sorted by their sample 1 count and by their
					// sample 2 count.
					ObjectGetter.apply(ObjectGetter.toVector(true,false), (_first)->{
							
							List<Integer> sorted_indexes = IntStream.range(0, lfc.shared_s1.length)
								    .boxed().collect(Collectors.toList());

						int [] sort_by = (_first ? lfc.shared_s1 : lfc.shared_s2);
						int [] sort_by_2 = (_first ? lfc.shared_s2 : lfc.shared_s1);
						// Sorts descending by the chosen sample's count and breaks ties by the
						// other sample's count, also descending.
						Collections.sort(sorted_indexes, (_idx1,_idx2)->{
							if (sort_by[_idx1]==sort_by[_idx2])
								return(-Integer.compare(sort_by_2[_idx1],sort_by_2[_idx2])); 
							else
								return(-Integer.compare(sort_by[_idx1],sort_by[_idx2]));
						});
						// Doubles make s1/s2 a floating division. Example: shared_s1 = [5,1,3] and
						// shared_s2 = [2,4,3], ordered by sample 1, give indexes 0,2,1; the
						// running sums (5,2), (8,5) and (9,9) give log2 values 1.32, 0.68 and 0.
						Double s1 = 0d;
						Double s2 = 0d;
						Vector<Double> running = new Vector<Double>();
						Vector<Double> points = new Vector<Double>();
						Vector<Double> avgs = new Vector<Double>();
						for(Integer i :sorted_indexes) {
							s1 += lfc.shared_s1[i] ;
							s2 += lfc.shared_s2[i] ;
							// Points before both sums become non-zero are left out of the running
							// curve.
							if (s1!=0 && s2 != 0) running.add(FCComparator.log2(s1/s2));
							points.add(FCComparator.log2((double) lfc.shared_s1[i]/lfc.shared_s2[i]));
							avgs.add(NumUtils.mean(points));
						}
						// The last point is the whole-gene log2 ratio of read counts, so the curve
						// ends at the read-based value.
						running.add(FCComparator.log2((double) lfc.num_reads_s1/lfc.num_reads_s2));
						pc.idxline(String.format("running sum (by %s)", _first ? "first" : "second"), running);
						pc.idxline(String.format("running mean (by %s)",_first ? "first" : "second"), avgs);

					});
					// Horizontal reference at the read-based log2 fold change.
					pc.abline("reads by reads", null, FCComparator.log2((double) lfc.num_reads_s1/lfc.num_reads_s2),null,null);
					pc.setLabels("location", "log2 fold change", "topleft");
					UTuple3<Double> rbfcs = lfc.getReadBasedFoldChanges();
					// Sanity value: log2 of all shared plus unique counts in sample 1 over those
					// in sample 2, shown beside the three read-based estimates for comparison.
					Double ds1 = 0d;
					Double ds2 = 0d;
					if (lfc.shared_s1!=null) {
						ds1 +=  NumUtils.sum(lfc.shared_s1);
						ds2 +=  NumUtils.sum(lfc.shared_s2);
					}
					if (lfc.uniq_s1!= null) ds1 += NumUtils.sum(lfc.uniq_s1);
					if (lfc.uniq_s2!= null) ds2 += NumUtils.sum(lfc.uniq_s2);
					pc.setTitle("%s: running fold change estimates (%.2f shared)\n(s:%.2f, u:%.2f, t:%.2f)\nsanity: %.2f", m.toString(), lfc.percentShared(),rbfcs.getFirst(),rbfcs.getSecond(),rbfcs.getThird(),FCComparator.log2(ds1/ds2));
					local_imgs.add(pc.getImage());
				}
				imgs.add(ImageUtils.concat(local_imgs));
			}
			ImageUtils.showImage("", ImageUtils.vconcat(imgs), false);
		});
		
		detail_frame.addMenu("count heatmap", (_og)->{
			// Draws a heatmap of the binned count matrix for the selected gene; does nothing when
			// the gene has no record under any mapper and pair.
			String gene_id = _og.getString("gene_id");
			HashMap<MAPPER,HashMap<UPair<String>,LocalFoldChanges>> data = new HashMap<MAPPER,HashMap<UPair<String>,LocalFoldChanges>>();
			ObjectGetter.apply(MAPPER.values(), 
					(_m)->{
						HashMap<UPair<String>,LocalFoldChanges> lfcs =ObjectGetter.buildMap(sample_pairs, 
								(_sp )->_sp , 
								(_sp)->loadLFC(gene_id, _sp, _m));
						data.put(_m, lfcs);
					});
			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> imgs= new Vector<BufferedImage>();
			
			// The heatmap uses the first record found under any mapper, so only one sample
			// pair is shown.
			LocalFoldChanges first = null;
			for (HashMap<UPair<String>,LocalFoldChanges> lfcs : data.values())
				for (LocalFoldChanges l : lfcs.values())
					if (first == null && l != null) first = l;
			if (first == null) return;
			int [][] count_matrix = first.getBinnedCountMatrix();
			Vector<String> labels = first.getBinnedCountMatrixLabels(count_matrix.length);
			PlotCreator.HeatMapBuilder hmb = PlotCreator.getHeatMapBuilder(1);
			for (int i = 0; i < count_matrix.length; i++) {
				int [] a = count_matrix[i];
				for (int j = 0; j < a.length; j++) {
					// Cells show log2(count + 1), so an empty bin is 0 and a bin of 7 is 3.
					hmb.addValue(labels.get(i), labels.get(j), FCComparator.log2(a[j]+1));
				} 
			}
			hmb.setRownames(labels);
			hmb.setColnames(labels);
			hmb.setDendogram(false, false);
			
			imgs.add(hmb.getImage());
			
			ImageUtils.showImage("", ImageUtils.concat(imgs), false);
		});
		JCheckBox with_subsampled_fc = new JCheckBox();
		// Each click flips withSubsampledFCs, which the summary button reads.
		with_subsampled_fc.addActionListener((_og)->{
			setWithSubsampledFCs(!withSubsampledFCs);
			System.out.println(withSubsampledFCs);
			});
		JButton summary_bt = new JButton("summary");
		JPanel pan = new JPanel();
		pan.add(with_subsampled_fc);
		pan.add(summary_bt);
		with_subsampled_fc.setVisible(true);
		summary_bt.setVisible(true);
		pan.setVisible(true);
		// Both controls sit in one panel added to the table's control area.
		detail_frame.getTable().addControl(pan);
		// Summary plots for all shown pairs: one task per mapper, four at a time. Each task loads
		// every record of each pair and shows one window per mapper.
		summary_bt.addActionListener((_og)->{

			ThreadUtils.runLambdas(ObjectGetter.toVector(MAPPER.values()),(m1)->{
			
			Vector<BufferedImage> local_imgs = new Vector<BufferedImage>();
			
			// Loads whole files again through readAll rather than using gene2start.
			HashMap<UPair<String>, Vector<LocalFoldChanges>> data = ObjectGetter.buildMap(sample_pairs, (_sp)->_sp, (_sp)->loadAllFCs(_sp, m1));
			if (data==null || data.size()==0) return;
			
			PlotCreator pc = new PlotCreator();
			
			/*
			 * differences
			 */
			for (Entry<UPair<String>, Vector<LocalFoldChanges>> en : data.entrySet()) {
				// Plot 1: absolute difference between the read-based and the median local fold
				// change per gene; genes without fragment fold changes are skipped.
				Vector<LocalFoldChanges> lfcs = en.getValue();
				UPair<String> sp = en.getKey();
				if (lfcs!=null && lfcs.size()!=0) {
					Vector<Double> differences = new Vector<Double>();
					for (LocalFoldChanges lfc : lfcs) {
						if (lfc.fragment_based_foldchanges==null) continue;
						differences.add(Math.abs(lfc.getReadBasedFoldChange() - lfc.getMedianLocalFoldChange()));
					}
					pc.cumhist(String.format("%s vs %s", sp.getFirst(),sp.getSecond()), differences);
				}
			}
			pc.setTitle(m1.toString()+": difference read FC and median LFC");
			pc.setLabels("log2 foldchange", "frequency","bottomright");
			local_imgs.add(pc.getImage());
			/*
			 * percent shared
			 */

			for (Entry<UPair<String>, Vector<LocalFoldChanges>> en : data.entrySet()) {
				Vector<LocalFoldChanges> lfcs = en.getValue();
				UPair<String> sp = en.getKey();
				if (lfcs!=null && lfcs.size()!=0) {
					// Plot 2: the fraction of fragments shared between the two samples, per gene.
					Vector<Double> percent_shared = new Vector<Double>();
					for (LocalFoldChanges lfc : lfcs) {
						if (lfc.fragment_based_foldchanges==null) continue;
						percent_shared.add(Math.abs(lfc.percentShared()));
					}
					pc.cumhist(String.format("%s vs %s", sp.getFirst(),sp.getSecond()), percent_shared);
				}
			}
			pc.setTitle(m1.toString()+": percent fragments used\nfor LFCs");
			pc.setLabels("percent frags  used", "frequency","bottomright");
			local_imgs.add(pc.getImage());
			
			
			/*
			 * width of linear distribution
			 */
			for (Entry<UPair<String>, Vector<LocalFoldChanges>> en : data.entrySet()) {
				Vector<LocalFoldChanges> lfcs = en.getValue();
				UPair<String> sp = en.getKey();
				if (lfcs!=null && lfcs.size()!=0) {
					// Plot 3: the width of each gene's local fold-change distribution, as returned
					// by getIntervalWidth.
					Vector<Double> widths = new Vector<Double>();
					for (LocalFoldChanges lfc : lfcs) {
						if (lfc.fragment_based_foldchanges==null) continue;
						widths.add(Math.abs(lfc.getIntervalWidth()));
					}
					pc.cumhist(String.format("%s vs %s", sp.getFirst(),sp.getSecond()), 
							widths,
							widths.size(),
							false,
							true);
				}
			}
			pc.setTitle(m1.toString()+": width of LFC distributions");
			pc.setLabels("width (log2FC)", "frequency","bottomright");
			local_imgs.add(pc.getImage());
			// Plot 4 is drawn only while the checkbox option is on; it also feeds normalized
			// subsampled fold changes into each gene's median_sampled_fcs.
			if (withSubsampledFCs) {
				for (Entry<UPair<String>, Vector<LocalFoldChanges>> en : data.entrySet()) {
					Vector<LocalFoldChanges> lfcs = en.getValue();
					UPair<String> sp = en.getKey();
					if (lfcs!=null && lfcs.size()!=0) {
						Vector<Double> sampled_widths = new Vector<Double>();
						double norm_factor = total_reads.get(Pair.create(sp,m1));
						for (LocalFoldChanges lfc : lfcs) {
							// Genes whose subsample is null or empty are skipped.
							Vector<Double> sampled_lfcs =lfc.subsampleFoldchanges();
							if (sampled_lfcs==null || sampled_lfcs.size()==0) continue;
							// A single sampled value has no spread, so its width is recorded as 0.
							if (sampled_lfcs.size()==1) {
								sampled_widths.add(0d);
								full_data.get(lfc.id).median_sampled_fcs.get(m1).add(sampled_lfcs.get(0) - norm_factor);
								continue;
							}
							// Tasks of different mappers append to different per-mapper lists of
							// the same gene.
							full_data.get(lfc.id).median_sampled_fcs.get(m1).addAll(ObjectGetter.map(sampled_lfcs, (_d)->_d - norm_factor));
							Collections.sort(sampled_lfcs);
							// The list is sorted first because the interval search needs ascending
							// order; the width is the span of the shortest interval holding 95% of
							// the values.
							UPair<Double> iv = FCComparator.smallestIntervalContaining(sampled_lfcs, 0.95);
							sampled_widths.add(iv.getSecond() - iv.getFirst());
						}
						pc.cumhist(String.format("%s vs %s", sp.getFirst(),sp.getSecond()), 
								sampled_widths,
								sampled_widths.size(),
								false,
								true);
					}
				}
				pc.setTitle(m1.toString()+"width of sampled LFC distribution");
				pc.setLabels("widht (log2fc)", "relative frequency", null);
				local_imgs.add(pc.getImage());
			}
			
			ImageUtils.showImage(m1.toString(),
					ImageUtils.concat(local_imgs), false);
			
			
		},4);
			// Reduces the gathered samples to medians and refreshes the table so the
			// median_sampled_log2fc columns show them.
			ObjectGetter.apply(full_data.values(), (_gvo)->_gvo.compileMedianSampledFC());
			detail_frame.getTable().getModel().fireTableDataChanged();
			detail_frame.update();
		});
		return(detail_frame);
	}
	/**
	 * Command-line entry: reads the sample table and the condition pairs, builds the viewer, opens
	 * the data files under basedir and shows the overview table, whose menus open the detail
	 * views.
	 */
	public static void main(String [] args) {
		
		// sampletable, condpairs and basedir are required; noheader is a switch; debasedir and
		// normfactors are optional.
		SimpleOptionParser cmd = new SimpleOptionParser("sampletable","condpairs","basedir","noheader","debasedir","normfactors");
		cmd.setSwitches("noheader");
		cmd.setOptional("debasedir","normfactors");
		if(!OptionParser.parseParams(args, false, true, true, cmd)) return;
		
		// Each line of the condpairs file holds two tab-separated condition names.
		Vector<UPair<String>> condpairs = ObjectGetter.map(FileUtils.getLines(cmd.getFile("condpairs")), 
				(_s)->{
					String []sp = _s.split("\t");
					return(UPair.createU(sp[0], sp[1]));
				});
		// The sample table's first line is treated as a header unless noheader is given.
		HashMap<String,String> sample2cond = LFCViewer.readSamples((cmd.getFile("sampletable")), !cmd.isSet("noheader")); 
		
		Vector<String> samplev = new Vector<String>(sample2cond.keySet());
		LFCViewer lfcv = new LFCViewer(samplev, sample2cond, condpairs);
		System.out.println(lfcv.samplev);
		System.out.println(lfcv.sample2cond);
		System.out.println(lfcv.cond2sample);
		if (cmd.isOptionSet("debasedir"))
			lfcv.DE_BASEDIR = cmd.getFile("debasedir");
		
		// Must come before getBasicTableView, which reads the opened files and fills gene2start
		// for the detail views.
		lfcv.locate_data_files(cmd.getFile("basedir"));
		PagedDataTable.MJFrame basic_view = lfcv.getBasicTableView();
		// Detail view for the single sample pair of the selected row.
		basic_view.addMenu("sample pair",(_og)->{
			lfcv.getSampleDetailsView(ObjectGetter.toVector( UPair.createU(_og.getString("sample1"),_og.getString("sample2"))));
		});
		
		// Detail view for every sample pair of the selected row's conditions.
		basic_view.addMenu("condition pair",(_og)->{
			lfcv.getSampleDetailsView(lfcv.sample_pairs.get(UPair.createU(_og.getString("cond1"),_og.getString("cond2"))));
		});
		// Closing the overview window ends the program.
		basic_view.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		
	}
}
