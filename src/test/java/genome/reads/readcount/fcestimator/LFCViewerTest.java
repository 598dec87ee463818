/*
 * Tests LFCViewer over one local fold change file for the sample pair A, B and mapper CONTEXTMAP,
 * written by LocalFoldChangesTest.lfc into a temporary directory. The first test runs the viewer
 * as a program and checks its printed condition pairs and file count; the second builds it
 * directly from a sample table and reads its summary table, one gene's record and the details of
 * the pair.
 */
package genome.reads.readcount.fcestimator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.readcount.asbenchmark.FluxCheckerTest;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.swing.PagedDataTable;

public class LFCViewerTest
{
	static final String D = "src/test/resources/foldchange_a/";

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		// Without an X display the test is skipped rather than failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		LocalFoldChangesTest.lfc(dir, "A.vs.B.CONTEXTMAP.lfc.out");
		// Output is read until it shows the given text.
		String out = FluxCheckerTest.until(LFCViewer.class, "number of dt entries", "-sampletable", D + "samples.tsv", "-condpairs", D + "condpairs.tsv", "-basedir", dir.getPath());
		assertTrue(out.contains("{(ctrl,diff)=[(A,B)]}") && out.contains("added 1 data files!"), out);
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void viewsOfASamplePair(@TempDir File dir) throws Exception
	{
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		LocalFoldChangesTest.lfc(dir, "A.vs.B.CONTEXTMAP.lfc.out");
		File st = new File(dir, "s.tsv");
		// Two lines of sample and condition, without a header line.
		Files.writeString(st.toPath(), "A\tctrl\nB\tdiff\n");
		HashMap<String, String> s2c = LFCViewer.readSamples(st, false);
		assertEquals(Map.of("A", "ctrl", "B", "diff"), s2c);
		LFCViewer v = new LFCViewer(ObjectGetter.toVector("A", "B"), s2c, ObjectGetter.toVector(UPair.createU("ctrl", "diff")));
		// Finds the file written above in dir; the tables below are empty without this step.
		v.locate_data_files(dir);
		PagedDataTable.MJFrame f = v.getBasicTableView();
		DataTable t = f.getDataTable();
		// one row per sample pair and mapper with a file: both genes, reads 8 + 2 and 5 + 6
		assertEquals(1, t.getSize());
		assertEquals("CONTEXTMAP 2 10 11", t.getDataAt(0).getString("mapper") + " " + t.getDataAt(0).getString("num_genes") + " " + t.getDataAt(0).getString("nreads_s1") + " "
				+ t.getDataAt(0).getString("nreads_s2"));
		// records are found again by their start
		assertEquals("ENSG03", v.loadLFC("ENSG03", UPair.createU("A", "B"), FCComparator.MAPPER.CONTEXTMAP).id);
		PagedDataTable.MJFrame d = v.getSampleDetailsView(ObjectGetter.toVector(UPair.createU("A", "B")));
		// Two rows, as many as the gene records ENSG01 and ENSG03 written by lfc.
		assertEquals(2, d.getDataTable().getSize());
		// Both frames are closed so their windows do not outlast the test.
		f.dispose();
		d.dispose();
		// sorted values: of the equally narrow windows over 3 values, the first
		assertEquals(UPair.createU(1.0, 3.0), LFCViewer.smallestIntervalContaining(new double[] { 1, 2, 3, 4, 5 }, 0.6));
	}
}
