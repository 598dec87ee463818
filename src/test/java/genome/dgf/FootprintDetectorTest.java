/*
 * Tests FootprintDetector as a job over two bigwig files, and its Detector class directly.
 * Detector is fed one WigItem per base and returns a start-end pair when it finds a flank edge.
 * The edges helper builds a 40-base stretch of count 2 with chosen high counts, so each case
 * changes only the peaks and their neighbours.
 */
package genome.dgf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.Pair;

import org.broad.igv.bbfile.WigItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FootprintDetectorTest {

	@Test
	void jobCallsFootprintsInBothBigwigs(@TempDir Path tmp) throws Exception {
		Path o = tmp.resolve("called.txt");
		Job j = Job.run(FootprintDetector.class, "-bbmap", "src/test/resources/dgf/bigwigs.txt", "-nomotif", "-fpout", o.toString());
		assertEquals(0, j.exit, j.toString());
		// Footprints of A come before those of B, each in genomic order.
		assertEquals(List.of("chr1\t1000\t1015\tA", "chr1\t1100\t1112\tA", "chr1\t1000\t1015\tB", "chr2\t500\t518\tB"), Files.readAllLines(o));
	}

	/** the flank edges the detector finds in a stretch of count 2 with the given high counts */
	static Vector<Pair<Integer, Integer>> edges(Map<Integer, Integer> high) {
		// Each call gets a new Detector, so nothing carries over between stretches.
		FootprintDetector.Detector d = new FootprintDetector.Detector();
		Vector<Pair<Integer, Integer>> rv = new Vector<>();
		for (int p = 100; p < 140; p++) {
			Pair<Integer, Integer> e = d.update(new WigItem(p, "chr1", p, p + 1, high.getOrDefault(p, 2)));
			// update returns null for bases that complete no edge.
			if (e != null)
				rv.add(e);
		}
		return rv;
	}

	@Test
	void edgeNeedsFlanksBelowThirtyPercentOfItsCounts() {
		TreeMap<Integer, Integer> m = new TreeMap<>(Map.of(120, 40, 122, 12));
		// A peak of 40 at 120 with 12 two bases later: 12 is exactly 30% of 40 and not above it,
		// so the edge 120-120 is found.
		assertEquals(List.of(Pair.create(120, 120)), edges(m));
		// 13 is above 30% of 40 within 3 bases: no edge
		m.put(122, 13);
		assertEquals(List.of(), edges(m));
		m.put(118, 13);
		m.remove(122);
		// The same 13 placed before the peak, at 118, also blocks the edge, so both sides count.
		assertEquals(List.of(), edges(m));
	}

	@Test
	void edgeIsAtMostThreeBasesWide() {
		// Raised counts at 120-122 form one three-base edge, while a fourth raised base at 123
		// leaves no edge at all.
		assertEquals(List.of(Pair.create(120, 122)), edges(Map.of(120, 30, 121, 40, 122, 30)));
		assertEquals(List.of(), edges(Map.of(120, 30, 121, 40, 122, 30, 123, 30)));
	}
}
