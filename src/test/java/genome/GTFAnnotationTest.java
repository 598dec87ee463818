/*
 * Checks GTFAnnotation on a small GTF: parsing of genes, transcripts, exons and proteins; a lookup
 * file that is reused while it is newer than the GTF and rebuilt once the GTF changes; and
 * location queries with inclusive bounds and closest gene distances.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;

class GTFAnnotationTest
{
	static final File GTF = new File("src/test/resources/genome/small.gtf");

	@Test
	void parsesGenesTranscriptsExonsAndProteins()
	{
		GTFAnnotation a = new GTFAnnotation(GTF);
		// Looked up as N01, the gene reports the id ENSG01.
		Gene g = a.getGene("N01");
		// exons shared by the transcripts are one exon
		assertEquals("ENSG01 [ENST011, ENST012] 3", g.id + " " + new java.util.TreeSet<>(g.transcripts.keySet()) + " " + g.exons.size());
		assertEquals("1001-1201|2001-2301", a.getTranscript("ENST012").getRegionVector(true).getSimpleRepresentation());
		// A transcript without a coding part has no protein.
		assertNull(a.getTranscript("ENST012").protein);
		assertEquals("1600-1601|2001-2018", a.getProtein("ENSP011").getCodingRegionVector(true).getSimpleRepresentation());
		assertEquals("3664-3688", a.getProtein("ENSP021").getCodingRegionVector(true).getSimpleRepresentation());
		assertEquals("ENSG02", a.getGeneIdByProteinId("ENSP021"));
		// An unknown id gives null.
		assertNull(a.getGene("ENSG99"));
	}

	@Test
	void readsItsLookupFilesUntilTheGtfChanges(@TempDir File tmp) throws Exception
	{
		// A copy in the temporary folder lets the lookup file be written beside it and the GTF be
		// changed.
		File gtf = new File(tmp, "a.gtf");
		Files.copy(GTF.toPath(), gtf.toPath());
		// The first call writes a.gtf.lookup, which the next line dates 2 seconds after the GTF.
		GTFAnnotation.getGTFWithLookup(gtf);
		new File(tmp, "a.gtf.lookup").setLastModified(gtf.lastModified() + 2000);
		// genes are read at the stored file offsets
		assertEquals("3001-3151|3401-3701", GTFAnnotation.getGTFWithLookup(gtf).getTranscript("ENST021").getRegionVector(true).getSimpleRepresentation());
		// Appending a fourth gene and dating the GTF after the lookup makes the lookup stale, so
		// the next call rebuilds it and sees 4 genes.
		Files.writeString(gtf.toPath(), "chr2\tt\texon\t2001\t2100\t.\t-\t.\tgene_id \"ENSG04\"; transcript_id \"ENST041\";\n", StandardOpenOption.APPEND);
		gtf.setLastModified(System.currentTimeMillis() + 10000);
		assertEquals(4, GTFAnnotation.getGTFWithLookup(gtf).getGeneNames().size());
	}

	@Test
	void findsGenesByLocationWithInclusiveBounds()
	{
		GTFAnnotation a = new GTFAnnotation(GTF);
		// A one base query at 2300, where ENSG01 ends, still finds it; from 2301 on it does not.
		assertEquals("[ENSG01]", ids(a, "chr1", 2300, 2300));
		assertEquals("[]", ids(a, "chr1", 2301, 3000));
		assertEquals("[ENSG01, ENSG02]", ids(a, "chr1", 1, 6000));
		assertEquals("[ENSG03]", ids(a, "chr2", 1400, 1400));
		// 99 bases lie between ENSG01 (ends 2300) and 2400, 500 between 2500 and ENSG02 (starts 3001)
		assertEquals("99 ENSG01", closest(a, null));
		// Restricted to strand false, ENSG01 is passed over and ENSG02 is closest.
		assertEquals("500 ENSG02", closest(a, false));
	}

	static String ids(GTFAnnotation a, String chr, int start, int end)
	{
		// The gene ids in the order getGenes yields them, as a list string.
		return ObjectGetter.map(ObjectGetter.toVector(a.getGenes(chr, start, end)), g -> g.id).toString();
	}

	static String closest(GTFAnnotation a, Boolean strand)
	{
		// The query region 2400 to 2500 on chr1; the strand is passed as given, null included.
		var p = a.getClosestGene(strand, "chr1", 2400, 2500);
		return p.getFirst() + " " + p.getSecond().gene;
	}
}
