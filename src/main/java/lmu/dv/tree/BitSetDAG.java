package lmu.dv.tree;

import java.util.BitSet;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet.BitSetInfoGetter;
import lmu.utils.dag.DAGEntry;

import org.zkoss.zul.Treecell;

/**
 * A DAGEntryTree of entries holding bit sets (e.g. read ids of a category): shows their sizes and
 * percentages of n. Clicking an entry with a bit set makes it the filter: the sizes are then
 * those of the intersections with it; clicking it again drops the filter.
 */
public class BitSetDAG extends DAGEntryTree {
	int n = 0;
	DAGEntry filter_entry = null;
	BitSet filter = null;

	class BitSetRenderer implements TableCellInfoRenderer {
		public Vector<HeaderInfo> getHeaderNames() {
			Vector<HeaderInfo> v = new Vector<HeaderInfo>();
			v.add(new HeaderInfo("category", null));
			v.add(new HeaderInfo("number", "120px"));
			v.add(new HeaderInfo("%", "80px"));
			return v;
		}

		public void renderCell(int col, Object o, Treecell cell) {
			DAGEntry de = (DAGEntry) o;
			if (col == 0) {
				cell.setLabel(de.getName() + (de == filter_entry ? " (filter)" : ""));
				return;
			}
			if (!(de.getObject() instanceof BitSetInfoGetter)) {
				cell.setLabel("");
				return;
			}
			BitSetInfoGetter bs = (BitSetInfoGetter) de.getObject();
			// With a filter set, this is the size of the intersection with it, computed again on
			// each render.
			int num = filter == null ? bs.getCardinality() : bs.updateWithFilter(filter);
			// Column 2 shows the percentage of n with two decimals; for example, 25 of 200 gives
			// "12.50". With n of 0 or less the cell is empty.
			cell.setLabel(col == 1 ? "" + num : n <= 0 ? "" : String.format("%2.2f", 100.0 * num / n));
		}

		public boolean isVisible(Object o) {
			return true;
		}
	}

	public BitSetDAG() {
		// Takes effect at the next build, for example through setDAG.
		renderer = new BitSetRenderer();
		addEventListener("onEntryClicked", e -> {
			DAGEntry de = (DAGEntry) e.getData();
			// An entry without a bit set cannot be the filter and leaves the current one in place.
			if (!(de.getObject() instanceof BitSetInfoGetter))
				return;
			// Clicking the filter entry again drops it; clicking another entry replaces it.
			filter_entry = de == filter_entry ? null : de;
			filter = filter_entry == null ? null : ((BitSetInfoGetter) de.getObject()).getBitSet();
			// Only the cells of existing items are rendered again; the tree is not rebuilt.
			refresh();
		});
	}

	/** the number the percentages refer to */
	public void setN(int n) {
		this.n = n;
		// Rendered again so the percentages use the new n.
		refresh();
	}
}
