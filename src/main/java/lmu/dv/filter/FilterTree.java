/*
 * Shows a set of FilterItems as a ZK tree where a user sets their variable filters and
 * expressions, then applies them to a list of items. init stores the items and filters, rebuilds
 * the tree and records the input component of each variable and each expression in three maps.
 * apply reads those maps back, sets or resets each VarFilter, and chains the active filters so
 * each one receives the output of the one before. The maps and the tree are rebuilt together by
 * init, because apply looks inputs up by VarFilter and FilterItem.
 */
package lmu.dv.filter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.utils.filter.FilterItem;
import lmu.utils.filter.VarFilter;

import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vlayout;

/**
 * The filters of items as a tree (by filter type, then filter, then its variables), each variable
 * with an operator and a value (an expression filter: its expression). "apply" runs the filters
 * that have a set variable (or expression) one after the other on the items and posts "onFilter"
 * with the passing items as data; "reset" clears all settings.
 */
public class FilterTree<A> extends Vlayout {
	/**
	 * Empty until init replaces it; apply and reset work on whatever init received last.
	 */
	Vector<A> items = new Vector<A>();
	Vector<FilterItem<A>> filters = new Vector<FilterItem<A>>();
	/** the operator and value inputs of each variable filter */
	HashMap<VarFilter, Listbox> operators = new HashMap<VarFilter, Listbox>();
	/**
	 * Each value is a Listbox when the filter offers a fixed list of values, otherwise a Textbox;
	 * apply tells them apart by type.
	 */
	HashMap<VarFilter, Object> values = new HashMap<VarFilter, Object>();
	/**
	 * Only filters whose variables field is non-null get an expression box.
	 */
	HashMap<FilterItem<A>, Textbox> expressions = new HashMap<FilterItem<A>, Textbox>();
	Tree tree = new Tree();
	Label info = new Label();

	public FilterTree() {
		Hlayout hl = new Hlayout();
		Button apply = new Button("apply"), reset = new Button("reset");
		hl.appendChild(apply);
		hl.appendChild(reset);
		hl.appendChild(info);
		appendChild(hl);
		appendChild(tree);
		// apply runs inside the click handler, and its result becomes the onFilter event data.
		apply.addEventListener("onClick", e -> Events.postEvent("onFilter", this, apply()));
		reset.addEventListener("onClick", e -> {
			// Resets every VarFilter, then rebuilds the tree from the same items and filters so
			// the inputs show the cleared state, and posts all items.
			for (FilterItem<A> fi : filters)
				if (fi.getFilters() != null)
					for (VarFilter vf : fi.getFilters())
						vf.reset();
			init(items, filters);
			Events.postEvent("onFilter", this, items);
		});
	}

	public void init(Vector<A> items, Vector<FilterItem<A>> filters) {
		this.items = items;
		this.filters = filters;
		operators.clear();
		values.clear();
		expressions.clear();
		// Clearing the children also drops the old columns, so repeated init calls do not stack
		// them.
		tree.getChildren().clear();
		Treecols cols = new Treecols();
		cols.appendChild(new Treecol("filter"));
		cols.appendChild(new Treecol("operator", null, "90px"));
		cols.appendChild(new Treecol("value", null, "120px"));
		tree.appendChild(cols);
		Treechildren top = new Treechildren();
		tree.appendChild(top);
		LinkedHashMap<String, Treechildren> types = new LinkedHashMap<String, Treechildren>();
		for (FilterItem<A> fi : filters) {
			Treechildren parent = top;
			// Typed filters are grouped under one collapsed node per type, created the first time
			// that type is seen; untyped filters sit at the top level.
			if (fi.type != null) {
				parent = types.get(fi.type);
				if (parent == null) {
					types.put(fi.type, parent = new Treechildren());
					Treeitem ti = new Treeitem(fi.type);
					ti.appendChild(parent);
					ti.setOpen(false);
					top.appendChild(ti);
				}
			}
			Treeitem ti = new Treeitem();
			Treerow tr = new Treerow();
			ti.appendChild(tr);
			tr.appendChild(new Treecell(fi.label));
			parent.appendChild(ti);
			if (fi.variables != null) {
				Textbox tb = new Textbox();
				expressions.put(fi, tb);
				// An empty operator cell keeps the expression box in the value column.
				tr.appendChild(new Treecell());
				Treecell tc = new Treecell();
				tc.appendChild(tb);
				tr.appendChild(tc);
			}
			Vector<VarFilter> vfs = fi.getFilters();
			// Without variable filters the item stays a leaf.
			if (vfs == null || vfs.size() == 0)
				continue;
			Treechildren ch = new Treechildren();
			ti.appendChild(ch);
			ti.setOpen(false);
			for (VarFilter vf : vfs)
				ch.appendChild(getVarItem(vf));
		}
		info.setValue(items.size() + " entries");
	}

