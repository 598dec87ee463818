package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import lmu.utils.RegionVector;
import lmu.utils.UPair;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import testutil.Job;

class CountExtractorTest
{
	/**
	 * These are fixtures shared by the readcount tests. The paths are relative to the project
	 * root, so the tests must run from there.
	 */
	static final String R = "src/test/resources/readcount_a/", GTF = "src/test/resources/genome/small.gtf";

	/** dir/bam/{A1,A2,B1,B2}.bam as the samples table names them */
	static File bams(File dir)
	{
		File b = new File(dir, "bam");
		b.mkdirs();
		for (String s : new String[] { "A1", "A2", "B1", "B2" })
			TestBams.bam(R + s + ".sam", b, s);
		// This returns dir, not dir/bam, because callers append /bam/<sample>.bam or pass dir as
		// the base directory.
		return dir;
	}

	static String read(File dir, String f) throws Exception
	{
		return Files.readString(new File(dir, f).toPath());
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		bams(dir);
		Job j = Job.run(CountExtractor.class, "-bam", dir + "/bam/A1.bam", "-gtf", GTF, "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// 13 fragments on ENSG01: 12 fit a transcript, 1 lies in the first intron
		assertTrue(read(dir, "gene.counts").contains("ENSG01\tN01\tchr1\t+\t1001\t2301\tprotein_coding\t600\t13\t13\t12\t92.31\t12\t0\t0.00\t0\t12\t92.31\t12\t1\t"));
		// reads split at the annotated splice sites of the exon 1 - exon 2 and the exon 1 - exon 3 intron
		String splits = read(dir, "genesplit.tsv");
		// Worked numbers: a read at 1171 with 30M then 300N has its gap from 1171+30 = 1201 to
		// 1201+300 = 1501.
		assertTrue(splits.contains("ENSG01\tchr1\t+\t1201\t1501\ttrue\t4\t4\t"), splits);
		assertTrue(splits.contains("ENSG01\tchr1\t+\t1201\t2001\ttrue\t1\t1\t"), splits);
		assertTrue(read(dir, "mulittr.map").contains("r\tENSG01\tENST012\t1\n"));
		// the intergenic region of the last chromosome is written too
		assertTrue(read(dir, "intergenic.counts").contains("chr2\t.\t3001\t3156\t155\t110\t0\t2\t2\t"));
	}

	/**
	 * This builds a bare record with only a start and a CIGAR, which is all the block conversion
	 * reads.
	 */
	static SAMRecord rec(int start, String cigar)
	{
		SAMRecord r = new SAMRecord(new SAMFileHeader());
		r.setAlignmentStart(start);
		r.setCigarString(cigar);
		return r;
	}

	@Test
	void blocksToSplitsDeletionsAndInsertions()
	{
		HashSet<UPair<Integer>> splits = new HashSet<>(), del = new HashSet<>(), ins = new HashSet<>();
		// Worked numbers: 30M from 1171 ends at 1201 (end exclusive), 300N skips to 1501, and 20M
		// ends at 1521. The last argument is the minimal split size, 10.
		RegionVector rv = CountExtractor.toRVWithInsertions(rec(1171, "30M300N20M"), splits, del, ins, 10);
		assertEquals("1171-1201|1501-1521", rv.getSimpleRepresentation());
		assertEquals(UPair.createU(1201, 1501), splits.iterator().next());
		// a reference gap below minsplitsize joins the blocks
		splits.clear();
		// 20M ends at 1191, and the 5N gap is below 10, so it is kept as one block: 1191+5+30 =
		// 1226. The gap 1191-1196 is recorded in ins.
		rv = CountExtractor.toRVWithInsertions(rec(1171, "20M5N30M"), splits, del, ins, 10);
		assertEquals("1171-1226", rv.getSimpleRepresentation());
		assertTrue(splits.isEmpty());
		assertEquals(UPair.createU(1191, 1196), ins.iterator().next());
		// a read gap longer than minsplitsize is a deletion, in read coordinates
		rv = CountExtractor.toRV(rec(1001, "20M15I30M"), splits, del, 10);
		assertEquals("1001-1051", rv.getSimpleRepresentation());
		assertEquals(UPair.createU(21, 36), del.iterator().next());
	}

	@Test
	void splitMustLieInAGapOfTheMergedMates()
	{
		HashSet<UPair<Integer>> splits = new HashSet<>(), del = new HashSet<>();
		// Minimal split size 0. The mates 1101-1151 and 1171-1201|1501-1521 leave 1201-1501
		// uncovered, so the split fits and null is returned.
		RegionVector rv = CountExtractor.toRV(rec(1101, "50M"), rec(1171, "30M300N20M"), splits, del, 0);
		assertNull(CountExtractor.isInconsistent(rv, splits));
		// the mate covers the split of the other read
		splits.clear();
		// The mate spans 1301-1351, inside the split 1201-1501, so the pair contradicts it and a
		// non-null result is returned.
		rv = CountExtractor.toRV(rec(1171, "30M300N20M"), rec(1301, "50M"), splits, del, 0);
		assertNotNull(CountExtractor.isInconsistent(rv, splits));
	}

	@Test
	void strandedFragmentAntisenseToTheOnlyGenesOfItsChromosome(@TempDir File dir) throws Exception
	{
		// first read on the minus strand inside ENSG03 (+); chr2 has no gene on the minus strand
		File sam = new File(dir, "anti.sam");
		// SAM flags: 163 is the second mate on the forward strand, and 83 is the first mate on the
		// reverse strand. TLEN 150 spans 601 to 750.
		Files.writeString(sam.toPath(), "@HD\tVN:1.4\tSO:coordinate\n@SQ\tSN:chr1\tLN:6000\n@SQ\tSN:chr2\tLN:4000\n"
				+ "1\t163\tchr2\t601\t60\t50M\t=\t701\t150\t*\t*\tNM:i:0\n1\t83\tchr2\t701\t60\t50M\t=\t601\t-150\t*\t*\tNM:i:0\n");
		File bam = TestBams.bam(sam.getPath(), dir, "anti");
		// -frstrand true takes the strand from the first mate, here minus. Worked numbers: span
		// 601-751 is 150 long, with 2 × 50 = 100 covered bases.
		Job j = Job.run(CountExtractor.class, "-bam", bam.getPath(), "-gtf", GTF, "-frstrand", "true", "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		assertTrue(read(dir, "intergenic.counts").contains("\nchr2\t-\t601\t751\t150\t100\t1\t1\t1\t"));
	}
}
