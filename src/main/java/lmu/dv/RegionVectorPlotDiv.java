package lmu.dv;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import lmu.utils.ImageUtils;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.ZoomedCoordinateConverter;

import org.zkoss.zul.Div;
import org.zkoss.zul.Image;

/**
 * Draws the region rows of a RegionPicturePane (zoomed if a zoom is set) into a picture; the row
 * labels make the header picture.
 */
public class RegionVectorPlotDiv extends Div {
	RegionPicturePane pane;
	ZoomedCoordinateConverter zooming = null;
	/**
	 * 1x1 until init sets the picture size.
	 */
	int width = 1, height = 1;
	BufferedImage header;
	Image img = new Image();

	/** an empty pane over length positions */
	public RegionVectorPlotDiv(int length) {
		reset(length);
		appendChild(img);
	}

	/** a new empty pane over length positions */
	public void reset(int length) {
		// A new pane drops every row; a pane obtained from an earlier getPane is no longer drawn.
		pane = new RegionPicturePane("", length, null);
	}

	/** the size of the picture */
	public void init(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setZooming(ZoomedCoordinateConverter zooming) {
		this.zooming = zooming;
	}

	/** the rows are added to this pane */
	public RegionPicturePane getPane() {
		return pane;
	}

	/** the labels of the rows of the last render */
	public BufferedImage getHeader() {
		return header;
	}

	public void render() {
		// The zoomed copy is rebuilt on each render; the rows stay in pane.
		RegionPicturePane drawn = zooming == null ? pane : new RegionPicturePane(pane, zooming);
		// Set only here, so getHeader returns null before the first render.
		header = drawn.drawHeader();
		// At least one pixel each way so the image can be created.
		BufferedImage bim = ImageUtils.getWhiteImage(Math.max(1, width), Math.max(1, height));
		Graphics2D g2 = bim.createGraphics();
		drawn.paintSlice(g2, 0, 0, bim.getWidth(), bim.getHeight(), null);
		g2.dispose();
		img.setContent(bim);
	}
}
