/*
 * Tests DAGEntryMapper on the mini OBO file. A gene mapped to a term also counts for that term's
 * ascendants, and a term from another namespace is refused. LiftingDAGOverlapCalculator pairs the
 * terms of two dags that share a gene, together with all their ascendants.
 */
package lmu.utils.dag;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import testutil.Job;

class DAGEntryMapperTest {
	static final File OBO = new File("src/test/resources/graphs/mini.obo");

	@Test
	void jobRuns() throws Exception {
		assertEquals(0, Job.run(DAGEntryMapper.class).exit);
	}

	/**
	 * Collects the distinct genes in first-seen order, builds the mapper over them, then adds
	 * every gene-term pair.
	 */
	static DAGEntryMapper<String> mapper(DAG d, String[][] map) {
		Vector<String> genes = new Vector<>();
		for (String[] m : map)
			if (!genes.contains(m[0]))
				genes.add(m[0]);
		DAGEntryMapper<String> dem = new DAGEntryMapper<>(d, "genes", genes, true);
		for (String[] m : map)
			dem.addMappingByTerm(m[0], m[1], true);
		return dem;
	}

	@Test
	void mappingsAreLiftedToAllAscendants() {
		DAG bp = DAG.readFromObo("bp", "go", OBO, "biological_process");
		// g4's term GO:0005515 is a molecular-function term, so it is not in the bp dag.
		DAGEntryMapper<String> dem = mapper(bp, new String[][] { { "g1", "GO:0006979" }, { "g2", "GO:0006950" }, { "g3", "GO:0050896" }, { "g4", "GO:0005515" } });
		DAGEntry stress = bp.getByName("response to stress"), stim = bp.getByName("response to stimulus");
		// With true only the direct mapping counts: g2 is mapped to response to stress itself.
		// With false, g1 also counts, through its child term oxidative stress.
		assertEquals(Set.of("g2"), new HashSet<>(dem.getEntryVector(stress, true)));
		assertEquals(Set.of("g1", "g2"), new HashSet<>(dem.getEntryVector(stress, false)));
		// Response to stimulus also gains g3, which is mapped to it directly.
		assertEquals(Set.of("g1", "g2", "g3"), new HashSet<>(dem.getEntryVector(stim, false)));
		// a term of another dag is skipped
		assertFalse(dem.addMappingByTerm("g4", "GO:0005515", true));
		// roots are not listed
		assertEquals(3, dem.getAnnotatedDAGEntries(false).size());
	}

	@Test
	void liftingOverlapPairsAllAscendantsOfDirectOverlaps() {
		DAG bp = DAG.readFromObo("bp", "go", OBO, "biological_process");
		DAG mf = DAG.readFromObo("mf", "go", OBO, "molecular_function");
		// g2 is the only gene with terms in both dags. g1 has a bp term only and g3 an mf term
		// only.
		String[][] map = { { "g1", "GO:0006979" }, { "g2", "GO:0006950" }, { "g2", "GO:0033218" }, { "g3", "GO:0005515" } };
		DAGEntryMapper<String> m1 = mapper(bp, map), m2 = mapper(mf, map);
		Set<String> pairs = new HashSet<>();
		java.util.Iterator<Pair<DAGEntry, DAGEntry>> it = new LiftingDAGOverlapCalculator(m1, m2, false).getOverlappingSets();
		it.forEachRemaining(p -> pairs.add(p.getFirst().getName() + "|" + p.getSecond().getName()));
		// only g2 is in both: stress x amide binding, and every pair of their ascendants
		Set<String> expected = new HashSet<>();
		// Every ascendant of stress paired with every ascendant of amide binding: 3 x 3 = 9 pairs.
		for (String a : new String[] { "response to stress", "response to stimulus", "biological_process" })
			for (String b : new String[] { "amide binding", "binding", "molecular_function" })
				expected.add(a + "|" + b);
		assertEquals(expected, pairs);
	}
}
