/*
 * Draws several data curves beside a shared PlotYAxisImage header, with one optional entry per
 * curve in a show/hide menu. The curves live in data, and data_visible is a parallel vector of
 * flags; paintSlice draws, labels and getSerializedXML writes only the entries whose flag is true.
 * Moving over the data panel shows the header value at the cursor's y as a tooltip, and clicks are
 * also forwarded to listeners. update() re-renders the header, re-registers the mouse listeners
 * and rebuilds the menu; addData does not call it, so a new curve appears in the menu only after
 * the next update. The zoom constructor builds a pane whose curves are aggregated copies of a
 * parent's, sharing the parent's header, color iterator and visibility vector.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import lmu.utils.ColorManager;
import lmu.utils.DataAggregator;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.XMLUtils;
import lmu.utils.swing.ReflectedObjectListener;

import org.jdom.Element;

/**
 * general data pane. header is a PlotYAxisImage. Mouse clicks are passed on to the listeners.
 */
public class DataPicturePane extends HeaderedPicturePane implements
		MouseListener, MouseMotionListener, SliceImageDrawer {

	public static final String ELEM_NAME = "datapane";

	/**
	 * Converts the cursor's y through the header into a value and shows it with three decimals;
	 * Locale.UK keeps a dot as the decimal separator.
	 */
	void showAt(MouseEvent e) {
		int y = e.getY();
		double value = header.getClicked(y);
		data_pane.getPanel().setToolTipText(String.format(Locale.UK, "%2.3f", value));

	}

	@Override
	public void mouseDragged(MouseEvent e) {
		
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		showAt(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		showAt(e);
		// The tooltip is refreshed before listeners get the event, so they see the same value the
		// user does.
		notifyListeners(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		showAt(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	Object userObject = null;

	PlotYAxisImage header = null;

	/**
	 * Index i in data and data_visible refers to the same curve; both addData and the XML
	 * constructor append to the two vectors together.
	 */
	Vector<DataPlot> data = new Vector<DataPlot>();
	Vector<Boolean> data_visible = new Vector<Boolean>();

	int data_width = 0;

	/**
	 * Supplies the default color for each addData overload without a color argument; a zoomed
	 * child keeps drawing from the parent's iterator.
	 */
	@SuppressWarnings("unchecked")
	Iterator<Color> cit = ColorManager.getColorIterator();

	JMenuBar menubar = null;

	JMenu visibility = new JMenu("show/hide");
	/**
	 * Holds only the per-curve items, not "show all", so index i matches data index i, which
	 * setVisible relies on.
	 */
	Vector<JMenuItem> visible_items = new Vector<JMenuItem>();

	public PlotYAxisImage getHeaderPlot() {
		return header;
	}

	/**
	 * A modal dialog prefilled from the header; its plot width field shows and sets the header
	 * height.
	 */
	public class ConfigureDialog extends JDialog {

		JCheckBox logscale = new JCheckBox();
		JTextArea plot_width = new JTextArea();
		JTextArea min_value = new JTextArea();
		JTextArea max_value = new JTextArea();

		public ConfigureDialog() {
			JPanel jp = new JPanel();
			this.add(jp);
			logscale.setText("logscale");
			logscale.setSelected(header.isLogScale());
			min_value.setText("" + header.getMinValue());
			max_value.setText("" + header.getMaxValue());
			jp.add(logscale);
			jp.add(new JLabel("minval:"));
			jp.add(min_value);
			jp.add(new JLabel("maxval:"));
			jp.add(max_value);
			jp.add(new JLabel("plot width"));

			plot_width.setText("" + header.getHeight());
			jp.add(plot_width);
			this.setModal(true);
			pack();
		}

	}

	public void configure() {
		// setVisible blocks here until the modal dialog closes, so the fields are read only after
		// the user is done.
		ConfigureDialog cd = new ConfigureDialog();
		cd.setVisible(true);
		header.setLogScale(cd.logscale.isSelected());
		int old_height = header.getHeight();

		try {
			// A field that does not parse is ignored and the header keeps its old value; the log
			// scale box is always applied.
			header.setHeight(Integer.parseInt(cd.plot_width.getText()));
		} catch (NumberFormatException e) {
		}

		try {
			header.setMaxValue(Double.parseDouble(cd.max_value.getText()));
		} catch (NumberFormatException e) {

		}
		try {
			header.setMinValue(Double.parseDouble(cd.min_value.getText()));
		} catch (NumberFormatException e) {

		}

		update();
		// Listeners are notified only when the height really changed, e.g. 100 to 150, not when
		// only the range or scale changed.
		if (old_height != header.getHeight())
			notifyListeners();
	}

	/**
	 * A negative dpi makes every curve visible; otherwise it flips one curve, e.g. visible curve 2
	 * becomes hidden and its item reads "show name". An index past the end throws from Vector.get.
	 */
	public void setVisible(int dpi) {
		if (dpi < 0) {
			for (int i = 0; i < data_visible.size(); ++i) {
				data_visible.set(i, true);
				visible_items.get(i).setText("hide " + data.get(i).getName());
			}
		} else {
			boolean nv = !data_visible.get(dpi);

			data_visible.set(dpi, nv);

			visible_items.get(dpi).setText((nv ? "hide" : "show") + " " + data.get(dpi).getName());
		}
		// The divider position is saved around update so the split stays where the user left it.
		int divloc = getDividerLocation();
		update();
		setDividerLocation(divloc);

	}

	/**
	 * Rebuilds the menu from scratch; each item calls setVisible through ReflectedObjectListener,
	 * with -1 for "show all" or the curve's index.
	 */
	public void updateMenu() {

		visibility.removeAll();
		visible_items.clear();

		JMenuItem jmi = new JMenuItem("show all");
		jmi.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible",-1), this));
		visibility.add(jmi);

		for (int i = 0; i < data.size(); ++i) {
			DataPlot dp = data.get(i);
			jmi = new JMenuItem((data_visible.get(i) ? "hide " : "show ") + dp.name);
			jmi.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible",i), this));
			visibility.add(jmi);
			visible_items.add(jmi);
		}

	}

	/**
	 * add custom menu to the givven bar
	 */
	@Override
	public void setMenuBar(JMenuBar menubar) {
		// The visibility menu is the same object updateMenu refills, so later rebuilds show up in
		// this bar without adding it again.
		this.menubar = menubar;
		menubar.add(visibility);

		JMenuItem jmi = new JMenuItem("configure");
		jmi.addActionListener(new ReflectedObjectListener(new ReflectedObject("configure()"), this));
		menubar.add(jmi);
	}


	/**
	 * Does use references to the header image of the parent
	 */
	public DataPicturePane(DataPicturePane parent,
			ZoomedCoordinateConverter zcc, DataAggregator.TYPE aggreg_type) {
		super(parent.name, parent.userObject);
		// The header, color iterator and visibility vector are shared, not copied, so hiding a
		// curve in the zoomed pane also hides it in the parent.
		this.header = parent.header;
		this.data_width = zcc.getZoomedLength();
		this.cit = parent.cit;
		this.data_visible = parent.data_visible;

		for (DataPlot dp : parent.data) {
			// Each curve is rebinned to the zoomed length by the aggregating DataPlot constructor.
			this.data.add(new DataPlot(dp, zcc, aggreg_type));
		}
	}

	public DataPicturePane(String name, int data_width) {
		this(name, null, null, data_width);
	}

	public DataPicturePane(String name, PlotYAxisImage header, int data_width) {
		this(name, null, header, data_width);
	}

	public DataPicturePane(String name, Object o, PlotYAxisImage header,
			int data_width) {
		super(name);
		this.header = header;
		// Without a header a fresh default PlotYAxisImage is made, so header is never null after
		// this constructor.
		if (null == header)
			this.header = new PlotYAxisImage();
		this.data_width = data_width;
		userObject = o;
	}

	/**
	 * Every curve read from XML starts visible, and update is run so the menu lists them at once.
	 */
	public DataPicturePane(Element e) {
		super(XMLUtils.getAttrib(e, "name", null, true));
		this.data_width = XMLUtils.getIntAttrib(e, "width", null);
		header = new PlotYAxisImage();
		for (Element ce : XMLUtils.getChildren(e, DataPlot.ELEM_NAME)) {

			DataPlot dp = new DataPlot(ce);
			this.data.add(dp);
			this.data_visible.add(true);
		}
		update();
	}

	public Element getSerializedXML() {
		Element root = new Element(ELEM_NAME);
		root.setAttribute("width", "" + data_width);
		root.setAttribute("name", "" + getName());
		for (int i = 0; i < data.size(); ++i) {
			// Hidden curves are left out, so reloading this element gives only the curves that
			// were visible.
			if (!data_visible.get(i))
				continue;
			DataPlot dp = data.get(i);
			root.addContent(dp.getSerializedXML());
		}

		return root;
	}

	@Override
	public int getDataWidth() {
		return data_width;
	}



	public PlotYAxisImage getHeader() {
		return header;
	}

	@Override
	public void setObject(Object o) {
		userObject = o;
	}

	Graphics2D data_graphics = null;

	/**
	 * Takes the lowest minimum and highest maximum over all curves, skipping empty ones; e.g.
	 * (1,5) and (-2,3) give (-2,5). Both values are null when no curve has data.
	 */
	public Pair<Double, Double> getDataRange() {

		Double minv = null;
		Double maxv = null;

		for (int i = 0; i < data.size(); ++i) {
			Pair<Double, Double> p = data.get(i).getDataRange();

			if (null == p)
				continue;

			if (null == minv || minv > p.getFirst())
				minv = p.getFirst();

			if (null == maxv || maxv < p.getSecond())
				maxv = p.getSecond();
		}

		return new Pair<Double, Double>(minv, maxv);

	}

	/**
	 * Shared by every pane; the AWT paintSlice puts its Graphics into g2 just before delegating.
	 */
	static AwtGraphics awt_helper = new AwtGraphics(null);

	@Override
	public int getHeight() {
		return (null == header ? 0 : header.getHeight());
	}

	@Override
	public void paintSlice(Graphics g, int x1, int y1, int x2, int y2,
			ImageObserver obs) {
		awt_helper.g2 = (Graphics2D)g;
		paintSlice(awt_helper,x1,y1,x2,y2);
	}

	/**
	 * Each visible curve draws over x1..x2, then its name in its color down the left edge; with
	 * font height 12 and curves A and C visible, the names sit at y 12 and 24.
	 */
	public void paintSlice(DGraphics g2, int x1, int y1, int x2, int y2) {

		int text_height = g2.getFontHeight();
		int data_y = text_height;

		for (int i = 0; i < data.size(); ++i)
			if (data_visible.get(i)) {
				this.data.get(i).plot(header, g2, x1, x2);

				g2.setColor(data.get(i).color);
				g2.drawString(data.get(i).getName(), 0, data_y);
				data_y += text_height;
			}

	}

	public void update() {
		int dloc = getDividerLocation();
		BufferedImage himg = header.getImage(true);
		// Any earlier registration is removed first, so repeated updates register this pane only
		// once.
		this.setSlicers(ImageScrollPane.getSlicer(himg), this);
		data_pane.getPanel().removeMouseListener(this);
		data_pane.getPanel().removeMouseMotionListener(this);
		data_pane.getPanel().addMouseListener(this);
		data_pane.getPanel().addMouseMotionListener(this);
		updateMenu();
		setDividerLocation(dloc);
	}

	public void clearData() {
		// Only drops data_graphics; the curves in data stay.
		data_graphics = null;
	}

	public DataPlot addData(String name, Color c) {
		return this.addData(name, c, (Object) null);
	}

	public DataPlot addData(String name, Object o) {
		return this.addData(name, cit.next(), o);
	}

	public DataPlot addData(String name) {

		return this.addData(name, cit.next(), (Object) null);

	}

	public DataPlot addData(String name, Color c, Object o) {

		// The new curve uses this pane's header and data_width as its length.
		DataPlot rv = new DataPlot(header, data_width);
		rv.setName(name);
		rv.setColor(c);
		rv.setObject(o);
		this.data.add(rv);
		data_visible.add(true);

		return rv;
	}

}
