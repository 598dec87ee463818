/*
 * Builds simulated differential-expression read sets by subsampling the reads of real samples, and
 * can turn such output into count tables. readOverview loads the sample list, toEBSetup turns the
 * per-sample read-id files into gene counts, and main keeps genes with mean count above 100 and
 * marks every fifth of them as up- or down-regulated. For each sample, drawReads splits the read
 * ids into disjoint equal draws, splitGeneInfos spreads each gene's reads over those draws, and
 * merge joins half the draws, plus the fold-change offset for marked genes, into the written read
 * list. In convert mode main instead reads those files back, sums the reads per gene and
 * condition, and writes an EBSetup and a count plot per fold change.
 */
package genome.reads.readcount.fcestimator.simulation;

import genome.reads.readcount.EBSetup;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotCreator;

public class Simulator {
	/**
	 * Column separator of the overview table; its header row must name the "sample" and
	 * "num.reads" columns read below.
	 */
	static final String OV_SEP = "\t";
	
	
	/**
	 * Filled by readOverview, one entry per overview row in file order; main depends on it being
	 * filled before it takes the minimum read count.
	 */
	Vector<SampleInfo> samples = new Vector<SampleInfo>();
	
	public void readOverview(File ovFile, File basedir) {
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader(OV_SEP);
		Iterator<String> lines = FileUtils.getLineIterator(ovFile);
		
		String mapper = "contextmap";
		
		// The first line is taken as the header and every column is registered, so later records
		// can be read by column name.
		String[] header = lines.next().split(OV_SEP);
		ObjectGetter.apply(header, col -> hr.add(col));
		hr.init(header);
		
		while(lines.hasNext()) {
			hr.setRecord(lines.next());
			String rep = hr.getString("sample");
			String[] tmp = rep.split("_");
			// The condition is the last two underscore-separated tokens of the sample name, so
			// "s1_wt_2" gives "wt_2"; a name with no underscore makes tmp.length-2 negative and
			// throws.
			String condition = StringUtils.join("_", new String[] {tmp[tmp.length-2],tmp[tmp.length-1]});
			int nreads = hr.getInt("num.reads");
			// Each sample's read-id file is expected at basedir/contextmap/<sample>.readids.
			File src = Paths.get(basedir.toString(), mapper, rep + ".readids").toFile();
			SampleInfo si = new SampleInfo(rep, condition, nreads);
			si.src = src;
			
			samples.add(si);
		}
		
		
	}
	
	/**
	 * randomly draws "num_draws" samples of size "num_elements" from set of numbers 0..nreads-1<br>
	 * if not enough numbers available (nreads < num_elements * num_draws) throw exception
	 * @param nreads superset of numbers
	 * @param num_elements number draws of every sample
	 * @param num_draws number of samples
	 */
	public static Vector<BitSet> drawReads(int nreads, int num_elements, int num_draws) {
		// Each draw takes its own slice of one shuffled list, so all draws together need
		// num_elements*num_draws distinct reads.
		if (nreads < num_elements*num_draws)
			throw new FRuntimeException("too big sample size or too many draws");
		
		Vector<BitSet> result = new Vector<BitSet>();
		
		long start = System.nanoTime();
		// One shuffled permutation of 0..nreads-1; later slices of it are disjoint random subsets.
		List<Integer> tmp = IntStream

			.range(0, nreads).boxed()

			.collect(Collectors.collectingAndThen(Collectors.toList(), lst -> {
				Collections.shuffle(lst);
				return lst;
			}));

		long end = System.nanoTime();
		
		System.out.printf("nreads: %d\n", nreads);
		System.out.printf("tmp_size: %d\n", tmp.size());
		
		System.out.printf("took %.2f seconds to create List....\n", (((double) (end-start))/1E9));

		start = System.nanoTime();
		// Draw d takes positions [d*num_elements, (d+1)*num_elements) of the permutation; for
		// nreads=10, 3 elements and 3 draws the slices are 0-2, 3-5 and 6-8, and one read goes
		// unused.
		IntStream.range(0, num_draws)

			.parallel()

			.forEach(draw -> {
				BitSet bs = new BitSet(nreads);
				tmp.stream().skip(draw*num_elements).limit(num_elements).forEach(read -> bs.set(read));
				// Draws run in parallel, so adding to the shared Vector is guarded and the order
				// of the result follows completion, not the draw index.
				synchronized (result) {
					result.add(bs);
				}
			});
		end = System.nanoTime();
		System.out.printf("took %.2f seconds to create BitSets....\n", (((double) (end-start))/1E9));

		
		return result;
	}
	