	Treeitem getVarItem(VarFilter vf) {
		Treeitem ti = new Treeitem();
		Treerow tr = new Treerow();
		ti.appendChild(tr);
		tr.appendChild(new Treecell(vf.getVarName()));
		Listbox ops = new Listbox();
		ops.setMold("select");
		// The blank first entry means no operator; apply resets a filter whose operator is blank.
		ops.appendItem("", "");
		Vector<String> opv = vf.getOperators() != null ? vf.getOperators() : VarFilter.NUMBEROPERATORS;
		for (String op : opv)
			ops.appendItem(op, op);
		ops.setSelectedIndex(0);
		// A set filter shows its operator at its list index plus one, for the blank entry.
		// Example: operators [<, >] with ">" set selects index 2.
		if (vf.isSet() && opv.contains(vf.getOperator()))
			ops.setSelectedIndex(opv.indexOf(vf.getOperator()) + 1);
		Treecell tc = new Treecell();
		tc.appendChild(ops);
		tr.appendChild(tc);
		operators.put(vf, ops);
		Object input;
		if (vf.getValues() != null) {
			Listbox vals = new Listbox();
			vals.setMold("select");
			for (Object v : vf.getValues()) {
				vals.appendItem("" + v, "" + v);
				// Values are compared as strings with the filter's current value.
				if (vf.isSet() && ("" + v).equals(vf.getValue()))
					vals.setSelectedIndex(vals.getItemCount() - 1);
			}
			// With no match the first value is preselected, so a non-empty value list always has a
			// selection.
			if (vals.getSelectedIndex() < 0 && vals.getItemCount() > 0)
				vals.setSelectedIndex(0);
			input = vals;
		} else {
			Textbox tb = new Textbox(vf.isSet() ? vf.getValue() : null);
			tb.setCols(8);
			input = tb;
		}
		values.put(vf, input);
		tc = new Treecell();
		tc.appendChild((org.zkoss.zk.ui.Component) input);
		tr.appendChild(tc);
		return ti;
	}

	/** sets the filters from the inputs and runs them; the passing items */
	Vector<A> apply() {
		// Starts from all items; each active filter narrows the previous result.
		Vector<A> data = items;
		for (FilterItem<A> fi : filters) {
			boolean set = false;
			Textbox etb = expressions.get(fi);
			if (etb != null && etb.getValue().trim().length() > 0) {
				fi.setExpression(etb.getValue());
				set = true;
			}
			Vector<VarFilter> vfs = fi.getFilters();
			if (vfs != null)
				for (VarFilter vf : vfs) {
					// getVarItem always preselects an entry, the blank one by default, so a
					// selected item is expected here.
					String op = (String) operators.get(vf).getSelectedItem().getValue();
					Object in = values.get(vf);
					String v = in instanceof Textbox ? ((Textbox) in).getValue().trim()
							: ((Listbox) in).getSelectedItem() == null ? "" : (String) ((Listbox) in).getSelectedItem().getValue();
					if (op.length() == 0 || v.length() == 0)
						vf.reset();
					else
						vf.set(v, op);
					// A filter counts as active if its expression was set or any of its variables
					// is set after set().
					set |= vf.isSet();
				}
			// Example: 100 items, a first active filter leaving 40 and an inactive second one give
			// 40 passing items.
			if (set)
				data = fi.filter(data, new Vector<A>());
		}
		info.setValue(data.size() + " / " + items.size() + " entries");
		return data;
	}
}
