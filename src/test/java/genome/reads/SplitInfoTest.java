package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class SplitInfoTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "splits.tsv");
		// -minsupport 1 keeps junctions seen by a single read.
		Job j = Job.run(SplitInfo.class, "-bam", TestBams.bam(MappingStatisticsTest.SAM, dir, "reads").getPath(), "-o", out.getPath(), "-minsupport", "1", "-strandspec", "0");
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(out.toPath());
		// Three lines, two of them the junctions checked below.
		assertEquals(3, l.size(), "" + l);
		// junctions of reads 1 and 2 (exon 1 end, exon 2/3 start) on the reads' strand; read 10 runs 15 bases past
		// the exon 1 end: it contradicts both junctions at their start for overhang thresholds up to 10
		for (String end : new String[] { "1501", "2001" })
			assertTrue(l.contains("chr1\t1201\t" + end + "\t+\t1\t1\t1\t1\t1\t1\t1,1,1,0,0\t1,1,1,0,0\t0,0,0,0,0\t1,1,1,0,0\t0,0,0,0,0\t0\t0,0,0,0,0"), "" + l);
	}
}
