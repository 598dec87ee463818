/*
 * Builds a mapping statistics XML with MappingStatisticsTest.xml, runs MappedReadCategories on it
 * and checks the printed category counts. The second test converts the XML with -convert, then
 * runs again on the converted file, which must print the same categories plus biotype and clip
 * lines.
 */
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
		// 11 reads in set "first", so 3 split reads give 3/11 = 27.27% and 9 reads on the same
		// chromosome give 9/11 = 81.82%.
		assertTrue(j.out.contains("read categories name: first, 11 reads"), j.out);
		assertTrue(j.out.contains("\tSPLIT: 3 (27.27%) reads") && j.out.contains("\tSAMECHRMAPPED: 9 (81.82%) reads"), j.out);
	}

	@Test
	void convertsAnXmlWithIndex(@TempDir File dir) throws Exception
	{
		// MappingStatistics writes the sets into an index beside the XML
		File xml = MappingStatisticsTest.xml(dir, new File(dir, "ms.xml")), conv = new File(dir, "conv.xml");
		Job j = Job.run(MappedReadCategories.class, "-xml", xml.getPath(), "-convert", conv.getPath());
		assertEquals(0, j.exit, j.out);
		Job k = Job.run(MappedReadCategories.class, "-xml", conv.getPath());
		assertEquals(0, k.exit, k.out);
		// Each expected line is checked on its own, so a failure names the missing one.
		for (String s : new String[] { "read categories name: first, 11 reads", "\tSPLIT: 3 (27.27%) reads", "\tSAMECHRMAPPED: 9 (81.82%) reads",
				"biotype: protein_coding: 9 reads", "fw clip: 9 vs 9" })
			assertTrue(k.out.contains(s), s + " in\n" + k.out);
	}
}
