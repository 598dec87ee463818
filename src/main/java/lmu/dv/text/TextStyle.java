package lmu.dv.text;

import java.awt.Color;

/**
 * The css style of a text element.
 */
public class TextStyle {
	Color bg = null;

	/** null: no background color */
	public void setBgColor(Color c) {
		bg = c;
	}

	public String getStyle() {
		if (bg == null)
			return "";
		// For example, red (255,0,0) gives "background-color:#ff0000;". Alpha is ignored.
		return String.format("background-color:#%02x%02x%02x;", bg.getRed(), bg.getGreen(), bg.getBlue());
	}
}
