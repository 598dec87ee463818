package lmu.utils.plotting;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * A picture too large to keep as one image: it paints any rectangle (x1,y1)-(x2,y2) of itself on
 * request, in its own coordinates.
 */
public interface SliceImageDrawer {
	/**
	 * Coordinates are the picture's own; x2 and y2 bound the requested rectangle.
	 */
	public void paintSlice(Graphics g, int x1, int y1, int x2, int y2, ImageObserver obs);

	public int getImageWidth();

	public int getImageHeight();
}
