/*
 * Reads per-replicate read-count tables and builds one DiffSrc for every replicate pairing of
 * every compared condition pair, filling each with a DiffObject per mapped row. All raw
 * differential and no-difference p-values are then adjusted together with Benjamini-Hochberg, and
 * optional per-condition-pair consensus p-values are computed on a log10 scale. Separate methods
 * test DAG entries for enrichment, either with Kolmogorov-Smirnov on corrected log fold changes or
 * hypergeometrically on strongly changed objects, and keep the entries that pass a
 * Benjamini-Hochberg cutoff. DEInfo subclasses tie column headers to object construction and
 * writing. main parses options, reads the condition and pair files, and dispatches on the
 * requested object type.
 */
package genome.reads.readcount.foldchange;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.Organism;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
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
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;
import lmu.utils.enrichment.Hypergeometric;
import lmu.utils.enrichment.KolmogorowSmirnov;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.plotting.PlotCreator;

import mapping.MappedEntity;
import mapping.OrganismMapping;
import mapping.contextmanager.ContextManager;

public class FoldChangeCalculator
{

	/**
	 * Result of one DAG entry test, shared by the KS and HG tests. In the KS test n_targets counts
	 * measured annotated objects and n_backgrounds counts measured non-annotated ones. In the HG
	 * test n_targets counts significant annotated objects and n_backgrounds counts all measured
	 * annotated ones.
	 */
	public static class KSResult
	{
		public DAGEntry de;
		public int n_targets;
		public int n_backgrounds;
		public double pval;
		public double corr_pval;

		/**
		 * Writes n_backgrounds under "setsize" and n_targets under "num.sig", which matches the
		 * meaning the HG test gives these fields. corr_pval becomes the "fdr" column.
		 */
		public static DataTable toTable(Vector<KSResult> res)
		{
			return DataTable.buildTable(res,
					DataTable.buildHeader("go-name", (KSResult r) -> r.de.getName()).add("term",
							r -> r.de.getTerm()).add("setsize", r -> r.n_backgrounds).add("num.sig",
									r -> r.n_targets).add("fdr", r -> r.corr_pval));
		}
	}

	public static Vector<KSResult> getKSEnrichedDagEntries(DiffSrc<MappedEntity> src, DAGEntryMapper dem, double fc_pval_cutoff,
			double pval_cutoff, double FDR, Iterator<DAGEntry> entryIt, int min_setsize, int max_setsize)
	{
		// Passes dont_exclude_pval as false, so objects are filtered by their adjusted p-value.
		return getKSEnrichedDagEntries(src, dem, fc_pval_cutoff, pval_cutoff, FDR, entryIt, min_setsize, max_setsize,
				false);
	}

	public static Vector<KSResult> getKSEnrichedDagEntries(DiffSrc<MappedEntity> src, DAGEntryMapper dem, double fc_pval_cutoff,
			double pval_cutoff, double FDR, Iterator<DAGEntry> entryIt, int min_setsize, int max_setsize,
			boolean dont_exclude_pval)
	{
		// A null filter keeps every object. Otherwise only objects whose adjusted_pval is strictly
		// below fc_pval_cutoff enter the test.
		return getKSEnrichedDagEntries(src, dem, pval_cutoff, FDR, entryIt, min_setsize, max_setsize,
				dont_exclude_pval ? null : dg -> dg.adjusted_pval < fc_pval_cutoff);

	}

	/**
	 * Compares each entry's annotated, measured objects against all other measured objects by
	 * their corr_logfc values. Entries whose raw p-value exceeds pval_cutoff are dropped.
	 * Survivors are then cut again at the corrected threshold and rescaled. A negative min_setsize
	 * or max_setsize disables that bound.
	 */
	public static Vector<KSResult> getKSEnrichedDagEntries(DiffSrc<MappedEntity> src, DAGEntryMapper dem, double pval_cutoff,
			double FDR, Iterator<DAGEntry> entryIt, int min_setsize, int max_setsize,
			ObjectGetter.Filterer<DiffObject<MappedEntity>> filter)
	{
		Vector<KSResult> rv = new Vector<>();

		Vector<DiffObject<MappedEntity>> objects = filter == null ? src.diffobjects
				: ObjectGetter.filter(src.diffobjects, filter);

		// Keyed by the object's idx(), which is the index space that dem.getEntryIndecesVector
		// returns, so the set operations below compare like with like.
		HashMap<Integer, Double> all = ObjectGetter.buildMap(objects, dg -> dg.obj.idx(), dg -> dg.corr_logfc);

		// A one-element array lets the lambda increment the count. Every entry passing the first
		// size check is counted, including entries rejected later, so the multiple-testing count
		// covers all attempted tests.
		int NTESTS[] = new int[] { 0 };

		ObjectGetter.apply(entryIt, de -> {
			int ne = dem.getNumEntities(de, false);
			if (min_setsize >= 0 && min_setsize > ne)
				return;
			if (max_setsize >= 0 && max_setsize < ne)
				return;

			NTESTS[0]++;

			// The entry's annotated indices are compared with the measured ones. Annotated but
			// unmeasured objects fall out of both sets.
			HashSet<Integer> idx = ObjectGetter.toSet(dem.getEntryIndecesVector(de, false));

			Set<Integer> target = SetInfo.intersect(all.keySet(), idx);
			Set<Integer> background = SetInfo.minus(all.keySet(), idx);

			// Re-checks the size bounds using only the annotated objects that are actually
			// measured. For example, an entry with 12 annotations but 4 measured fails min_setsize
			// 5 here.
			ne = target.size();
			if (min_setsize >= 0 && min_setsize > ne)
				return;
			if (max_setsize >= 0 && max_setsize < ne)
				return;

			KSResult kr = new KSResult();
			kr.de = de;
			kr.n_targets = target.size();
			kr.n_backgrounds = background.size();

			kr.pval = KolmogorowSmirnov.getKSPvalue(ObjectGetter.map(target, g -> all.get(g)),
					ObjectGetter.map(background, g -> all.get(g)));

			// P-values above pval_cutoff are discarded before correction, but they stay in NTESTS.
			if (kr.pval > pval_cutoff)
				return;

			rv.add(kr);
		});

		// The returned value is used as a p-value threshold. It is derived from the FDR, the
		// cutoff, the full test count and the p-values kept so far.
		double corr_pval = BenjaminiHochberg.getCorrected(FDR, pval_cutoff, NTESTS[0],
				ObjectGetter.map(rv, p -> p.pval));

		// A zero threshold means no entry passes, so an empty result is returned and the division
		// below never runs.
		if (corr_pval == 0)
			return new Vector<>();

		// Rescales kept p-values relative to the threshold. For example, pval_cutoff 0.01 and
		// corr_pval 0.002 give factor 5, so p = 0.001 gets corr_pval 0.005.
		double factor = pval_cutoff / corr_pval;

		Vector<KSResult> rrv = ObjectGetter.filter(rv, p -> p.pval <= corr_pval);
		ObjectGetter.apply(rrv, p -> p.corr_pval = factor * p.pval);

		NumUtils.sort(rrv, p -> p.corr_pval, false);

		return rrv;
	}

