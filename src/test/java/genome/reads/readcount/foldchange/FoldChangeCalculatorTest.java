package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.special.Beta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

class FoldChangeCalculatorTest
{
	/**
	 * fixtures shared by the fold change tests
	 */
	static final String R = "src/test/resources/foldchange_b/";

	@Test
	void job(@TempDir File od) throws Exception
	{
		File o = new File(od, "fc.tsv");
		// two replicates per condition
		Job j = Job.run(FoldChangeCalculator.class, "-org", "small", "-conditions", R + "condmap.tsv", "-tsv", R + "ds/GENE.tsv", "-o",
				o.getPath(), "-od", od.getPath());
		// the run's output is the failure message, so a failing run shows its own log
		assertEquals(0, j.exit, j.out);
		// only the genes of organism small are mapped
		assertTrue(j.out.contains("FINISHED processing 3 objects 21 missing"), j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// only this prefix is fixed; the columns after it repeat per replicate pair
		assertTrue(l.get(0).startsWith("geneid\tsymbol\tdiffreg_pval\tadj_pval\tsignif\tnodiffsignif\tmeanfc\tpval\tadjpval"), l.get(0));
		// ENSG01: 10 (A1) vs 78 (B1) against libraries 2308 vs 4785: log2(11/79) + 1.052; the mean over the 4 replicate pairs
		String[] g1 = l.stream().filter(s -> s.startsWith("ENSG01\t")).findFirst().get().split("\t");
		// column 4 is signif in the header above
		assertEquals("yes", g1[4]);
		// log2 via natural logs: log2(11/79) is about -2.844 and log2(4785/2308) about 1.052, so
		// about -1.79; column 11 is the fold change of the first pair
		assertEquals(Math.log(11. / 79) / Math.log(2) + Math.log(4785. / 2308) / Math.log(2), Double.parseDouble(g1[11]), 1e-3);
		// each pair's block is 7 columns wide (11, 18, 25, 32), and meanfc (column 6) must be
		// their plain mean
		assertEquals((Double.parseDouble(g1[11]) + Double.parseDouble(g1[18]) + Double.parseDouble(g1[25]) + Double.parseDouble(g1[32])) / 4,
				Double.parseDouble(g1[6]), 1e-3);
		// column 8 is adjpval
		assertTrue(Double.parseDouble(g1[8]) < 1e-3, g1[8]);
		// replicate consistency: the statistic on the counts and library sizes (the column sums) is
		// read as a ratio of Gamma(1/2) and Gamma(1) variables (R's PearsonDS)
		double st = CalcReplicateConsistencyPvalue.getStat(ObjectGetter.toVector(ObjectGetter.toVector(2308., 3023.), ObjectGetter.toVector(4785., 5617.)),
				ObjectGetter.toVector(ObjectGetter.toVector(10., 13.), ObjectGetter.toVector(78., 98.)));
		// Locale.ROOT keeps a dot as decimal separator so parseDouble reads it back; without the
		// rounding the 1e-4 relative tolerance could fail
		st = Double.parseDouble(String.format(Locale.ROOT, "%.3e", st)); // as it is sent to R
		// X/Y of Gamma(1/2) and Gamma(1) variables has CDF I_{x/(1+x)}(1/2, 1), so this is its
		// upper tail at st
		double p = 1 - Beta.regularizedBeta(st / (1 + st), 0.5, 1);
		// tolerance relative to p, since p can be very small
		assertEquals(p, Double.parseDouble(g1[2]), 1e-4 * p);
		// ENSG02 changes no more than its library
		String[] g2 = l.stream().filter(s -> s.startsWith("ENSG02\t")).findFirst().get().split("\t");
		// column 2 is diffreg_pval, column 4 signif
		assertTrue(Double.parseDouble(g2[2]) > 0.5 && g2[4].equals("no"), String.join(" ", g2));
		// the table of the condition pair names its columns by pair and replicates
		String h = Files.readAllLines(new File(od, "A.B.tsv").toPath()).get(0);
		// the last column is the upper bound of the last pair, A2 vs B2
		assertTrue(h.contains("\tA.B.meanfc\t") && h.endsWith("\tA.A2_vs_B.B2.fc_upper"), h);
	}

	@Test
	void intergenicStrandSymbols()
	{
		// the strand column as ReadCountDownSampler writes it
		assertTrue(new FoldChangeCalculator.IntergenicInfo(ObjectGetter.toVector("IG1", "intergenic", "chr2", "+", "3001", "3160")).regvec.getStrand());
		// "-" gives the reverse strand
		assertFalse(new FoldChangeCalculator.IntergenicInfo(ObjectGetter.toVector("IG2", "intergenic", "chr2", "-", "3001", "3160")).regvec.getStrand());
	}
}
