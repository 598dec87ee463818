/*
 * Tests FilebasedGenomeAnnot as a converter and a reader. It writes a GTF or an annotation
 * database into its own text format and prints a gene from such a file. Loaded in code, it finds
 * genes by id and by region. Protein lines hold protein, transcript, then start and end exon, each
 * exon followed by an offset.
 */
package genome.file;

import static org.junit.jupiter.api.Assertions.*;

import genome.Gene;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import extsource.SmallCoreDb;
import testutil.Job;

class FilebasedGenomeAnnotTest
{
	@Test
	void storesAGtfAndReadsGenesBack(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "small.fga");
		Job j = Job.run(FilebasedGenomeAnnot.class, "-gtf", "src/test/resources/genome/small.gtf", "-o", o.getPath(), "-user", "sc");
		assertEquals(0, j.exit, j.out);
		// From a GTF, the exons are written as gene:start-end, here the same exon for start and
		// end.
		assertTrue(Files.readAllLines(o.toPath()).contains("ENSP021,ENST021,ENSG02:3401-3700,13,ENSG02:3401-3700,36"));
		j = Job.run(FilebasedGenomeAnnot.class, "-i", o.getPath(), "-gene", "ENSG02", "-user", "sc");
		// The second run reads the file back and prints the gene's chromosome, span, strand and
		// counts.
		assertTrue(j.out.contains("ENSG02 chr1 3001-3700 - transcripts: 1 proteins: 1 exons: 2"), j.out);
	}

	@Test
	void fullModeFindsGenesByIdAndRegion(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "small.fga");
		Job j = Job.run(FilebasedGenomeAnnot.class, "-gtf", "src/test/resources/genome/small.gtf", "-o", o.getPath(), "-user", "sc");
		assertEquals(0, j.exit, j.out);
		FilebasedGenomeAnnot a = new FilebasedGenomeAnnot(o);
		assertEquals("chr1", a.getGene("ENSG02").chr);
		// The range 3100-3200 lies inside ENSG02's span 3001-3700, so ENSG02 is the first gene
		// returned.
		Iterator<Gene> it = a.getGenes("chr1", 3100, 3200);
		assertEquals("ENSG02", it.next().id);
	}

	@Test
	void storesTheGenesOfAnAnnotationDatabase(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "db.fga");
		Job j = Job.run(FilebasedGenomeAnnot.class, "-db", SmallCoreDb.create(), "-db2file", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// top level regions only; translation offsets as from the GTF
		assertEquals("1,6000\t2,4000", l.get(0));
		// The offsets 13 and 36 equal those from the GTF, but the exons carry their database ids.
		assertTrue(l.containsAll(List.of("ENSP011,ENST011,ENSE012,99,ENSE013,16", "ENSP021,ENST021,ENSE021,13,ENSE021,36")), l.toString());
	}
}
