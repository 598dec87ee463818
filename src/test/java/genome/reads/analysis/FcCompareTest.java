package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcCompareTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = AnalysisJobs.RES;
		// A.B of fc1 and its reverse B.A against A.B of fc2
		AnalysisJobs.run(FcCompare.class, "-fcd1", R + "fc1", "-fcd2", R + "fc2", "-diffpairs", R + "fcpairs.tsv", "-od", dir.getPath(), "-n1", "one", "-n2", "two");
		String h = AnalysisJobs.read(new File(dir, "index.html"));
		// Images are numbered from 00000 in page order.
		assertTrue(h.contains("<h2>vulcano compare one:A to B VS two: A to B</h2><img src='img_00000.png'/>"), h);
		// per pair: volcano, p-values and the fold changes at three FDR cut-offs
		assertTrue(h.contains("<h2>FC compare at pval-treshold: 0.00100000 one:B to A VS two: A to B</h2><img src='img_00009.png'/>"), h);
		// The tenth image must be written.
		assertTrue(new File(dir, "img_00009.png").length() > 0);
	}
}
