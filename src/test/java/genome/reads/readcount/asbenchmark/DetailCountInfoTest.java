package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.math3.special.Beta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.PeakableIterator;
import lmu.utils.FileUtils;
import testutil.Job;

public class DetailCountInfoTest
{
	static final String D = "src/test/resources/foldchange_a/";

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "scores.tsv");
		// -nperm 100 permutations per pair.
		Job j = Job.run(DetailCountInfo.class, "-genes", D + "genes.txt", "-splitdir", D + "details", "-condpairs", D + "condpairs.tsv", "-nperm", "100", "-o", o.getPath());
		assertEquals(0, j.exit, j.toString());
		List<String> l = Files.readAllLines(o.toPath());
		// ENSG02 has one transcript only, so no pair; ENSG01's pair is scored with 99 of 100 permutations below its t
		assertEquals(2, l.size(), l.toString());
		String[] sp = l.get(1).split("\t");
		assertEquals("ENSG01", sp[0]);
		// 0.009901 is 1/101 rounded.
		assertTrue(Double.parseDouble(sp[5]) > 0 && sp[sp.length - 1].equals("0.009901"), l.get(1));

		// -eval turns the scores into p-values (Dirichlet: R's PearsonDS) and plots them into the working directory
		j = Job.run(dir, DetailCountInfo.class, "-eval", o.getPath(), "-splitdir", new File(D + "details").getAbsolutePath(), "-reals",
				new File(D + "real.genes").getAbsolutePath(), "-o", "eval.tsv");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("TTEST got 1 pred with adj.pval <0.050 reals: 1"), j.out);
		l = Files.readAllLines(new File(dir, "eval.tsv").toPath());
		String[] h = l.get(0).split("\t"), e = l.get(1).split("\t");
		assertEquals(h.length, e.length, l.toString());
		assertEquals(List.of("ctrl", "diff", "ENSG01", "ENST011", "ENST012", "0.32920"), List.of(e).subList(0, 6));
		// the Dirichlet statistic (dir (t1 vs t2)) has 4 x 6 replicates and 1 degrees of freedom;
		// the beta-binomial one (mbb_mean) is read as chi-squared with 2
		double dt = Double.parseDouble(sp[14]), bb = Double.parseDouble(sp[12]);
		// df1 = 4 x 6 = 24 and df2 = 1 give Beta(0.5, 12 - 0.5 = 11.5), upper tail of dt / (1 +
		// dt).
		double p = 1 - Beta.regularizedBeta(dt / (1 + dt), 0.5, 11.5);
		assertEquals(p, Double.parseDouble(e[6]), 1e-4 * p);
		// A chi-squared variable with 2 degrees of freedom has upper tail exp(-x/2).
		assertEquals(Math.exp(-bb / 2), Double.parseDouble(e[9]), 1e-6);
		// The permutation p-value passes through unchanged.
		assertEquals(0.009901, Double.parseDouble(e[12]), 1e-9);
		assertTrue(new File(dir, "ctrl_diff_pvals.png").length() > 0);
	}

	@Test
	void fragmentSetsAndScaling(@TempDir File dir) throws Exception
	{
		File f = new File(D + "details/ENSG01.details");
		DetailCountInfo dci = new DetailCountInfo(f, new PeakableIterator<String>(FileUtils.getLineIterator(f)), false, "diff", "ctrl");
		// These fields are static and stay set for anything that runs later in the same JVM.
		DetailCountInfo.NOBETA = DetailCountInfo.NODIR = true;
		DetailCountInfo.NUM_TTEST_PERM = 0;
		DetailCountInfo.DetailStatInfo dsi = new DetailCountInfo.DetailStatInfo(dci, "ENST011", "ENST012", null, DetailCountInfo.DOWNSAMPLE_METHOD.NONE);
		// conditions in the asked order: diff first; ENST011 alone has two fragments, ENST012 one, both share two
		assertEquals(ObjectGetter.toVector(23.0, 27.0, 23.0), dsi.t1.getFirst());
		assertEquals(ObjectGetter.toVector(6.0, 5.0, 7.0), dsi.t2.getSecond());
		assertEquals(ObjectGetter.toVector(19.0, 21.0, 20.0), dsi.intersection.getSecond());
		assertEquals(ObjectGetter.toVector(15.0, 16.0, 17.0), dsi.m.getSecond());
		// LOG scales each fragment so that its largest count becomes log2(1 + max)
		DetailCountInfo log = dci.downscale(DetailCountInfo.DOWNSAMPLE_METHOD.LOG);
		assertEquals(Math.log(15) / Math.log(2), ObjectGetter.first(log.getCounts(ObjectGetter.toSet(1)).getFirst().subList(1, 2)), 1e-9);
		// Asking for a condition ko that the header does not list throws.
		assertThrows(FRuntimeException.class, () -> DetailCountInfo.getCondInfo(f, ">ENSG01\tctrl,diff", "ctrl", "ko"));
		File sizes = new File(dir, "sizes");
		// A row gives comma-separated values under each header name.
		Files.writeString(sizes.toPath(), "a\tb\n1,2\t3\n");
		assertEquals(ObjectGetter.toVector(1.0, 2.0), DetailCountInfo.readSizes(sizes).get("a"));
		// A row with fewer fields than the header throws.
		Files.writeString(sizes.toPath(), "a\tb\n1,2\n");
		assertThrows(FRuntimeException.class, () -> DetailCountInfo.readSizes(sizes));
	}
}
