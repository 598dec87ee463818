package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

/**
 * A plot element drawn as line(s) with a line style and width.
 */
public interface LineObject {
	public Line.STYLE getStyle();

	/**
	 * Implementations return the object itself, so calls can be chained.
	 */
	public LineObject setStyle(Line.STYLE style);

	public int getWidth();

	public LineObject setWidth(int width);

	public Vector<Color> getColor();

	public void setColor(Color c);
}
