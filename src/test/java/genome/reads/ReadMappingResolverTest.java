/*
 * Builds the inputs ReadMappingResolver needs from tr.sam: a BAM in file order, a second BAM made
 * by TestBams, and a transcript FASTA. The first test checks alignment, multi-transcript and
 * per-gene counts. The second calls the static getMate on the first four records and checks which
 * mate it picks.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class ReadMappingResolverTest
{
	static final String TR = "src/test/resources/reads_b/tr.sam";

	static SAMFileReader reader()
	{
		SAMFileReader r = new SAMFileReader(new File(TR));
		// SILENT keeps the samtools reader from reporting or failing on validation problems in the
		// records.
		r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		return r;
	}

	static Vector<SAMRecord> records()
	{
		Vector<SAMRecord> v = new Vector<>();
		// reader() opens a new reader on each call, so each records() call returns its own record
		// objects, which a caller may change.
		for (SAMRecord r : reader())
			v.add(r);
		return v;
	}

	/** transcriptome mappings (references 0-3: ENST011, ENST012, ENST021, ENST031), read 0 on both ENSG01 transcripts */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File tbam = new File(dir, "byname.bam"), fa = new File(dir, "tr.fa");
		// With presorted set to true, the writer stores the records in the order they are added,
		// which keeps byname.bam in file order.
		SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(reader().getFileHeader(), true, tbam);
		records().forEach(w::addAlignment);
		w.close();
		String[] tr = { "ENST011 chr1:1001-2300 600", "ENST012 chr1:1001-2300 500", "ENST021 chr1:3001-3700 450", "ENST031 chr2:501-1400 900" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tr.length; i++) {
			String[] s = tr[i].split(" ");
			// Each entry "id location length" becomes ">index location id" followed by that many A
			// bases; for example, the first becomes ">0 chr1:1001-2300 ENST011" with 600 A bases.
			sb.append(">" + i + " " + s[1] + " " + s[0] + "\n" + "A".repeat(Integer.parseInt(s[2])) + "\n");
		}
		Files.writeString(fa.toPath(), sb);
		Job j = Job.run(ReadMappingResolver.class, "-gtf", "src/test/resources/genome/small.gtf", "-genome", "src/test/resources/genome", "-tfasta", fa.getPath(),
				"-tbam", tbam.getPath(), "-tbams", TestBams.bam(TR, dir, "tr").getPath(), "-gbam", TestBams.bam(MappingStatisticsTest.SAM, dir, "reads").getPath());
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("after 5 (0.00 Mio) reads aligned: 4(80.00%) pair concordant aligned: 4 (80.00%)"), j.out);
		assertTrue(j.out.contains("read has multi transcript mapping: 0") && j.out.contains("got 1/2 multitr genes"), j.out);
		// ENSG01: read ids 0-3, 9, 10 in the genome BAM; 0-2 on its transcripts, 0 on both
		assertTrue(j.out.contains("gene got 3 reads with 1 multitranscript reads global reads: 6 global trans intersection: 3"), j.out);
	}

	/** a mate has the reference, start and strand the record gives for it, and pairs once */
	@Test
	void getMate()
	{
		Vector<SAMRecord> v = new Vector<>(records().subList(0, 4));
		// Records 0 and 2 are taken and 1 and 3 are free. getMate marks the mate it returns as
		// used, so a second call for record 0 finds none.
		boolean[] used = { true, false, true, false };
		assertSame(v.get(1), ReadMappingResolver.getMate(v.get(0), v, used, false));
		assertSame(v.get(3), ReadMappingResolver.getMate(v.get(2), v, used, false));
		assertNull(ReadMappingResolver.getMate(v.get(0), v, used, false));
		// Record 1 no longer has the strand that record 0 gives for its mate, so no mate is found
		// even with a fresh used array.
		v.get(1).setReadNegativeStrandFlag(false);
		assertNull(ReadMappingResolver.getMate(v.get(0), v, new boolean[4], false));
	}
}
