/*
 * Runs GTFSortByGene on an unsorted GTF file and checks that the written lines are ordered by gene
 * id, then transcript id, then start.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GTFSortByGeneTest
{
	@Test
	void sortsLinesByGeneTranscriptAndStart(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "sorted.gtf");
		Job j = Job.run(GTFSortByGene.class, "-i", "src/test/resources/genomecore/unsorted.gtf", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// The regex reduces each line with t in its second column to gene id, transcript id and
		// start, so ENST011 at 1600 must precede ENST011 at 2001, which precedes ENST012 at 2001.
		String keys = Files.readString(o.toPath()).replaceAll("\\S+\tt\t\\w+\t(\\d+)\t.*gene_id \"(\\w+)\"; transcript_id \"(\\w+)\";", "$2 $3 $1");
		assertEquals("ENSG01 ENST011 1600\nENSG01 ENST011 2001\nENSG01 ENST012 2001\nENSG02 ENST021 3664\nENSG03 ENST031 501\n", keys);
	}
}
