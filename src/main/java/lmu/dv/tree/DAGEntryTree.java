package lmu.dv.tree;

import java.util.Collection;
import java.util.Vector;

import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

/**
 * A tree of the entries of a DAG (an entry with several parents appears below each), its columns
 * filled by a TableCellInfoRenderer; children are added when an entry is opened. Selecting an
 * entry posts "onEntryClicked" with the DAGEntry as data.
 */
public class DAGEntryTree extends Tree {
	public static class HeaderInfo {
		/**
		 * A null width leaves the column at its default width.
		 */
		String name, width;

		public HeaderInfo(String name, String width) {
			this.name = name;
			this.width = width;
		}
	}

	public interface TableCellInfoRenderer {
		public Vector<HeaderInfo> getHeaderNames();

		public void renderCell(int col, Object o, Treecell cell);

		/** whether the entry is shown */
		public boolean isVisible(Object o);
	}

	/** one column: the name of the entry */
	static class NameRenderer implements TableCellInfoRenderer {
		public Vector<HeaderInfo> getHeaderNames() {
			Vector<HeaderInfo> v = new Vector<HeaderInfo>();
			v.add(new HeaderInfo("name", null));
			return v;
		}

		public void renderCell(int col, Object o, Treecell cell) {
			cell.setLabel(((DAGEntry) o).getName());
		}

		public boolean isVisible(Object o) {
			return true;
		}
	}

	DAG dag = null;
	TableCellInfoRenderer renderer = new NameRenderer();
	/** the entries at the top, null: the roots of the dag */
	Collection<DAGEntry> top = null;

	public DAGEntryTree() {
		addEventListener("onSelect", e -> {
			Treeitem ti = getSelectedItem();
			if (ti != null)
				Events.postEvent("onEntryClicked", this, ti.getValue());
		});
	}

	public void setDAG(DAG dag) {
		this.dag = dag;
		// A new dag drops the top set by a search.
		top = null;
		build();
	}

	public void setTableCellRenderer(TableCellInfoRenderer r) {
		renderer = r;
		build();
	}

	void setTop(Collection<DAGEntry> entries) {
		top = entries;
		build();
	}

	/** builds columns and the top entries anew */
	void build() {
		// Removes the columns and all items, so open levels are closed again.
		getChildren().clear();
		Treecols cols = new Treecols();
		cols.setSizable(true);
		for (HeaderInfo hi : renderer.getHeaderNames()) {
			Treecol tc = new Treecol(hi.name);
			if (hi.width != null)
				tc.setWidth(hi.width);
			cols.appendChild(tc);
		}
		appendChild(cols);
		Treechildren tch = new Treechildren();
		appendChild(tch);
		if (dag != null)
			addItems(tch, top != null ? top : dag.getRoot().getChildren());
	}

	void addItems(Treechildren tch, Collection<DAGEntry> entries) {
		// renderCell is called for columns 0 to ncols-1.
		int ncols = renderer.getHeaderNames().size();
		for (DAGEntry de : entries) {
			// A hidden entry's descendants are not shown beneath it either.
			if (!renderer.isVisible(de))
				continue;
			Treeitem ti = new Treeitem();
			ti.setValue(de);
			Treerow tr = new Treerow();
			ti.appendChild(tr);
			for (int i = 0; i < ncols; i++) {
				Treecell tc = new Treecell();
				renderer.renderCell(i, de, tc);
				tr.appendChild(tc);
			}
			// An empty Treechildren makes the item openable. The children themselves are added
			// only on opening.
			if (de.getChildren().size() > 0) {
				Treechildren ch = new Treechildren();
				ti.appendChild(ch);
				ti.setOpen(false);
				ti.addEventListener("onOpen", e -> {
					// Fills the children only on the first opening. An entry with several parents
					// gets its own items below each one.
					if (ti.isOpen() && ch.getChildren().isEmpty())
						addItems(ch, de.getChildren());
				});
			}
			tch.appendChild(ti);
		}
	}

	/** renders the cells of the shown entries again */
	void refresh() {
		// Only items created so far, meaning levels that have been opened. Their cells are
		// rendered again in place.
		for (Treeitem ti : getItems()) {
			int i = 0;
			// The column index is the position of the cell in its row.
			for (Object c : ti.getTreerow().getChildren())
				renderer.renderCell(i++, ti.getValue(), (Treecell) c);
		}
	}
}
