package lmu.utils.dag.test;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

/**
 * Runs the DAGTest job of this package, not the test class of lmu.utils.dag.
 */
class DAGTestTest {
	@Test
	void jobQueriesGenesAcrossThreeOntologies() throws Exception {
		Job j = Job.run(DAGTest.class, "-go", "src/test/resources/graphs/mini.obo", "-mapping", "src/test/resources/graphs/mini.gaf", "-expltest");
		assertEquals(0, j.exit, j.toString());
		// Every one of the 13 mappings in mini.gaf has to be loaded.
		assertTrue(j.out.contains("total 13/13 mappings are loaded"), j.out);
		// entities below a term, its own and those of its descendants
		assertTrue(j.out.matches("(?s).*de: response to stress \\[GO:0006950\\] \\(\\d+\\) term: GO:0006950 v: 4\n.*"), j.out);
		assertTrue(j.out.matches("(?s).*de: macromolecular complex \\[GO:0032991\\] \\(\\d+\\) term: GO:0032991 v: 3\n.*"), j.out);
		// (stress ^ binding) - (amide binding + (protein complex - macromolecular complex))
		assertTrue(j.out.contains("result (2): [g3, g6]"), j.out);
	}
}
