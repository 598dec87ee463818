/*
 * Configures BAMGroupHandler from a groups XML that uses both tag forms, checks the BAM names of
 * each group, and reads coverage figures over the exons of one transcript. Also checks that the
 * empty main exits 0 with no output.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import lmu.utils.RegionVector;
import testutil.Job;

class BAMGroupHandlerTest
{
	@Test
	void job() throws Exception
	{
		// its main is empty
		Job j = Job.run(BAMGroupHandler.class);
		assertEquals(0, j.exit, j.out);
		assertEquals("", j.out);
	}

	@Test
	void groupsAndCoverage(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), xml = new File(dir, "g.xml");
		// The ctrl group uses a bam tag with a name attribute; the treat group uses a bamfile tag
		// without one, so it is listed under the file name of its path, which does not exist.
		Files.writeString(xml.toPath(), "<groups><group name='ctrl'><bam path='" + bam + "' name='A'/></group><treat><bamfile path='" + bam + "x'/></treat></groups>");
		BAMGroupHandler h = new BAMGroupHandler();
		h.configure(xml);
		assertEquals("[A]", h.getGroup("ctrl").bamnames.toString());
		assertEquals("[reads.bamx]", h.getGroup("treat").bamnames.toString());
		// Removing treat leaves only the ctrl group, whose BAM exists, for getInfos to read.
		h.name2group.remove("treat");
		// the exons of ENST011 in 1001-2300
		Vector<RegionVector> exons = new Vector<>();
		exons.add(RegionVector.parseSimpleRepresentation("1001-1201|1501-1601|2001-2301"));
		// getInfos returns one RegionInfo for each exon set; the only entry is taken.
		BAMGroupHandler.RegionInfo ri = h.getInfos("chr1", 1001, 2300, exons).get(0);
		assertEquals("min: 0 max: 3 median: 1", ri.covinfo.toString());
		// In split coverage only a few positions have any coverage, so the median is 0 even though
		// the maximum is 2.
		assertEquals("min: 0 max: 2 median: 0", ri.split_covinfo.toString());
	}
}
