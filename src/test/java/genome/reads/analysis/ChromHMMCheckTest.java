package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.BedEntry;

class ChromHMMCheckTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "o.tsv");
		AnalysisJobs.run(ChromHMMCheck.class, "-table", AnalysisJobs.RES + "genes.tsv", "-chromhmm", AnalysisJobs.RES + "chromhmm.bed", "-o", o.getPath());
		String t = AnalysisJobs.read(o);
		// promoters (1000 up, 200 down of the start) of the table (chromosomes 1, 2) in the states of chr1, chr2; heterochromatin is left out
		assertTrue(t.contains("ENSG01\tN01\t1\t1001\t2300\t+\t11_Weak_Txn,1_Active_Promoter\n"), t);
		assertTrue(t.contains("ENSG02\tN02\t1\t3001\t3700\t-\t2_Weak_Promoter\n") && t.contains("ENSG03\tN03\t2\t501\t1400\t+\t5_Strong_Enhancer"), t);
	}

	/** 100 of 2e6 fragments on a gene of 2000 bases: 100 * 1e9 / (2e6 * 2000) = 25 FPKM */
	@Test
	void fpkm()
	{
		// G2 only adds to the total: 100 + 1999900 = 2e6 fragments.
		HashMap<String, Double> counts = new HashMap<>(Map.of("G1", 100.0, "G2", 1999900.0));
		// Only G1 has a gene entry: 0..2000, 2000 bases.
		HashMap<String, BedEntry> genes = new HashMap<>(Map.of("G1", new BedEntry("1", 0, 2000, true)));
		assertEquals(25.0, ChromHMMCheck.toFPKM(counts, genes).get("G1"), 1e-9);
	}
}
