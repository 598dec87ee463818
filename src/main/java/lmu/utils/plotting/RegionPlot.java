package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * A named row group of regions of a RegionPicturePane. Each added region (a block, or a
 * RegionVector whose blocks are drawn connected) is drawn by its decorator, or the default one.
 * Regions are packed into rows: a region goes into the first row where it keeps at least the
 * separator space to the region before it.
 */
public class RegionPlot {
	public int width;
	String name;
	Object userObject = null;
	boolean visible = true;
	int y_start = 0, y_end = 0;
	int region_ywidth = 20;
	int Y_SPACER = 2;
	int font_size = 12;
	int min_separator_space = 5;
	RegionDecorator default_decorator = null;
	Vector<Region1D> regions = new Vector<Region1D>();
	Vector<RegionDecorator> decorators = new Vector<RegionDecorator>();
	/** of a zoomed copy: each converted region to its original */
	HashMap<Region1D, Region1D> original = new HashMap<Region1D, Region1D>();
	/** the row of each region, set by getDrawer */
	int[] rows = new int[0];

	static final RegionDecorator DEFAULT_DECORATOR = new RegionDecorator();

	/**
	 * Draws a region: a filled or open box per block, blocks of a vector joined by a line at half
	 * height if connect.
	 */
	public static class RegionDecorator {
		public Color color = Color.BLACK;
		public boolean filled = true;
		public boolean connect = true;

		public RegionDecorator() {
		}

		public RegionDecorator(Color c, boolean filled) {
			this.color = c;
			this.filled = filled;
		}

		/** draws the box moved down by y_shift */
		public Rectangle draw(DGraphics g, int y_shift, Rectangle box) {
			g.setColor(color);
			// Width is at least 1, so a block of length 0 still shows a pixel column.
			if (filled)
				g.fillRect(box.x, y_shift + box.y, Math.max(1, box.width), box.height);
			else
				g.drawRect(box.x, y_shift + box.y, Math.max(1, box.width), box.height);
			return box;
		}

		/** draws the blocks of one region; returns their bounds (moved down by y_shift) */
		public Rectangle drawRegions(DGraphics g2, int y_shift, Vector<Rectangle> multi_regions) {
			// An empty vector draws nothing and has no bounds.
			if (multi_regions.size() == 0)
				return null;
			for (Rectangle box : multi_regions)
				draw(g2, y_shift, box);
			Rectangle first = multi_regions.get(0), last = multi_regions.get(multi_regions.size() - 1);
			if (connect) {
				g2.setColor(color);
				// All blocks of a region share one row, so the first block's half height is the
				// height of every joining line.
				int mid = y_shift + first.y + first.height / 2;
				for (int i = 1; i < multi_regions.size(); i++) {
					Rectangle prev = multi_regions.get(i - 1);
					g2.drawLine(prev.x + prev.width, mid, multi_regions.get(i).x, mid);
				}
			}
			// The bounds run from the first block's left edge to the last block's right edge,
			// which covers all blocks when they come in ascending order.
			return new Rectangle(first.x, y_shift + first.y, last.x + last.width - first.x, first.height);
		}
	}

	public RegionPlot() {
	}

	/** the copy of rp with its regions converted by the zoom */
	public RegionPlot(RegionPlot rp, ZoomedCoordinateConverter zcc) {
		width = zcc.getZoomedLength();
		name = rp.name;
		userObject = rp.userObject;
		visible = rp.visible;
		region_ywidth = rp.region_ywidth;
		Y_SPACER = rp.Y_SPACER;
		font_size = rp.font_size;
		min_separator_space = rp.min_separator_space;
		default_decorator = rp.default_decorator;
		for (int i = 0; i < rp.regions.size(); i++) {
			Region1D r = rp.regions.get(i);
			Region1D c = r instanceof RegionVector ? zcc.getConvertedRegVec((RegionVector) r) : zcc.getConvertedRegion(r);
			// A copy of a copy still maps to the first region, not to the intermediate one.
			original.put(c, rp.original.containsKey(r) ? rp.original.get(r) : r);
			regions.add(c);
			// decorators stays index-aligned with regions.
			decorators.add(rp.decorators.get(i));
		}
	}

