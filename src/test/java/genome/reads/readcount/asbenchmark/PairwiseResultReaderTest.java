package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.readcount.DiffAltSplicProbCalculator;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;

public class PairwiseResultReaderTest
{
	static final String D = "src/test/resources/foldchange_a/";

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		String out = FluxCheckerTest.until(PairwiseResultReader.class, "calced trues", ReplConsSplicingTest.args(dir));
		// ENSG01 (p 1e-4 in all four replicate pairs) is predicted, ENSG02 (p 0.6) not
		assertTrue(out.contains("got 0 missing genes, 0 FPs pred: 1/1 real: 1"), out);
	}

	@Test
	void replicatePairsOfAGene(@TempDir File dir) throws Exception
	{
		// only ctrl_1 vs diff_1 exists, asked for the other way round
		assertTrue(PairwiseResultReader.getRepPair(new File(D + "splic"), "diff_1", "ctrl_1", PairwiseResultReader.STYPES.T2T).getSecond());
		assertThrows(FRuntimeException.class, () -> PairwiseResultReader.getRepPair(new File(D + "splic"), "diff_1", "ko_1", PairwiseResultReader.STYPES.T2T));
		HashMap<UPair<String>, Vector<PairwiseResultReader.MultiDiffGene>> m = PairwiseResultReader.readSplicInfos(new File(D + "splic"), new File(D + "splic/conditions.tsv"));
		PairwiseResultReader.MultiDiffGene g = ObjectGetter.first(ObjectGetter.filter(m.get(UPair.createU("ctrl", "diff")), x -> x.gene.equals("ENSG01")));
		assertEquals(4, g.v.size());
		PairwiseResultReader.TPairInfo t = g.v.get(0).diff_trs.values().iterator().next();
		// fold changes sorted ascending: the rising transcript's fold change minus the upper bound of the falling one
		assertEquals(t.fc_infos.get(1).fc_infos.get1() - t.fc_infos.get(0).fc_infos.get2(), t.diff_fc, 1e-9);
		assertTrue(t.fc_infos.get(0).fc_infos.get1() < 0 && t.fc_infos.get(1).fc_infos.get1() > 0);
		assertEquals(1e-4, g.getBestConsistentTrPval(PairwiseResultReader.PVAL_SELECTOR.MAX), 1e-12);
		// within-condition comparisons (replicates with themselves too) give a weaker t statistic than ctrl vs diff
		assertTrue(g.sc_ttest_stat < g.ttest_stat, g.sc_ttest_stat + " " + g.ttest_stat);
		File dex = new File(dir, "dex.tsv");
		Files.writeString(dex.toPath(), "groupID\tpadj\nENSG01+ENSG02\t0.2\nENSG02\t0.01\n");
		// a group gives its padj to each of its genes, each gene keeps its best
		assertEquals(ObjectGetter.toVector(Pair.create("ENSG02", 0.99), Pair.create("ENSG01", 0.8)), PairwiseResultReader.readDEXSEQ(dex));
	}

	@Test
	void swappedReplicateFile(@TempDir File dir) throws Exception
	{
		// ctrl_1 vs diff_1 of ENSG01, written the other way round: counts swapped, fold changes negated
		Files.writeString(new File(dir, "diff_1_ctrl_1_t2t_diffsplic.tsv").toPath(), Files.readAllLines(new File(D + "splic/ctrl_1_diff_1_t2t_diffsplic.tsv").toPath()).get(0)
				+ "\nENSG01\tENSG01.1\tENSG01.2\t0.5000\t0.0001\t41.000\t21.000\t0.165\t0.965\t1.765\t6.000\t21.000\t-2.607\t-1.807\t-1.007\t46.000\t41.000\t-0.634\t0.166\t0.966\n");
		PairwiseResultReader.TPairInfo r = new PairwiseResultReader.RepPairReader(dir, "ctrl_1", "diff_1").genes.get("ENSG01").diff_trs.values().iterator().next();
		PairwiseResultReader.TPairInfo f = new PairwiseResultReader.RepPairReader(new File(D + "splic"), "ctrl_1", "diff_1").genes.get("ENSG01").diff_trs.values().iterator().next();
		for (int i = 0; i < 3; i++) {
			DiffAltSplicProbCalculator.FCInfo a = i < 2 ? f.fc_infos.get(i) : f.merged_fcinfo, b = i < 2 ? r.fc_infos.get(i) : r.merged_fcinfo;
			assertEquals(List.of(a.alpha, a.beta, a.fc_infos.get0(), a.fc_infos.get1(), a.fc_infos.get2()), List.of(b.alpha, b.beta, b.fc_infos.get0(), b.fc_infos.get1(), b.fc_infos.get2()));
		}
		assertEquals(f.diff_fc, r.diff_fc, 1e-9);
	}
}
