package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcOverviewTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// -g2s gives the symbols; a gene without one keeps its id, as ENSG05 shows.
		AnalysisJobs.run(FcOverview.class, "-fcdir", AnalysisJobs.RES + "fc1", "-od", dir.getPath(), "-g2s", AnalysisJobs.RES + "g2s.tsv");
		// one row per gene: FDR, no-change FDR and fold change of each pair A.B, A.C, B.C
		String t = AnalysisJobs.read(new File(dir, "fctable.tsv"));
		assertTrue(t.startsWith("geneid\tsymbol\tA.B.pval\tA.B.nodiff_pval\tA.B.fc\tA.C.pval"), t);
		assertTrue(t.contains("\nENSG01\tN01\t0.00526000\t0.995000\t-1.570\t1.00000e-05\t1.00000\t-1.190\t0.331900\t0.668000\t0.510\n"), t);
		// The volcano images are numbered with four digits here.
		assertTrue(t.contains("\nENSG05\tENSG05\t"), t);
		// a volcano plot for each ordered pair (6) and the heatmap of the pairs
		assertTrue(new File(dir, "img_0006.png").length() > 0 && AnalysisJobs.read(new File(dir, "index.html")).contains("img_0005.png"));
	}
}
