package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class ReplConsSplicingTest
{
	static final String D = "src/test/resources/foldchange_a/";

	/** sample table: replicates ctrl_1, ctrl_2 read A.sam, diff_1, diff_2 read B.sam */
	static File samples(File dir) throws Exception
	{
		StringBuilder sb = new StringBuilder("name\tpath\tcutchrprefix\ttransformpairreadid\tautodetect\tpaired_end\tstrand_specific\tfr_sense\n");
		for (String s : new String[] { "A", "B" }) {
			File bam = TestBams.bam(D + "bam/" + s + ".sam", dir, s);
			for (String r : s.equals("A") ? new String[] { "ctrl_1", "ctrl_2" } : new String[] { "diff_1", "diff_2" })
				sb.append(r + "\t" + bam + "\t\tfalse\tfalse\ttrue\ttrue\ttrue\n");
		}
		File f = new File(dir, "samples.tsv");
		Files.writeString(f.toPath(), sb.toString());
		return f;
	}

	static String[] args(File dir) throws Exception
	{
		return new String[] { "-simulconds", D + "counts.tsv", "-simulgenes", D + "simul.tsv", "-conditions", D + "splic/conditions.tsv", "-splicdir", D + "splic", "-samples",
				samples(dir).getPath(), "-org", "small" };
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		String out = FluxCheckerTest.until(ReplConsSplicing.class, "EXTRACTED COUNTS", args(dir));
		// the real gene ENSG01 scores above ENSG02 on the simulated counts of its best transcript pair
		assertTrue(out.contains("missing best: 0\nSIMULATED COUNTS: AUROC: 1.0000"), out);
	}

	@Test
	void samplesWithoutConditions()
	{
		// without -conditions there are neither results nor replicates to recount: the run ends without failing
		assertDoesNotThrow(() -> ReplConsSplicing.main(new String[] { "-simulconds", D + "counts.tsv", "-simulgenes", D + "simul.tsv", "-samples", D + "splic/samples.tsv", "-org", "small" }));
	}

	@Test
	void recountedFragmentsOfATranscriptPair(@TempDir File dir) throws Exception
	{
		ReplConsSplicing.ReCalcInfo rci = new ReplConsSplicing.ReCalcInfo("small", new File(D + "splic/conditions.tsv"), samples(dir), UPair.createU("ctrl", "diff"));
		ReplConsSplicing.TrPairResult t = rci.recalc("ENSG01", "ENST011", "ENST012");
		// the spliced exon 1-2 fragment is only in A (ctrl) and only fits ENST011; the exon 1 fragments fit both
		assertEquals(UPair.createU(ObjectGetter.toVector(1.0, 1.0), ObjectGetter.toVector(0.0, 0.0)), t.t1_dcounts);
		assertEquals(UPair.createU(ObjectGetter.toVector(3.0, 3.0), ObjectGetter.toVector(3.0, 3.0)), t.merged_counts);
		assertEquals(0, t.SI.exl_set2.size());
		// library sizes: per replicate, the sum over all transcripts of all genes
		assertEquals(UPair.createU(ObjectGetter.toVector(130.0, 135.0), ObjectGetter.toVector(187.0, 179.0)),
				ReplConsSplicing.getSizes(new ASBenchmark.DiffAsSetup(new File(D + "counts.tsv"), new File(D + "simul.tsv")).get(UPair.createU("ctrl", "diff"))));
	}
}
