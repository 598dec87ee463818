/*
 * Builds a ZK window that lists the rows of a DataTable page by page and narrows them by an
 * expression filter and by case-insensitive search boxes. setData installs the table, rebuilds the
 * column headers and the list of histogram columns, then calls redraw. Every later change to the
 * filter or the search also calls redraw, which refills the shared shown vector from dt.data and
 * gives the listbox a new model. The item renderer and plotHistogram both read that state, so a
 * histogram covers only the rows currently shown.
 */
package lmu.dv;

import java.util.Vector;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.PlotCreator;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * A paged list of the rows of a DataTable (its visible columns) with controls: an expression
 * filter (e.g. ${fc} > 1), a histogram of a column, search boxes and the caller's components.
 * Selecting a row posts "onSelect" on the window with the row's ObjectGetter as data.
 */
public class DataListWindow extends Window {
	/**
	 * Null until setData is called; redraw and plotHistogram do nothing while it is null.
	 */
	DataTable dt = null;
	/** the rows passing the expression filter and the search */
	Vector<ObjectGetter> shown = new Vector<ObjectGetter>();
	/**
	 * Null means no expression filter; it is set only when the filter box holds non-blank text.
	 */
	String expression = null;
	/**
	 * The trimmed, lower-case search text, or null when the box is empty; matches compares
	 * lower-cased field values against it.
	 */
	String search = null;
	String[] search_fields = null;

	Vlayout controls = new Vlayout();
	Hlayout filter_ctl = new Hlayout();
	Hlayout plot_ctl = new Hlayout();
	Textbox expr_box = new Textbox();
	Listbox plot_col = new Listbox();
	Label info = new Label();
	Listbox lb = new Listbox();

	public DataListWindow() {
		Vlayout vl = new Vlayout();
		appendChild(vl);
		vl.appendChild(controls);
		vl.appendChild(info);
		vl.appendChild(lb);

		filter_ctl.appendChild(new Label("filter:"));
		expr_box.setCols(40);
		filter_ctl.appendChild(expr_box);
		Button fb = new Button("apply");
		filter_ctl.appendChild(fb);
		fb.addEventListener("onClick", e -> {
			// A blank box clears the filter; otherwise the untrimmed text is kept and parsed by
			// redraw.
			expression = expr_box.getValue().trim().length() == 0 ? null : expr_box.getValue();
			redraw();
		});
		// Enter in the box posts a click on the apply button, so both paths share one handler.
		expr_box.addEventListener("onOK", e -> Events.postEvent("onClick", fb, null));
		controls.appendChild(filter_ctl);

		plot_col.setMold("select");
		plot_ctl.appendChild(new Label("histogram of:"));
		plot_ctl.appendChild(plot_col);
		Button pb = new Button("plot");
		plot_ctl.appendChild(pb);
		pb.addEventListener("onClick", e -> plotHistogram());
		controls.appendChild(plot_ctl);

		lb.setMold("paging");
		lb.setPageSize(20);
		// Each item keeps its ObjectGetter as its value, which the onSelect listener forwards; the
		// cells follow the visible headers in the same order as the Listhead built in setData.
		lb.setItemRenderer((Listitem item, ObjectGetter og, int i) -> {
			item.setValue(og);
			for (DataHeader dh : dt.header.getVisibleHeaders())
				item.appendChild(new Listcell(dh.getFormatted(og)));
		});
		lb.addEventListener("onSelect", e -> {
			Listitem li = lb.getSelectedItem();
			if (li != null)
				Events.postEvent("onSelect", this, li.getValue());
		});
	}

	public static DataListWindow create() {
		return new DataListWindow();
	}

	public void setData(DataTable dt) {
		this.dt = dt;
		// The old header is removed first, so repeated setData calls do not stack header rows.
		if (lb.getListhead() != null)
			lb.getListhead().detach();
		Listhead lh = new Listhead();
		lh.setSizable(true);
		lb.appendChild(lh);
		plot_col.getItems().clear();
		for (DataHeader dh : dt.header.getVisibleHeaders()) {
			lh.appendChild(new Listheader(dh.getName()));
			plot_col.appendItem(dh.getName(), dh.getName());
		}
		// The first column is preselected so plot works without a choice; with no visible headers
		// nothing is selected and plotHistogram returns.
		if (plot_col.getItemCount() > 0)
			plot_col.setSelectedIndex(0);
		redraw();
	}

	/** shows the rows of the table passing the filter and the search again */
	public void redraw() {
		shown.clear();
		if (dt == null)
			return;
		// The expression is parsed once per redraw and reused for every row.
		DataTable.ExpBuilder eb = expression == null ? null : dt.buildExpression(expression, false);
		for (ObjectGetter og : dt.data)
			if ((eb == null || eb.filter(og)) && matches(og))
				shown.add(og);
		// Example: 12 of 300 rows passing shows "12 / 300 entries".
		info.setValue(String.format("%d / %d entries", shown.size(), dt.getSize()));
		lb.setModel(new ListModelList<ObjectGetter>(shown));
	}

	/**
	 * True when no search is set; otherwise true as soon as one listed field, looked up by name,
	 * has a non-null value whose lower-case text contains the search. Unknown field names are
	 * skipped, and an empty field list matches nothing.
	 */
	boolean matches(ObjectGetter og) {
		if (search == null || search_fields == null)
			return true;
		for (String f : search_fields) {
			DataHeader dh = dt.header.findHeader(f);
			Object o = dh == null ? null : dh.get(og);
			if (o != null && o.toString().toLowerCase().contains(search))
				return true;
		}
		return false;
	}

	public void enableFilter(boolean b) {
		filter_ctl.setVisible(b);
	}

	public void enablePlotting(boolean b) {
		plot_ctl.setVisible(b);
	}

	/** a search box: keeps the rows where one of the fields contains the typed text (ignoring case) */
	public Component getFieldFilter(String... fields) {
		Textbox tb = new Textbox();
		tb.addEventListener("onChanging", e -> {
			// All search boxes share one search and field list, so the box typed in last decides
			// both.
			String s = ((InputEvent) e).getValue().trim().toLowerCase();
			search = s.length() == 0 ? null : s;
			search_fields = fields;
			redraw();
		});
		return tb;
	}

	public void addControlComponent(Component c) {
		controls.appendChild(c);
	}

	/**
	 * Collects the numeric, non-NaN values of the chosen column over the shown rows and opens
	 * their histogram in an ImageWindow; with no numbers the info label reports it instead.
	 */
	void plotHistogram() {
		if (dt == null || plot_col.getSelectedItem() == null)
			return;
		String n = (String) plot_col.getSelectedItem().getValue();
		DataHeader dh = dt.header.getHeader(n);
		Vector<Double> v = new Vector<Double>();
		for (ObjectGetter og : shown) {
			Object o = dh.get(og);
			if (o instanceof Number && !Double.isNaN(((Number) o).doubleValue()))
				v.add(((Number) o).doubleValue());
		}
		if (v.size() == 0) {
			info.setValue("no numbers in " + n);
			return;
		}
		// The PlotCreator is destroyed only after its picture has been handed to the window.
		PlotCreator pc = new PlotCreator();
		pc.hist(n, v);
		pc.setLabels(n, "count", "topright");
		ImageWindow.create(pc.getImage(), n);
		pc.destroy();
	}
}
