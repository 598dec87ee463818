package lmu.dv;

import java.util.LinkedHashMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Toolbar;

/**
 * Named panes one below the other, each a header (left) and its data (right) with a toolbar above
 * the header. The data of all panes scroll together horizontally while the headers stay in place.
 */
public class MultiHeaderedScrollPanes extends Div {
	Toolbar menu = new Toolbar();
	/**
	 * All panes sit in this one horizontally scrolling div, so their data scroll together.
	 */
	Div scroll = new Div();
	LinkedHashMap<String, HeaderAndData> panes = new LinkedHashMap<String, HeaderAndData>();

	/** one pane: a row of the header cell (kept visible on scrolling) and the data cell */
	public class HeaderAndData extends Div {
		Toolbar toolbar = new Toolbar();
		Div header = new Div(), data = new Div();

		HeaderAndData(String name) {
			// nowrap keeps header and data on one line, so wide data widens the scrolled area
			// instead of wrapping below.
			setStyle("display:flex;flex-wrap:nowrap;border-bottom:1px solid #ccc");
			Div hcell = new Div();
			// sticky with left:0 pins the header to the left edge of the scroll div. The white
			// background and z-index hide the data passing beneath it.
			hcell.setStyle("position:sticky;left:0;z-index:1;background:white;flex:none;border-right:1px solid #ccc");
			// flex:none keeps the data at its own width instead of shrinking it to the view.
			data.setStyle("flex:none");
			toolbar.appendChild(new Label(name));
			hcell.appendChild(toolbar);
			hcell.appendChild(header);
			appendChild(hcell);
			appendChild(data);
		}

		public Toolbar getToolbar() {
			return toolbar;
		}

		public void setHeader(Component c) {
			ZkossUtils.removeChildren(header);
			header.appendChild(c);
		}

		public void setData(Component c) {
			ZkossUtils.removeChildren(data);
			data.appendChild(c);
		}
	}

	public MultiHeaderedScrollPanes() {
		scroll.setStyle("overflow-x:auto;width:100%");
		appendChild(menu);
		appendChild(scroll);
	}

	public Toolbar getMenu() {
		return menu;
	}

	/** a new pane at the bottom, replacing one of the same name */
	public HeaderAndData add(String name) {
		HeaderAndData had = new HeaderAndData(name);
		// A replaced pane is detached and the new one is appended at the bottom. The map keeps the
		// name's first position, so its order can differ from the display.
		HeaderAndData old = panes.put(name, had);
		if (old != null)
			old.detach();
		scroll.appendChild(had);
		return had;
	}

	/** draws the panes anew in the browser */
	public void update() {
		// Renders the scroll div with every pane again.
		scroll.invalidate();
	}
}
