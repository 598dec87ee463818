/*
 * Tests SampleClusterHeatmap two ways: its main run on the shared overview table, checking the
 * normalized table it writes, and buildRepName called directly, checking the replicate label each
 * sample gets within its condition.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

class SampleClusterHeatmapTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(SampleClusterHeatmap.class, "-overview", RcbData.R + "overview.tsv", "-basedir", RcbData.dir().getPath(), "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(new File(dir, "normalized_genetr.tsv").toPath());
		// The header starts with id and symbol, then has one column per sample of conditions A and
		// B, two each.
		assertEquals("id\tsymbol\tA$1$star\tA$2$star\tB$1$star\tB$2$star", l.get(0));
		// Six lines are the header plus five data rows.
		assertEquals(6, l.size());
	}

	@Test
	void replicateNames()
	{
		SampleClusterHeatmap.SampleInfo a1 = new SampleClusterHeatmap.SampleInfo("A", "x_rep3", "m"), a2 = new SampleClusterHeatmap.SampleInfo("A", "s7", "m"),
				a3 = new SampleClusterHeatmap.SampleInfo("A", "s8", "m"), b1 = new SampleClusterHeatmap.SampleInfo("B", "s8", "m");
		// a3 and b1 share the raw name s8 in different conditions; both come out as rep2, the
		// number s8 got in A.
		HashMap<SampleClusterHeatmap.SampleInfo, String> n = SampleClusterHeatmap.buildRepName(ObjectGetter.toVector(a1, a2, a3, b1));
		// "rep" names are kept, others numbered per condition, a raw name keeps its number
		assertEquals(ObjectGetter.toVector("rep3", "rep1", "rep2", "rep2"), ObjectGetter.map(ObjectGetter.toVector(a1, a2, a3, b1), n::get));
	}

	@Test
	void replicateNamesDistinctInCondition()
	{
		SampleClusterHeatmap.SampleInfo a1 = new SampleClusterHeatmap.SampleInfo("A", "s7", "m"), b1 = new SampleClusterHeatmap.SampleInfo("B", "s9", "m"),
				b2 = new SampleClusterHeatmap.SampleInfo("B", "s7", "m");
		// Traced: s7 gets rep1 in A; in B, s9 comes first and takes rep1, so s7 moves on to rep2
		// there.
		HashMap<SampleClusterHeatmap.SampleInfo, String> n = SampleClusterHeatmap.buildRepName(ObjectGetter.toVector(a1, b1, b2));
		// s7 has rep1 from A, but s9 took rep1 in B: the two samples of B keep distinct names
		assertEquals(ObjectGetter.toVector("rep1", "rep1", "rep2"), ObjectGetter.map(ObjectGetter.toVector(a1, b1, b2), n::get));
	}
}
