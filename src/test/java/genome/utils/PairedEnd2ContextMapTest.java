/*
 * Converts a pair of FASTQ files into two FASTA files with PairedEnd2ContextMap. It checks the
 * second record of each file: the original header with /1 or /2 appended, followed by its
 * sequence.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class PairedEnd2ContextMapTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void writesBothMatesAsFasta(@TempDir File tmp) throws Exception
	{
		File fw = new File(tmp, "fw.fa"), rw = new File(tmp, "rw.fa");
		Job j = Job.run(PairedEnd2ContextMap.class, "-fw", R + "reads_1.fq", "-rw", R + "reads_2.fq", "-fwo",
				fw.getPath(), "-rwo", rw.getPath());
		assertEquals(0, j.exit, j.out);
		// subList(2, 4) is the second record, which takes two lines: header and sequence.
		assertEquals(List.of(">r2 1:N:0/1", "GGGGCCCCAA"), Files.readAllLines(fw.toPath()).subList(2, 4));
		assertEquals(List.of(">r2 2:N:0/2", "TTGGGGCCCC"), Files.readAllLines(rw.toPath()).subList(2, 4));
	}
}
