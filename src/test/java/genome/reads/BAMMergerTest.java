/*
 * Merges two copies of one BAM that are listed in a table, then checks the record count and that
 * read names carry the prefix of their source.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class BAMMergerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File a = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "a");
		File b = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "b");
		File table = new File(dir, "t.tsv"), out = new File(dir, "m.bam");
		// Each table line gives a BAM path and a prefix; names become prefix, dot and old name, so
		// identical names from the two inputs stay distinct.
		Files.writeString(table.toPath(), a + "\tA\n" + b + "\tB\n");
		Job j = Job.run(BAMMerger.class, "-table", table.getPath(), "-o", out.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> names = new ArrayList<>();
		for (SAMRecord sr : new SAMFileReader(out))
			names.add(sr.getReadName());
		// 40 is twice the 20 records of one copy.
		assertEquals(40, names.size());
		assertTrue(names.contains("A.10") && names.contains("B.1"), names.toString());
	}
}
