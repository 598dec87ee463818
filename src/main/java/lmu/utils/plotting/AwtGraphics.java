/*
 * Passes every drawing call of DGraphics straight to the current g2. Assigning another g2
 * redirects all later calls, and colour, stroke and font are kept by that g2.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * DGraphics on a Java2D Graphics2D; g2 may be exchanged between paints.
 */
public class AwtGraphics implements DGraphics {
	public Graphics2D g2;

	public AwtGraphics(Graphics2D g2) {
		this.g2 = g2;
	}

	@Override
	public void setColor(Color c) {
		g2.setColor(c);
	}

	@Override
	public void setStroke(Stroke s) {
		g2.setStroke(s);
	}

	@Override
	public void setFont(String name, int size) {
		// always plain style; bold and italic are not reachable here
		g2.setFont(new Font(name, Font.PLAIN, size));
	}

	@Override
	public int getFontHeight() {
		// measured with g2's current font, so call it after setFont
		return g2.getFontMetrics().getHeight();
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		g2.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		g2.drawRect(x, y, width, height);
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		g2.fillRect(x, y, width, height);
	}

	@Override
	public void drawString(String s, int x, int y) {
		g2.drawString(s, x, y);
	}
}