	enum READ_TYPE {TRANSCRIPTOMIC, INTRONIC, MERGED_TR};
	
	public static class SampleInfo {
		String sample_name;
		String condition;
		int total_reads;
		File src;
		
		public SampleInfo(String sample_name, String condition, int total_reads) {
			this.sample_name = sample_name;
			this.condition = condition;
			this.total_reads = total_reads;
		}
		
		public void setSrc(File f) {
			this.src = f;
		}
		
		@Override
		public String toString() {
			return this.sample_name;
		}
		
		@Override
		public int hashCode() {
			// Hashing uses only the sample name.
			return this.sample_name.hashCode();
		}
	}
	
	public static class GeneInfo implements Comparable<GeneInfo>{
		String id;
		/**
		 * Maps a read type to the read ids assigned to this gene; a type with no entry means the
		 * gene has no reads of that type.
		 */
		HashMap<READ_TYPE, List<Integer>> reads;
		MultiIsoformRegion gene_annot = null;
		
		public GeneInfo(String id) {
			this(id, null);
		}
		public GeneInfo(String id, MultiIsoformRegion gene) {
			this.gene_annot = gene;
			this.id = id;
			this.reads = new HashMap<READ_TYPE, List<Integer>>();
		}
		
		public void setAnnot(MultiIsoformRegion annot) {
			this.gene_annot = annot;
		}
		public void setReads(READ_TYPE rt, List<Integer> reads) {
			this.reads.put(rt, reads);
		}
		
		/**
		 * Each line reads gene id, read type name and a comma list of read ids, separated by tabs;
		 * lines with the same gene fill one GeneInfo, and a repeated type replaces the earlier
		 * list. An unknown type name makes valueOf throw.
		 */
		public static HashMap<String, GeneInfo> readInfos(File info_file) {
			Iterator<String> lines = FileUtils.getLineIterator(info_file);
			
			final String SEP = "\t";
			final String ID_SEP = ",";
			HashMap<String, GeneInfo> result = new HashMap<String, GeneInfo>();
			while (lines.hasNext()) {
				String line = lines.next();
				String[] sp = line.split(SEP);
				
				String gene_id = sp[0];
				
				READ_TYPE rt = READ_TYPE.valueOf(sp[1]);
				
				List<Integer> read_ids = Arrays.stream(sp[2].split(ID_SEP))
						.map(token -> Integer.parseInt(token))
						.collect(Collectors.toList());

				GeneInfo gi = result.get(gene_id);
				if (gi == null) {
					gi = new GeneInfo(gene_id);
					result.put(gene_id, gi);
				}
				
				gi.setReads(rt, read_ids);
			}
		
			System.out.println("read " + info_file);
			
			return result;
		}
		
		public int getNumMatchingReads(READ_TYPE rt, BitSet reads) {
			// Callers must pass a type this gene has, since getMatchingReads returns null
			// otherwise.
			return getMatchingReads(rt, reads).cardinality();
		}
		
		/**
		 * Sets a bit for each of the gene's read ids of this type and intersects with the given
		 * read set, so the result holds the gene's reads that fall in the sample.
		 */
		public BitSet getMatchingReads(READ_TYPE rt, BitSet reads) {
			if (!this.reads.containsKey(rt))
				return null;
			BitSet tmp = new BitSet(reads.size());
			ObjectGetter.apply(this.reads.get(rt), read -> tmp.set(read));
			
			tmp.and(reads);
			
			return tmp;
		}
		
		public GeneInfo sampleGeneCounts(List<BitSet> subsamples) {
			// Unions all subsamples into one set before intersecting; the list must not be empty
			// because its first element sizes the set.
			BitSet merged_sample = new BitSet(ObjectGetter.first(subsamples).size());
			ObjectGetter.apply(subsamples, sub -> merged_sample.or(sub));
			return sampleGeneCounts(merged_sample);
		}
		
