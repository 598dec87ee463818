/*
 * Tests DiffExpEval. The job scores the result files of each method in a directory against the
 * true genes, reporting precision, recall, F1, AUROC and AUPRC in percent. BetaPair gives a fold
 * change that is positive when its first value is higher. DiffG.read parses method output.
 */
package genome.diffexp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DiffExpEvalTest {

	@Test
	void jobScoresMethodsAgainstTheTrueGenes(@TempDir Path tmp) throws Exception {
		File o = tmp.resolve("eval.tsv").toFile();
		Job j = Job.run(DiffExpEval.class, "-dir", "src/test/resources/dgf/diffexp", "-o", o.getPath(), "-ownranksum");
		assertEquals(0, j.exit, j.toString());
		List<String> l = Files.readAllLines(o.toPath());
		assertEquals("label\tprec\trec\tF1\tauroc\tauprc\ttarget", l.get(0));
		// the ranksum test calls all 8 true genes and nothing else
		assertTrue(l.get(1).endsWith("\tLFC-ranksum.deseq\t100.0000\t100.0000\t100.0000"), l.get(1));
		// DESeq.out calls 7 of the 8 true genes and one other gene at FDR 0.05
		assertEquals("DESeq\t87.500\t87.500\t87.500\t99.609\t93.055\tdiffexp", l.get(3));
	}

	@Test
	void foldChangeFollowsTheHigherCondition() {
		// up has 100 against 10, down the reverse, and same has equal values; the last three
		// arguments are the same for all three.
		DiffExpEval.BetaPair up = new DiffExpEval.BetaPair(100, 10, 1.0, 0.0, 0.5);
		DiffExpEval.BetaPair down = new DiffExpEval.BetaPair(10, 100, 1.0, 0.0, 0.5);
		DiffExpEval.BetaPair same = new DiffExpEval.BetaPair(50, 50, 1.0, 0.0, 0.5);
		assertTrue(up.fc > 3 && up.fc < 3.5, "" + up.fc);
		// Swapping the two values only flips the sign.
		assertEquals(-up.fc, down.fc, 1e-9);
		assertEquals(0, same.fc, 1e-9);
		assertEquals(1.0, DiffExpEval.calcBetaDValue(Double.POSITIVE_INFINITY));
		assertEquals(2.0 / 3, DiffExpEval.calcBetaDValue(1.0), 1e-12);
	}

	@Test
	void missingPvaluesCountAsNotCalled(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("m.out").toFile();
		Files.writeString(f.toPath(), "GENE.ID\tlog2FC\tRAW.PVAL\tADJ.PVAL\nG1.3\t-2.5\tNA\tNA\nG2\t1\t0.001\t0.01\n");
		Vector<DiffExpEval.DiffG> v = DiffExpEval.DiffG.read(f);
		// The suffix .3 is cut from G1.3.
		assertEquals("G1", v.get(0).gene);
		// NA in both p-value columns becomes 1.0, while the fold change -2.5 is kept.
		assertEquals(List.of(1.0, 1.0, -2.5), List.of(v.get(0).pval, v.get(0).fdr, v.get(0).fc));
		assertEquals(0.01, v.get(1).fdr);
	}
}
