package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;

class ReadCountAnalyzerTest
{
	@Test
	void job() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
		// Uses the GTF without the chr prefix that RcbData writes.
		ReadCountAnalyzer.main(new String[] { "-setup", RcbData.local("rca_setup.tsv"), "-gtf", RcbData.dir() + "/nochr.gtf", "-description", RcbData.R + "rca_groups.tsv" });
		// per gene the reads of sample S assigned in group v2 (Ss1) and v1 (Ss2), the last gene too
		Vector<String> v = ObjectGetter.map(RcbData.rows("Ss1"), o -> o.getString("id") + " " + o.getString("Ss1") + " " + o.getString("Ss2"));
		assertEquals("[ENSG01 4 6, ENSG02 3 2, ENSG03 3 2]", v.toString());
	}
}
