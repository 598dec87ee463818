package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import testutil.Job;

class FCRegionProbCalculatorTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		// 8 genes, the first 4 with a true change of t1 against m, each with 2 decoy count sets
		Job j = Job.run(FCRegionProbCalculator.class, "-test", "src/test/resources/foldchange_b/splicehits.txt", "-od", od.getPath(), "-name",
				"das");
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("das fdrfinal(8 pred) AUROC: 100.00"), j.out);
		assertTrue(j.out.contains("das: fdrfinal: cut: 0.05 recall: 100.00 prec. 100.00"), j.out);
	}

	static DiffObject<String> diff(double sum1, double sum2, double c1, double c2)
	{
		return new DiffObject<String>(new DiffSrc<String>("A", "a", "B", "b", sum1, sum2), "g", c1, c2);
	}

	@Test
	void foldChangeSignAndInterval()
	{
		DiffObject<String> up = diff(1000, 1000, 40, 10), down = diff(1000, 1000, 10, 40);
		// more counts in the first condition: positive log2 fold change with an interval above 0
		assertEquals(Math.log(41. / 11) / Math.log(2), up.corr_logfc, 1e-9);
		assertTrue(up.corr_lower > 0 && up.corr_lower < up.corr_logfc && up.corr_logfc < up.corr_upper);
		assertTrue(up.pval < 0.01, "" + up.pval);
		// swapping the counts mirrors everything
		assertEquals(-up.corr_logfc, down.corr_logfc, 1e-9);
		assertEquals(-up.corr_upper, down.corr_lower, 1e-6);
		assertEquals(up.pval, down.pval, 1e-9);
		// a twice as large first library explains twice the counts
		DiffObject<String> lib = diff(2000, 1000, 40, 20);
		assertEquals(Math.log(41. / 21) / Math.log(2) - 1, lib.corr_logfc, 1e-9);
		assertTrue(lib.pval > 0.5, "" + lib.pval);
		// equal high counts: no difference, and surely none beyond |log2 fc| 1
		DiffObject<String> same = diff(1000, 1000, 1000, 1000);
		assertTrue(same.pval > 0.9 && same.nodiff_pval < 1e-10, same.pval + " " + same.nodiff_pval);
	}

	@Test
	void regionProbabilitiesCoverTheDistribution()
	{
		// expected log2 fold change 1 (library), observed 30 vs 10
		FCRegionProbCalculator f = new FCRegionProbCalculator(1., 30, 10);
		double sum = 0;
		for (FCRegionProbCalculator.FuzzyElement fe : FCRegionProbCalculator.DEFAULT_TABLE)
			sum += f.getRegionProbability(fe);
		assertEquals(1., sum, 1e-9);
		// both tails at the corrected 0 add up to 1, and the mass sits above 0 (log2(31/11) > 1)
		double down = f.getRegionProbability(Double.NEGATIVE_INFINITY, 0), upm = f.getRegionProbability(0, Double.POSITIVE_INFINITY);
		assertEquals(1., down + upm, 1e-9);
		assertTrue(upm > down);
		// equal counts and no expected change: symmetric tails
		assertEquals(0.5, new FCRegionProbCalculator(0, 25, 25).getRegionProbability(Double.NEGATIVE_INFINITY, 0), 1e-9);
		// the 99% interval holds the 50% interval
		UPair<Double> wide = f.getCredFC(0.01, 1.), narrow = f.getCredFC(0.5, 1.);
		assertTrue(wide.getFirst() < narrow.getFirst() && narrow.getSecond() < wide.getSecond());
	}

	@Test
	void changeProbabilities()
	{
		// bins from -0.2 in steps of 0.1: 0.2 below -0.1, 0.2 at 0..0.1, 0.6 at 0.1..0.2
		FCRegionProbCalculator.DiffChangeInfo dci = new FCRegionProbCalculator.DiffChangeInfo(new double[] { 0.2, 0, 0.2, 0.6 }, -0.2, 0.2, 0.3, 0.1);
		assertTrue(dci.up);
		assertEquals(0.6, dci.getProb(0.1), 1e-9);
		assertEquals(0.6, dci.getProb(), 1e-9);
		assertEquals(0.2, dci.getProb(-0.1), 1e-9);
		assertEquals(0., dci.getProb(0.2), 1e-9);
		// mean 0.02 at the lower bin edges, and the spread around it
		assertEquals(0.02, dci.getDiffFC(), 1e-9);
		assertEquals(Math.sqrt(0.2 * 0.22 * 0.22 + 0.2 * 0.02 * 0.02 + 0.6 * 0.08 * 0.08), dci.sd, 1e-9);
		// the simulation table: a clear change of +-2 is surely beyond one step in its direction
		DataTable dt = FCRegionProbCalculator.Simul.toTable(ObjectGetter.toVector(new FCRegionProbCalculator.Simul(200, 100, 0.01, 2.),
				new FCRegionProbCalculator.Simul(200, 100, 0.01, -2.)), 0.1);
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0, dt.getDataAt(i).getBoolean("up"));
			assertTrue(dt.getDataAt(i).getDouble("prob") > 0.9, "" + dt.getDataAt(i).getDouble("prob"));
		}
	}
}
