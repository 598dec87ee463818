/*
 * Checks the paged table view. The first test opens the frame through main and looks for its
 * JTable. The second works on PagedDataTableModel alone: moving to a later page, and the reset of
 * the page offset when a filter leaves fewer rows than the page starts at.
 */
package lmu.utils.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.DataTable;

class PagedDataTableTest {
	/**
	 * Searches depth first in child order and returns the first JTable found, or null if there is
	 * none. A JTable is returned before the search would descend into it.
	 */
	static JTable find(Container c) {
		for (Component k : c.getComponents()) {
			JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? find((Container) k) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	void jobOpensWindowWithTable() throws Exception {
		// a Swing window: needs a display (xvfb-run)
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		PagedDataTable.main(new String[] { "-i", "src/test/resources/plots/tree.tsv" });
		JTable[] t = new JTable[1];
		// The windows are inspected on the event dispatch thread. The one-element array carries
		// the result out of the lambda, which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof PagedDataTable.MJFrame)
					t[0] = find(w);
		});
		// All windows are disposed so that no frame stays open after the test.
		for (Window w : Window.getWindows())
			w.dispose();
		assertNotNull(t[0]);
		// tree.tsv shows as 5 rows and 3 columns.
		assertEquals(5, t[0].getRowCount());
		assertEquals(3, t[0].getColumnCount());
	}

	@Test
	void shortLastPageShowsItsOwnRows(@TempDir File tmp) throws Exception {
		File f = new File(tmp, "t.tsv");
		try (PrintWriter pw = new PrintWriter(f)) {
			pw.println("id");
			for (int i = 0; i < 60; i++)
				pw.println("r" + i);
		}
		DataTable dt = new DataTable();
		dt.readDataFile(f, false, true, "\t");
		PagedDataTableModel m = new PagedDataTableModel(dt);
		// With 60 data rows, page 1 starts at row 50, so model row 0 is table row 50.
		m.toPage(1);
		// page 1 holds rows 50..59
		assertSame(dt.getDataAt(50), m.getValueAt(0, 0));
		// a filter that leaves fewer rows than the page's start goes back to the last page
		dt.quickFilter("${id} .= \"r1\"", true);
		assertEquals(11, m.getRowCount());
		assertEquals(0, m.getPageOffset());
		assertSame(dt.getDataAt(0), m.getValueAt(0, 0));
	}
}
