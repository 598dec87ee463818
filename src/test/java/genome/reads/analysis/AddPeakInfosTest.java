package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddPeakInfosTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = AnalysisJobs.RES;
		File o = new File(dir, "o.tsv"), p = new File(dir, "p.tsv");
		AnalysisJobs.run(AddPeakInfos.class, "-tsv", R + "genes.tsv", "-chromhmm", R + "chromhmm.bed", "-peaks", R + "peaks.bed", "-o", o.getPath());
		String t = AnalysisJobs.read(o);
		// ENSG01: peaks at 300-600 (upstream promoter, active promoter state) and 1500-1600 in the gene; ENSG03: none within 1000 bases
		assertTrue(t.contains("ENSG01\tN01\t1\t1001\t2300\t+\t2\t1\t11_Weak_Txn,1_Active_Promoter\t1_Active_Promoter\n"), t);
		assertTrue(t.contains("ENSG03\tN03\t2\t501\t1400\t+\t0\t0\t\t"), t);
		// -peaktable writes one row per peak, each starting with its index.
		AnalysisJobs.run(AddPeakInfos.class, "-tsv", R + "genes.tsv", "-chromhmm", R + "chromhmm.bed", "-peaks", R + "peaks.bed", "-o", p.getPath(), "-peaktable");
		t = AnalysisJobs.read(p);
		// peak positions relative to the TSS in the gene's direction: ENSG02 (-) starts at 3700, its peak 3800-4000 lies 200 upstream
		assertTrue(t.contains("0\tENSG01\tN01\t1\t1001\t2300\t+\t7.5\t1_Active_Promoter\t-551\t300\t300\t600"), t);
		// On the minus strand: 3700 - (3800 + 4000) / 2 = -200; the width is 200.
		assertTrue(t.contains("1\tENSG02\tN02\t1\t3001\t3700\t-\t2.0\t2_Weak_Promoter\t-200\t200\t3800\t4000"), t);
	}
}
