package lmu.dv;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Button;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * A window asking for some text fields (name, label); "ok" closes it and hands the values, by
 * field name, to the handler.
 */
public class FormWindow extends Window {
	/**
	 * Keyed by field name. With duplicate names only the last box is read, although both rows are
	 * shown.
	 */
	HashMap<String, Textbox> boxes = new HashMap<String, Textbox>();

	FormWindow(String title, Vector<UPair> fields, ObjectGetter.Applyer<HashMap<String, String>> handler) {
		// true makes the window closable.
		super(title, "normal", true);
		Grid g = new Grid();
		Rows rows = new Rows();
		g.appendChild(rows);
		appendChild(g);
		for (UPair f : fields) {
			Row r = new Row();
			Textbox tb = new Textbox();
			// The first value of the pair is the field name, the second its label.
			boxes.put((String) f.getFirst(), tb);
			r.appendChild(new Label((String) f.getSecond()));
			r.appendChild(tb);
			rows.appendChild(r);
		}
		Hbox hb = new Hbox();
		appendChild(hb);
		Button ok = new Button("ok"), cancel = new Button("cancel");
		hb.appendChild(ok);
		hb.appendChild(cancel);
		cancel.addEventListener("onClick", e -> detach());
		ok.addEventListener("onClick", e -> {
			HashMap<String, String> m = new HashMap<String, String>();
			// The result follows HashMap order, not the order of the fields.
			for (String n : boxes.keySet())
				m.put(n, boxes.get(n).getValue());
			// The form is detached before the handler runs, so it is gone even if the handler
			// throws.
			detach();
			handler.apply(m);
		});
	}

	/** the form, shown as modal window on the current page when there is one */
	public static FormWindow create(String title, Vector<UPair> fields, ObjectGetter.Applyer<HashMap<String, String>> handler) {
		FormWindow w = new FormWindow(title, fields, handler);
		Execution ex = Executions.getCurrent();
		// With no current execution the form is only built. It is neither attached nor shown.
		if (ex != null) {
			w.setPage(ex.getDesktop().getFirstPage());
			w.doModal();
		}
		return w;
	}
}
