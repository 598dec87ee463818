package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class MappedReadCategoriesTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(MappedReadCategories.class, "-xml", MappingStatisticsTest.xml(dir, new File(dir, "ms.xml")).getPath());
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("read categories name: first, 11 reads"), j.out);
		// 3 of 11 reads give 27.27%, 9 of 11 give 81.82%.
		assertTrue(j.out.contains("\tSPLIT: 3 (27.27%) reads") && j.out.contains("\tSAMECHRMAPPED: 9 (81.82%) reads"), j.out);
	}
}
