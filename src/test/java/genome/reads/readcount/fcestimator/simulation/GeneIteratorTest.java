package genome.reads.readcount.fcestimator.simulation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.fcestimator.simulation.Simulator.GeneInfo;
import genome.reads.readcount.fcestimator.simulation.Simulator.READ_TYPE;

import testutil.Job;

public class GeneIteratorTest
{
	@Test
	void job() throws Exception
	{
		// its main prints an array before and after filling 3 of its 5 places, then stops with status 1
		Job j = Job.run(GeneIterator.class);
		assertEquals(1, j.exit);
		assertEquals("null\nnull\nnull\nnull\nnull\n0\n1\n2\nnull\nnull\n", j.out);
	}

	@Test
	void genesOfAnInfoFile(@TempDir File dir) throws Exception
	{
		// lines of one gene are merged; the genes read ahead get their annotation once it is set
		File f = new File(dir, "info");
		Files.writeString(f.toPath(), "ENSG01\tTRANSCRIPTOMIC\t1,2\nENSG01\tINTRONIC\t3\nENSG02\tTRANSCRIPTOMIC\t4\nENSG03\tTRANSCRIPTOMIC\t5,6\n");
		GeneIterator gi = new GeneIterator(f);
		gi.setAnnotation(new GFFBasedIsoformRegionGetter(new File("src/test/resources/genome/small.gtf"), null, null));
		Vector<GeneInfo> v = new Vector<>();
		gi.forEach(v::add);
		assertEquals(3, v.size());
		assertEquals(List.of(1, 2), v.get(0).reads.get(READ_TYPE.TRANSCRIPTOMIC));
		assertEquals(List.of(3), v.get(0).reads.get(READ_TYPE.INTRONIC));
		for (int i = 0; i < 3; i++)
			assertEquals("ENSG0" + (i + 1), v.get(i).gene_annot.id);
		assertEquals(1001, v.get(0).gene_annot.start);
	}
}
