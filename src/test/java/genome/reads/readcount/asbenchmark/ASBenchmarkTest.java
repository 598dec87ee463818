package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

public class ASBenchmarkTest
{
	static final String D = "src/test/resources/foldchange_a/";

	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(ASBenchmark.class, "-counts", D + "counts.tsv", "-simul", D + "simul.tsv", "-writediffinfos", "-od", dir.getPath());
		assertEquals(0, j.exit, j.toString());
		List<String> l = Files.readAllLines(new File(dir, "ctrl.diff.tsv").toPath());
		// ENSG01.1 rises and ENSG01.2 falls from ctrl to diff (src1: lowest ctrl/diff fold change); ENSG03 has one transcript
		assertTrue(l.contains("ENSG01\tENSG01.1\tENSG01.2\t0.40\t[20, 22]\t[40, 44]\t[20, 18]\t[5, 6]"), l.toString());
		assertTrue(l.contains("ENSG03\tENSG03.1\tENSG03.1\t0.00\t[50, 55]\t[100, 90]\t[50, 55]\t[100, 90]"), l.toString());
	}

	static Vector<Integer> v(Integer... i)
	{
		return ObjectGetter.toVector(i);
	}

	@Test
	void replicateConsistentFoldChanges()
	{
		// every replicate pair says down: the corrected fold change is the bound nearest 0, below 0
		ASBenchmark.DiffTr down = new ASBenchmark.DiffTr("g", 1, v(20, 22), v(40, 44));
		// The means are 21 and 42, each plus 1, so log2(22/43) ≈ -0.97.
		assertEquals(Math.log(22 / 43.) / Math.log(2), down.fc, 1e-9);
		// The corrected value lies between fc and 0.
		assertTrue(down.corr_fc < 0 && down.corr_fc > down.fc, "" + down.corr_fc);
		ASBenchmark.DiffTr up = new ASBenchmark.DiffTr("g", 2, v(40, 44), v(20, 22));
		assertTrue(up.corr_fc > 0 && up.corr_fc < up.fc);
		// one replicate pair says up, another down: no reliable fold change
		assertEquals(0, new ASBenchmark.DiffTr("g", 3, v(5, 60), v(20, 22)).corr_fc);
		ASBenchmark.DiffGene g = new ASBenchmark.DiffGene("g");
		g.addTranscriptInfo(1, v(40, 44), v(20, 22));
		g.addTranscriptInfo(2, v(20, 22), v(40, 44));
		// Transcript 2 carries the falling counts of down, so it becomes src1. Per replicate, both
		// conditions sum to 60 and 66.
		g.compile();
		// src1 has the lowest, src2 the highest corrected fold change
		assertEquals("g.2", g.src1.trname);
		// This repeats the single-transcript values from above.
		assertEquals(up.corr_fc - down.corr_fc, g.biggest_fcdiff, 1e-9);
		// both transcripts summed per replicate: no change between the conditions
		assertEquals(0, g.diff_logfc, 1e-9);
	}

	@Test
	void dirichletDensityAndCountLines(@TempDir File dir) throws Exception
	{
		Vector<Double> a = ObjectGetter.toVector(2.0, 1.0);
		// Dir(x; 2,1) = Gamma(3)/(Gamma(2)Gamma(1)) x1 = 2 x1
		assertEquals(Math.log(0.4), ASBenchmark.ddirichlet(ObjectGetter.toVector(0.2, 0.8), a), 1e-9);
		File f = new File(dir, "c.txt");
		// Leading spaces are allowed. A line with no count must not stop the read. The transcript
		// number follows the last dot.
		Files.writeString(f.toPath(), "  12 AT1.G1.3\nno count\n 4 AT1.G1.1\n");
		HashMap<String, ASBenchmark.GeneCount> m = ASBenchmark.GeneCount.read(f);
		// the gene is the name up to the last dot
		assertEquals(12, m.get("AT1.G1").t2c.get(3));
		assertEquals(2, m.get("AT1.G1").t2c.size());
	}
}
