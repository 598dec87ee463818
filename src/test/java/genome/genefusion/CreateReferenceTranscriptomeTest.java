/*
 * Tests CreateReferenceTranscriptome. The job reads ChimeraScan output for organism small and
 * stores coverage arrays per gene in a MapDB file. GFCondensedTrMapping turns fragments into
 * coverage, and add sums a score per gene into a map.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import config.ConfigManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapdb.DBMaker;

class CreateReferenceTranscriptomeTest {
	@Test
	void job(@TempDir File t) throws Exception {
		GFData.run(CreateReferenceTranscriptome.class, "-org", "small", "-i", GFData.chimeraScan().getPath(), "-o", t + "/ref.map");
		// The coverages map in the MapDB file maps gene id to an int array.
		Map<String, int[]> cov = DBMaker.newFileDB(new File(t, "ref.map")).make().getHashMap("coverages");
		// ENSG02 gets no entry.
		assertEquals("[ENSG01, ENSG03]", "" + new java.util.TreeSet<>(cov.keySet()));
		// one coverage bin per base of the merged transcripts
		assertEquals(600, cov.get("ENSG01").length);
	}

	@Test
	void fragmentCoversItsLastBase() {
		GFCondensedTrMapping m = new GFCondensedTrMapping(ConfigManager.getGenomicOrganism("small").getAnnot().getGene("ENSG01"));
		int[] cov = m.initCoverageMap();
		// a fragment on the first three bases of the gene
		m.updateWithGeneRegions(cov, ObjectGetter.toVector(new Region1D(0, 3)));
		// Region1D(0, 3) covers bases 0, 1 and 2, so base 3 stays 0.
		assertEquals("[1, 1, 1, 0]", Arrays.toString(Arrays.copyOf(GFCondensedTrMapping.summarize(cov), 4)));
	}

	@Test
	void scoreSumsLogPrefixCoverage() {
		HashMap<String, Double> s = new HashMap<>();
		CreateReferenceTranscriptome.add("g", new int[] {10, 0, 90}, s, new HashMap<>());
		CreateReferenceTranscriptome.add(null, new int[] {1}, s, new HashMap<>());
		assertEquals(7.0, s.get("g"), 1e-9);
		// The call with a null gene name adds no key.
		assertEquals(1, s.size());
	}
}
