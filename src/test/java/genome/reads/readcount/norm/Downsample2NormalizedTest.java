/*
 * Runs Downsample2Normalized on the test gene count directory and labels, then checks the tables
 * it writes. The tests cover B normalised onto A, the rank order within each sample, technical
 * replicates summed under their source, a labelled sample without counts stopping the run, and a
 * list of directories giving the same values as one directory. table reads any written
 * tab-separated file into id -> column -> text, and v parses one cell as a double.
 */
package genome.reads.readcount.norm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class Downsample2NormalizedTest
{
	/**
	 * Resource directory shared by every test here: the ds count directory and labels.tsv.
	 */
	static final String R = "src/test/resources/foldchange_b/";

	/** id -> column -> value of a written table */
	static HashMap<String, HashMap<String, String>> table(File f) throws Exception
	{
		List<String> l = Files.readAllLines(f.toPath());
		// A split limit of -1 keeps trailing empty fields, so a row ending in an empty cell still
		// has one field per header column and sp[i] stays in range.
		String[] h = l.get(0).split("\t", -1);
		HashMap<String, HashMap<String, String>> rv = new HashMap<>();
		for (String s : l.subList(1, l.size())) {
			String[] sp = s.split("\t", -1);
			HashMap<String, String> m = new HashMap<>();
			for (int i = 0; i < h.length; i++)
				m.put(h[i], sp[i]);
			// Rows are keyed by their first field, and an id that appears twice keeps only its
			// last row.
			rv.put(sp[0], m);
		}
		return rv;
	}

	static double v(HashMap<String, HashMap<String, String>> t, String id, String col)
	{
		// A missing id makes t.get(id) null, and a missing column makes parseDouble get null. Both
		// throw, so a gene or column that was not written fails the test instead of passing
		// silently.
		return Double.parseDouble(t.get(id).get(col));
	}

	@Test
	void job(@TempDir File od) throws Exception
	{
		Job j = Job.run(Downsample2Normalized.class, "-DS", R + "ds", "-labels", R + "labels.tsv", "-od", od.getPath(), "-norm", "-nthreads", "2");
		assertEquals(0, j.exit, j.out);
		HashMap<String, HashMap<String, String>> n = table(new File(od, "NORMED/GENE/frags.tsv"));
		// condition B (about twice the library) is shifted onto A: unchanged genes agree, ENSG01 keeps its 4-fold rise
		double g20 = (v(n, "G20", "B1") + v(n, "G20", "B2")) / (v(n, "G20", "A1") + v(n, "G20", "A2"));
		double g1 = (v(n, "ENSG01", "B1") + v(n, "ENSG01", "B2")) / (v(n, "ENSG01", "A1") + v(n, "ENSG01", "A2"));
		// The windows allow for sampling noise: about 1 for an unchanged gene, and 3.2 to 5 around
		// the 4-fold rise.
		assertTrue(g20 > 0.85 && g20 < 1.2, "" + g20);
		assertTrue(g1 > 3.2 && g1 < 5, "" + g1);
		assertTrue(new File(od, "CPM/GENE/reads.tsv").exists());
	}

	@Test
	void normalisationKeepsTheRanksOfEachSample(@TempDir File od) throws Exception
	{
		// Calls main directly, without Job, so exit code and output are not captured; only the
		// written tables are checked.
		Downsample2Normalized.main(new String[] { "-DS", R + "ds", "-labels", R + "labels.tsv", "-od", od.getPath(), "-norm", "-nthreads", "2" });
		HashMap<String, HashMap<String, String>> raw = table(new File(R + "ds/GENE.tsv"));
		HashMap<String, HashMap<String, String>> n = table(new File(od, "NORMED/GENE/frags.tsv"));
		for (String s : new String[] { "A1", "A2", "B1", "B2" }) {
			Vector<String> ids = new Vector<>(raw.keySet());
			// In the raw table each sample's fragment counts are in the column <sample>.frags,
			// while the normalised table names the column by the sample alone.
			ids.sort(Comparator.comparingDouble(g -> v(raw, g, s + ".frags")));
			// Checking only neighbours in raw order is enough because <= is transitive, so the
			// whole order is checked.
			for (int i = 1; i < ids.size(); i++)
				assertTrue(v(n, ids.get(i - 1), s) <= v(n, ids.get(i), s), s + ": " + ids.get(i - 1) + " " + ids.get(i));
		}
	}

	@Test
	void technicalReplicatesAreSummedAndBothStrategiesCompared(@TempDir File od) throws Exception
	{
		// A1, A2 are runs of sample a, B1, B2 of sample b
		File labels = new File(od, "labels.tsv");
		// The samplesource column groups the runs: A1 and A2 become source a, and B1 and B2 become
		// source b. The summed table has one column per source.
		Files.writeString(labels.toPath(), "condition\tsample\tsamplesource\nA\tA1\ta\nA\tA2\ta\nB\tB1\tb\nB\tB2\tb\n");
		// -testnorms writes the three strategy directories checked at the end, and prints the "sum
		// and norm" comparison.
		Job j = Job.run(Downsample2Normalized.class, "-DS", R + "ds", "-labels", labels.getPath(), "-od", od.getPath(), "-norm", "-testnorms",
				"-nthreads", "2");
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("sum and norm"), j.out);
		HashMap<String, HashMap<String, String>> s = table(new File(od, "SUMMED/GENE/frags.tsv"));
		// ENSG01 frags: A1 19 + A2 26, B1 156 + B2 196
		assertEquals(45.0, v(s, "ENSG01", "a"));
		assertEquals(352.0, v(s, "ENSG01", "b"));
		for (String t : new String[] { "NORMED_FIRST", "SUMMED_FIRST", "UNSUMMED" })
			assertTrue(new File(od, t + "/GENE/ds.tsv").exists(), t);
	}

	@Test
	void aLabelledSampleWithoutCountsStopsTheRun(@TempDir File od) throws Exception
	{
		File labels = new File(od, "labels.tsv");
		// B9 has a label but no column in the count table, and there is no samplesource column
		// here.
		Files.writeString(labels.toPath(), "condition\tsample\nA\tA1\nB\tB1\nB\tB9\n");
		Job j = Job.run(Downsample2Normalized.class, "-DS", R + "ds", "-labels", labels.getPath(), "-od", od.getPath(), "-norm");
		assertNotEquals(0, j.exit);
		assertTrue(j.out.contains("missing sample counts"), j.out);
	}

	@Test
	void directoriesOfADSListAreMergedBySample(@TempDir File od) throws Exception
	{
		// the A and B samples in two directories, each with its reads, frags and ds columns
		List<String> l = Files.readAllLines(new File(R + "ds/GENE.tsv").toPath());
		// The header is used to pick columns by the condition letter that starts each sample name.
		String[] h = l.get(0).split("\t");
		String list = "";
		for (String c : new String[] { "A", "B" }) {
			File d = new File(od, c);
			d.mkdirs();
			Vector<String> out = new Vector<>();
			for (String line : l) {
				String[] sp = line.split("\t");
				// Keeps the first two columns in every file and any other column whose header
				// starts with the condition letter. For example, A1.frags goes to directory A and
				// B2.frags to B.
				Vector<String> keep = new Vector<>();
				for (int i = 0; i < sp.length; i++)
					if (i < 2 || h[i].startsWith(c))
						keep.add(sp[i]);
				out.add(String.join("\t", keep));
			}
			Files.write(new File(d, "GENE.tsv").toPath(), out);
			// dslist.txt holds one directory path per line.
			list += d.getPath() + "\n";
		}
		File dslist = new File(od, "dslist.txt");
		Files.writeString(dslist.toPath(), list);
		File one = new File(od, "one"), two = new File(od, "two");
		one.mkdirs();
		two.mkdirs();
		// The same data is run once as a single directory and once as a list, into separate output
		// directories so their CPM tables do not overwrite each other.
		Downsample2Normalized.main(new String[] { "-DS", R + "ds", "-labels", R + "labels.tsv", "-od", one.getPath(), "-norm", "-nthreads", "2" });
		Downsample2Normalized.main(new String[] { "-DSlist", dslist.getPath(), "-labels", R + "labels.tsv", "-od", two.getPath(), "-norm", "-nthreads", "2" });
		// each sample keeps its own values
		HashMap<String, HashMap<String, String>> n1 = table(new File(one, "CPM/GENE/frags.tsv")), n2 = table(new File(two, "CPM/GENE/frags.tsv"));
		// Compares the CPM tables, since each sample's CPM does not depend on how its columns were
		// split across directories.
		for (String g : new String[] { "ENSG01", "G20" })
			for (String c : new String[] { "A1", "A2", "B1", "B2" })
				assertEquals(v(n1, g, c), v(n2, g, c), g + " " + c);
	}
}
