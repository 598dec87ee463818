package lmu.utils;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;

/** colors: a palette of well distinguishable colors, colors by name and colors for fold changes */
public class ColorManager {
	static final Color[] PALETTE = new Color[] { new Color(31, 119, 180), new Color(255, 127, 14), new Color(44, 160, 44),
			new Color(214, 39, 40), new Color(148, 103, 189), new Color(140, 86, 75), new Color(227, 119, 194),
			new Color(127, 127, 127), new Color(188, 189, 34), new Color(23, 190, 207), Color.BLACK, new Color(0, 0, 128),
			new Color(128, 0, 0), new Color(0, 128, 128), new Color(128, 128, 0), new Color(255, 215, 0) };

	/** maps a fold change to a color, saturated at |fc| >= max */
	public static class ColorRangeGetter {
		double max;

		public ColorRangeGetter(double max) {
			this.max = max;
		}

		public Color getColor(Double fc) {
			return ColorManager.getColor(max, fc);
		}
	}

	/** endless iterator over the palette (it starts again after its last color) */
	public static Iterator<Color> getColorIterator() {
		return new Iterator<Color>() {
			int i = 0;

			public boolean hasNext() {
				return true;
			}

			public Color next() {
				// The modulo starts again at the first color after the 16th.
				return PALETTE[i++ % PALETTE.length];
			}
		};
	}

	/** n grays from black towards white */
	public static Iterator<Color> getGrayIterator(int n) {
		Vector<Color> v = new Vector<Color>();
		for (int i = 0; i < n; i++) {
			// This uses integer arithmetic, so the first gray is black and the last stays below
			// white. For example, n=4 gives 0, 63, 127, 191.
			int g = 255 * i / n;
			v.add(new Color(g, g, g));
		}
		return v.iterator();
	}

	public static Vector<Color> getColorVector(int n) {
		Vector<Color> v = new Vector<Color>();
		// The palette repeats, so more than 16 colors contain duplicates.
		for (Iterator<Color> it = getColorIterator(); v.size() < n;)
			v.add(it.next());
		return v;
	}

	/**
	 * a color by name (as the constants of java.awt.Color, e.g. red or darkGray), hex code (#ff0000)
	 * or r,g,b[,a] values; null for null
	 */
	public static Color getColor(String name) {
		if (name == null)
			return null;
		String n = name.trim();
		try {
			// Color.decode reads the hex code with its # or 0x prefix.
			if (n.startsWith("#") || n.startsWith("0x"))
				return Color.decode(n);
			// Only a comma after the first character starts an r,g,b[,a] list. Alpha defaults to
			// 255 (opaque), and values outside 0..255 throw IllegalArgumentException from Color.
			if (n.indexOf(',') > 0) {
				String[] sp = n.split("\\s*,\\s*");
				return new Color(Integer.parseInt(sp[0]), Integer.parseInt(sp[1]), Integer.parseInt(sp[2]), sp.length > 3 ? Integer.parseInt(sp[3]) : 255);
			}
			for (Field f : Color.class.getFields()) {
				// Underscores and case are ignored, so dark_gray, DARK_GRAY and darkGray all
				// match.
				if (f.getType() == Color.class && f.getName().replace("_", "").equalsIgnoreCase(n.replace("_", "")))
					return (Color) f.get(null);
			}
		} catch (NumberFormatException | IllegalAccessException | ArrayIndexOutOfBoundsException e) {
		}
		// This is reached for unknown names, too few components and unparsable numbers.
		throw new FRuntimeException("unknown color: %s", name);
	}

	/** white for 0, up to full red for fc >= max and full blue for fc <= -max; null for null or NaN */
	public static Color getColor(double max, Double fc) {
		if (fc == null || fc.isNaN())
			return null;
		// f is the share of max, capped at 1. For example, max 2 and fc 1 give f 0.5, a light red
		// of (1, 0.5, 0.5).
		float f = (float) Math.min(1.0, Math.abs(fc) / max);
		// fc 0 takes the blue branch, but f is 0 there, so the color is white.
		return fc > 0 ? new Color(1f, 1f - f, 1f - f) : new Color(1f - f, 1f - f, 1f);
	}
}
