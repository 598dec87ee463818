package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import lmu.utils.ImageUtils;

/**
 * The panel of a MultiPicPlane: its panes one below the other, in a scroll pane of the given
 * frame or internal frame (either may be null). A pane reporting a change is laid out anew.
 */
public class AbstractMultiPicPlane extends JPanel implements MultiPicPlane, HeaderedPicturePane.PaneListener {
	/**
	 * All panes in the order they were added; hidden ones stay here and are only left out when
	 * shown.
	 */
	Vector<HeaderedPicturePane> panes = new Vector<HeaderedPicturePane>();
	HashSet<HeaderedPicturePane> hidden = new HashSet<HeaderedPicturePane>();
	/** the panes shown since the last update */
	Vector<HeaderedPicturePane> displayed = new Vector<HeaderedPicturePane>();

	public AbstractMultiPicPlane(RootPaneContainer frame, RootPaneContainer iframe) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.white);
		if (frame != null)
			addTo(frame);
		if (iframe != null)
			addTo(iframe);
	}

	/** puts this plane, in a scroll pane, into the container's content pane */
	public void addTo(RootPaneContainer c) {
		c.getContentPane().add(new JScrollPane(this));
	}

	@Override
	public void addInfo(HeaderedPicturePane hpp) {
		panes.add(hpp);
		hpp.addListener(this);
	}

	@Override
	public void setHidden(HeaderedPicturePane pane, boolean b) {
		// Takes effect only with the next update.
		if (b)
			hidden.add(pane);
		else
			hidden.remove(pane);
	}

	@Override
	public void paneChanged(HeaderedPicturePane pane, MouseEvent e) {
		// Only a change without a mouse event lays the plane out anew; mouse events are ignored
		// here.
		if (e == null)
			update();
	}

	/** shows the panes that are not hidden */
	@Override
	public void update() {
		Vector<HeaderedPicturePane> v = new Vector<HeaderedPicturePane>();
		for (HeaderedPicturePane p : panes)
			if (!hidden.contains(p))
				v.add(p);
		show(v);
	}

	void show(Vector<HeaderedPicturePane> v) {
		// Remembered for getCombinedImage, which draws only what is shown.
		displayed = v;
		removeAll();
		for (HeaderedPicturePane p : v)
			add(p.getComponent());
		// Needed after removing and adding components, so Swing lays out and redraws the plane.
		revalidate();
		repaint();
	}

	@Override
	public BufferedImage getCombinedImage() {
		return getCombinedImage(true);
	}

	/** the shown panes one below the other, with their headers at the left if drawHeader */
	public BufferedImage getCombinedImage(boolean drawHeader) {
		// The first pass sizes the image: the widest header plus the widest data, with the pane
		// heights summed.
		int hwidth = 0, dwidth = 0, height = 0;
		for (HeaderedPicturePane p : displayed) {
			if (drawHeader && p.header_slicer != null)
				hwidth = Math.max(hwidth, p.header_slicer.getImageWidth());
			dwidth = Math.max(dwidth, p.getImageWidth());
			height += paneHeight(p, drawHeader);
		}
		// Never smaller than 1x1, so an empty display still gives an image.
		BufferedImage img = ImageUtils.getWhiteImage(Math.max(1, hwidth + dwidth), Math.max(1, height));
		Graphics2D g = img.createGraphics();
		int y = 0;
		for (HeaderedPicturePane p : displayed) {
			int h = paneHeight(p, drawHeader);
			if (drawHeader && p.header_slicer != null)
				paint(g, p.header_slicer, 0, y);
			if (p.data_slicer != null)
				paint(g, p.data_slicer, hwidth, y);
			// Each pane takes the height of the taller of its header and its data.
			y += h;
		}
		g.dispose();
		return img;
	}

	static int paneHeight(HeaderedPicturePane p, boolean drawHeader) {
		int h = p.data_slicer == null ? 0 : p.data_slicer.getImageHeight();
		return drawHeader && p.header_slicer != null ? Math.max(h, p.header_slicer.getImageHeight()) : h;
	}

	static void paint(Graphics2D g, SliceImageDrawer d, int x, int y) {
		// A clipped, translated copy, so the slicer paints at its own 0,0 and cannot spill into
		// the panes next to it.
		Graphics2D g2 = (Graphics2D) g.create(x, y, d.getImageWidth(), d.getImageHeight());
		d.paintSlice(g2, 0, 0, d.getImageWidth(), d.getImageHeight(), null);
		g2.dispose();
	}
}
