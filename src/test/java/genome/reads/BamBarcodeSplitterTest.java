/*
 * Keeps the reads whose names are in the id file. Checks that the default run and the -useset run
 * both write the same five records.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class BamBarcodeSplitterTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		File ids = new File(dir, "ids"), out = new File(dir, "o.bam");
		Files.writeString(ids.toPath(), "3\n9\n11\n");
		// The empty string marks the pass without -useset, so the option is passed only in the
		// second pass; both passes write to the same output file.
		for (String set : new String[] { "", "-useset" }) {
			Job j = set.isEmpty() ? Job.run(BamBarcodeSplitter.class, "-bam", bam.getPath(), "-ids", ids.getPath(), "-o", out.getPath())
					: Job.run(BamBarcodeSplitter.class, "-bam", bam.getPath(), "-ids", ids.getPath(), "-o", out.getPath(), set);
			assertEquals(0, j.exit, j.out);
			TreeSet<String> names = new TreeSet<>();
			int n = 0;
			for (SAMRecord sr : new SAMFileReader(out)) {
				names.add(sr.getReadName());
				n++;
			}
			assertEquals("[11, 3, 9]", names.toString());
			// Five records for three names, because a name that has both mates keeps both records.
			assertEquals(5, n);
		}
	}
}
