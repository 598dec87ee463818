/*
 * Converts FASTA to FASTQ. Sequence lines are joined, the header is repeated after the plus sign,
 * and every base gets quality '~'.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class Fasta2FastQTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File fa = new File(dir, "in.fa"), fq = new File(dir, "out.fq");
		Files.writeString(fa.toPath(), ">r1\nACGTAC\n>r2 x\nGG\nCCA\n");
		Job j = Job.run(Fasta2FastQ.class, "-i", fa.getPath(), "-o", fq.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals("@r1\nACGTAC\n+r1\n~~~~~~\n@r2 x\nGGCCA\n+r2 x\n~~~~~\n", Files.readString(fq.toPath()));
	}
}