	/** from the XML of getSerializedXML */
	public RegionPlot(int width, Element e) {
		this.width = width;
		name = XMLUtils.getAttrib(e, "name", null, true);
		for (Element re : XMLUtils.getChildren(e, "region")) {
			RegionVector rv = new RegionVector();
			for (Element be : XMLUtils.getChildren(re, "block"))
				rv.addRegion(XMLUtils.getIntAttrib(be, "x1"), XMLUtils.getIntAttrib(be, "x2"));
			// A region element without blocks is read as a single Region1D from its own x1 and x2.
			Region1D r = rv.getNumRegions() > 0 ? rv : new Region1D(XMLUtils.getIntAttrib(re, "x1"), XMLUtils.getIntAttrib(re, "x2"));
			// Without a colour the decorator is null, so the default decorator applies on drawing.
			Color c = XMLUtils.getColor(re, null, false);
			addRegion(r, c == null ? null : new RegionDecorator(c, XMLUtils.getBooleanAttrib(re, "filled", true)));
		}
	}

	public Element getSerializedXML() {
		Element root = new Element("regionplot");
		root.setAttribute("name", "" + name);
		for (int i = 0; i < regions.size(); i++) {
			Region1D r = regions.get(i);
			Element re = new Element("region");
			re.setAttribute("x1", "" + r.getX1());
			re.setAttribute("x2", "" + r.getX2());
			if (r instanceof RegionVector)
				for (Region1D b : ((RegionVector) r).getRegions()) {
					Element be = new Element("block");
					be.setAttribute("x1", "" + b.getX1());
					be.setAttribute("x2", "" + b.getX2());
					re.addContent(be);
				}
			// The effective decorator is written, so a region that used the default keeps that
			// colour after reloading, even if the default later changes.
			RegionDecorator d = getDecorator(i);
			XMLUtils.writeColorAttrib(re, d.color);
			re.setAttribute("filled", "" + d.filled);
			root.addContent(re);
		}
		return root;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setFontSize(int size) {
		font_size = size;
	}

	/** the height of a row of regions */
	public void setWidth(int width) {
		region_ywidth = width;
	}

	/** the space kept between regions in one row; negative values let regions overlap */
	public void setMinSeparatorSpace(int space) {
		min_separator_space = space;
	}

	public RegionPlot setDefaultDecorator(RegionDecorator dec) {
		default_decorator = dec;
		return this;
	}

	public void setYRegion(int y_start, int y_end) {
		this.y_start = y_start;
		this.y_end = y_end;
	}

	/** a RegionVector is drawn as its connected blocks */
	public void addRegion(Region1D r) {
		addRegion(r, null);
	}

	public void addRegion(Region1D r, RegionDecorator dec) {
		// regions and decorators are parallel lists; a null decorator stands for the default.
		regions.add(r);
		decorators.add(dec);
	}

	public void addRegion(RegionVector rv) {
		addRegion(rv, null);
	}

	public void addRegion(RegionVector rv, RegionDecorator dec) {
		addRegion((Region1D) rv, dec);
	}

	RegionDecorator getDecorator(int i) {
		RegionDecorator d = decorators.get(i);
		return d != null ? d : default_decorator != null ? default_decorator : DEFAULT_DECORATOR;
	}

	/** assigns the regions to rows, in the order of their starts; returns the number of rows */
	int layout() {
		rows = new int[regions.size()];
		Integer[] order = new Integer[regions.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Indices are sorted, not regions, so rows[] stays in insertion order.
		java.util.Arrays.sort(order, (a, b) -> Integer.compare(regions.get(a).getX1(), regions.get(b).getX1()));
		Vector<Integer> row_ends = new Vector<Integer>();
		for (int i : order) {
			Region1D r = regions.get(i);
			int row = 0;
			// First fit: with separator 5 and a row ending at 100, a region starting at 105 fits,
			// while one starting at 104 tries the next row.
			while (row < row_ends.size() && row_ends.get(row) + min_separator_space > r.getX1())
				row++;
			if (row == row_ends.size())
				row_ends.add(r.getX2());
			else
				row_ends.set(row, r.getX2());
			rows[i] = row;
		}
		// At least one row even without regions, so the plot keeps a height.
		return Math.max(1, row_ends.size());
	}

	int getRowY(int row) {
		// With region_ywidth 20 and Y_SPACER 2, row 0 starts at 2 and row 1 at 24.
		return Y_SPACER + row * (region_ywidth + Y_SPACER);
	}

	/** the boxes of region i, relative to the plot's top */
	Vector<Rectangle> getBoxes(int i) {
		Vector<Rectangle> boxes = new Vector<Rectangle>();
		Region1D r = regions.get(i);
		int y = getRowY(rows[i]);
		if (r instanceof RegionVector)
			for (Region1D b : ((RegionVector) r).getRegions())
				boxes.add(new Rectangle(b.getX1(), y, b.getLength(), region_ywidth));
		else
			boxes.add(new Rectangle(r.getX1(), y, r.getLength(), region_ywidth));
		return boxes;
	}

	/** the region at x in row y of the pane (as laid out by the last getDrawer), or null */
	public Region1D getRegion(int x, int y) {
		return getRegion(x, y, false);
	}

	/** with original, the region a zoomed copy was made from */
	public Region1D getRegion(int x, int y, boolean original) {
		// Before the first getDrawer, or after regions were added since, rows does not match the
		// regions, so nothing is hit.
		if (rows.length != regions.size())
			return null;
		for (int i = 0; i < regions.size(); i++) {
			int ry = y_start + getRowY(rows[i]);
			// Both bounds are inclusive, so region_ywidth + 1 pane rows hit.
			if (y < ry || y > ry + region_ywidth)
				continue;
			Region1D r = regions.get(i);
			// A region counts as at least two columns wide, so one of length 0 can still be
			// clicked. The first match in insertion order wins.
			if (x < r.getX1() || x > Math.max(r.getX2(), r.getX1() + 1))
				continue;
			return original && this.original.containsKey(r) ? this.original.get(r) : r;
		}
		return null;
	}

	public RegionImageDrawer getDrawer() {
		// Each call lays the regions out again, and getRegion uses the rows of the latest call.
		return new RegionImageDrawer(layout());
	}

	/** paints the laid out plot; y_start and y_end are its rows in the pane */
	public class RegionImageDrawer {
		public int y_start, y_end;
		int nrows;

		RegionImageDrawer(int nrows) {
			this.nrows = nrows;
		}

		public RegionPlot getPlot() {
			return RegionPlot.this;
		}

		public int getHeight() {
			// The height includes a spacer below the last row; 2 rows of 20 with spacer 2 give 46.
			return getRowY(nrows);
		}

		/** the plot's name on white, as high as the plot */
		public BufferedImage getLabelImage() {
			Font f = new Font("SansSerif", Font.PLAIN, font_size);
			BufferedImage tmp = ImageUtils.getWhiteImage(1, 1);
			Graphics2D tg = tmp.createGraphics();
			// The text is measured on a scratch image, with 5 pixels of margin on each side.
			int w = tg.getFontMetrics(f).stringWidth("" + name) + 10;
			tg.dispose();
			BufferedImage img = ImageUtils.getWhiteImage(w, Math.max(1, getHeight()));
			Graphics2D g = img.createGraphics();
			g.setFont(f);
			g.setColor(Color.black);
			// The baseline is centred on the first row and kept within the picture.
			g.drawString("" + name, 5, Math.min(getHeight() - 1, Y_SPACER + (region_ywidth + g.getFontMetrics().getAscent()) / 2));
			g.dispose();
			return img;
		}

		/** paints the regions reaching into the columns x1 to x2 */
		public void paintSlice(DGraphics g2, int x1, int x2) {
			for (int i = 0; i < regions.size(); i++) {
				Region1D r = regions.get(i);
				// Only regions wholly left or right of x1..x2 are skipped; both ends are
				// inclusive.
				if (r.getX2() < x1 || r.getX1() > x2)
					continue;
				// This y_start is the drawer's field, not the plot's from setYRegion, which
				// getRegion uses.
				getDecorator(i).drawRegions(g2, y_start, getBoxes(i));
			}
		}
	}
}
