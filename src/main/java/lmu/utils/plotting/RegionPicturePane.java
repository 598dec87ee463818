package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import lmu.utils.CollectionIterator;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.XMLUtils;
import lmu.utils.swing.ReflectedObjectListener;

import org.jdom.Element;

/**
 * Region pane paints regions to tiled display, allow interaction with it.
 */
public class RegionPicturePane extends HeaderedPicturePane 
	implements MouseListener, MouseMotionListener, SliceImageDrawer {
	Logger log = LogConfig.getLogger();

	int FONT_SIZE = 12;
	int REGION_ROW_WIDTH = 20;
	int REGION_Y_SPACE = 2;

	public static final String ELEM_NAME = "regionpane";
	Object userObject;

	int width;

	Vector<RegionPlot> region_plots = new Vector<RegionPlot>();
	public Vector<RegionPlot> getRegionPlots() {
		return region_plots;
	}

	JMenuBar menubar = null;

	JMenu visibility = new JMenu("show/hide");
	Vector<JMenuItem> visible_items = new Vector<JMenuItem>();

	void showAt(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		Region1D r = null;
		for (RegionPlot rp : region_plots) {
			if (!rp.isVisible()) continue;
			// Stops at the first plot that reports a region under the cursor; plots earlier in
			// region_plots win where they overlap.
			if ( null != (r = rp.getRegion(x, y))) {
				break;
			}
		}

		// Clears the tooltip when nothing is hit or the region carries no object, so a stale
		// tooltip does not linger.
		if (r != null && null!=r.getObject()) {
			data_pane.getPanel().setToolTipText("" + r.getObject());
		} else {
			data_pane.getPanel().setToolTipText("");					
		}
	}

	public void mouseDragged(MouseEvent e) {		
	}

	public void mouseMoved(MouseEvent e) {
		showAt(e);
	}

	public void mouseClicked(MouseEvent e) {
		showAt(e);
		notifyListeners(e);
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {		
	}

	public void mouseEntered(MouseEvent e) {
		showAt(e);
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * shows all region plots if dpi is negative, else toggles visibility of the plot at index dpi
	 */
	public void setVisible(int dpi) {
		// Any negative index means "show all"; the menu registers -1 for this.
		if (dpi<0) {
			for (int i=0; i<region_plots.size(); i++) {
				region_plots.get(i).setVisible(true);
				visible_items.get(i).setText("hide " + region_plots.get(i).getName());
			}
		} else {
			// Toggles rather than sets, so two clicks on the same menu item restore the original
			// state.
			boolean nv = !region_plots.get(dpi).isVisible();
			region_plots.get(dpi).setVisible(nv);
			visible_items.get(dpi).setText((nv ? "hide" : "show") + " " + region_plots.get(dpi).getName());
		}
		// update() rebuilds the slicers and may move the divider, so its position is saved before
		// and restored after.
		int divloc = this.getDividerLocation();
		update();
		setDividerLocation(divloc);
	}

	public void updateMenu() {
		// visible_items is not cleared here, so after repeated updates its indices stop matching
		// region_plots and the new menu items.
		visibility.removeAll();

		// show/hide all plots
		JMenuItem jmi = new JMenuItem("show all");
		// ReflectedObjectListener calls setVisible on this pane by name, so renaming setVisible
		// breaks the menu.
		jmi.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible", -1), this));
		visibility.add(jmi);

		for (int i=0; i<region_plots.size(); i++) {
			RegionPlot rp =region_plots.get(i);
			jmi = new JMenuItem("hide " + rp.getName());
			// The plot index i is fixed when the item is built; it stays valid only while
			// region_plots keeps its order.
			jmi.addActionListener(new ReflectedObjectListener(new ReflectedObject("setVisible", i), this));
			visibility.add(jmi);
			visible_items.add(jmi);
		}

	}

	public void setMenuBar(JMenuBar menubar) {
		this.menubar = menubar;

		if (visibility!=null)
			menubar.add(visibility);
	}

	public RegionPicturePane(String name, int width, Object o) {
		super(name, o);
		this.width = width;
	}

	public RegionPicturePane(Element root) {
		super("");
		// Width must be read before the children, since each RegionPlot is built with it.
		width = XMLUtils.getIntAttrib(root, "width", null);
		for (Element e : XMLUtils.getChildren(root, "regionplot")) {
			region_plots.add(new RegionPlot(width, e));
		}
		update();
	}

	public int getDataWidth() {
		return width;
	}

	public Element getSerializedXML() {
		Element root = new Element(ELEM_NAME);
		root.setAttribute("width", ""+width);
		for (RegionPlot rp : region_plots) {
			// Hidden plots are left out, so a pane restored from this XML holds only the plots
			// visible at save time.
			if (!rp.visible) continue;

			root.addContent(rp.getSerializedXML());
		}
		return root;
	}

	/**
	 * Maps each zoomed copy back to the plot it was converted from; only filled by the zoom
	 * constructor.
	 */
	HashMap<RegionPlot, RegionPlot> parent_mapping = new HashMap<RegionPlot, RegionPlot>();

	/**
	 * copies the region plots of parent, converted by the given zoom converter
	 */
	public RegionPicturePane(RegionPicturePane parent, ZoomedCoordinateConverter zcc) {
		super(parent.name, parent.userObject);
		width = zcc.getZoomedLength();

		for (RegionPlot rp: parent.region_plots) {
			RegionPlot converted = new RegionPlot(rp, zcc);
			region_plots.add(converted);
			parent_mapping.put(converted, rp);
		}
	}
	
	/**
	 * Returns the first plot whose y band contains y, or null if none does. With original set, the
	 * parent plot is returned when one is mapped, and the region is looked up in original
	 * coordinates.
	 */
	public Pair<RegionPlot,Region1D> getClicked(int x, int y, boolean original) {
		for (RegionPlot rp : region_plots) {
			if (!rp.isVisible()) continue;
			// The y bands come from drawHeader, so this only works after the pane has been laid
			// out.
			if (rp.y_start<=y && rp.y_end>=y) { 
				RegionPlot orp = parent_mapping.get(rp);
				RegionPlot rvp = original && orp!=null ? orp : rp;
				Region1D reg = rp.getRegion(x,y, original); 
				return Pair.create(rvp, reg);
			}
		}
		return null;
	}

	Vector<RegionPlot.RegionImageDrawer> region_drawers = new Vector<RegionPlot.RegionImageDrawer>();
	int annot_height = 0;

	public int getImageWidth() {
		return getDataWidth();
	}

	public int getImageHeight() {
		return annot_height;
	}

	AwtGraphics awt_helper = new AwtGraphics(null);

	static class Connection {
		RegionPlot src, dst;
		int x1, x2;
		Color c;
		Stroke stroke;
		public Connection(RegionPlot src, int src_x, RegionPlot dst, int dst_x, Color c, Stroke stroke) {
			this.src = src;
			this.x1 = src_x;
			this.dst = dst;
			this.x2 = dst_x;
			this.c = c;
			this.stroke = stroke;
		}
	}

	Vector<Connection> connections = new Vector<Connection>();

	/**
	 * connect two points specified by region+x coordinate in color c. 
	 * Useful when points representing shared information should be connected
	 * in case the x coordinates are equal the connection might be invisible.
	 * Using this method we can draw connections between coordinates. This 
	 * only works, if both region plots (referenced by rp_src and rp_dst are
	 * drawn in the same RegionPicturePane instance, else this method cannot
	 * capture the connection
	 * @param c Color to use to draw connection
	 */
	public void connect(RegionPlot rp_src, int x, RegionPlot rp_dst, int x2, Color c) {
		connections.add(new Connection(rp_src, x, rp_dst, x2, c, null));
	}

	/**
	 * connect two points specified by region+x coordinate in color c. 
	 * Useful when points representing shared information should be connected
	 * in case the x coordinates are equal the connection might be invisible.
	 * Using this method we can draw connections between coordinates. This 
	 * only works, if both region plots (referenced by rp_src and rp_dst are
	 * drawn in the same RegionPicturePane instance, else this method cannot
	 * capture the connection
	 * @param c Color to use to draw connection
	 * @param stroke Stroke to use for drawing, null=default.
	 */	
	public void connect(RegionPlot rp_src, int x, RegionPlot rp_dst, int x2, Color c, Stroke stroke) {
		connections.add(new Connection(rp_src, x, rp_dst, x2, c, stroke));
	}

	public void paintSlice(DGraphics g2, int x1, int y1, int x2, int y2) {
		log.trace("got %d region drawers and %d connections", region_drawers.size(), connections.size());

		// paint region plots
		for (RegionPlot.RegionImageDrawer rimd : region_drawers) {
			// Only drawers whose vertical band overlaps the slice rows y1..y2 are painted.
			if (rimd.y_end>=y1 && rimd.y_start<=y2) { // only draw slice
				log.debug("will paint next slice for  %d-%d", x1,x2);
				rimd.paintSlice(g2, x1,x2);
			}
		}
		// paint connections (if two points are on the same RegionPane) 
		for (Connection c : connections) {
			RegionPlot.RegionImageDrawer src=null, dst=null;
			// Connections whose plots are hidden or belong to another pane find no drawer and are
			// skipped.
			for (RegionPlot.RegionImageDrawer rimd : region_drawers) {
				if (c.src==rimd.getPlot()) 
					src=rimd;
				if (c.dst==rimd.getPlot())
					dst = rimd;

				if (src!=null && dst!=null) break;
			}
			if (src!=null && dst!=null) {
				// Orders the endpoints so the line runs from the bottom of the upper plot to the
				// top of the lower one, whatever the direction of the connection.
				boolean srcup = src.y_start<dst.y_start;

				RegionPlot.RegionImageDrawer r1 = srcup ? src : dst;
				RegionPlot.RegionImageDrawer r2 = srcup ? dst : src;
				int r1x = srcup ? c.x1 : c.x2;
				int r2x = srcup ? c.x2 : c.x1;

				g2.setColor(c.c);
				if (c.stroke!=null) {
					// The stroke is not reset afterwards, so it stays on the graphics for later
					// connections without their own stroke.
					g2.setStroke(c.stroke);
				}
				// Adds Y_SPACER so the line ends at the plot's drawn rows rather than in the gap
				// above them.
				g2.drawLine(r1x, r1.y_end, r2x, r2.y_start+r2.getPlot().Y_SPACER); // end
			}
		}
	}

	public void paintSlice(Graphics g, int x1, int y1, int x2, int y2,
			ImageObserver obs) {
		// The shared helper is rebound to each incoming Graphics, so it is not safe across
		// threads.
		awt_helper.g2 = (Graphics2D) g;
		paintSlice(awt_helper, x1,y1,x2,y2);
	}

	/**
	 * lays out the visible region plots and draws their labels into the header image
	 */
	public BufferedImage drawHeader() {
		int height = 0;
		int label_width = 0;

		region_drawers.clear();
		Vector<BufferedImage> header_images = new Vector<BufferedImage>();

		for (RegionPlot rp : region_plots) {
			if (!rp.isVisible()) continue;

			RegionPlot.RegionImageDrawer rimd = rp.getDrawer();
			region_drawers.add(rimd);

			rp.setYRegion(height, height+rimd.getHeight());
			rimd.y_start = height;
			rimd.y_end = (height+=rimd.getHeight());

			BufferedImage rp_im = rimd.getLabelImage();
			label_width = Math.max(label_width, rp_im.getWidth());
			header_images.add(rp_im);

		}
		// With no visible plot or only zero-width labels, a 10x10 header keeps the image valid.
		if (label_width==0) { // no label drawn: use a minimal 10x10 header
			label_width = 10;
			height = 10;
		}

		// 50 pixel extra region
		annot_height = height+50;

		// create label image
		BufferedImage label_im = ImageUtils.getWhiteImage(label_width, annot_height);
		Graphics2D label_g2 = label_im.createGraphics();

		int y=0;
		for (BufferedImage l_im : header_images) {
			label_g2.drawImage(l_im, null, 0,y);
			y+=l_im.getHeight();
		}

		label_g2.dispose();
		return label_im;
	}


	public void update() {
		// drawHeader must run first: it fills region_drawers and annot_height, which the slicers
		// use.
		BufferedImage label_im = drawHeader();
		updateMenu();
		setSlicers( ImageScrollPane.getSlicer(label_im), this );
		// Listeners are removed and added again on every update, so this pane stays registered
		// only once.
		data_pane.getPanel().removeMouseListener(this);
		data_pane.getPanel().removeMouseMotionListener(this);
		data_pane.getPanel().addMouseListener(this);
		data_pane.getPanel().addMouseMotionListener(this);
	}

	public RegionPlot addRegion(String name) {
		return addRegion(name, null);
	}

	public RegionPlot addRegionPlot (RegionPlot rp) {
		region_plots.add(rp);
		// Plots pick up the pane's current row width, spacing and font size when added.
		rp.region_ywidth = REGION_ROW_WIDTH;
		rp.Y_SPACER = REGION_Y_SPACE;
		rp.setFontSize(FONT_SIZE);
		return rp;
	}

	public void changeRegionSettings(int font_size, int region_width, int region_spacer) {
		REGION_ROW_WIDTH = region_width;
		REGION_Y_SPACE = region_spacer;
		FONT_SIZE = font_size;
		for (RegionPlot rp : region_plots) {
			rp.region_ywidth = REGION_ROW_WIDTH;
			rp.Y_SPACER = REGION_Y_SPACE;
			rp.setFontSize(font_size);
		}
		update();
	}
	
	public RegionPlot addRegion(String name, Object object, Region1D... regions) {
		return addRegion(name, object, new CollectionIterator<Region1D>(regions));
	}

	public RegionPlot addRegion(String name, Object object, Vector<Region1D> regions) {
		return addRegion(name, object, regions.iterator());
	}

	public RegionPlot addRegion(String name, Object object, Iterator<Region1D> regions) {
		RegionPlot rp = new RegionPlot();
		// The plot gets this pane's data width; regions may be null to create an empty plot.
		rp.width = width;
		rp.name = name;
		rp.userObject = object;
		if (regions!=null)
			while (regions.hasNext()) {
				rp.addRegion( regions.next());
			}
		return addRegionPlot(rp);
	}
}
