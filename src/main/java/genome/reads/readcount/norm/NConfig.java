/*
 * Holds one experiment's count tables at each processing stage and produces their normalized
 * forms. The constructor groups raw samples by condition and sample source, and any group with
 * more than one member marks technical replicates. In that case the replicates are summed into one
 * sample per group, and CPM is taken from the summed table rather than from raw. calcNorm must run
 * before getNormed or the normalized variants hold anything; with replicates it computes both the
 * normalize-then-sum and the sum-then-normalize results. compareNormalizationStrategies contrasts
 * those two orders condition by condition.
 */
package genome.reads.readcount.norm;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * 
 * this class stores normalization configurations for raw data. First summarizes
 * in case there are technical replicates, then normalises
 * 
 *
 */
public class NConfig {
	Logger log = LogConfig.getLogger();

	CTYPES ctype;

	SampleInfos raw;
	SampleInfos summed;

	// normalize first, then sum
	SampleInfos normFirst;
	SampleInfos unsummed_normed;

	// sum first, then normalize
	SampleInfos sumFirst;

	SampleInfos normed;
	/**
	 * Maps each summarized sample to the replicate infos it was built from; this is filled only
	 * when technical replicates exist.
	 */
	HashMap<Info, Vector<Info>> sample2techreps = new HashMap<>();
	boolean got_technical_replicates = false;

	SampleInfos rpkm = null;
	SampleInfos cpm = null;

	Function<String, String> sumMapper;

	public NConfig(CTYPES ctype, Vector<Info> infos, File f, Function<String, String> sumMapper) {
		this(ctype, Downsample2Normalized.readInfos(ctype, infos, f), sumMapper);
	}

	public NConfig(CTYPES ctype, SampleInfos raw, Function<String, String> sumMapper) {
		this.ctype = ctype;
		this.raw = raw;
		HashMap<UPair<String>, Vector<Info>> cond_and_samplesource2infos = new HashMap<>();
		ObjectGetter.apply(raw.sampleinfos,
				_s -> MapBuilder.updateV(cond_and_samplesource2infos,
						UPair.createU(_s.condition, _s.sample_source),
						_s));

		got_technical_replicates = ObjectGetter.filteredSize(cond_and_samplesource2infos.values(), _v -> _v.size() > 1) > 0;
		
		this.sumMapper = sumMapper;
		if (got_technical_replicates) {
			for (Vector<Info> v : cond_and_samplesource2infos.values()) {
				sample2techreps.put(Info.getSummarizedSample(v), v);
			}
			this.summed = raw.summarize(sample2techreps);
			log.info("got summed: %s infos raw %d infos", summed.sampleinfos.size(), raw.sampleinfos.size());
		}
		// CPM is derived once here, from the summed table when replicates were found and from raw
		// otherwise, so calcNorm does not change it.
		this.cpm = (summed != null ? summed : raw).getCPM();
	}

	/**
	 * Filters raw, summed and cpm to the given genes in place; normalized tables that calcNorm has
	 * already computed are left as they are.
	 */
	public void restrictToGenes(HashSet<String> genes) {
		raw.restrictToGenes(genes);
		if (summed != null)
			summed.restrictToGenes(genes);
		cpm.restrictToGenes(genes);
		log.info("remained genes :%d\n", raw.genevals.size());
	}

	/**
	 * Returns both normalization orders when replicates exist and the single normalized table
	 * otherwise; the entries stay null until calcNorm has run.
	 */
	public Vector<SampleInfos> getNormedVariantes() {
		return got_technical_replicates
				? ObjectGetter.toVector(sumFirst, normFirst)
				: ObjectGetter.toVector(normed);
	}

	public SampleInfos getRaw() {
		return raw;
	}

	public SampleInfos calcNorm(int nthreads) {
		return calcNorm(nthreads, false);
	}

	public SampleInfos calcNorm(int nthreads, boolean save_norminfos) {
		if (got_technical_replicates) {
			unsummed_normed = raw.normalize(nthreads, save_norminfos);
			// Normalizes each replicate, sums the replicates per sample through sample2techreps,
			// then normalizes the sums again.
			normFirst = unsummed_normed.summarize(sample2techreps).normalize(nthreads, save_norminfos);
			sumFirst = summed.normalize(nthreads, save_norminfos);
			// The sum-first result is the one exposed as normed and by getNormed.
			return normed = sumFirst;
		}
		return normed = raw.normalize(nthreads, save_norminfos);
	}

	public SampleInfos getNormed() {
		if (normed == null)
			throw new FRuntimeException("invoke calcNorm first!");
		return normed;
	}

	public SampleInfos getUnsummedNormed() {
		return got_technical_replicates ? unsummed_normed : normed;
	}

	public Set<String> getGeneIds() {
		return raw.genevals.keySet();
	}

	/**
	 * For each condition, normalizes its slice in both orders and compares the per-suffix SD
	 * reported by ConsistenceChecker. After each condition it prints the distribution of SD
	 * differences (norm-and-sum minus sum-and-norm) over all conditions seen so far.
	 */
	public void compareNormalizationStrategies(int nthreads) {

		HashMap<String, Vector<Double>> suff2diff = new HashMap<>();
		Vector<String> conditions = ObjectGetter.toVector(ObjectGetter.toSet(raw.conditions));

		for (String c : conditions) {
			SampleInfos csi = raw.sliceCondition(c);
			// only this condition's replicates are in the slice
			HashMap<Info, Vector<Info>> ctechreps = ObjectGetter.buildMap(ObjectGetter.filter(sample2techreps.keySet(), _i -> c.equals(_i.condition)), _i -> _i, _i -> sample2techreps.get(_i));
			SampleInfos ns = csi.normalize(nthreads, false).summarize(ctechreps).normalize(nthreads, false);
			SampleInfos sn = csi.summarize(ctechreps).normalize(nthreads, false);

			ConsistenceChecker cc_ns = new ConsistenceChecker(ns);
			ConsistenceChecker cc_sn = new ConsistenceChecker(sn);

			for (String suff : Downsample2Normalized.suffixes) {
				System.out.printf("EVAL %s: %s\n", c, suff);
				System.out.printf("ccns: %s\n", cc_ns.s2q);
				System.out.printf("\t%s: %s\n", "norm and sum", cc_ns.s2q.get(suff).getInfoWithQ());
				System.out.printf("\t%s: %s\n", "sum and norm", cc_sn.s2q.get(suff).getInfoWithQ());
				MapBuilder.updateV(suff2diff, suff, (cc_ns.s2q.get(suff).SD - cc_sn.s2q.get(suff).SD));
			}
			System.out.printf("SO FAR:\n");
			for (String suff : Downsample2Normalized.suffixes) {
				System.out.printf("\t%s: %s\n", suff, NumUtils.getNumInfo(suff2diff.get(suff)).getInfoWithQ());
			}
		}
	}
}