	/**
	 * Builds the same adjusted-p-value filter as the KS overload, with null meaning no filtering.
	 */
	public static Vector<KSResult> getHGEnrichedDagEntries(DiffSrc<MappedEntity> src, DAGEntryMapper dem,
			double fc_pval_cutoff, double pval_cutoff, double FDR, Iterator<DAGEntry> entryIt, int min_setsize,
			int max_setsize, double abs_logfc_level, boolean dont_exclude_pval)
	{
		return getHGEnrichedDagEntries(src, dem, pval_cutoff, FDR, entryIt, min_setsize, max_setsize, abs_logfc_level,
				dont_exclude_pval ? null : dg -> dg.adjusted_pval < fc_pval_cutoff);

	}

	/**
	 * Hypergeometric variant. The universe is the measured objects that are annotated at the DAG
	 * root. "Successes" are objects whose corrected log fold change interval lies wholly beyond
	 * ±abs_logfc_level. Each entry draws its annotated measured objects, and a p-value correction
	 * like the KS variant's follows.
	 */
	public static Vector<KSResult> getHGEnrichedDagEntries(DiffSrc<MappedEntity> src, DAGEntryMapper dem, double pval_cutoff,
			double FDR, Iterator<DAGEntry> entryIt, int min_setsize, int max_setsize, double abs_logfc_level,
			ObjectGetter.Filterer<DiffObject<MappedEntity>> filter)
	{
		Vector<KSResult> rv = new Vector<>();

		Vector<DiffObject<MappedEntity>> objects = filter == null ? src.diffobjects
				: ObjectGetter.filter(src.diffobjects, filter);

		// An object counts as significant when the whole interval is past the level. With level 1,
		// an upper bound of -1.5 qualifies, but lower 0.5 with upper 2 does not.
		Vector<Integer> signif = ObjectGetter.filter_and_map(objects,
				o -> o.corr_upper < -abs_logfc_level || o.corr_lower > abs_logfc_level,
				o -> o.obj.idx(), null, true);

		Vector<Integer> all = ObjectGetter.filter_and_map(objects, o -> true, o -> o.obj.idx(), null,
				true);

		// The root's entity indices define the annotated universe. Measured objects without any
		// annotation are excluded from both the population and the success counts.
		Vector<Integer> ann_all = dem.getEntryIndecesVector(dem.dag.getRoot(), false);

		System.out.printf("HG signif: %d all: %d an_all %d\n", signif.size(), all.size(), ann_all.size());

		Vector<Integer> s_all = SetInfo.intersect(ann_all, all);
		Vector<Integer> s_signif = SetInfo.intersect(ann_all, signif);

		dem.getAnnotatedDAGEntries(false);

		int NTESTS[] = new int[] { 0 };

		ObjectGetter.apply(entryIt, de -> {
			int ne = dem.getNumEntities(de, false);
			if (min_setsize >= 0 && min_setsize > ne)
				return;
			if (max_setsize >= 0 && max_setsize < ne)
				return;

			NTESTS[0]++;

			Vector<Integer> ann = dem.getEntryIndecesVector(de, false);

			Vector<Integer> target = SetInfo.intersect(s_all, ann);
			Vector<Integer> sigset = SetInfo.intersect(s_signif, ann);

			// Entries with fewer than two significant annotated objects are skipped after being
			// counted in NTESTS, so they still weigh on the correction.
			if (sigset.size() < 2)
				return;

			if (min_setsize >= 0 && min_setsize > target.size())
				return;
			if (max_setsize >= 0 && max_setsize < target.size())
				return;

			KSResult kr = new KSResult();
			kr.de = de;
			kr.n_targets = sigset.size();
			kr.n_backgrounds = target.size();

			// Arguments are population size, number of successes in the population, draws (the
			// entry's measured members) and observed successes.
			kr.pval = Hypergeometric.getHypergeomEnrichmentPvalue(s_all.size(), s_signif.size(), target.size(),
					sigset.size());

			if (kr.pval > pval_cutoff)
				return;

			rv.add(kr);
		});

		double corr_pval = BenjaminiHochberg.getCorrected(FDR, pval_cutoff, NTESTS[0],
				ObjectGetter.map(rv, p -> p.pval));

		if (corr_pval == 0)
			return new Vector<>();

		double factor = pval_cutoff / corr_pval;

		Vector<KSResult> rrv = ObjectGetter.filter(rv, p -> p.pval <= corr_pval);
		ObjectGetter.apply(rrv, p -> p.corr_pval = factor * p.pval);

		NumUtils.sort(rrv, p -> p.corr_pval, false);

		return rrv;
	}

	static String TOTAL_PREFIX = "total";

	/**
	 * Per-replicate count columns are named replicate + ".ds", for example "wt1.ds".
	 */
	static String DS_SUFFIX = ".ds";
	static FileUtils.StringSplitter TABSP = FileUtils.getRecordSplitter("\t");

	/**
	 * Reads only the header line. For example, headers "geneid", "wt1.ds", "ko1.ds" yield ["wt1",
	 * "ko1"]. Columns without the suffix are ignored.
	 */
	public static Vector<String> getSampleNames(File count_file)
	{
		String line = FileUtils.getLines(count_file, 0, 1, false).get(0);
		String[] header = TABSP.split(line);

		return ObjectGetter.map(ObjectGetter.filter(header, h -> h.endsWith(DS_SUFFIX)),
				h -> h.substring(0, h.length() - DS_SUFFIX.length()));
	}

	/**
	 * Returns every tab-separated field of the first line in column order.
	 */
	public static Vector<String> getHeaders(File count_file)
	{
		String line = FileUtils.getLines(count_file, 0, 1, false).get(0);
		return ObjectGetter.toVector(TABSP.split(line));
	}

	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");

	public static DiffExpInfos<MappedEntity> readDiffExpInfos(Vector<MappedEntity> entities, File summary_file,
			File count_table, HashMap<String, Vector<String>> cond2replicates, double treshold, double fdr,
			Vector<UPair<String>> condpairs)
	{
		// Enables consensus p-values by default.
		return readDiffExpInfos(entities, summary_file, count_table, cond2replicates, treshold, fdr, condpairs, true);
	}

