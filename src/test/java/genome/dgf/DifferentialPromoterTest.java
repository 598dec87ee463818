/*
 * Tests DifferentialPromoter in its job mode and its index mode, parses a diffpromoters file
 * directly, and reads one condition's footprint file through ConditionFootprints. The job reads an
 * experiment XML and writes A.B.diffpromoters, with merged footprints grouped under promoters. The
 * index run reads that file and writes one row per gene.
 */
package genome.dgf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DifferentialPromoterTest {

	@Test
	void jobComparesThePromoterFootprintsOfTwoConditions(@TempDir Path tmp) throws Exception {
		Job j = Job.run(DifferentialPromoter.class, "-exp", "src/test/resources/dgf/experiment.xml", "-o", tmp.toString());
		assertEquals(0, j.exit, j.toString());
		File dp = tmp.resolve("A.B.diffpromoters").toFile();
		List<String> l = Files.readAllLines(dp.toPath());
		// A merged footprint line gives start and end, then every condition it was found in.
		assertTrue(l.contains(">>MERGEDFP\t996\t1019\tA\tB"), l.toString());
		assertTrue(l.contains(">>MERGEDFP\t1096\t1116\tA"), l.toString());
		File idx = tmp.resolve("index.tsv").toFile();
		// This run reads the file written by the first, so the two runs must stay in this order.
		j = Job.run(DifferentialPromoter.class, "-i", dp.getPath(), "-idx", idx.getPath());
		assertEquals(0, j.exit, j.toString());
		List<String> il = Files.readAllLines(idx.toPath());
		// ENSG01: footprint 996-1019 in A and B, 1096-1116 (with the motif) only in A
		assertTrue(il.get(2).matches("\\d+\tENSG01\t1\t\\+\t201\t1201\t3\t1\t1\t1\t1\t\\{A=2, B=1\\}"), il.get(2));
		assertTrue(il.get(1).matches("0\tENSG03\t2\t\\+\t0\t701\t1\t1\t1\t0\t0\t\\{B=1\\}"), il.get(1));
	}

	@Test
	void footprintIsDifferentialOnlyIfAllItsMergedGroupsAre(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("x.diffpromoters").toFile();
		// Each promoter opens with >>>PROMOTER, each merged footprint with >>MERGEDFP and its
		// conditions, and then >FOOTPRINTS rows, one per condition.
		Files.writeString(f.toPath(), ">>>PROMOTER\tG\t1\t+\t100\t400\n"
				+ ">>MERGEDFP\t150\t180\tA\n>FOOTPRINTS\nA\t4\t-4\t0.3\n"
				+ ">>MERGEDFP\t150\t180\tA\tB\n>FOOTPRINTS\nA\t4\t-4\t0.3\nB\t4\t-4\t0.4\n"
				+ ">>MERGEDFP\t300\t320\tB\n>FOOTPRINTS\nB\t4\t-4\t0.2\n");
		Vector<DifferentialPromoter> v = DifferentialPromoter.readDiffPromoters2(f, null);
		assertEquals(1, v.size());
		DifferentialPromoter p = v.get(0);
		assertEquals(3, p.footprints.size());
		// The A-only group and the A and B group share 150-180 and are both reported not
		// differential. Only the B group at 300-320 is differential, and that is enough for the
		// promoter.
		assertEquals(List.of(false, false, true), p.footprints.stream().map(c -> c.isDifferential()).toList());
		assertTrue(p.isDifferential());
	}

	@Test
	void conditionMergesLinesOfOneRegion(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("X.footprints").toFile();
		// The first two lines share the region chr1 996-1019 and become one footprint; the chr2
		// line becomes the second.
		Files.writeString(f.toPath(), "chr1\t996\t1019\tACGT\t1000\t1015\t0.35\nchr1\t996\t1019\tACGT\t1002\t1010\t0.2\nchr2\t10\t40\tGG\t15\t30\t0.5\n");
		ConditionFootprints cf = new ConditionFootprints(f);
		// The condition is taken from the file name in front of .footprints.
		assertEquals("X", cf.condition);
		assertEquals(2, cf.footprints.size());
		Footprint fp = cf.getFootprint(0);
		// Each line is stored relative to its region: 1000-996 = 4 and 1015-1019 = -4, then
		// 1002-996 = 6 and 1010-1019 = -9.
		assertEquals("[[4--4:0.350], [6--9:0.200]]", "" + fp.spec_footprints);
		// The merged score is 0.2, the second line's score and the lower of the two.
		assertEquals(0.2, fp.fp_score);
		// Chromosomes are kept in the order they appear in the file.
		assertEquals(List.of("chr1", "chr2"), cf.chr2footprints.stream().map(p -> p.getFirst()).toList());
	}
}
