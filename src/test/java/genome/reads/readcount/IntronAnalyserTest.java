/*
 * Runs IntronAnalyser on an intron table with a minimum of 3 reads and checks its single output
 * row, then tests intersect on two region vectors, once requiring 2 of them and once 1.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import testutil.Job;

class IntronAnalyserTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "introns.tsv");
		Job j = Job.run(IntronAnalyser.class, "-table", RcbData.R + "introns.tsv", "-minreads", "3", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// 1201-1501: the stretches both replicates of A (1290-1340|1350-1400) and of B (1300-1395) share, merged;
		// 1601-2001 is seen in one replicate of B only
		assertEquals("INR000001\tINTRONIC\tENSG01\tchr1\t+\t1290\t1400\tINGRV000000\tintronic\t1290-1400", Files.readAllLines(o.toPath()).get(1));
		// A header and one row; the intron 1601-2001 gives no row.
		assertEquals(2, Files.readAllLines(o.toPath()).size());
	}

	@Test
	void consensusNeedsEveryReplicate()
	{
		RegionVector a = RegionVector.parseSimpleRepresentation("1281-1340|1350-1400"), b = RegionVector.parseSimpleRepresentation("1290-1410");
		// Requiring both vectors keeps only shared positions: 1281-1340|1350-1400 with 1290-1410
		// gives 1290-1340|1350-1400.
		assertEquals("1290-1340|1350-1400", IntronAnalyser.intersect(ObjectGetter.toVector(a, b), 2).getSimpleRepresentation());
		// With one vector enough, the union 1281-1410 covers 1410 - 1281 = 129 positions, ends
		// exclusive.
		assertEquals(129, IntronAnalyser.intersect(ObjectGetter.toVector(a, b), 1).getCoveredLength()); // 1281-1410
	}
}