	public static DiffExpInfos<MappedEntity> readDiffExpInfos(Vector<MappedEntity> entities, File summary_file,
			File count_table, HashMap<String, Vector<String>> cond2replicates, double treshold, double fdr,
			Vector<UPair<String>> condpairs, boolean getcons_pval)
	{
		// Rows are matched on their "geneid" column only. A value not found among the entities'
		// stable ids maps to null, and the reader logs and counts such rows as missing.
		HashMap<String, MappedEntity> entityMap = ObjectGetter.buildReverseMap(entities, e -> e.getStableId());
		return readDiffExpInfos(ObjectGetter.toVector("geneid", "type"), v -> {
			return entityMap.get(v.get(0));
		}, summary_file, count_table, cond2replicates, treshold, fdr, condpairs, getcons_pval);
	}

	/**
	 * Rebuilds a single DiffSrc from a table with columns gene, pval, c1, c2, fc, upper and lower.
	 * Rows whose gene is not among the given entities are skipped.
	 */
	public static DiffSrc<MappedEntity> readDiffSrc(Vector<MappedEntity> entities, File outfile)
	{
		DiffSrc<MappedEntity> s = new DiffSrc<>();

		HashMap<String, MappedEntity> lookup = ObjectGetter.buildReverseMap(entities, e -> e.getStableId());

		DataTable dt = DataTable.readFile(outfile);

		for (int i = 0; i < dt.getSize(); i++)
		{
			ObjectGetter og = dt.getDataAt(i);

			MappedEntity me = lookup.get(og.getString("gene"));
			if (me == null)
			{
				continue;
			}
			DiffObject<MappedEntity> od = new DiffObject<MappedEntity>();
			od.src = s;
			od.obj = me;
			// The table holds one p-value, so the raw and adjusted fields get the same value.
			// Likewise logfc and corr_logfc share "fc".
			od.pval = od.adjusted_pval = og.getDouble("pval");
			od.c1 = og.getDouble("c1");
			od.c2 = og.getDouble("c2");
			od.logfc = od.corr_logfc = og.getDouble("fc");
			od.corr_upper = og.getDouble("upper");
			od.corr_lower = og.getDouble("lower");
			s.diffobjects.add(od);

		}
		return s;
	}

	public static DiffExpInfos<MappedEntity> readDiffExpInfos(String organism, File summary_file, File count_table,
			HashMap<String, Vector<String>> cond2replicates, double treshold, double fdr,
			Vector<UPair<String>> condpairs)
	{
		return readDiffExpInfos(organism, summary_file, count_table, cond2replicates, treshold, fdr, condpairs, true);
	}

	public static DiffExpInfos<MappedEntity> readDiffExpInfos(String organism, File summary_file, File count_table,
			HashMap<String, Vector<String>> cond2replicates, double treshold, double fdr, Vector<UPair<String>> condpairs,
			boolean get_cons_pvals)
	{
		// Resolves the organism name to its taxon mapping through the configured context manager,
		// then uses that mapping's entities.
		ContextManager cM = ConfigManager.getContextManager();
		Organism gorg = ConfigManager.getGenomicOrganism(organism);
		OrganismMapping org = cM.getOrganismMapping(gorg.getTaxId());

		return readDiffExpInfos(org.getEntities(), summary_file, count_table, cond2replicates, treshold, fdr, condpairs,
				get_cons_pvals);
	}

	public static HashMap<String, Double> getTotalCounts(File f, HashMap<String, Vector<String>> cond2replicates)
	{
		return getTotalCounts(f, cond2replicates, DS_SUFFIX);
	}

	/**
	 * Column positions are resolved once from the header. A replicate whose replicate + suffix
	 * column is absent throws immediately, so every replicate used later has a total.
	 */
	public static HashMap<String, Double> getTotalCounts(File f, HashMap<String, Vector<String>> cond2replicates,
			String suffix)
	{
		Vector<String> sum_headers = getHeaders(f);

		HashMap<String, Double> replicate2sumcount = new HashMap<>();

		Vector<String> allreps = VectorUtils.join(cond2replicates.values());

		HashMap<String, Integer> rep2idx = new HashMap<String, Integer>();
		for (String repl : allreps)
		{
			String header = repl + suffix;
			int idx = sum_headers.indexOf(header);
			if (idx < 0)
				throw new FRuntimeException("cannot find header info: %s in file: %s", header, f.getName());
			rep2idx.put(repl, idx);
		}

		Iterator<String> it = FileUtils.getLineIterator(f);
		// Consumes the header line so the loop below sees only data rows.
		String line = it.next();

		FileUtils.Converter c = new FileUtils.Converter();
		while (it.hasNext())
		{
			c.set(TABSP.split(it.next()));
			// Rows labelled "TOTAL" in the first column are skipped, so they are not added into
			// the per-replicate totals.
			if (c.toString(0).equals("TOTAL"))
				continue;
			ObjectGetter.apply(allreps, repl -> {
				// Each data row's value is passed to MapBuilder.update under the replicate name.
				// The resulting per-replicate values become the sizes handed to CondPairInfo and
				// DiffSrc.
				MapBuilder.update(replicate2sumcount, repl, c.toDbl(rep2idx.get(repl)));
			});

		}
		return replicate2sumcount;
	}

	public static <A> DiffExpInfos<A> readDiffExpInfos(Vector<String> obj_headers, ObjectGetter.MapGetter<Vector<String>, A> mapper,
			File summary_file, File count_table, HashMap<String, Vector<String>> cond2replicates, double treshold,
			double fdr, Vector<UPair<String>> condpairs)
	{
		return readDiffExpInfos(obj_headers, mapper, summary_file, count_table, cond2replicates, treshold, fdr,
				condpairs, true);
	}

