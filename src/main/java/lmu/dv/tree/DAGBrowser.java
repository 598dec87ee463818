package lmu.dv.tree;

import java.util.Iterator;
import java.util.Vector;

import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;

/**
 * A DAGEntryTree with a search: the entries whose name contains the text (ignoring case) become
 * the top of the tree, an empty text shows the roots again. Posts "onEntryClicked" with the
 * selected DAGEntry.
 */
public class DAGBrowser extends Div {
	DAGEntryTree tree = new DAGEntryTree();
	Textbox search = new Textbox();
	DAG dag = null;

	public DAGBrowser() {
		Hlayout hl = new Hlayout();
		hl.appendChild(new Label("search:"));
		hl.appendChild(search);
		Button b = new Button("find");
		hl.appendChild(b);
		appendChild(hl);
		appendChild(tree);
		b.addEventListener("onClick", e -> search(search.getValue()));
		search.addEventListener("onOK", e -> search(search.getValue()));
		// Posted again on the browser, so listeners attach to it rather than to the inner tree.
		tree.addEventListener("onEntryClicked", e -> Events.postEvent("onEntryClicked", this, e.getData()));
	}

	/**
	 * Does nothing before setDAG.
	 */
	void search(String s) {
		if (dag == null)
			return;
		String t = s.trim().toLowerCase();
		if (t.length() == 0) {
			// An empty search rebuilds the tree from the roots.
			tree.setDAG(dag);
			return;
		}
		Vector<DAGEntry> hits = new Vector<DAGEntry>();
		// Searches every entry; hits keep iterator order. No hits leave an empty tree.
		for (Iterator<DAGEntry> it = dag.getEntryIterator(); it.hasNext();) {
			DAGEntry de = it.next();
			if (de.getName() != null && de.getName().toLowerCase().contains(t))
				hits.add(de);
		}
		// The hits become the top items, and each can still be opened to show its children.
		tree.setTop(hits);
	}

	public void setDAG(DAG dag) {
		this.dag = dag;
		tree.setDAG(dag);
	}

	public void setTableCellRenderer(DAGEntryTree.TableCellInfoRenderer r) {
		tree.setTableCellRenderer(r);
	}
}
