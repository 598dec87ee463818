package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class RegionVectorScorerTest
{
	/** its main has no body */
	@Test
	void job() throws Exception
	{
		// Run without arguments.
		Job j = Job.run(RegionVectorScorer.class);
		assertEquals(0, j.exit, j.out);
		assertEquals("", j.out);
	}

	/** reads with all blocks in the exons of ENST012; a control with the same reads gives log2 fold changes 0 */
	@Test
	void score(@TempDir File dir)
	{
		File bam = TestBams.bam(MappingStatisticsTest.SAM, dir, "reads");
		RegionVectorScorer.GenomicRegionVector g = new RegionVectorScorer.GenomicRegionVector();
		g.chr = "chr1";
		// The exons of ENST012, as in the region line of ReadSelectorTest.
		g.addRegion(1001, 1201);
		g.addRegion(2001, 2301);
		HashMap<String, ReadSelector> controls = new HashMap<>();
		// The control is the same BAM, so each fold change against it is 0.
		controls.put("same", new ReadSelector(new BAMSource(bam)));
		RegionVectorScorer.RVScore s = RegionVectorScorer.score(g, new ReadSelector(new BAMSource(bam)), 1, controls);
		// pairs 0, 2, 3 and 9; not 1 (mate in exon 2) or 10 (intron)
		assertEquals(8, s.nreads);
		assertEquals("(0.0,0.0)", "" + s.foldchanges.get("same"));
	}
}
