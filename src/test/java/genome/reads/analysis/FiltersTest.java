package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import genome.NoncodingAnnotations.IsoformOverlap;
import lmu.utils.ObjectGetter;
import lmu.utils.filter.VarFilter;

/**
 * The gene filters accept and reject as their fields say. RNASeqInfo's filters run on
 * src/test/resources/analysis/rnaseq: genes ENSG01-05 in conditions A, B, C (one mapper, two
 * replicates each); B vs A fold changes 2.0, -1.5, 0.1, 1.2, -0.2, C vs A 3.0, -1.6, -0.1, 0.2, 1.4.
 */
class FiltersTest
{
	static RNASeqInfo rsi;
	static Vector<String> GENES = ObjectGetter.toVector("ENSG01", "ENSG02", "ENSG03", "ENSG04", "ENSG05");

	@BeforeAll
	static void read()
	{
		rsi = RNASeqInfo.readConfig(new File("src/test/resources/analysis/rnaseq/config.xml")).get(RNASeqInfo.MODE.GENE);
	}

	/** the variable filters set to (name, operator, value) triples */
	static Vector<VarFilter> set(Vector<VarFilter> vfs, String... set)
	{
		// The arguments must fill whole triples: a length that is not a multiple of 3 runs past
		// the end.
		for (int i = 0; i < set.length; i += 3) {
			String n = set[i];
			VarFilter vf = ObjectGetter.filterOne(vfs, v -> v.getVarName().equals(n));
			assertNotNull(vf, n + " in " + ObjectGetter.map(vfs, VarFilter::getVarName));
			// VarFilter.set takes the value first, the operator second.
			vf.set(set[i + 2], set[i + 1]);
		}
		return vfs;
	}

	/** the genes passing RNASeqInfo's filter labelled label with the variables set */
	static List<String> filter(String label, String... set)
	{
		var fi = ObjectGetter.filterOne(rsi.getFilters(1, 1), f -> f.label.equals(label));
		set(fi.getFilters(), set);
		Vector<String> skipped = new Vector<>();
		Vector<String> rv = fi.filter(GENES, skipped);
		// No gene is lost: each either passes or ends in skipped.
		assertEquals(GENES.size(), rv.size() + skipped.size());
		return rv;
	}

	@Test
	void foldChanges()
	{
		// BaseFcFilter: the fold change of the mapper, its quantiles (fc -0.6 ... +0.6) and FDR
		assertEquals(List.of("ENSG01", "ENSG02", "ENSG04"), filter(" simple B vs A", "abs.fc", ">=", "1"));
		// fc > 0: 2.0, 0.1, 1.2.
		assertEquals(List.of("ENSG01", "ENSG03", "ENSG04"), filter(" simple B vs A", "fc", ">", "0"));
		assertEquals(List.of("ENSG01"), filter(" simple B vs A", "fc.q. 5", ">", "1"));
		// C vs A |fc| > 1.5: 3.0 and -1.6.
		assertEquals(List.of("ENSG01", "ENSG02"), filter(" simple C vs A", "pval", "<", "0.01", "abs.fc.q.50", ">", "1.5"));
	}

	@Test
	void consistentReplicates()
	{
		// ConsDiffGeneInfoFilter: replicate pairs passing fc_l, then nrep replicates of each side among them;
		// ENSG04 has one B/A pair with a lower bound above 0.9
		assertEquals(List.of("ENSG01", "ENSG04"), filter("B vs A", "fc_l", ">", "0.9"));
		assertEquals(List.of("ENSG01"), filter("B vs A", "fc_l", ">", "0.9", "nrep", ">=", "2"));
		assertEquals(List.of("ENSG01", "ENSG02"), filter("B vs A", "abs.cons.fc", ">=", "1", "nrep", ">=", "2"));
	}

