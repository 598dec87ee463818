package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

public class FluxFastaConverterTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// The converter writes fw.fastq and rw.fastq into the -od directory, here the same
		// temporary directory as its input.
		File in = new File(dir, "il.fq");
		// interleaved mates, then a record without its mate
		Files.writeString(in.toPath(), "@r1:1\nACGT\n+\nIIII\n@r1:2\nTTGC\n+\nIIII\n@r2:1\nGGGA\n+\nIIII\n");
		Job j = Job.run(FluxFastaConverter.class, "-i", in.getPath(), "-od", dir.getPath());
		assertEquals(0, j.exit, j.toString());
		// the mate suffix from the last colon on is cut; the unpaired last record is dropped
		assertEquals("@r1\nACGT\n+\nIIII\n", Files.readString(new File(dir, "fw.fastq").toPath()));
		assertEquals("@r1\nTTGC\n+\nIIII\n", Files.readString(new File(dir, "rw.fastq").toPath()));
		// The input file is reused; mates r1 and r2 differ before the colon, and only the message
		// is checked, not the exit status.
		Files.writeString(in.toPath(), "@r1:1\nACGT\n+\nIIII\n@r2:2\nTTGC\n+\nIIII\n");
		j = Job.run(FluxFastaConverter.class, "-i", in.getPath(), "-od", dir.getPath());
		assertTrue(j.out.contains("header mismatch!"), j.toString());
	}
}
