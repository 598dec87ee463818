/*
 * Checks that MicroarrayProbeDiffResult's main prints nothing. Then it writes one probe result to
 * a table with write, reads it back with getData, and compares the text form, the detection count
 * and both condition value lists.
 */
package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.GenomicUtils;
import lmu.utils.ObjectGetter;

class MicroarrayProbeDiffResultTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// its main does nothing
		assertEquals("", AnalysisJobs.run(MicroarrayProbeDiffResult.class));
		// a written table reads back: location, detections and the values of both conditions
		MicroarrayProbeDiffResult p = new MicroarrayProbeDiffResult("p1", GenomicUtils.parseStrandedChrRegion("chr1:1001-1200:+"), -1.5, 0.002);
		p.cond1_ndetected = 3;
		p.cond1 = ObjectGetter.toVector(1.5, 2.25);
		File f = new File(dir, "p.tsv");
		MicroarrayProbeDiffResult.write(ObjectGetter.toVector(p), f);
		Vector<MicroarrayProbeDiffResult> v = MicroarrayProbeDiffResult.getData(f);
		assertEquals(p.toString(), v.get(0).toString());
		assertEquals(3, v.get(0).cond1_ndetected);
		assertEquals(ObjectGetter.toVector(1.5, 2.25), v.get(0).cond1);
		// cond2 was never set, so it must read back as null.
		assertNull(v.get(0).cond2);
	}
}
