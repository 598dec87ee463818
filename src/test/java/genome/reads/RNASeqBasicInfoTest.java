/*
 * Creates an info XML for the small organism, sets paired with -update and reads it back with
 * -get. It then loads the file directly to check the organism name, the taxonomy id and the
 * reverse length. Each run writes the file the next one reads, so the order matters.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class RNASeqBasicInfoTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String xml = new File(dir, "info.xml").getPath();
		assertEquals(0, Job.run(RNASeqBasicInfo.class, "-init", xml, "-org", "small").exit);
		assertEquals(0, Job.run(RNASeqBasicInfo.class, "-i", xml, "-update", "paired").exit);
		Job j = Job.run(RNASeqBasicInfo.class, "-i", xml, "-get", "paired");
		assertEquals("true", j.out.trim(), j.out);
		RNASeqBasicInfo info = new RNASeqBasicInfo(new File(xml));
		assertEquals("small genome|1|0", info.orgname + "|" + info.taxid + "|" + info.rw_length);
	}
}
