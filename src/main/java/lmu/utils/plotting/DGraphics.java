package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Stroke;

/**
 * The drawing operations the picture panes use, independent of the device they draw on.
 */
public interface DGraphics {
	public void setColor(Color c);

	public void setStroke(Stroke s);

	/** a font of the given family and point size */
	public void setFont(String name, int size);

	/**
	 * The height of a line of text in the font last set.
	 */
	public int getFontHeight();

	public void drawLine(int x1, int y1, int x2, int y2);

	public void drawRect(int x, int y, int width, int height);

	public void fillRect(int x, int y, int width, int height);

	/** y is the baseline */
	public void drawString(String s, int x, int y);
}
