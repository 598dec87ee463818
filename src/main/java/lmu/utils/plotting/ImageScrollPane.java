/*
 * Shows a SliceImageDrawer in a scroll pane. An inner panel, sized to the drawer's picture, asks
 * the drawer to paint only the clip rectangle that Swing is repainting. setDrawer swaps the
 * picture and revalidates so the new size takes effect, and getSlicer wraps a BufferedImage as
 * such a drawer.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scroll pane showing a SliceImageDrawer: only the visible part of the picture is painted.
 */
public class ImageScrollPane extends JScrollPane {
	SliceImageDrawer drawer;

	JPanel panel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (drawer == null)
				return;
			Rectangle r = g.getClipBounds();
			// Without a clip, the whole panel is painted.
			if (r == null)
				r = new Rectangle(0, 0, getWidth(), getHeight());
			// paintSlice takes corner coordinates, not a width and height.
			drawer.paintSlice(g, r.x, r.y, r.x + r.width, r.y + r.height, this);
		}

		@Override
		public Dimension getPreferredSize() {
			// The scroll range follows the drawer's size, and is 0x0 without a drawer.
			return drawer == null ? new Dimension(0, 0) : new Dimension(drawer.getImageWidth(), drawer.getImageHeight());
		}
	};

	public ImageScrollPane(SliceImageDrawer drawer) {
		this.drawer = drawer;
		panel.setBackground(Color.white);
		setViewportView(panel);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
	}

	public void setDrawer(SliceImageDrawer drawer) {
		this.drawer = drawer;
		// Revalidation makes Swing read the new preferred size, so the scroll range updates.
		panel.revalidate();
		panel.repaint();
		revalidate();
	}

	/** the component the picture is painted on */
	public JPanel getPanel() {
		return panel;
	}

	/** a drawer painting the parts of an image */
	public static SliceImageDrawer getSlicer(BufferedImage img) {
		return new SliceImageDrawer() {
			@Override
			public void paintSlice(Graphics g, int x1, int y1, int x2, int y2, ImageObserver obs) {
				// Source and destination are the same rectangle, so the slice is copied 1:1 into
				// place.
				g.drawImage(img, x1, y1, x2, y2, x1, y1, x2, y2, obs);
			}

			@Override
			public int getImageWidth() {
				return img.getWidth();
			}

			@Override
			public int getImageHeight() {
				return img.getHeight();
			}
		};
	}
}
