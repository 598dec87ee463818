/*
 * Loads per-gene read counts for a set of conditions, their replicates and one or more mappers,
 * and turns them into inputs for differential expression. Replicate lists come from a
 * tab-separated condition map, and condition pairs come from a second file; each mapper is a
 * directory holding one count table per CountType. Counts land in id2count, one GeneCountInfo per
 * gene id, filled by readDSCounts and shared by every later query. The mappers, countTypes and
 * dstypes sets restrict which combinations are read and which comparison settings are built when
 * they are non-null, so constraintModes must run after init, which resets mappers.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

import empiRe.Measurement;

public class ExperimentalInfo {
	Logger log = LogConfig.getLogger();
	/**
	 * Maps each mapper name to its count directory; it is filled from the entries of the dataset
	 * directory or by the single-mapper constructor.
	 */
	public HashMap<String, File> mapper2dsdir = new HashMap();
	
	
	static String HTCOUNTS = "_HTCOUNTS"; 
	static String COUNTS = "_COUNTS"; 
	/**
	 * Null means no restriction; init sets it to every mapper name it finds.
	 */
	public HashSet<String> mappers = null;
	HashSet<CountType> countTypes = null;
	HashSet<DSTYPE> dstypes = null;

	/**
	 * Maps each gene id to its counts across samples, mappers and count types; getGeneInfo creates
	 * entries the first time an id is seen.
	 */
	public HashMap<String, GeneCountInfo> id2count = new HashMap();
	/**
	 * Maps each condition to its replicate sample names in file order; these names also prefix the
	 * count columns of every table read.
	 */
	public HashMap<String, Vector<String>> cond2repl = new HashMap();
	public Vector<UPair<String>> condpairs;
	
	ExperimentalInfo(HashMap<String, Vector<String>> cond2repl) {
		this.cond2repl = cond2repl;
	}
	
	/**
	 * use counttypes are comma seperated lists
	 * @param use_mappers
	 * @param use_counttypes
	 */
	public void constraintModes(String use_mappers, String use_counttypes, String use_dstypes) {
		// Each argument is a comma-separated list, and a null argument leaves that dimension
		// unrestricted, e.g. "a,b" with null count types reads both mappers with every CountType.
		constraintModes(use_mappers == null ? null : ObjectGetter.toSet(use_mappers.split(",")),
				use_counttypes == null ? null : ObjectGetter.mapToSet(use_counttypes.split(","), _s -> CountType.get(_s)), 
				use_dstypes == null ? null : ObjectGetter.mapToSet(use_dstypes.split(","), _s -> DSTYPE.get(_s)));
		
	}

	public void constraintModes(HashSet<String> use_mappers, HashSet<CountType> use_counttypes, HashSet<DSTYPE> use_dstypes) {
		mappers = use_mappers;
		countTypes = use_counttypes;
		dstypes = use_dstypes;
	}
	
	public ExperimentalInfo(File ds_dir, File condmap, File condpairs) {
		init(ds_dir, condmap, condpairs);
	}
	
	public ExperimentalInfo(String mapper, File mapper_ds_dir, HashMap<String, Vector<String>> cond2repl, Vector<UPair<String>> condpairs) {
		this.cond2repl = cond2repl;
		this.condpairs = condpairs;
		mapper2dsdir.put(mapper, mapper_ds_dir);
		
	}
	public void init(File ds_dir, File condmap, File condpairs) {
		if (ds_dir != null) {
			// Every entry of the directory is taken as a mapper and named by its file name.
			for (File f : ds_dir.listFiles()) {mapper2dsdir.put(f.getName(), f); }
			setDsDir(ds_dir);
			mappers = ObjectGetter.toSet(mapper2dsdir.keySet());
		}
		
		// Each line is a condition followed by its replicates, e.g. "ctrl, r1, r2" maps ctrl to
		// [r1, r2]; a repeated condition replaces the earlier one.
		for (String[] sp : FileUtils.getFieldSets(condmap, "\t"))
			cond2repl.put(sp[0], VectorUtils.slice(sp, 1, sp.length));
		// Only the first two fields of each line form a pair; without this file, condpairs stays
		// unset.
		if (condpairs != null)
			this.condpairs = ObjectGetter.map(FileUtils.getFieldSets(condpairs, "\t"), _sp -> UPair.createU(_sp[0], _sp[1]));
	}
	
	public void readDS() {
		for (Map.Entry<String, File> e : mapper2dsdir.entrySet()) {
			if (mappers != null && !mappers.contains(e.getKey())) continue;
			 for (CountType ct : CountType.values()) {
				 if (countTypes == null || countTypes.contains(ct)) {
					 System.out.printf("add mapper: >%s< for %s\n", e.getKey(), ct);
					 readDSCounts(this, e.getKey(), e.getValue(), ct);
				 }
			}
		}
		// Drops the row with id TOTAL so that later queries do not treat it as a gene.
		id2count.remove("TOTAL");
	}
	
	public Vector<Pair<String, Double>> getGeneCounts(String sample, String mapper, CountType ctname, DSTYPE dst) {
		return ObjectGetter.map(id2count.values(), gci -> Pair.create(gci.id, gci.getSampleCount(sample).getCount(mapper, ctname, dst)));
	}
	
	public Vector<Measurement> getDiffMeasurements(String mapper, String cond1, String cond2, CountType ctname, DSTYPE dst) {
		// Loads the table for this mapper and count type on first use; later calls hit the
		// read_in_data cache.
		readData(mapper, ctname);
		Vector<String> c1samples = cond2repl.get(cond1);
		Vector<String> c2samples = cond2repl.get(cond2);
		Vector<Measurement> rv = new Vector();
		for (GeneCountInfo gci : id2count.values()) {
			// Holds one value per replicate in cond2repl order, so gc1 and gc2 line up with the
			// replicate lists.
			Vector<Double> gc1 = ObjectGetter.map(c1samples, _s -> gci.getSampleCount(_s).getCount(mapper, ctname, dst));
			Vector<Double> gc2 = ObjectGetter.map(c2samples, _s -> gci.getSampleCount(_s).getCount(mapper, ctname, dst));
			// skip genes without counts in both conditions and the TOTAL line
			if (NumUtils.max(gc1).doubleValue() == 0 && NumUtils.max(gc2).doubleValue() == 0 || gci.id.equals("TOTAL")) continue;
			rv.add(new Measurement(gci.id, gc1, gc2)); 
		}
		return rv;
	}
	public Vector<CondPairDiffExp> exportDiffCounts(File od) {
		Vector<CondPairDiffExp> vc = getDiffExpSettings(null);
		// Keeps only the settings whose files were written, that is, where writeEBDiffExpFiles
		// returned non-null.
		return ObjectGetter.filter(vc, _cpde -> writeDiffExp(_cpde, od));
	}
	
	/**
	 * A null spec_set keeps every element; otherwise only members of the set survive, in the order
	 * of tofilter.
	 */
	public static <A> Vector<A>  isSpecified(Collection<A> tofilter, Set<A> spec_set) {
		return ObjectGetter.filter(tofilter, _a -> spec_set == null || spec_set.contains(_a));
	}
	
	public static <A> Vector<A>  isSpecified(A[] tofilter, Set<A> spec_set) {
		return ObjectGetter.filter(tofilter, _a -> spec_set == null || spec_set.contains(_a));
	}	
	
	public boolean writeDiffExp(CondPairDiffExp cpde, File od) {
		if (null == cpde.writeEBDiffExpFiles(od, cond2repl, id2count.values()))
			return false;
		return true;
	}
	
	public Vector<CondPairDiffExp> getDiffExpSettings() {return getDiffExpSettings(null); }
	
	public Vector<CondPairDiffExp> getDiffExpSettings(Integer get_max_best_n) {
		Vector<CondPairDiffExp> rv = new Vector();
		// Builds one setting per condition pair, mapper, count type and DSTYPE that passes the
		// filters; a pair naming a condition absent from cond2repl is logged and skipped.
		for (UPair<String> cp : condpairs) {
			Vector<String> c1samples = cond2repl.get(cp.getFirst()); 
			Vector<String> c2samples = cond2repl.get(cp.getSecond());
			if (c1samples == null || c2samples == null) {
				log.warn("missing replicates for condpair: %s c1: %s c2: %s", cp, c1samples, c2samples); continue;
			}
			log.debug("%s samples: %d, %d\n", cp, c1samples.size(), c2samples.size());
			for (String mapper : isSpecified(mapper2dsdir.keySet(), mappers)) {
				for (CountType ct : isSpecified(CountType.values(), countTypes)) {
					for (DSTYPE dst : isSpecified(DSTYPE.values(), dstypes)) {
						CondPairDiffExp cpde = new CondPairDiffExp(new ReadCountSetting(mapper, COUNTER.OWN, ct, dst), cp);
						cpde.num_reps = UPair.createU(c1samples.size(), c2samples.size());
						rv.add(cpde);
						// With get_max_best_n = 3 and 5 vs 2 replicates, a second setting capped
						// at 3 is added next to the full one; with 3 vs 2 replicates, only the
						// full one is added.
						if (get_max_best_n != null && (c1samples.size() > get_max_best_n || c2samples.size() > get_max_best_n)) {
							CondPairDiffExp scpde = new CondPairDiffExp(new ReadCountSetting(mapper, COUNTER.OWN, ct, dst), cp, get_max_best_n);
							scpde.num_reps = UPair.createU(c1samples.size(), c2samples.size());
							rv.add(scpde);
						}
					}
				}
			}
		}
		return rv;
	}
	
	public GeneCountInfo getGeneInfo(String id) {
		GeneCountInfo gci = id2count.get(id);
		if (gci != null) return gci;
		// Creates and stores a new entry for an unseen id, so callers always get a non-null
		// record.
		id2count.put(id,  gci = new GeneCountInfo(id, cond2repl));
		return gci;
	}
	
	File dsdir = null;
	public void setDsDir(File dir) { dsdir = dir; }
	
	/**
	 * Holds the mapper and count type pairs already loaded, so no table is read twice.
	 */
	HashSet<Pair<String, CountType>> read_in_data = new HashSet();
	public void readData(String mapper, CountType ct) {
		if (read_in_data.contains(Pair.create(mapper, ct))) return;
		File mapper_dir = mapper2dsdir.get(mapper); 
		// Falls back to a subdirectory named after the mapper under dsdir when the mapper was not
		// registered.
		mapper_dir = mapper_dir != null ? mapper_dir : dsdir == null ? null : new File(dsdir, mapper);
		if (mapper_dir == null) throw new FRuntimeException("no dsdir given!");
		if (!(mapper_dir.exists() && mapper_dir.isDirectory()))
			throw new FRuntimeException("mapper dir does not exists or not a dir: %s", mapper_dir.getAbsolutePath());
		readDSCounts(this, mapper, mapper_dir, ct);
		// Marks the pair as read even when readDSCounts skipped a missing file, so a later call
		// will not look for that file again.
		read_in_data.add(Pair.create(mapper, ct));
	}
	
	static void readDSCounts(ExperimentalInfo ei, String mapper, File dir, CountType ct) {
				FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("geneid", "id"); 
				// The CountType fixes the table's file name, so each mapper directory holds at
				// most one file per type.
				File inf = new File(dir, ct.filename);
				Logger log = LogConfig.getLogger();
				log.info("read %s for %s,%s", inf.getAbsolutePath(), mapper, ct);
				if (!inf.exists()) {
					log.warn("file: %s missing, skipping", inf.getAbsolutePath()); return;
				}
				// Only GENE tables carry the symbol, type and length columns, and only those
				// tables copy symbol and type onto the gene record below.
				if (ct == CountType.GENE) hr.add("symbol", "type", "covered_or_annotated_length");
				
				// Expects one column per replicate and DSTYPE, named as the replicate followed by
				// the type's suffix.
				for (Vector<String> reps : ei.cond2repl.values())
					for (String rep : reps)
						for (DSTYPE ds : DSTYPE.values())
							hr.add(rep + ds.suffix);
				ObjectGetter.apply(FileUtils.getHrIterator(inf, hr), 
						_hr -> {
							GeneCountInfo gci = ei.getGeneInfo(_hr.getString("id"));
							if (ct == CountType.GENE) {
								gci.symbol = _hr.getString("symbol");
								gci.type = _hr.getString("type");
							}
							for (Vector<String> reps : ei.cond2repl.values())
								for (String rep : reps) {
									SampleCount sc = gci.getSampleCount(rep);
									for (DSTYPE ds : DSTYPE.values())
										MapBuilder.updateM(sc.mapper2counttype2count, mapper, Pair.create(COUNTER.OWN + "" + ct, ds), hr.getDbl(rep + ds.suffix));
							}
						}
				);
				ei.read_in_data.add(Pair.create(mapper, ct));
		
	}
	
	static class CountInfo {
		/**
		 * Holds fragment, ds and read totals taken from the columns prefix.frags, prefix.ds and
		 * prefix.reads.
		 */
		double nfrags, ds, nreads;
	}
	
	static CountInfo read(FileUtils.HeaderedReader hr, String prefix) {
		CountInfo ci = new CountInfo();
		ci.nfrags = hr.getDbl(prefix + ".frags");
		ci.ds = hr.getDbl(prefix + ".ds");
		ci.nreads = hr.getDbl(prefix + ".reads");
		return ci;
	}
	
	public static void main(String[] args) {
		// Writes one table of length-normalised read counts per condition from a single mapper's
		// count table, using the GTF for gene lengths.
		SimpleOptionParser cmd = new SimpleOptionParser("dsdir", "condmap", "od", "gtf", "writefpkm", "counttype", "mappername");
		cmd.setFile("condmap", "gtf");
		cmd.setDefault("mappername", "fake");
		cmd.setDefault("counttype", "TRANSCRIPTOME");
		cmd.setDir("dsdir", "od");
		cmd.setSwitches("writefpkm");
		if (!OptionParser.parseParams(args, false, true, true, true, cmd)) return;
		CountType ct = CountType.get(cmd.getValue("counttype"));
		ExperimentalInfo ei = new ExperimentalInfo(null, cmd.getFile("condmap"), null);
		GFFBasedIsoformRegionGetter mirg = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
			String mapper = cmd.getValue("mappername");
			readDSCounts(ei, mapper, cmd.getFile("dsdir"), ct);
			Collection<String> genes = ei.id2count.keySet();
			File od = cmd.getFile("od");
			// Scales values so that each one equals count * 1e9 / (replicate total * covered
			// length); e.g. 500 reads, a 20,000,000 total and 2,500 bases give 500e9 / 5e10 = 10.
			double NORM = Math.pow(10, 9);
			for (String s : ei.cond2repl.keySet()) {
				Vector<String> repl = ei.cond2repl.get(s);
				File of = new File(od, s + "." + mapper + ".fpkms");
				PrintWriter pw = FileUtils.getWriter(of);
				pw.printf("gene\t%s\n", StringUtils.join("\t", (Collection) repl));
				
				Vector<Tuple3<String, Double, Vector<Double>>> gdata = new Vector();
				for (String g : genes) {
					MultiIsoformRegion mir = mirg.getRegionById(g);
					if (g.equals("TOTAL")) continue;
					// Uses the covered length of the merged transcript as the gene's length
					// divisor.
					int mlength = mir.getMergedTranscript().getCoveredLength(); 
					Vector<Double> data = new Vector();
					for (String rep : repl)
						data.add(ei.getGeneInfo(g).getSampleCount(rep).getCount(mapper, ct, DSTYPE.READ));
					gdata.add(Tuple3.create(g, (double) mlength, data));
				}
				// per-replicate read totals over all genes
				final Vector<Double> totals = ObjectGetter.mapIndex(repl.size(), _i -> NumUtils.sum(gdata, _p -> _p.get2().get(_i)));
				// Holds column indices 0..n-1, so each row prints replicates in the header's
				// order.
				Vector<Integer> repidx = IteratorUtils.rangev(repl.size());
				// Reports totals in millions, e.g. 20,000,000 prints as 20.00 Mio.
				System.out.printf("%s totals: %s\n", s, ObjectGetter.map(totals, _d -> String.format("%2.2f Mio", _d / 1000 / 1000)));
				ObjectGetter.apply(gdata, _t -> pw.printf("%s\t%s\n", _t.get0(), 
						StringUtils.joinObjects("\t", repidx, _i -> String.format("%2.3f", _t.get2().get(_i) * NORM / (totals.get(_i) * _t.get1())))));
				pw.close();
		}
	}
}
