/*
 * Checks GenomeSequenceExtractor reading from one FASTA file, from a directory of plain and
 * gzipped FASTA files with a lookup file, and the splicing of transcript and protein sequences
 * through GenomicUtils. Coordinates are one-based with an exclusive end, so getGenomeSeq("chr1",
 * 1, 11) gives ten bases.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.FRuntimeException;

class GenomeSequenceExtractorTest
{
	/**
	 * Shared by the first two tests and built once from the small test genome.
	 */
	static final GenomeSequenceExtractor GEX = new GenomeSequenceExtractor(new File("src/test/resources/genome/small.fa"));

	@Test
	void readsOneBasedEndExclusiveRegionsOnBothStrands()
	{
		assertEquals("GCTAAAGACA", GEX.getGenomeSeq("chr1", 1, 11));
		// crosses the line end after base 60
		assertEquals("TGAATCGCTTAAGG", GEX.getGenomeSeq("chr1", 54, 68));
		// The false flag gives the reverse complement of the same region.
		assertEquals("CCTTAAGCGATTCA", GEX.getGenomeSeq("chr1", 54, 68, false));
		// The region runs past the end of chr1, and only the ten bases 5991 to 6000 come back.
		assertEquals(10, GEX.getGenomeSeq("chr1", 5991, 7000).length());
		// An unknown chromosome raises FRuntimeException instead of returning a sequence.
		assertThrows(FRuntimeException.class, () -> GEX.getGenomeSeq("chr3", 1, 2));
	}

	@Test
	void splicesTranscriptsAndProteinsInTheirOwnDirection()
	{
		GTFAnnotation a = new GTFAnnotation(new File("src/test/resources/genome/small.gtf"));
		// ENST021's exons are 3001-3150 and 3401-3700, joined on the plus strand; because the gene
		// is on the minus strand, the spliced transcript is the reverse complement.
		String t21 = GEX.getGenomeSeq("chr1", 3001, 3151) + GEX.getGenomeSeq("chr1", 3401, 3701);
		assertEquals(GenomicUtils.reverse_complement(t21), GenomicUtils.getTranscriptSeq(a.getTranscript("ENST021"), GEX));
		assertEquals("MKSPSL", GenomicUtils.getProteinSeq(a.getProtein("ENSP011"), GEX, false));
		assertEquals("MAIAPYSH", GenomicUtils.getProteinSeq(a.getProtein("ENSP021"), GEX, false));
	}

	@Test
	void readsDirectoriesOfPlainGzippedAndIrregularFiles(@TempDir File tmp) throws Exception
	{
		Files.writeString(new File(tmp, "a.fa").toPath(), ">a\nACGT\nTTGG\nC\n");
		try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(tmp, "c.fa.gz")))) {
			gz.write(">c\nGGGA\nAA\n".getBytes());
		}
		// The lookup sits in a subdirectory that does not exist yet.
		File lookup = new File(tmp, "lookup/genome.idx");
		// the second extractor reads the offsets of a from the lookup
		for (int i = 0; i < 2; i++) {
			GenomeSequenceExtractor gex = new GenomeSequenceExtractor(tmp, lookup);
			// a holds ACGT, TTGG and C, nine bases in all; bases 3 to 9 give GTTTGGC, and the end
			// 11 past the last base is cut.
			assertEquals("GTTTGGC", gex.getGenomeSeq("a", 3, 11));
			// The gzipped c is read like a plain file: GGGAAA, bases 3 to 6.
			assertEquals("GAAA", gex.getGenomeSeq("c", 3, 7));
			// After both passes the lookup still holds one line.
			assertEquals(1, Files.readAllLines(lookup.toPath()).size());
		}
		File b = new File(tmp, "b.fasta");
		Files.writeString(b.toPath(), ">b first\nACG\nTTTTT\nGG\n");
		// The text after the first space of the header is not part of the name, and .fasta files
		// are read too: ACGTTTTTGG, bases 2 to 5, is CGTT.
		assertEquals("CGTT", new GenomeSequenceExtractor(b).getGenomeSeq("b", 2, 6));
	}
}
