/*
 * Writes two FASTQ files of two read pairs each and feeds every pair with its kept ranges into
 * ReadTrimInfoWriter, which builds an XML lookup file. The file is then checked three ways: by its
 * text, by running the class as a job with -i, and by reading it back through LookupInfo.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ReadTrimInfoWriterTest
{
	/** a lookup file of two read pairs written by the writer side; the job reads it back */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File f1 = new File(dir, "1.fq"), f2 = new File(dir, "2.fq"), lookup = new File(dir, "lookup.xml");
		Files.writeString(f1.toPath(), "@a\nACGTNCGT\n+\nII#IIIII\n@b\nGGGGCCCC\n+\nIIIIIIII\n");
		Files.writeString(f2.toPath(), "@a\nTTTTAAAA\n+\nIIIIIIII\n@b\nCCCCAAAA\n+\nIIIIIIII\n");
		FastQReader r1 = new FastQReader(f1), r2 = new FastQReader(f2);
		ReadTrimInfoWriter w = new ReadTrimInfoWriter(lookup, null, f1, f2, 20);
		// r2.next() is called once per record of r1, so both files must hold the same reads in the
		// same order.
		for (FastQRecord a; (a = r1.next()) != null;)
			w.write(a, 1, 8, r2.next(), 0, 6, -1);
		w.close();
		// positions in the kept range 1..8: low quality at 1, N at 3
		assertTrue(Files.readString(lookup.toPath()).contains("fw_nlq=\"2\" fw_n=\"1\" fw_lq=\"1\" fw_nlqstr=\"1,3\""));
		Job j = Job.run(ReadTrimInfoWriter.class, "-i", lookup.getPath());
		assertEquals(0, j.exit, j.out);
		assertEquals("read 2 entries", j.out.trim());
		ReadTrimInfoWriter.LookupInfo li = new ReadTrimInfoWriter.LookupInfo(lookup);
		li.read(true);
		assertEquals("CCCCAAAA", li.getReadSeq(1, false));
		assertEquals("[1, 1]|[8, 8]|[6, 6]", li.fw_cut1 + "|" + li.fw_cut2 + "|" + li.rw_cut2);
		li.close();
	}
}
