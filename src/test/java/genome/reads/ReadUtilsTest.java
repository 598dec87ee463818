package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ReadUtilsTest
{
	/** quality statistics of 10 base reads, then the longest static cut from them */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File stat = new File(dir, "stat.xml");
		// qual.fq: low quality (#) at both ends of 1, at the end of 2; an N in the middle of 3
		Job j = Job.run(ReadUtils.class, "-i", "src/test/resources/reads_b/qual.fq", "-qinfo", "-statout", stat.getPath(), "-filter", "0,10,20,0");
		assertEquals(0, j.exit, j.out);
		// One of four reads passes: 1 / 4 = 25.00%.
		assertTrue(j.out.contains("q-filter accepted: 1 (25.00%) rejected: 3(75.00%)"), j.out);
		// 9 bases 0..8 without low quality positions: reads 2 and 4, 50%
		j = Job.run(ReadUtils.class, "-getcutlength", stat.getPath(), "-stateval", "maxallowed=0,minsupport=50,length=6");
		assertEquals(0, j.exit, j.out);
		// Length 9, from position 0 to 8.
		assertEquals("readlength: 9 0 8", j.out.trim());
	}
}
