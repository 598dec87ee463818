package lmu.utils.plotting;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;

/**
 * A named picture with a header at its left (labels, axis) and the data picture right of it, both
 * painted by slicers. Listeners hear of clicks into the data and of changes of the pane.
 */
public abstract class HeaderedPicturePane {
	/** told of a click (with its event) or, with a null event, of a change of the pane */
	public interface PaneListener {
		public void paneChanged(HeaderedPicturePane pane, MouseEvent e);
	}

	String name;
	Object userObject = null;
	SliceImageDrawer header_slicer = null, data_slicer = null;
	ImageScrollPane header_pane = new ImageScrollPane(null);
	ImageScrollPane data_pane = new ImageScrollPane(null);
	JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, header_pane, data_pane);
	Vector<PaneListener> listeners = new Vector<PaneListener>();

	public HeaderedPicturePane(String name) {
		this.name = name;
		// The header only ever scrolls together with the data, never sideways on its own.
		header_pane.setHorizontalScrollBarPolicy(ImageScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public HeaderedPicturePane(String name, Object o) {
		this(name);
		userObject = o;
	}

	public String getName() {
		return name;
	}

	public void setObject(Object o) {
		userObject = o;
	}

	/** the width of the data picture */
	public abstract int getDataWidth();

	/** redraws the header and sets the slicers */
	public abstract void update();

	/** adds the pane's own menus; none by default */
	public void setMenuBar(JMenuBar menubar) {
	}

	public int getHeight() {
		// 0 until slicers are set.
		return header_slicer == null ? 0 : header_slicer.getImageHeight();
	}

	public int getImageWidth() {
		return getDataWidth();
	}

	public int getImageHeight() {
		return getHeight();
	}

	public void setSlicers(SliceImageDrawer header, SliceImageDrawer data) {
		header_slicer = header;
		data_slicer = data;
		header_pane.setDrawer(header);
		data_pane.setDrawer(data);
		// The divider sits 2 pixels past the header width so the whole header shows. Without a
		// header the divider is at 0.
		split.setDividerLocation(header == null ? 0 : header.getImageWidth() + 2);
	}

	public int getDividerLocation() {
		return split.getDividerLocation();
	}

	public void setDividerLocation(int loc) {
		split.setDividerLocation(loc);
	}

	/** the Swing component of the pane */
	public JComponent getComponent() {
		return split;
	}

	public void addListener(PaneListener l) {
		listeners.add(l);
	}

	public void notifyListeners(MouseEvent e) {
		// Listeners are told in the order they were added, on the calling thread.
		for (PaneListener l : listeners)
			l.paneChanged(this, e);
	}

	public void notifyListeners() {
		// A null event means a change of the pane, not a click.
		notifyListeners(null);
	}
}
