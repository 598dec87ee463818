package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class ReadMappingStatisticsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "rms.xml");
		// -n 11 is the read count the percentages refer to: 10 / 11 = 90.91%, 2 / 11 = 18.18%.
		Job j = Job.run(ReadMappingStatistics.class, "-i", TestBams.bam(MappingStatisticsTest.SAM, dir, "reads").getPath(), "-n", "11", "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		// forward mates: 10 mapped, 1 and 2 with introns over 10 bases
		assertTrue(j.out.contains("forward\n\tmapped: 10 (90.91%)\n\tspliced: 2 (18.18%)"), j.out);
		// both mates unclipped at their 5' end: 8 pairs; read 3 (5 and 2 bases clipped) joins from 5 on
		assertTrue(j.out.contains("fw max 0: 8 (72.73%)") && j.out.contains("fw max 4: 8 (") && j.out.contains("fw max 5: 9 (81.82%)"), j.out);
		// The XML must be written, with a .bsindex file next to it.
		assertTrue(out.length() > 0 && new File(dir, "rms.xml.bsindex").exists());
	}
}