		/**
		 * Overwrites the gene's own lists with the matched reads; a type with no matches keeps its
		 * old list unchanged.
		 */
		public GeneInfo sampleGeneCountsInplace(BitSet merged_sub_samples) {
			for (READ_TYPE rt: READ_TYPE.values()) {
				BitSet gene_reads = getMatchingReads(rt, merged_sub_samples);
				if (gene_reads != null && gene_reads.cardinality() != 0) {
					List<Integer> target = this.reads.get(rt);

					target.clear();
					gene_reads.stream().forEach(read -> target.add(read));
				}	
			}
			return this;
		}
		
		/**
		 * Returns a new GeneInfo without annotation that holds only the types with at least one
		 * matching read.
		 */
		public GeneInfo sampleGeneCounts(BitSet merged_sub_samples) {
			GeneInfo result = new GeneInfo(this.id);

			for (READ_TYPE rt: READ_TYPE.values()) {
				BitSet gene_reads = getMatchingReads(rt, merged_sub_samples);
				if (gene_reads != null && gene_reads.cardinality() != 0)
					result.setReads(rt, gene_reads.stream().boxed().collect(Collectors.toList()));
			}
			return result;
		}
		
		/**
		 * Concatenates the read ids of each type over all inputs, keeping duplicates; a type empty
		 * in all inputs is left out and no annotation is carried over.
		 */
		public static GeneInfo merge(Collection<GeneInfo> infos, String id) {
			GeneInfo gi = new GeneInfo(id);
			for (READ_TYPE rt : READ_TYPE.values()) {
				List<Integer> new_ids = new Vector<Integer>();
				for (GeneInfo other: infos) {
					List<Integer> read_ids = other.reads.get(rt);
					if (read_ids == null) continue;
					new_ids.addAll(read_ids);
				}
				if (!new_ids.isEmpty())
					gi.setReads(rt, new_ids);
			}
			return gi;
		}
		
		/** splits gene infos belonging to multiple samples into samplewise GeneInfos */
		public Vector<GeneInfo> splitGeneInfos(Vector<BitSet> samples) {
			// Yields one GeneInfo per read set in the order of samples; a type the gene has stays
			// present even if its filtered list is empty. Because the draws from drawReads are
			// disjoint, each read lands in at most one result.
			Vector<GeneInfo> result = new Vector<GeneInfo>();
			
			samples.stream().forEach(sampleReads -> {
				GeneInfo gi = new GeneInfo(this.id);
				for (READ_TYPE rt : READ_TYPE.values()) {
					List<Integer> read_ids = this.reads.get(rt);
					if (read_ids != null) {
						List<Integer> new_ids = read_ids.stream()
								.filter(read -> sampleReads.get(read))
								.collect(Collectors.toList());
						gi.setReads(rt, new_ids);
					}	
				}
				result.add(gi);
			});
			
			return result;
		}
		
		@Override
		public int compareTo(GeneInfo o) {
			// With both annotations, genes sort by chromosome, then start, then end; if either
			// lacks one, the id decides.
			if (gene_annot != null && o.gene_annot != null) {
				if (gene_annot.chr.equals(o.gene_annot.chr))
					if (gene_annot.start == o.gene_annot.start)
						return Integer.compare(gene_annot.end, o.gene_annot.end);
					else
						return Integer.compare(gene_annot.start, o.gene_annot.start);
				else
					return gene_annot.chr.compareTo(o.gene_annot.chr);
				}
			return this.id.compareTo(o.id);
		}
	}
	
	
	public static EBSetup toEBSetup(File indir, READ_TYPE rt) {
		return null;
	}
	
	public static EBSetup toEBSetup(Collection<File> indir, READ_TYPE rt) {
		EBSetup ebs = new EBSetup();
		
		HashMap<String, HashMap<String, Double>> g2stc = ebs.getGene2Sample2Count();
		Vector<String> samples = new Vector<String>();
		
		for (File f : indir) {
			System.out.println(f.getName());
			// The sample name is the file name up to its first dot, so "a.readids" gives "a".
			String sample = f.getName().split("\\.")[0];
			samples.add(sample);
			Iterator<String> lines = FileUtils.getLineIterator(f);
			String line = null;
			
			while (lines.hasNext()) {
				line = lines.next();
				String[] sp = line.split("\t");
				
				READ_TYPE rrt = READ_TYPE.valueOf(sp[1]);
				
				if (rrt != rt)
					continue;
				
				String gene_id = sp[0];
				// The read field may hold several parts split by "|", each optionally prefixed by
				// a label and ":"; the ids of all parts are counted, so "x:1,2|3" gives 3.
				String[] sp2 = sp[2].split("\\|");
				
				int count = 0;
				for (String s : sp2) {
					String[] sp3 = s.split(":");
					String[] counts = sp3.length > 1 ? sp3[1].split(",") : sp3[0].split(",");
					count += counts.length;
				}
				
				HashMap<String, Double> s2c = g2stc.get(gene_id);
				if (s2c == null) {
					s2c = new HashMap<String, Double>();
					g2stc.put(gene_id, s2c);
				}
				// A later line for the same gene and sample replaces the earlier count.
				s2c.put(sample, (double) count);
			}
		}
		
		ebs.setSamples(samples);
		ebs.setGenes(g2stc.keySet());
		// All samples are placed in condition 0.
		ebs.setSample2cond(ObjectGetter.buildMap(samples, x -> x, x -> 0));
		return ebs;
	}
	