	@Test
	void expressionAndTimeCourse()
	{
		// ConsExprGeneInfoFilter: reads per million (TOTAL) of the replicates; B: ~1000, 88, 268, 574, 218
		assertEquals(List.of("ENSG01", "ENSG04"), filter("B.exp", "fpkm", ">=", "500", "num.reps", ">=", "2"));
		// TimeCourseFilter: the fuzzy state of each condition of the course against A
		assertEquals(List.of("ENSG01", "ENSG04"), filter("course", "B", "==", "++"));
		// ENSG02 (-1.6) is the one gene down in C.
		assertEquals(List.of("ENSG02"), filter("course", "C", "==", "--", "A", "==", "nochange"));
		// Every gene except the one down in C.
		assertEquals(List.of("ENSG01", "ENSG03", "ENSG04", "ENSG05"), filter("course", "C", "!=", "--"));
	}

	@Test
	void microRNAHits()
	{
		// DoubleMapFilter: hits ENSG01 miR-1 0.001, miR-2 0.2, ENSG02 miR-1 0.04; a missing hit counts 1
		assertEquals(List.of("ENSG01", "ENSG02"), filter("microRNA targets", "best", "<", "0.05"));
		assertEquals(List.of("ENSG01"), filter("microRNA targets", "miR-2 on predicted .pval", "<", "0.5"));
		// Without a miR-1 hit the p-value counts 1, so these genes pass >= 1.
		assertEquals(List.of("ENSG03", "ENSG04", "ENSG05"), filter("microRNA targets", "miR-1 on predicted .pval", ">=", "1"));
	}

	static MicroarrayProbeDiffResult probe(double fc, double pval, int det1)
	{
		MicroarrayProbeDiffResult p = new MicroarrayProbeDiffResult("p", null, fc, pval);
		p.cond1_ndetected = det1;
		return p;
	}

	@Test
	void microarrayAndOverlaps()
	{
		HashMap<String, Vector<MicroarrayProbeDiffResult>> probes = new HashMap<>();
		// ENSG01: two probes with p < 0.05, each detected 3 times in A; ENSG02: one probe,
		// detected once.
		probes.put("ENSG01", ObjectGetter.toVector(probe(2, 0.01, 3), probe(1.5, 0.02, 3)));
		probes.put("ENSG02", ObjectGetter.toVector(probe(-2, 0.01, 1)));
		MicroArrayFilter maf = new MicroArrayFilter(probes, "A", "B");
		// per probe conditions; a gene needs a passing probe, or as many as num.probes asks
		assertEquals(List.of("ENSG01", "ENSG02"), maf.filterGenes(set(maf.getFilters(""), "pval", "<", "0.05"), GENES, new Vector<>()));
		assertEquals(List.of("ENSG01"), maf.filterGenes(set(maf.getFilters(""), "A.num_detected", ">=", "2"), GENES, new Vector<>()));
		// ENSG02 has only one probe.
		assertEquals(List.of("ENSG01"), maf.filterGenes(set(maf.getFilters(""), "pval", "<", "0.05", "num.probes", ">=", "2"), GENES, new Vector<>()));

		IsoformOverlap ov = new IsoformOverlap();
		ov.tr_ov = 120;
		ov.max_tr_ovp = 60;
		HashMap<String, Vector<IsoformOverlap>> overlaps = new HashMap<>();
		overlaps.put("ENSG03", ObjectGetter.toVector(ov));
		OverlapFilter of = new OverlapFilter(overlaps);
		// an entry without overlaps passes per-overlap conditions, but not a count of them
		assertEquals(GENES, of.filterGenes(set(of.getFilters(""), "max_tr_ovp", ">", "50"), GENES, new Vector<>()));
		assertEquals(List.of("ENSG03"), of.filterGenes(set(of.getFilters(""), "max_tr_ovp", ">", "50", "num.overlapping", ">=", "1"), GENES, new Vector<>()));
		// 120 is not above 200, so ENSG03 has no overlap left to count.
		assertEquals(List.of(), of.filterGenes(set(of.getFilters(""), "tr_ov", ">", "200", "num.overlapping", ">=", "1"), GENES, new Vector<>()));
	}
}
