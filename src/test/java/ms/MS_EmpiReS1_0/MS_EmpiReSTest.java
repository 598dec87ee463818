/*
 * Runs the MS_EmpiReS tool in its own JVM on small peptide tables and checks the files it writes.
 * One test gives a gene–peptide mapping with -gpo. The other builds a MaxQuant-style peptides
 * table from the same data and runs without -gpo. Results are read back with read, which keys each
 * row of a tab-separated table by its first column, and are checked for FDRs, ion counts and fold
 * changes.
 */
package ms.MS_EmpiReS1_0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

/** 8 genes with isoforms A and B, 3+3 replicates; the A-only peptides of G1 and G2 are 4x up in B. */
class MS_EmpiReSTest {
	static final String R = "src/test/resources/empire/";

	/** table rows by their first column */
	static HashMap<String, HashMap<String, String>> read(Path f) throws Exception {
		List<String> lines = Files.readAllLines(f);
		// The limit -1 keeps trailing empty fields, so a row with empty last cells still has one
		// field per header column.
		String[] h = lines.get(0).split("\t", -1);
		HashMap<String, HashMap<String, String>> rv = new HashMap<>();
		for (String l : lines.subList(1, lines.size())) {
			String[] sp = l.split("\t", -1);
			HashMap<String, String> row = new HashMap<>();
			for (int i = 0; i < h.length; i++) row.put(h[i], sp[i]);
			// A later row with the same first column replaces the earlier one.
			rv.put(sp[0], row);
		}
		return rv;
	}

	@Test
	void isoformSwitchIsFoundFromPeptidome(@TempDir Path od) throws Exception {
		Job j = Job.run(MS_EmpiReS.class, "-peptides", R + "peps.tsv", "-labelmap", R + "labels.tsv", "-gpo", R + "gpo.tsv", "-od", od.toString());
		assertEquals(0, j.exit, j.toString());
		HashMap<String, HashMap<String, String>> das = read(od.resolve("DAS_results_MS_EmpiReS.tsv"));
		assertEquals(8, das.size());
		for (String g : das.keySet()) {
			HashMap<String, String> row = das.get(g);
			// excl1/excl2: the 3 peptides only on isoform A against the 3 only on B
			assertEquals("3", row.get("#ions1"));
			assertEquals(g + "A", row.get("t1"));
			double fdr = Double.parseDouble(row.get("FDR"));
			if (g.equals("G1") || g.equals("G2")) {
				assertTrue(fdr < 1e-10, g + " " + fdr);
				// The mean fold change of the switched peptides must lie within 0.6 of 4.
				assertEquals(4, Double.parseDouble(row.get("mean_fcfc")), 0.6);
			} else assertTrue(fdr > 0.05, g + " " + fdr);
		}
		// 8 genes are tested for the condition pair AANDB, and 2 of them (G1 and G2) are
		// significant.
		assertEquals(List.of("cond\tnumtest\tnumsig", "AANDB\t8\t2"), Files.readAllLines(od.resolve("sig_tpis.tsv")));
		// gene level test: 3 of the 8 peptides of G1 and G2 changed
		HashMap<String, HashMap<String, String>> diff = read(od.resolve("diffeval/AANDB/AANDB_diffres.tsv"));
		assertTrue(Double.parseDouble(diff.get("G1").get("fdr")) < 1e-10);
		assertTrue(Double.parseDouble(diff.get("G3").get("fdr")) > 0.05);
		assertTrue(new File(od.toFile(), "diffeval/AANDB/AANDB_volcano.png").length() > 1000);
	}

	/** without -gpo a MaxQuant table is read; non-unique peptides and rows without razor protein are left out */
	@Test
	void maxQuantTableGivesGeneHalves(@TempDir Path od) throws Exception {
		HashMap<String, String> pep2gene = new HashMap<>();
		for (String l : Files.readAllLines(Path.of(R + "gpo.tsv")).subList(1, 65)) pep2gene.put(l.split("\t")[2], l.split("\t")[0]);
		Vector<String> mq = new Vector<>(), labels = new Vector<>();
		List<String> peps = Files.readAllLines(Path.of(R + "peps.tsv"));
		String[] h = peps.get(0).split("\t");
		StringBuilder head = new StringBuilder("Sequence\tLeading razor protein\tUnique (Proteins)");
		for (int i = 1; i < h.length; i++) {
			head.append("\tIntensity " + h[i]);
			// The label map pairs each intensity column with the first character of its sample
			// name, used as the condition.
			labels.add("Intensity " + h[i] + "\t" + h[i].charAt(0));
		}
		mq.add(head.toString());
		for (String l : peps.subList(1, peps.size())) {
			String[] sp = l.split("\t", 2);
			// Each peptide gets the razor protein sp|gene|X and is marked unique, followed by its
			// intensities.
			mq.add(sp[0] + "\tsp|" + pep2gene.get(sp[0]) + "|X\tyes\t" + sp[1]);
		}
		// Two extra rows that must be left out: this one is not unique, and the next one has an
		// empty razor protein.
		mq.add("SHAREDK\tsp|G3|X\tno\t1000\t1000\t1000\t1000\t1000\t1000");
		mq.add("NOPROTK\t\tyes\t1000\t1000\t1000\t1000\t1000\t1000");
		Files.write(od.resolve("peptides.txt"), mq);
		Files.write(od.resolve("labels.tsv"), labels);
		Job j = Job.run(MS_EmpiReS.class, "-peptides", od.resolve("peptides.txt").toString(), "-labelmap", od.resolve("labels.tsv").toString(), "-od", od.toString());
		assertEquals(0, j.exit, j.toString());
		HashMap<String, HashMap<String, String>> das = read(od.resolve("DAS_results_MS_EmpiReS.tsv"));
		assertEquals(8, das.size());
		for (HashMap<String, String> row : das.values()) {
			// Without isoforms, each gene's peptides are split into two halves of 4.
			assertEquals("half1", row.get("t1"));
			assertEquals("4", row.get("#ions1"));
			assertEquals("4", row.get("#ions2"));
		}
		// G3's peptides are unchanged, so splitting them into halves must not give a significant
		// result.
		assertTrue(Double.parseDouble(das.get("G3").get("FDR")) > 0.05);
	}
}