	/** simple switch class to use boolean in lambda functions */
	public static class BWrap {
		/**
		 * Starts true, so the first use of the switch sees true.
		 */
		boolean state = true;
		public BWrap() {}
		public void switchState() {state = !state;}
	}
	
	public static void main(String[] args) {
		// "fc" is optional only for convert mode; the simulation loop reads it unconditionally.
		SimpleOptionParser cmd = new SimpleOptionParser("overview", "num_draws", "samplesize", "basedir", "simulinfo", "outdir", "convert", "fc");
		cmd.setDefault("num_draws", "20");
		cmd.setOptional("convert", "fc");
		cmd.setOptional("samplesize");
		if (!OptionParser.parseParams(args, false, true, true, cmd))
			return;
		Logger log = LogConfig.getLogger();
		
		
		
		Simulator sim = new Simulator();
		
		
		sim.readOverview(cmd.getFile("overview"), cmd.getFile("basedir"));
		
		System.out.println(sim.samples.size());
		
		// The smallest sample bounds the default draw size, so every sample can supply num_draws
		// disjoint draws.
		int min_num_reads = NumUtils.min(sim.samples, s -> s.total_reads);
		log.info("read %d samples...", sim.samples.size());
		log.info("min num reads: %d\n", min_num_reads);
		
		
		
		
		
		HashMap<String, Vector<String>> simul_info_v = FileUtils.readMultiMap(cmd.getFile("simulinfo"), "\t", 0, 1);
		System.out.println(simul_info_v);
		
		// Maps each key of column 0 to the set of column-1 entries listed for it; main uses it to
		// find which group holds a condition.
		HashMap<String, HashSet<String>> simul_info = ObjectGetter.buildMap(simul_info_v.entrySet(), e -> e.getKey(), e -> new HashSet<String>(e.getValue()));
	
		Vector<String> simul_samples = FileUtils.readCol(cmd.getFile("simulinfo"), "\t", 1);
		HashMap<String, Integer> sample2cond = FileUtils.readMap(cmd.getFile("simulinfo"), "\t", 1, 2, name->name, name->Integer.parseInt(name));
		
		System.out.println(simul_samples);
		System.out.println(sample2cond);
		
		// user parameters
		READ_TYPE simul_RT = READ_TYPE.TRANSCRIPTOMIC;
		
		double diff_frac = .2;
		int num_draws = cmd.getInt("num_draws");
		// Default draw size: for a smallest sample of 1,000,000 reads and 20 draws each draw gets
		// 50,000 reads, which meets drawReads' size check.
		int sample_size = cmd.isOptionSet("samplesize") ? cmd.getInt("samplesize") : min_num_reads/num_draws;
		
		
		if (cmd.isOptionSet("convert")) {
			HashSet<String> upregulated = new HashSet<String>();
			File test = new File(cmd.getFile("outdir"), "upregulated.genes");
			// Convert mode stops silently when no simulation wrote upregulated.genes into outdir.
			if (!test.exists()) return;
			
			for (String l : FileUtils.getLines(new File(cmd.getFile("outdir"), "upregulated.genes"))) {
				upregulated.add(l.trim());
			}
			HashSet<String> downregulated = new HashSet<String>();
			for (String l : FileUtils.getLines(new File(cmd.getFile("outdir"), "downregulated.genes"))) {
				downregulated.add(l.trim());
			}
			
			// Fold changes 1..num_draws/2 are tried; the simulation only writes runs whose offset
			// still fits into num_draws draws.
			for (int fc_cond = 1; fc_cond < (num_draws/2)+1; fc_cond++) {
				HashMap<String, HashMap<String, Double>> counts = new HashMap<String, HashMap<String, Double>>();
				for (File f : cmd.getFile("outdir").listFiles()) {
					// Only files whose name ends in "_" plus this fold change belong to the run.
					if (!f.toString().endsWith("_" + fc_cond)) continue;
	
					// The first two name tokens rebuild the condition written by the simulation,
					// so "wt_2_s1_3" gives "wt_2"; all samples of a condition are summed into one
					// column.
					String rep_stat = f.getName().split("_")[0] + "_" + f.getName().split("_")[1];
					Iterator<String> lines = FileUtils.getLineIterator(f);
					while (lines.hasNext()) {
						
						String[] sp = lines.next().split("\t");
						String gene = sp[0];
						READ_TYPE rt = READ_TYPE.valueOf(sp[1]);
						
						String[] sp2 = sp[2].split(",");
	
						HashMap<String, Double> gene_counts = counts.get(gene);
						if (gene_counts == null) {
							gene_counts = new HashMap<String, Double>();
							counts.put(gene, gene_counts);
						}
						// Read counts of all read types and samples of a gene add up in the same
						// entry.
						if (!gene_counts.containsKey(rep_stat))
							gene_counts.put(rep_stat, (double) sp2.length);
						else
							gene_counts.put(rep_stat, gene_counts.get(rep_stat)+sp2.length);
					}
					
					System.out.println(f.toString());
				}
				if (counts.isEmpty()) {
					log.info("skipping run %d for conversion", fc_cond);
				}
				else {
					EBSetup ebs = new EBSetup(counts, simul_samples, sample2cond);
					
					// Each fold change gets its own subdirectory of outdir for the table and plot.
					File tmp = new File(cmd.getValue("outdir"), "" + fc_cond);
					tmp.mkdir();
					ebs.write(tmp);
					
					PlotCreator pc = new PlotCreator();
					
					pc.cumhist("all", ebs.getGenes(), g -> ebs.getMeanCount(g), ebs.getGenes().size(), false, false);
					pc.setLog(true, false);
					pc.setLabels("mean number of reads (log)", "frequency", "bottomright");
					pc.setTitle("distribution of mean gene counts");
					ImageUtils.saveImage(pc.getImage(), new File(tmp, "count.distrib.png"));
					pc.destroy();
				}
			}
			
			return;
		}
		// Groups samples by the condition parsed in readOverview.
		HashMap<String, Vector<SampleInfo>> cond2sample = new HashMap<String, Vector<SampleInfo>>();
		for (SampleInfo si : sim.samples) {
			Vector<SampleInfo> samples = cond2sample.get(si.condition);
			if (samples == null) {
				samples = new Vector<SampleInfo>();
				cond2sample.put(si.condition, samples);
			}
				
			samples.add(si);
		}
		Vector<SampleInfo> samples = sim.samples;
		
		
		log.info("reading EBSetup...");
		EBSetup ebs = toEBSetup(ObjectGetter.map(samples, info -> info.src), simul_RT);
		log.info("finished reading EBSetup");
		
		
		
		log.info("samples: %d", ebs.getSamples().size());
		log.info("genes: %d", ebs.getGenes().size());
		
		// filter
		List<String> relevant_genes = ebs.getGenes().stream()
			.filter(g -> ebs.getMeanCount(g) > 100)
			.collect(Collectors.collectingAndThen(Collectors.toList(), lst -> {
				// Sorting fixes the gene order, so the every-nth choice below picks the same genes
				// for the same input.
				Collections.sort(lst);
				return lst;
			}));
		   
		log.info("after filtering low count genes: %d", relevant_genes.size());

		log.info("generating list of up and down regulated genes");
		HashSet<String> up_regulated = new HashSet<String>();
		HashSet<String> down_regulated = new HashSet<String>();
		
		// just take every n-th gene, alternating between up and down
		BWrap sw = new BWrap();
		
		int nth = 5;
		
		log.info("every nth: %d", nth);
		// Indices 0, 5, 10, 15 … are chosen and alternate, starting with up: 0 up, 5 down, 10 up.
		IntStream.range(0, relevant_genes.size())
			.filter(n -> n % nth == 0)
			.forEach(index -> {
				String g = relevant_genes.get(index);
				if (sw.state)
					up_regulated.add(g);
				else
					down_regulated.add(g);
				sw.switchState();
			});
		
		// true.genes receives both lists, so it holds every gene marked as changed.
		PrintWriter merged_trues = FileUtils.getWriter(cmd.getFile("outdir"), "true.genes");
		
		if (!up_regulated.isEmpty()) {
			PrintWriter out = FileUtils.getWriter(cmd.getFile("outdir"), "upregulated.genes");
			up_regulated.stream().forEach(line -> {out.println(line); merged_trues.println(line);});
			out.close();
		}
		if (!down_regulated.isEmpty()) {
			PrintWriter out = FileUtils.getWriter(cmd.getFile("outdir"), "downregulated.genes");
			down_regulated.stream().forEach(line -> {out.println(line); merged_trues.println(line);});
			out.close();
		}
		merged_trues.close();
		log.info("generated differential genes: %d up, %d down", up_regulated.size(), down_regulated.size());

		log.info("%d draws (%d samplesize)", num_draws, sample_size);
		
		System.out.println(simul_info);
		for (Map.Entry<String,  Vector<SampleInfo>> me : cond2sample.entrySet()) {
			String rep_cond = me.getKey();
			Vector<SampleInfo> infos = me.getValue();
			
			log.info("creating samples for %s", rep_cond);
			
			String simul_cond = null;
			
			// The last group listing the condition wins; a condition found in none leaves
			// simul_cond null, which fails as soon as a marked gene is reached.
			for (Map.Entry<String, HashSet<String>> simul_en : simul_info.entrySet()) {
				if (simul_en.getValue().contains(rep_cond)) {
					simul_cond = simul_en.getKey();
				}
			}

			log.info("belongs to simul_cond: %s", simul_cond);
			
			for (SampleInfo si : infos) {
				log.info("creating samples for %s", si.sample_name);
				
				// create draws
				Vector<BitSet> draws = drawReads(si.total_reads, sample_size, num_draws);
				
				// create sample-wise GeneInfo (iterate over map genes -> geneinfo -> reads -> bitsets-> sample-wise geneinfos -> map genes -> geneinfos)
				HashMap<String, Vector<GeneInfo>> split_gene_infos = ObjectGetter.buildMap(
							GeneInfo.readInfos(si.src).entrySet(),
							geneEntry -> geneEntry.getKey(),
							geneEntry -> geneEntry.getValue().splitGeneInfos(draws));
				
				
				// Runs once, for the fold change given by "fc".
				for (int fc_cond = cmd.getInt("fc"); fc_cond < cmd.getInt("fc")+1; fc_cond++) {
					log.info("simulating cond %d", fc_cond);
					File outfile = Paths.get(cmd.getValue("outdir").toString(), rep_cond + "_" + si + "_" + fc_cond).toFile();
					PrintWriter out = FileUtils.getWriter(outfile);
					
					for (String gene : relevant_genes) {
						// Genes with no reads in this sample are skipped and do not appear in its
						// output file.
						if (!split_gene_infos.containsKey(gene)) continue;
						
						int off_set = 0;
						// Up genes gain reads in "diff" samples and down genes gain them in "ctrl"
						// samples; all others keep the base amount.
						if (	(up_regulated.contains(gene) && simul_cond.equals("diff")) ||
								(down_regulated.contains(gene) && simul_cond.equals("ctrl"))) {
							off_set = fc_cond;
						}
						
						// Base genes get num_draws/2 draws and marked genes num_draws/2+fc; with
						// 20 draws and fc 3 that is 10 against 13 draws, an expected ratio of 1.3.
						// fc must not exceed num_draws-num_draws/2 or subList throws.
						GeneInfo result = GeneInfo.merge(split_gene_infos.get(gene).subList(0, (num_draws/2)+off_set), gene);

						for (READ_TYPE rt : READ_TYPE.values()) {	
							List<Integer> reads = result.reads.get(rt);
							
							// Output lines keep the input format of gene, read type and comma list
							// of read ids, so readInfos and the convert mode can read them back.
							if (reads != null)
								out.printf("%s\t%s\t%s\n", result.id, rt.toString(), StringUtils.join(",", ObjectGetter.<Integer,String>map(reads, r -> ""+r)));
						}
					}
					out.close();
				}
			}
		}

		log.info("finished creating subsamples");
		// Exits with status 0 after a normal run.
		System.exit(0);
	}
}
