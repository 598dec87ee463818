/*
 * Runs ContextMapBamFixer on a ContextMap BAM, then checks that mates 1/1 and 1/2 get pair flags
 * and each other's positions, and that the single read 2/1 is marked as having an unmapped mate.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class ContextMapBamFixerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File in = TestBams.bam("src/test/resources/reads_a/cmap.sam", dir, "cmap"), out = new File(dir, "fixed.bam");
		Job j = Job.run(ContextMapBamFixer.class, "-i", in.getPath(), "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		HashMap<String, SAMRecord> m = new HashMap<>();
		SAMFileReader r = new SAMFileReader(out);
		// SILENT lets the loop read all records even if some fail the reader's validation.
		r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		for (SAMRecord sr : r)
			m.put(sr.getReadName(), sr);
		SAMRecord first = m.get("1/1"), second = m.get("1/2"), single = m.get("2/1");
		assertTrue(first.getReadPairedFlag() && first.getFirstOfPairFlag() && !first.getMateUnmappedFlag());
		// 1131 is the start of the second mate and 1051 the start of the first, so each fixed
		// record points to the other.
		assertEquals(1131, first.getMateAlignmentStart());
		assertTrue(first.getMateNegativeStrandFlag());
		assertFalse(second.getFirstOfPairFlag());
		assertEquals(1051, second.getMateAlignmentStart());
		// 2/1 has no second mate in the input, so it is marked as having its mate unmapped.
		assertTrue(single.getMateUnmappedFlag());
	}
}
