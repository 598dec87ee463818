package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;
import testutil.Job;

class ReadSelectorTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam(MappingStatisticsTest.SAM, dir, "reads");
		// ENSG01 of the small organism; -pid ENST012 adds the count within that transcript's
		// exons.
		Job j = Job.run(ReadSelector.class, "-org", "small", "-gene", "ENSG01", "-bam", bam.getPath(), "-pid", "ENST012");
		assertEquals(0, j.exit, j.out);
		// Every count line starts with the gene, its type and the absolute BAM path.
		String g = "ENSG01 (protein_coding) " + bam.getAbsolutePath();
		// 6 pairs, first mates on +, second mates on - (counted for +)
		for (String s : new String[] { " got 12 reads", " (+) got 12 reads", " (-) got 0 reads", " (paired) got 12 reads" })
			assertTrue(j.out.contains(g + s), s + " in\n" + j.out);
		// all blocks in the exons of ENST012: not the second block of 1 (exon 2), its mate, nor 10 (intron)
		assertTrue(j.out.contains(g + " within regions :1001-1201|2001-2301 got 8 reads"), j.out);
	}

	/** the unique key of a reverse read 5S20M at 101: the 5 clipped bases lie before it on the reference */
	@Test
	void clippedReverseRead()
	{
		SAMFileHeader h = new SAMFileHeader();
		h.addSequence(new SAMSequenceRecord("chr1", 1000));
		SAMRecord r = new SAMRecord(h);
		r.setReadName("1");
		r.setReferenceName("chr1");
		r.setAlignmentStart(101);
		r.setCigarString("5S20M");
		r.setReadNegativeStrandFlag(true);
		// 101 - 5 = 96 for the clipped start; 101 + 20 = 121 is one past the last aligned base.
		assertEquals(List.of(96, 121), ReadInfo.toCoords(new ReadInfo(r)));
	}
}
