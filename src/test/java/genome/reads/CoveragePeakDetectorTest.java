package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class CoveragePeakDetectorTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		// -minlevel 2 keeps only positions covered at least twice.
		Job j = Job.run(CoveragePeakDetector.class, "-i", bam.getPath(), "-bam", bam.getPath(), "-org", "small", "-o", dir.getPath(),
				"-minlevel", "2", "-test", "ENSG01");
		assertEquals(0, j.exit, j.out);
		// positions covered more than once; the two peaks are joined by the mates of fragment 1
		assertTrue(j.out.contains("will detect chr1: 501-2800"), j.out);
		// The regions are printed as start-end intervals joined by |.
		assertTrue(j.out.contains("regions: [1051-1101|1131-1200]"), j.out);
	}
}
