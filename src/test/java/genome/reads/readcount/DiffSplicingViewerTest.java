/*
 * Opens DiffSplicingViewer on the shared readcount_b data, with an experiments list that names the
 * local copy of exp.xml. It then takes the rows of the open tables through RcbData.rows and checks
 * the value of one regulated site.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;


import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;

class DiffSplicingViewerTest
{
	@Test
	void job() throws Exception
	{
		// The viewer opens real windows, so without a display the test is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
		File e = new File(RcbData.dir(), "experiments.txt");
		// RcbData.local writes a copy of exp.xml whose readcount_b_out paths point at the shared
		// data dir.
		Files.writeString(e.toPath(), RcbData.local("exp.xml") + "\n");
		DiffSplicingViewer.main(new String[] { "-org", "small", "-experiments", e.getPath() });
		// rows waits, gathers every table row that has the AB.regul header and disposes all
		// windows.
		Vector<ObjectGetter> r = RcbData.rows("AB.regul");
		// the 5 sites of A1 with the evidence of experiment AB: 1201-1501 regulated (diffreg.tsv, p 0.01)
		assertEquals(5, r.size());
		assertEquals(0.01, ObjectGetter.filterOne(r, o -> o.getString("end").equals("1501")).getDouble("AB.regul"), 1e-9);
	}
}