	/**
	 * Parsing a line in the count table is tied to obj_headers and mapper: obj_headers names the
	 * columns whose values mapper turns into an object. The count table is read once. Every mapped
	 * row adds one DiffObject to each source and one value set to each condition pair. The stats
	 * phase starts only after the whole file is read.
	 */
	public static <A> DiffExpInfos<A> readDiffExpInfos(Vector<String> obj_headers, ObjectGetter.MapGetter<Vector<String>, A> mapper,
			File summary_file, File count_table, HashMap<String, Vector<String>> cond2replicates, double treshold,
			double fdr, Vector<UPair<String>> condpairs, boolean get_cons_pvals)
	{
		Logger log = LogConfig.getLogger();

		DiffExpInfos<A> di = new DiffExpInfos<>();
		di.fdr = fdr;
		di.pval = treshold;
		System.out.printf("will read from count table: %s size: %s\n", count_table.getAbsolutePath(),
				count_table.length());

		getHeaders(count_table);
		Vector<String> infos = getSampleNames(count_table);

		if (cond2replicates == null)
		{
			cond2replicates = new HashMap<>();

			// An effectively final alias so the lambda below can fill the newly created map.
			HashMap<String, Vector<String>> t = cond2replicates;

			// Without a condition map, each sample is its own condition with itself as sole
			// replicate, for example "wt1" → [wt1].
			ObjectGetter.apply(infos, s -> MapBuilder.updateV(t, s, s));

		}

		if (condpairs == null)
		{
			// Without explicit pairs, every unordered pair of conditions is compared once. For
			// example, conditions a, b, c give (a,b), (a,c), (b,c), in the key set's iteration
			// order.
			condpairs = new Vector<>();

			Vector<String> conds = ObjectGetter.toVector(cond2replicates.keySet());
			for (int i = 0; i < conds.size(); i++)
			{
				for (int j = i + 1; j < conds.size(); j++)
				{

					condpairs.add(UPair.createU(conds.get(i), conds.get(j)));
				}
			}
		}

		// Totals come from the summary file when given, otherwise from the count table itself.
		HashMap<String, Double> replicate2sumcount = getTotalCounts(
				summary_file != null ? summary_file : count_table, cond2replicates);

		// Sorted only for the final log line.
		Vector<String> conditions = ObjectGetter.toSortedVector(cond2replicates.keySet(), true);

		Vector<DiffSrc<A>> sources = new Vector<>();
		di.sources = sources;

		for (UPair<String> cp : condpairs)
		{
			String c1 = cp.getFirst();
			String c2 = cp.getSecond();
			Vector<String> v1 = cond2replicates.get(c1);
			Vector<String> v2 = cond2replicates.get(c2);

			// Per condition pair, the headers and sizes lists keep the replicate order of the
			// condition map, so headers1.get(i) and sizes1.get(i) refer to the same replicate.
			CondPairInfo cpi = new CondPairInfo<A>();
			cpi.cond1 = c1;
			cpi.cond2 = c2;

			cpi.headers1 = ObjectGetter.map(v1, s -> s + ".ds");
			cpi.headers2 = ObjectGetter.map(v2, s -> s + ".ds");
			cpi.sizes1 = ObjectGetter.map(v1, s -> replicate2sumcount.get(s));
			cpi.sizes2 = ObjectGetter.map(v2, s -> replicate2sumcount.get(s));

			di.condpairinfos.put(UPair.createU(c1, c2), cpi);

			// One DiffSrc per replicate pairing. For example, 2 replicates against 3 give 6
			// sources for that condition pair.
			for (String r1 : v1)
				for (String r2 : v2)
				{
					DiffSrc<A> dsrc = new DiffSrc<>(c1, r1, c2, r2, replicate2sumcount.get(r1).doubleValue(),
							replicate2sumcount.get(r2).doubleValue());
					MapBuilder.updateV(di.cond2info, UPair.createU(c1, c2), dsrc);
					sources.add(dsrc);
				}
		}

		System.out.printf("got %d diffsources samples: %s\n", sources.size(), ObjectGetter.toSortedVector(infos, true));

		for (DiffSrc<A> ds : sources)
		{
			System.out.printf("\tsrc: %s \n", ds);
		}

		// Registers only the object columns and the replicate columns some source needs, so other
		// columns in the table are not read by name.
		FileUtils.HeaderedReader hr = new FileUtils.HeaderedReader("\t");
		ObjectGetter.apply(obj_headers, h -> hr.add(h));
		HashSet<String> needed_fields = ObjectGetter.mapToSet(sources, sd -> sd.header1);
		needed_fields.addAll(ObjectGetter.mapToSet(sources, sd -> sd.header2));

		ObjectGetter.apply(needed_fields, f -> hr.add(f));

		Iterator<String> it = FileUtils.getLineIterator(count_table);

		int nprocessed = 0;
		// The first line sets the column positions used by every getString and getDbl call below.
		hr.init(it.next());
		int nmissing = 0;
		HashSet<String> allheaders = new HashSet<>();
		ObjectGetter.apply(sources, sd -> {
			allheaders.add(sd.header1);
			allheaders.add(sd.header2);
		});

		log.info("got %d relevant headers\n", allheaders.size());

		HashMap<String, Double> header2values = new HashMap<>();
		while (it.hasNext())
		{
			hr.setRecord(it.next());
			if (hr.conv.toString(0).equals("TOTAL"))
				continue;
			// Collects the object columns in obj_headers order, which is the positional order the
			// mapper expects.
			Vector<String> obj_infos = ObjectGetter.map(obj_headers, h -> hr.getString(h));

			A obj = mapper.get(obj_infos);
			if (obj == null)
			{
				log.error("missing mapping for object: %s\n", obj_infos);
				nmissing++;
				continue;
			}
			// Only rows that map to an object are recorded as measured.
			di.measured_objects.add(obj);

			// header2values is reused across rows. It stays correct because every relevant header
			// is overwritten for each row before any value is read.
			ObjectGetter.apply(allheaders, h -> {
				Double d1 = header2values.put(h, hr.getDbl(h));

			});

			for (CondPairInfo<A> cpi : di.condpairinfos.values())
			{
				cpi.addValues(obj, ObjectGetter.map(cpi.headers1, h -> header2values.get(h)),
						ObjectGetter.map(cpi.headers2, h -> header2values.get(h)));
			}

			for (DiffSrc<A> src : sources)
			{
				src.diffobjects.add(new DiffObject<A>(src, obj, header2values.get(src.header1),
						header2values.get(src.header2)));
			}

			// Counts only mapped rows. The block below runs on every 1000th one and logs how many
			// objects are below treshold per source so far.
			nprocessed++;
			if (nprocessed % 1000 != 0)
				continue;

			log.info("after processing %d objects %d missing\n", nprocessed, nmissing);
			BufferPrintWriter bpw = new BufferPrintWriter();
			for (DiffSrc<A> src : sources)
			{
				// The most recently added object shows sample values of the current row in the
				// progress log.
				DiffObject<A> d = src.diffobjects.lastElement();

				bpw.printf(
						"%s: %d / %d signif fc > 1.0: %d / %d current: %2.2f vs %2.2f fcinfo. %s corr: %2.4f expected: %2.4f pval: %g\n",
						src, ObjectGetter.filteredSize(src.diffobjects, dobj -> dobj.pval < treshold), nprocessed,
						ObjectGetter.filteredSize(src.diffobjects,
								dobj -> dobj.pval < treshold && Math.abs(dobj.corr_logfc) >= 1.),
						nprocessed, d.c1, d.c2, d.fc, d.corr_logfc, src.exp_logfc, d.pval);

			}
			log.info(bpw.getBuffer());
		}
		System.out.printf("FINISHED processing %d objects %d missing\n", nprocessed, nmissing);

		// compute stats

		ObjectGetter.apply(sources, sc -> sc.compile(null));

		Vector<DiffObject<A>> pvals = VectorUtils.join(ObjectGetter.map(sources, sc -> sc.diffobjects));
		int NUM_TESTS = sources.size() * nprocessed;

		// compute fdr corrected
		Vector<Pair<DiffObject<A>, Boolean>> data = ObjectGetter.map(pvals, o -> Pair.create(o, true));
		// Each object appears twice, flagged true for its difference p-value and false for its
		// no-difference p-value, so one adjustment covers both families. For example, 6 sources ×
		// 1000 objects give 12000 entries.
		data.addAll(ObjectGetter.map(pvals, o -> Pair.create(o, false)));

		// The flag decides both which p-value is read and which field receives the adjusted value.
		BenjaminiHochberg.adjust_pvalues(data, dp -> dp.getSecond() ? dp.getFirst().pval : dp.getFirst().nodiff_pval, pr -> {

			boolean sigp = pr.getFirst().getSecond();
			DiffObject<A> dobj = pr.getFirst().getFirst();
			if (sigp)
				dobj.adjusted_pval = pr.getSecond();
			else
				dobj.nodiff_adjpval = pr.getSecond();
		});

		// Summary counts use a fixed 0.05 threshold, independent of the treshold and fdr
		// arguments.
		@SuppressWarnings("unchecked")
		Vector<Pair<String, ObjectGetter.Filterer<DiffObject<A>>>> filters = ObjectGetter.toVector(
				Pair.create("sig diff (raw): ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> dobj.pval <= 0.05),
				Pair.create("sig diff (adj): ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> dobj.adjusted_pval <= 0.05),
				Pair.create("diff (raw) NaN ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> Double.isNaN(dobj.pval)),
				Pair.create("diff (adj) NaN ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> Double.isNaN(dobj.adjusted_pval)),
				Pair.create("sig non-diff (raw): ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> dobj.nodiff_pval <= 0.05),
				Pair.create("sig non-diff (adj): ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> dobj.nodiff_adjpval <= 0.05),
				Pair.create("diff (raw) NaN ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> Double.isNaN(dobj.nodiff_pval)),
				Pair.create("diff (adj) NaN ", (ObjectGetter.Filterer<DiffObject<A>>) dobj -> Double.isNaN(dobj.nodiff_adjpval)),

				Pair.create("sig measurable (diff or nodiff) ",
						(ObjectGetter.Filterer<DiffObject<A>>) dobj -> dobj.adjusted_pval <= 0.05 || dobj.nodiff_adjpval <= 0.05)
		);

		int N = pvals.size();

		BufferPrintWriter bpw = new BufferPrintWriter();
		for (int i = 0; i < filters.size(); i++)
		{
			bpw.printf("\t%s : %d / %d\n", filters.get(i).getFirst(),
					ObjectGetter.filteredSize(pvals, filters.get(i).getSecond()), N);
		}

		log.info("%s result:\n%s\n", conditions, bpw.getBuffer());

		// When consensus p-values are not requested, the result returns here with only per-source
		// statistics.
		if (!get_cons_pvals)
			return di;

		for (CondPairInfo<A> cpi : di.condpairinfos.values())
		{
			Vector<Double> cpi_pvals = cpi.getLogPvals();
			// getLogPvals holds log10 values, so 10^x recovers plain p-values. For example, -2
			// becomes 0.01.
			Vector<Double> test = ObjectGetter.map(cpi_pvals, x -> Math.pow(10., x));
			// Non-finite values are excluded only for this log count, not from the adjustment
			// below.
			Vector<Double> checkable = ObjectGetter.filter(test,
					v -> !Double.isNaN(v.doubleValue()) && !Double.isInfinite(v.doubleValue()));
			log.info("%s vs %s got %d/%d checkable\n", cpi.cond1, cpi.cond2, checkable.size(), test.size());

			Vector<Double> adjusted = BenjaminiHochberg.getAdjustedPvalues(test);

			log.info("%s vs %s got %d sig adj: %d\n", cpi.cond1, cpi.cond2,
					ObjectGetter.filteredSize(test, v -> v < 0.05), ObjectGetter.filteredSize(adjusted, v -> v < 0.05));

			// The adjusted values are stored in the same order as the log p-values they came from.
			cpi.setAdjPvals(adjusted);

			cpi.corr_pval = BenjaminiHochberg.getCorrected(fdr, treshold, cpi_pvals.size(), cpi_pvals.iterator(),
					d -> d, 10.); // p-values are given as log10 values
			// Computes the same threshold on the plain scale and prints it next to the log-scale
			// result for comparison.
			double check = BenjaminiHochberg.getCorrected(fdr, treshold, cpi_pvals.size(), test.iterator(), d -> d);
			System.err.printf("\ncpi corr pval: %g check :%g (%g)\n", cpi.corr_pval, check, NumUtils.logN(check, 10.));
			cpi.corr_pval = Math.pow(10., cpi.corr_pval); // convert corr pval back to p-val

		}

		return di;

	}

	/**
	 * Bundles an object type's column headers, per-header string getters used for writing, and a
	 * creator that builds an object from the row values of those headers. The three must agree in
	 * order, because the creators index the values positionally.
	 */
	static class DEInfo<A>
	{

		Vector<String> info_headers;
		Vector<ObjectGetter.MapGetter<A, String>> infgetters;

		ObjectGetter.MapGetter<Vector<String>, A> obj_creator;

		DEInfo(Vector<String> info_headers, Vector<ObjectGetter.MapGetter<A, String>> infgetters,
				ObjectGetter.MapGetter<Vector<String>, A> obj_creator)
		{
			this.info_headers = info_headers;
			this.infgetters = infgetters;
			this.obj_creator = obj_creator;
		}

		public DiffExpInfos<A> readDiffExpInfos(File tsv, File summary, HashMap<String, Vector<String>> cond2replicates,
				Vector<UPair<String>> condpairs, double pval, double fdr)
		{
			return readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval, fdr, true);
		}

		public DiffExpInfos<A> readDiffExpInfos(File tsv, File summary, HashMap<String, Vector<String>> cond2replicates,
				Vector<UPair<String>> condpairs, double pval, double fdr, boolean get_cons_pvals)
		{
			// The tsv file is passed as the count table and summary as the summary file, which is
			// the reverse of this method's parameter order.
			return FoldChangeCalculator.readDiffExpInfos(info_headers, obj_creator, summary, tsv, cond2replicates, pval,
					fdr, condpairs, get_cons_pvals);
		}

		public void writeFile(File outfile, DiffExpInfos<A> dei)
		{
			// Writes one table over all sources, with object columns produced by infgetters under
			// info_headers.
			dei.writeTable(outfile, info_headers, infgetters, null);
		}

		public void writeCondPairs(File outdir, DiffExpInfos<A> dei)
		{
			// Writes one table per condition pair into outdir.
			dei.writeCondPairTables(outdir, info_headers, infgetters);
		}

		public void writeFuzzyTableCondPairs(File outdir, DiffExpInfos<A> dei, Vector<UPair<Double>> v)
		{
			// Writes per-pair tables using the given fold-change regions.
			dei.writeCondPairFuzzyFCTables(outdir, info_headers, infgetters, v);
		}

	}

	/**
	 * Gene rows are resolved by their "geneid" column against the organism's entities. The
	 * "symbol" column is read and written but plays no part in the lookup.
	 */
	public static class MappedGeneInfo extends DEInfo<MappedEntity>
	{
		static Vector<String> info_headers = ObjectGetter.toVector("geneid", "symbol");
		static Vector<ObjectGetter.MapGetter<MappedEntity, String>> infgetters = ObjectGetter.toVector(me -> me.getStableId(),
				me -> me.getSymbol());

		static ObjectGetter.MapGetter<Vector<String>, MappedEntity> getGetter(OrganismMapping org)
		{
			HashMap<String, MappedEntity> entityMap = ObjectGetter.buildReverseMap(org.getEntities(),
					e -> e.getStableId());

			// Only the first value, the geneid, is used. An unknown id yields null, and the reader
			// counts that row as missing.
			return v -> entityMap.get(v.get(0));
		}

		public MappedGeneInfo(OrganismMapping org)
		{
			super(info_headers, infgetters, getGetter(org));
		}

	}

	/**
	 * Built positionally from transcriptid, geneid, symbol and type, the order
	 * TranscriptInfoGetter declares.
	 */
	public static class TranscriptInfo
	{
		public String gene;
		public String id;
		public String symbol;
		public String type;

		public TranscriptInfo(Vector<String> info)
		{
			this.id = info.get(0);
			this.gene = info.get(1);
			this.symbol = info.get(2);
			this.type = info.get(3);
		}

	}

	public static class TranscriptInfoGetter extends DEInfo<TranscriptInfo>
	{
		static Vector<String> info_headers = ObjectGetter.toVector("transcriptid", "geneid", "symbol", "type");

		static Vector<ObjectGetter.MapGetter<TranscriptInfo, String>> infgetters = ObjectGetter.toVector(t -> t.id, t -> t.gene,
				t -> t.symbol, t -> t.type);

		public TranscriptInfoGetter()
		{
			super(info_headers, infgetters, v -> {
				return new TranscriptInfo(v);
			});
		}

	}

	/**
	 * An intergenic record plus the name of the gene it lies in. It copies the coordinates and
	 * region of the given record.
	 */
	public static class IntronicInfo extends IntergenicInfo
	{
		String parentgene;

		public IntronicInfo(IntergenicInfo ig, String gn)
		{
			super(ig);
			this.parentgene = gn;
		}

	}

	/**
	 * Coordinates are kept as the strings read or written, and regvec holds the parsed genomic
	 * region.
	 */
	public static class IntergenicInfo
	{
		String igname;
		String type;
		String chr;
		String strand;
		String start;
		String end;

		public GenomicRegionVector regvec;

		public IntergenicInfo(GenomicRegionVector rv)
		{
			this.regvec = rv;
			this.igname = rv.getId();
			this.type = rv.getType();
			this.chr = rv.chr;
			// The strand is stored in the same string form that setgrv later parses back with
			// GenomicUtils.getStrand.
			this.strand = "" + GenomicUtils.getStrand(rv.strand);
			this.start = "" + rv.getX1();
			this.end = "" + rv.getX2();
		}

		/**
		 * Positional order geneid, type, chr, strand, start, end matches IntergenicInfoGetter's
		 * headers.
		 */
		public IntergenicInfo(Vector<String> info)
		{
			this.igname = info.get(0);
			this.type = info.get(1);
			this.chr = info.get(2);
			this.strand = info.get(3);
			this.start = info.get(4);
			this.end = info.get(5);
			setgrv();
		}

		/**
		 * The strand is parsed with GenomicUtils.getStrand, matching how it is written by this
		 * class; an unknown strand (".") becomes the false strand. Non-integer start or end values throw
		 * NumberFormatException.
		 */
		void setgrv()
		{
			this.regvec = new GenomicRegionVector(igname, chr, Boolean.TRUE.equals(GenomicUtils.getStrand(strand)),
					new RegionVector(new Region1D(Integer.parseInt(start), Integer.parseInt(end))));
			regvec.type = type;

		}

		/**
		 * Copies the fields. The region vector object is shared with the source record rather than
		 * rebuilt.
		 */
		public IntergenicInfo(IntergenicInfo o)
		{
			this.igname = o.igname;
			this.type = o.type;
			this.chr = o.chr;
			this.strand = o.strand;
			this.start = o.start;
			this.end = o.end;
			this.regvec = o.regvec;
		}

		/**
		 * Reads the same named columns that IntergenicInfoGetter writes, so a written table can be
		 * read back.
		 */
		public IntergenicInfo(ObjectGetter og)
		{
			igname = og.getString("geneid");
			type = og.getString("type");
			chr = og.getString("chr");
			strand = og.getString("strand");
			start = og.getString("start");
			end = og.getString("end");
			setgrv();
		}

	}

	public static class IntergenicInfoGetter extends DEInfo<IntergenicInfo>
	{
		static Vector<String> info_headers = ObjectGetter.toVector("geneid", "type", "chr", "strand", "start", "end");

		static Vector<ObjectGetter.MapGetter<IntergenicInfo, String>> infgetters = ObjectGetter.toVector(t -> t.igname, t -> t.type,
				t -> t.chr, t -> t.strand, t -> t.start, t -> t.end);

		public IntergenicInfoGetter()
		{
			super(info_headers, infgetters, v -> {
				return new IntergenicInfo(v);
			});
		}

	}

	/**
	 * Shared reader and writer instances used by main for the intergenic and transcript types.
	 */
	static IntergenicInfoGetter IIG = new IntergenicInfoGetter();
	static TranscriptInfoGetter TIG = new TranscriptInfoGetter();

	public static class SplitInfo
	{
		public String gene;
		public int sp_start;
		public int sp_end;
		public String symbol;
		public boolean annotated;
		public String type;

		/**
		 * Integer.parseInt throws on non-numeric positions. Boolean.parseBoolean yields false for
		 * any value other than "true" in any letter case.
		 */
		public SplitInfo(Vector<String> info)
		{
			int col = 0;
			this.sp_start = Integer.parseInt(info.get(col++));
			this.sp_end = Integer.parseInt(info.get(col++));
			this.annotated = Boolean.parseBoolean(info.get(col++));
			this.gene = info.get(col++);
			this.symbol = info.get(col++);
			this.type = info.get(col++);
		}
	}

	static class SplitInfoReader extends DEInfo<SplitInfo>
	{
		/**
		 * Column order must match the field order SplitInfo parses.
		 */
		static Vector<String> headers = ObjectGetter.toVector("sp_start", "sp_end", "annotated", "geneid", "symbol", "type");
		static Vector<ObjectGetter.MapGetter<SplitInfo, String>> infgetters = ObjectGetter.toVector(
				t -> "" + t.sp_start,
				t -> "" + t.sp_end,
				t -> "" + t.annotated,
				t -> t.gene,
				t -> t.symbol,
				t -> t.type);

		public SplitInfoReader()
		{
			super(headers, infgetters, v -> new SplitInfo(v));
		}

	}

	static SplitInfoReader SIG = new SplitInfoReader();

	public static HashMap<String, Vector<String>> getConditionMap(
			Vector<Pair<String, Vector<String>>> cond2replicates)
	{
		// buildMap keys the map by condition name, mapping each to its replicate list.
		return ObjectGetter.buildMap(cond2replicates, e -> e.getFirst(), e -> e.getSecond());
	}

	public static HashMap<String, Vector<String>> getConditionMap(File f)
	{
		return ObjectGetter.buildMap(readConditionMap(f), e -> e.getFirst(), e -> e.getSecond());
	}

	public static HashMap<String, Vector<String>> readConditionMap2(File f)
	{
		return ObjectGetter.buildMap(readConditionMap(f), e -> e.getFirst(), e -> e.getSecond());
	}

	/**
	 * Each line is a condition followed by its replicates. For example, "wt\twt1\twt2" becomes
	 * (wt, [wt1, wt2]).
	 */
	public static Vector<Pair<String, Vector<String>>> readConditionMap(File f)
	{
		Vector<Pair<String, Vector<String>>> cond2replicates = new Vector<>();

		for (String l : FileUtils.getLines(f))
		{
			String[] sp = SP.split(l);
			cond2replicates.add(Pair.create(sp[0], StringUtils.slice(sp, 1)));
		}
		return cond2replicates;
	}

	/**
	 * Returns null for a missing file, which makes readDiffExpInfos compare all condition pairs.
	 * Each line needs at least two fields, or sp[1] throws.
	 */
	public static Vector<UPair<String>> readCondPairs(File f)
	{
		if (f == null || !f.exists())
			return null;

		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		Vector<UPair<String>> condpairs = new Vector<>();

		for (String l : FileUtils.getLines(f))
		{
			String[] sp = SP.split(l);
			condpairs.add(UPair.createU(sp[0], sp[1]));
		}
		return condpairs;
	}

	public static void main(String[] args)
	{
		// Forces UK number formatting, so printed decimals use a point.
		Locale.setDefault(Locale.UK);
		LogConfig lc = LogConfig.configureLog(null, true);

		SimpleOptionParser cmd = new SimpleOptionParser("org", "conditions", "summary", "tsv", "pval", "plotdir", "fdr",
				"o", "plot", "type", "od", "condpairs", "checkmapping", "fuzzytable",
				"nodirp" // switch: disables the dirichlet p-value calculation
		);

		cmd.setFile("summary", "tsv", "fuzzytable");
		cmd.setDouble("pval", "fdr");
		cmd.setDefault("pval", "0.01");

		cmd.setDefault("type", "gene");

		cmd.setDefault("fdr", "0.01");

		cmd.setDir("plotdir", "od");

		cmd.setOptional("plotdir", "summary", "o", "org", "od", "condpairs", "fuzzytable");

		cmd.setSwitches("plot", "checkmapping", "nodirp");

		// Returns when parsing fails, without reading any input.
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[] { cmd, lc }))
			return;

		HashMap<String, Vector<String>> cond2replicates = FoldChangeCalculator.readConditionMap2(cmd.getFile("conditions"));

		Vector<UPair<String>> condpairs = readCondPairs(cmd.getOptionalFile("condpairs"));

		System.out.printf("conditions: %s\n", cond2replicates);
		System.out.println("condpairs: " + condpairs);
		boolean calc_dirichlet_pval = !cmd.isSet("nodirp");
		DiffExpInfos dei = null;

		File summary = cmd.getOptionalFile("summary");
		File tsv = cmd.getFile("tsv");

		File outfile = cmd.getOptionalFile("o");
		File outdir = cmd.getOptionalFile("od");
		double pval = cmd.getDouble("pval");
		double fdr = cmd.getDouble("fdr");

		String dei_type = cmd.getValue("type");

		String org = cmd.getOptionalValue("org", null);

		Vector<UPair<Double>> fuzzytable = ObjectGetter
				.map(FCRegionProbCalculator.readFuzzyTable(cmd.getOptionalFile("fuzzytable")), fe -> fe.region);
		if (fuzzytable.size() == 0)
			fuzzytable = null;

		if (dei_type.equals("gene"))
		{
			OrganismMapping orgmap = ConfigManager.getOrganismMapping(org);

			MappedGeneInfo mgi = new MappedGeneInfo(orgmap);

			// In mapping-check mode, every annotated gene is looked up by id and the found and
			// missing counts are printed. The method returns without reading counts.
			if (cmd.isSet("checkmapping"))
			{
				GTFAnnotation gtf = ConfigManager.getGenomicOrganism(org).getAnnot();

				Iterator<Gene> it = gtf.getGenes();

				int found = 0;

				int nmissing = 0;
				int nproc = 0;
				while (it.hasNext())
				{
					Gene g = it.next();

					MappedEntity me = mgi.obj_creator.get(ObjectGetter.toVector(g.id, g.name));

					if (me == null)
					{
						System.out.printf("missing: %s:%s\n", g.id, g.name);
						nmissing++;
					} else
					{
						found++;
					}
					nproc++;
					if (nproc % 100 != 0)
						continue;
					System.out.printf("after %d genes got %d missing: %d\n", nproc, found, nmissing);

				}

				System.out.printf("CHECK READY after %d genes got %d missing: %d\n", nproc, found, nmissing);

				return;

			}
			
			// Consensus p-values are computed only when no fuzzy table is given.
			DiffExpInfos<MappedEntity> gdei = mgi.readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval,
					fdr, fuzzytable == null);
			
			gdei.calc_dirichlet_pval = calc_dirichlet_pval;

			// With a fuzzy table and an output directory, only the fuzzy per-pair tables are
			// written and the method ends.
			if (outdir != null && fuzzytable != null)
			{

				mgi.writeFuzzyTableCondPairs(outdir, gdei, fuzzytable);
				return;
			}

			if (outfile != null)
				mgi.writeFile(outfile, gdei);
			if (outdir != null)
				mgi.writeCondPairs(outdir, gdei);

			dei = gdei;
		}

		if (dei_type.equals("intronic"))
		{
			OrganismMapping orgmap = ConfigManager.getOrganismMapping(org);

			MappedGeneInfo mgi = new MappedGeneInfo(orgmap);

			// The summary file serves as the gene count table, and with no separate summary the
			// totals are also taken from it.
			DiffExpInfos<MappedEntity> gdei = mgi.readDiffExpInfos(summary, null, cond2replicates, condpairs,
					pval, fdr);

			gdei.calc_dirichlet_pval = calc_dirichlet_pval;
			
			GTFAnnotation gtf = ConfigManager.getGenomicOrganism(org).getAnnot();

			class RegionInfo
			{
				MappedEntity me;
				GTFAnnotation.GeneLookupInfo gli;

				public RegionInfo(MappedEntity me, GTFAnnotation.GeneLookupInfo gli)
				{
					this.me = me;
					this.gli = gli;
				}

			}
			HashMap<String, RegionInfo> lookup = new HashMap<>();
			for (MappedEntity me : gdei.measured_objects)
			{
				lookup.put(me.getStableId(), new RegionInfo(me, gtf.getGeneInfo(me.getStableId())));

			}

			System.out.printf("got %d lookup\n", lookup.size());

			// Intron regions are read in the intergenic format from the tsv.
			DiffExpInfos<IntergenicInfo> tdei = IIG.readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval,
					fdr);
			tdei.calc_dirichlet_pval = calc_dirichlet_pval;

			for (IntergenicInfo igi : tdei.measured_objects)
			{
				boolean strand = GenomicUtils.getStrand(igi.strand);
				int igis = Integer.parseInt(igi.start);
				int igie = Integer.parseInt(igi.end);
				// Only genes on the same strand as the region are candidates.
				Vector<GTFAnnotation.GeneLookupInfo> gcs = ObjectGetter
						.filter(gtf.getOverlappingGeneInfos(igi.chr, igis, igie), gl -> gl.strand == strand);

				// A region with no overlapping same-strand gene aborts the run.
				if (gcs.size() == 0)
					throw new FRuntimeException("invalid intron, no gene found: %s %s-%s %s\n", igi.chr, igi.start,
							igi.end, igi.strand);

				GTFAnnotation.GeneLookupInfo g = ObjectGetter.first(gcs);
				if (gcs.size() > 1)
				{
					// try refining
					System.err.printf("have to disambiguate: %s\n", gcs);
					g = null;

					for (GTFAnnotation.GeneLookupInfo gli : gcs)
					{
						Gene gg = gtf.getGene(gli.gene);

						// Uses the merged transcript's inverse region vector, so a candidate gene
						// qualifies only if one of those regions spans the whole of igis..igie.
						RegionVector rv = gg.getMergedTranscript(true).getInverseRegionVector();
						Region1D containing = null;
						for (Region1D r : rv.getRegions())
						{
							if (r.getX1() <= igis && r.getX2() >= igie)
							{
								containing = r;
								break;
							}

						}
						// Later matches overwrite earlier ones, so when several genes qualify, the
						// last one in gcs is chosen.
						if (containing != null)
							g = gli;

					}

					if (g == null)
						throw new FRuntimeException("invalid intron, no REAL gene found: %s %s-%s %s\n", igi.chr,
								igi.start, igi.end, igi.strand);

					System.err.printf("found: %s\n", g);

				}

			}

			// The intronic branch ends here and writes no output.
			return;
		}
		if (dei_type.equals("intergenic"))
		{
			DiffExpInfos<IntergenicInfo> tdei = IIG.readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval,
					fdr);
			tdei.calc_dirichlet_pval = calc_dirichlet_pval;

			if (outfile != null)
				IIG.writeFile(outfile, tdei);
			if (outdir != null)
				IIG.writeCondPairs(outdir, tdei);
			dei = tdei;

		}

		if (dei_type.equals("transcript"))
		{
			DiffExpInfos<TranscriptInfo> tdei = TIG.readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval,
					fdr);
			tdei.calc_dirichlet_pval = calc_dirichlet_pval;

			if (outfile != null)
				TIG.writeFile(outfile, tdei);
			if (outdir != null)
				TIG.writeCondPairs(outdir, tdei);
			dei = tdei;

		}

		if (dei_type.equals("split"))
		{
			DiffExpInfos<SplitInfo> tdei = SIG.readDiffExpInfos(tsv, summary, cond2replicates, condpairs, pval,
					fdr);
			tdei.calc_dirichlet_pval = calc_dirichlet_pval;

			if (outfile != null)
				SIG.writeFile(outfile, tdei);
			if (outdir != null)
				SIG.writeCondPairs(outdir, tdei);
			dei = tdei;

		}

		if (cmd.isSet("plot"))
		{
			PlotCreator pc = new PlotCreator();
			for (Object o : dei.condpairinfos.values())
			{
				// dei is a raw type, so each pair info must be cast to read its p-values.
				CondPairInfo<?> cpi = (CondPairInfo<?>) o;
				// Stored p-values are log10, so they are converted back before the cumulative
				// histogram is drawn.
				pc.cumhist("p-vals", cpi.pvals, p -> Math.pow(10., p));

				ImageUtils.showImage("bprime pvals", pc.getImage());

			}

			pc.destroy();
		}

	}

}
