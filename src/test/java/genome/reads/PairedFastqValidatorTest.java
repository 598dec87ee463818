package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class PairedFastqValidatorTest
{
	/** mates are paired by id in any order (a junk line before r1 is skipped); r2's reverse mate has a quality line too long, r3 and r4 have no mate */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File od = new File(dir, "od");
		// The output directory has to exist before the run.
		od.mkdir();
		Job j = Job.run(PairedFastqValidator.class, "-fw", "src/test/resources/reads_b/mates_1.fq", "-rw", "src/test/resources/reads_b/mates_2.fq", "-od", od.getPath(), "-headerprefix", "@r");
		// The exit code is 0 even though err.log begins with ERROR.
		assertEquals(0, j.exit, j.out);
		// Only the single matched pair is written, renamed @0.
		assertEquals("@0\nACGA\n+\nIIII\n", Files.readString(new File(od, "fw.fastq").toPath()));
		assertEquals("@0\nTTGA\n+\nIIII\n", Files.readString(new File(od, "rw.fastq").toPath()));
		String log = Files.readString(new File(od, "err.log").toPath());
		// r3 and r4 stay unmatched: the run stops with an error
		assertTrue(log.startsWith("ERROR\n") && log.contains("fwskipped-records\t1\nrwskipped-records\t1\nfwskipped-lines\t1\n"), log);
		// The length-error pair is counted once.
		assertTrue(log.contains("(fwlength ok,rwlength err)\t1"), log);
	}
}
