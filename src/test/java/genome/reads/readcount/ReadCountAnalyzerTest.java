/*
 * Runs ReadCountAnalyzer on small setup, GTF and group tables and checks the resulting rows. It
 * also drives a DiffReadAssignment detail window to export the reads of a selected sample. Both
 * tests are skipped without a display. The field helper searches a component tree for the export
 * text box.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import lmu.utils.swing.PagedDataTable;

class ReadCountAnalyzerTest
{
	@Test
	void job() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
		ReadCountAnalyzer.main(new String[] { "-setup", RcbData.local("rca_setup.tsv"), "-gtf", RcbData.dir() + "/nochr.gtf", "-description", RcbData.R + "rca_groups.tsv" });
		// per gene the reads of sample S assigned in group v2 (Ss1) and v1 (Ss2), the last gene too
		Vector<String> v = ObjectGetter.map(RcbData.rows("Ss1"), o -> o.getString("id") + " " + o.getString("Ss1") + " " + o.getString("Ss2"));
		assertEquals("[ENSG01 4 6, ENSG02 3 2, ENSG03 3 2]", v.toString());
	}

	@Test
	void exportReadsOfSelectedSample(@TempDir File dir) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
		ReadCountAnalyzer.DiffReadAssignment dra = new ReadCountAnalyzer.DiffReadAssignment("G", 1, 0);
		// Sample S gets reads 1 and 3 in the first set and read 4 in the second, plus a shared
		// entry.
		dra.addS1("S", new HashSet<>(List.of(1, 3)));
		dra.addS2("S", new HashSet<>(List.of(4)));
		dra.addShared("S", 1);
		File out = new File(dir, "reads.txt");
		// All Swing work runs on the event thread, and invokeAndWait blocks until the export is
		// done, so the file can be read right after.
		SwingUtilities.invokeAndWait(() -> {
			PagedDataTable.MJFrame f = dra.getDetailView();
			Vector<JTable> t = new Vector<>();
			RcbData.find(f, t);
			// Selecting the first row picks sample S, the only sample added.
			t.get(0).setRowSelectionInterval(0, 0);
			JTextField box = field(f);
			box.setText(out.getPath());
			// postActionEvent fires the box's action, which writes the export to the typed path.
			box.postActionEvent();
			// The frame is disposed so it does not outlive the test.
			f.dispose();
		});
		// the reads of the sample unique to the first group
		assertEquals(List.of("1", "3"), Files.readAllLines(out.toPath()));
	}

	/** the text box next to the label "Export reads" */
	static JTextField field(java.awt.Container c)
	{
		// Depth-first search: a label "Export reads" in this container makes its child at index 1
		// the text box that is returned.
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JLabel && "Export reads".equals(((JLabel) k).getText())) return (JTextField) c.getComponent(1);
			// A nested container that holds the label is searched a second time to return its
			// result.
			if (k instanceof java.awt.Container && field((java.awt.Container) k) != null) return field((java.awt.Container) k);
		}
		// Null when no container in this tree holds the label.
		return null;
	}
}
