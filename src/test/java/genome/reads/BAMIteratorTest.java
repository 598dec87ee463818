package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.BAMIterator.AnnotatedRead;
import genome.reads.BAMIterator.READTYPE;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.utils.TestBams;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/** a fragment's blocks and strand against the annotation, mates joined, copies counted */
class BAMIteratorTest
{
	/**
	 * This is one annotation of the small genome, shared by all tests.
	 */
	static GFFBasedIsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(new File("src/test/resources/genome/small.gtf"), null, null);

	/** read name -> (type, gene:isoforms) of its fragments in the BAM, with the given strandness */
	static HashMap<String, String> annotate(File bam, Boolean strandness, HashMap<String, Integer> copies)
	{
		BAMIterator<String> it = new BAMIterator<>(annot);
		it.addBAM("s", bam, null, strandness);
		if (copies != null)
			it.pcr_handler = (k, rai) -> copies.put(k.toString(), rai.pcr_index.get("s"));
		HashMap<String, String> m = new HashMap<>();
		for (Iterator<AnnotatedRead> i = it.getMultiBamIterator(); i.hasNext();) {
			AnnotatedRead ar = i.next();
			// A single-mate fragment has only one of fw and rw, and the name comes from whichever
			// is set.
			String n = (ar.fw != null ? ar.fw : ar.rw).getReadName();
			TreeSet<String> hits = new TreeSet<>();
			// Genes and isoforms are sorted so the string does not depend on map order.
			ar.info.TR_GENES.forEach((g, isos) -> hits.add(g.id + ":" + new TreeSet<>(isos)));
			m.put(n, ar.getType() + (ar.fw != null && ar.rw != null ? " pair" : "") + hits);
		}
		return m;
	}

	@Test
	void annotatesFragments(@TempDir File dir)
	{
		HashMap<String, Integer> copies = new HashMap<>();
		// false reads the library as reverse stranded, as these reads are.
		HashMap<String, String> m = annotate(TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), false, copies);
		assertEquals("TRANSCRIPTOMIC pair[ENSG01:[ENST011, ENST012]]", m.get("1"));
		assertEquals("TRANSCRIPTOMIC pair[ENSG01:[ENST011]]", m.get("2")); // split 1201-1501 is an intron of ENST011 only
		assertEquals("TRANSCRIPTOMIC pair[ENSG01:[ENST012]]", m.get("3"));
		assertEquals("INTRONIC pair[]", m.get("5"));
		assertEquals("TRANSCRIPTOMIC pair[ENSG02:[ENST021]]", m.get("6")); // first read reverse: minus strand gene
		assertEquals("MATE_MISSING[]", m.get("7"));
		assertEquals("INTERGENIC[]", m.get("8"));
		assertEquals("TRANSCRIPTOMIC pair[ENSG03:[ENST031]]", m.get("10"));
		assertEquals(10, m.size()); // the unmapped read 11 is left out
		// fragments 1 and 4 are copies: one shared info, the second copy counted
		assertEquals(1, copies.values().stream().filter(c -> c == 1).count());
		assertEquals(9, copies.size());
	}

	@Test
	void strandnessSelectsGenes(@TempDir File dir)
	{
		// read as a forward stranded library the first reads lie on the opposite strand of the genes
		HashMap<String, String> m = annotate(TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), true, null);
		assertEquals("INTERGENIC pair[]", m.get("1"));
		assertEquals("INTERGENIC pair[]", m.get("6"));
		// unstranded: the genes of both strands count
		m = annotate(TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), null, null);
		assertEquals("TRANSCRIPTOMIC pair[ENSG01:[ENST011]]", m.get("2"));
	}

	@Test
	void matesContradictingSplits(@TempDir File dir) throws Exception
	{
		Path sam = dir.toPath().resolve("x.sam");
		// Flags 163 and 83 make a proper pair. One mate runs 1171-1201, skips to 1501 and ends at
		// 1521, while the other covers 1181-1231 straight through that intron.
		Files.writeString(sam, "@HD\tVN:1.4\tSO:coordinate\n@SQ\tSN:chr1\tLN:6000\n"
				+ "x\t163\tchr1\t1171\t60\t30M300N20M\t=\t1181\t0\t*\t*\n"
				+ "x\t83\tchr1\t1181\t60\t50M\t=\t1171\t0\t*\t*\n");
		assertEquals("INCONSISTENT pair[]", annotate(TestBams.bam(sam.toString(), dir, "x"), false, null).get("x"));
	}

	@Test
	void blocksOfARead()
	{
		net.sf.samtools.SAMRecord sr = new net.sf.samtools.SAMRecord(null);
		sr.setAlignmentStart(101);
		sr.setCigarString("10M5D10M100N20M");
		TreeSet<Region1D> splits = new TreeSet<>(), dels = new TreeSet<>();
		// From 101, 10M, 5D and 10M reach 126, 100N skips to 226, and 20M ends at 246 exclusive.
		RegionVector rv = BAMIterator.toRV(sr, splits, dels, 10);
		// the short deletion joins its blocks, the long gap is a split
		assertEquals("101-126|226-246", rv.getSimpleRepresentation());
		assertEquals(new HashSet<>(splits), new HashSet<>(java.util.List.of(new Region1D(126, 226))));
	}
}
