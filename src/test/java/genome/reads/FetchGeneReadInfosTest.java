package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class FetchGeneReadInfosTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/tr.sam", dir, "tr"), map = new File(dir, "tr.map");
		// This run writes the map file; the queries below read it through -map and get no BAM.
		Job j = Job.run(FetchGeneReadInfos.class, "-bam", bam.getPath(), "-org", "small", "-o", map.getPath());
		assertEquals(0, j.exit, j.out);
		// pair 1 maps to both isoforms and counts once; pair 2 spans the exon junction
		j = Job.run(FetchGeneReadInfos.class, "-org", "small", "-q", "ENSG01", "-map", map.getPath());
		// Pair 1 counts once though it maps to both isoforms, so 2 reads for ENSG01.
		assertTrue(j.out.contains("ENSG01 got 2 rv , 2 reads"), j.out);
		// the single read counts, the pair with three mismatches not
		j = Job.run(FetchGeneReadInfos.class, "-org", "small", "-q", "ENSG03", "-map", map.getPath());
		// Only the single read counts for ENSG03.
		assertTrue(j.out.contains("ENSG03 got 1 rv , 1 reads"), j.out);
	}
}
