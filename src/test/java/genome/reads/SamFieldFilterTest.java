/*
 * Runs SamFieldFilter as a job in two ways. First it filters the shared test BAM to the
 * chromosomes listed in a file, and the output BAM is read record by record. Then it filters a
 * two-read SAM excerpt against FASTQ files that hold only one of the reads, and the job must fail.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class SamFieldFilterTest
{
	/** only chr1 (records with a mate elsewhere go too), no unmapped reads, sequences dropped */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File chrs = new File(dir, "chrs.txt"), out = new File(dir, "out.bam");
		Files.writeString(chrs.toPath(), "chr1\n");
		Job j = Job.run(SamFieldFilter.class, "-i", TestBams.bam(MappingStatisticsTest.SAM, dir, "reads").getPath(), "-o", out.getPath(), "-filter", "-keeponlystandardchr", chrs.getPath());
		assertEquals(0, j.exit, j.out);
		int n = 0;
		SAMFileReader sr = new SAMFileReader(out);
		// SILENT keeps the reader from reporting or stopping on validation problems in the
		// filtered records, whose sequences are gone.
		sr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		for (SAMRecord r : sr) {
			assertEquals("chr1|0", r.getReferenceName() + "|" + r.getReadLength(), r.getSAMString());
			n++;
		}
		// pairs 0-4, 9, 10 and the mapped mate of 6
		assertEquals(15, n);
	}

	/** with FASTQ files the reads (by name) must be found in them; read 1 is missing */
	@Test
	@Timeout(60)
	void readMissingInFastq(@TempDir File dir) throws Exception
	{
		File sam = new File(dir, "01.sam"), fw = new File(dir, "fw.fq"), rw = new File(dir, "rw.fq");
		// Keeps the header lines and the records of reads 0 and 1; the tab after the name keeps
		// names such as 10 from matching the prefix 1.
		Files.writeString(sam.toPath(), Files.lines(new File(MappingStatisticsTest.SAM).toPath()).filter(l -> l.startsWith("@") || l.startsWith("0\t") || l.startsWith("1\t"))
				.collect(Collectors.joining("\n", "", "\n")));
		// Both FASTQ files hold only read 0, with 30 bases of quality I, so read 1 cannot be
		// matched.
		Files.writeString(fw.toPath(), "@0\nCTGACCCAAGATTGTGCTTGTTCAATTCTT\n+\n" + "I".repeat(30) + "\n");
		Files.writeString(rw.toPath(), "@0\nTGAGTCAACGGTTCCCCTGGATCCGCACCA\n+\n" + "I".repeat(30) + "\n");
		Job j = Job.run(SamFieldFilter.class, "-i", sam.getPath(), "-o", new File(dir, "o.bam").getPath(), "-fwreads", fw.getPath(), "-rwreads", rw.getPath(), "-filter");
		assertNotEquals(0, j.exit);
		assertTrue(j.out.contains("cannot match read seq to: 1"), j.out);
	}
}
