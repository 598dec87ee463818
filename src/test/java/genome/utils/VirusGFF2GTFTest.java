/*
 * Converts a viral GFF to GTF with chromosome name "vir" and writes an annotation table. It checks
 * the GTF row count, two of its exon rows and one annotation row.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class VirusGFF2GTFTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void writesOneGenePerParentGeneOrGeneId(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "v.gtf"), a = new File(tmp, "v.tsv");
		// Gene ids are formed as the -chr value followed by the gene name, as virUL1 and virUS2
		// show.
		Job j = Job.run(VirusGFF2GTF.class, "-i", R + "virus.gff", "-chr", "vir", "-o", o.getPath(), "-annotout", a.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		assertEquals(4, l.size());
		assertEquals("vir\tconvert\texon\t250\t400\t.\t+\t.\tgene_id \"virUL1\"; gene_name \"UL1\"; gene_biotype \"virus\";", l.get(1));
		assertEquals("vir\tconvert\texon\t900\t1100\t.\t-\t.\tgene_id \"virUS2\"; gene_name \"US2\"; gene_biotype \"virus\";", l.get(3));
		assertEquals("100003\tvirUS2\tUS2\t", Files.readAllLines(a.toPath()).get(2));
	}
}
