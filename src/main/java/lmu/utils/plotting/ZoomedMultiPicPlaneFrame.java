/*
 * Shows a zoomable multi-picture plane in a Swing window by passing every plane call on to one
 * AbstractZoomedMultiPicPlane, which either the frame builds itself from a length or is given
 * ready-made and attached with addTo. The frame's own work is re-laying itself out after updates
 * and sizing itself to the plane.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * A frame showing an AbstractZoomedMultiPicPlane.
 */
public class ZoomedMultiPicPlaneFrame extends JFrame implements ZoomedMultiPicPlane {
	AbstractZoomedMultiPicPlane plot;

	public ZoomedMultiPicPlaneFrame(int length) {
		plot = new AbstractZoomedMultiPicPlane(this, null, length);
	}

	public ZoomedMultiPicPlaneFrame(AbstractZoomedMultiPicPlane plot) {
		this.plot = plot;
		plot.addTo(this);
	}

	public void setZoomedConverter(ZoomedCoordinateConverter zcc) {
		plot.setZoomedConverter(zcc);
	}

	public void reset(int length) {
		plot.reset(length);
	}

	public RegionPicturePane createRegionPane(String name) {
		return plot.createRegionPane(name);
	}

	public DataPicturePane createDataPane(String name) {
		return plot.createDataPane(name);
	}

	@Override
	public DataPicturePane addDataPane(DataPicturePane dpp) {
		return plot.addDataPane(dpp);
	}

	@Override
	public void addInfo(HeaderedPicturePane hpp) {
		plot.addInfo(hpp);
	}

	@Override
	public void setHidden(HeaderedPicturePane pane, boolean b) {
		plot.setHidden(pane, b);
	}

	@Override
	public void update() {
		update(false);
	}

	/** with update_panes the panes are updated first */
	public void update(boolean update_panes) {
		plot.update(update_panes);
		// validate lays out the components changed by the plane's update before repaint paints
		// them.
		validate();
		repaint();
	}

	@Override
	public BufferedImage getCombinedImage() {
		return plot.getCombinedImage();
	}

	/** the size the plane needs (plus the frame's border), at most maxx x maxy */
	public void setAutoSize(int maxx, int maxy) {
		Dimension d = plot.getPreferredSize();
		// The 30 and 50 pixels leave room for the frame's border and title; a preferred 800x600
		// under a 1920x1080 cap gives 830x650, while a preferred width of 2000 is cut to 1920.
		setSize(Math.min(d.width + 30, maxx), Math.min(d.height + 50, maxy));
	}

	/** the size the plane needs, at most the screen's */
	public void setAutoSize() {
		// Maximum window bounds leave out screen areas such as taskbars.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		setAutoSize(screen.width, screen.height);
	}
}
