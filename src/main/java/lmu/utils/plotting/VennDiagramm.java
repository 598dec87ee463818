package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * A Venn diagram of up to five sets (circles, ellipses from four sets on), drawn by R. Each region
 * shows how many elements are in exactly its sets; the counts follow from the set sizes and the
 * given intersection sizes. Intersections not given count as empty.
 */
public class VennDiagramm {
	Vector<String> names = new Vector<String>();
	HashMap<Set<String>, Integer> intersections = new HashMap<Set<String>, Integer>();
	HashMap<Set<String>, FontInfo> region_fonts = new HashMap<Set<String>, FontInfo>();
	HashMap<String, FontInfo> name_fonts = new HashMap<String, FontInfo>();
	int width = 600, height = 600;
	boolean with_sizes = true;

	/** the font size is R's cex */
	public static class FontInfo {
		double size = 1;

		public void setFontSize(double size) {
			this.size = size;
		}
	}

	public VennDiagramm(Map<String, Integer> set2size) {
		for (Map.Entry<String, Integer> e : set2size.entrySet()) {
			names.add(e.getKey());
			// Keys are sets, so a lookup with any equal Set, such as Collections.singleton, finds
			// the size.
			intersections.put(new HashSet<String>(java.util.Collections.singleton(e.getKey())), e.getValue());
		}
	}

	/** sizes and all intersections of the named sets */
	public static <A, C extends Collection<A>> VennDiagramm build(Vector<Pair<String, C>> sets) {
		HashMap<String, Integer> sizes = new HashMap<String, Integer>();
		for (Pair<String, C> p : sets)
			sizes.put(p.getFirst(), p.getSecond().size());
		VennDiagramm vd = new VennDiagramm(sizes);
		// Every subset of two or more sets is counted; n sets give 2^n - n - 1, so 26 for 5.
		for (int mask = 1; mask < (1 << sets.size()); mask++) {
			if (Integer.bitCount(mask) < 2)
				continue;
			Vector<String> selected = new Vector<String>();
			HashSet<A> common = null;
			for (int i = 0; i < sets.size(); i++) {
				if ((mask & (1 << i)) == 0)
					continue;
				selected.add(sets.get(i).getFirst());
				if (common == null)
					common = new HashSet<A>(sets.get(i).getSecond());
				else
					common.retainAll(sets.get(i).getSecond());
			}
			vd.setOverlap(common.size(), selected);
		}
		return vd;
	}

	/** the number of elements common to all the named sets */
	public void setOverlap(int size, Vector<String> setnames) {
		// Keyed by the set of names, so their order and repeats do not matter.
		intersections.put(new HashSet<String>(setnames), size);
	}

	/** the font of the region of exactly these sets */
	public FontInfo getFontInfo(Vector<String> setnames) {
		return region_fonts.computeIfAbsent(new HashSet<String>(setnames), k -> new FontInfo());
	}

	public FontInfo getSetNameFontInfo(String name) {
		return name_fonts.computeIfAbsent(name, k -> new FontInfo());
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** whether set names are shown with the set sizes */
	public void setWithSizes(boolean with_sizes) {
		this.with_sizes = with_sizes;
	}

	/** the shape of set k: centre x, y, half axes a, b and rotation */
	double[] getShape(int k) {
		int n = names.size();
		if (n == 1)
			return new double[] { 0, 0, 1, 1, 0 };
		// Centres lie on a circle of radius d; from four sets on, ellipses with half axes 1 and
		// 0.55 are rotated by phi.
		double d = n == 2 ? 0.55 : n == 3 ? 0.6 : 0.25, a = 1, b = n <= 3 ? 1 : 0.55, phi = Math.toRadians(n == 4 ? 40 : 20);
		// With three or more sets the first shape is at the top; two sets sit right and left.
		double t = 2 * Math.PI * k / n + (n == 2 ? 0 : Math.PI / 2);
		return new double[] { d * Math.cos(t), d * Math.sin(t), a, b, t + (n <= 3 ? 0 : phi) };
	}

	static boolean inside(double[] s, double x, double y) {
		double dx = x - s[0], dy = y - s[1];
		// The point is rotated into the shape's own axes before the ellipse test.
		double u = dx * Math.cos(s[4]) + dy * Math.sin(s[4]), v = -dx * Math.sin(s[4]) + dy * Math.cos(s[4]);
		return (u / s[2]) * (u / s[2]) + (v / s[3]) * (v / s[3]) <= 1;
	}

	/** the number of elements in exactly the sets of mask, by inclusion-exclusion */
	int getExclusive(int mask) {
		int n = names.size(), rv = 0;
		// (sup + 1) | mask steps through the supersets of mask in increasing order; for n = 3 and
		// mask 001 these are 001, 011, 101 and 111.
		for (int sup = mask; sup < (1 << n); sup = (sup + 1) | mask) {
			HashSet<String> s = new HashSet<String>();
			for (int i = 0; i < n; i++)
				if ((sup & (1 << i)) != 0)
					s.add(names.get(i));
			Integer c = intersections.get(s);
			// Each superset is added or subtracted by the parity of its extra sets; missing
			// intersections count 0.
			rv += (Integer.bitCount(sup ^ mask) % 2 == 0 ? 1 : -1) * (c == null ? 0 : c);
		}
		return rv;
	}

	/** the label position of each region: the sample point of the region next to its centroid */
	HashMap<Integer, double[]> getLabelPositions() {
		// A 200 x 200 grid over -1.6..1.6; points outside every shape are dropped.
		int N = 200;
		HashMap<Integer, Vector<double[]>> points = new HashMap<Integer, Vector<double[]>>();
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++) {
				double x = -1.6 + 3.2 * i / N, y = -1.6 + 3.2 * j / N;
				int mask = 0;
				for (int k = 0; k < names.size(); k++)
					if (inside(getShape(k), x, y))
						mask |= 1 << k;
				if (mask != 0)
					points.computeIfAbsent(mask, m -> new Vector<double[]>()).add(new double[] { x, y });
			}
		HashMap<Integer, double[]> rv = new HashMap<Integer, double[]>();
		for (Map.Entry<Integer, Vector<double[]>> e : points.entrySet()) {
			double cx = 0, cy = 0;
			for (double[] p : e.getValue()) {
				// Dividing every term by the count yields the mean.
				cx += p[0] / e.getValue().size();
				cy += p[1] / e.getValue().size();
			}
			double[] best = null;
			// The nearest sample point is used because the centroid of a non-convex region may lie
			// outside it.
			for (double[] p : e.getValue())
				if (best == null || dist(p, cx, cy) < dist(best, cx, cy))
					best = p;
			// A region that no grid point hits gets no count label.
			rv.put(e.getKey(), best);
		}
		return rv;
	}

	static double dist(double[] p, double x, double y) {
		return (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
	}

	public BufferedImage plot() {
		Rsession session = new Rsession();
		try {
			// The session is destroyed even if plotting fails.
			return plot(session, "png", null);
		} finally {
			session.destroy();
		}
	}

	/**
	 * Draws with the given session on a new device of the given type (an R device function taking a
	 * file, width and height, e.g. png) into out, or a temporary file if out is null.
	 */
	public BufferedImage plot(Rsession session, String device, File out) {
		File f = out != null ? out : FileUtils.createTmpFile(null, "venn", "." + device);
		Vector<String> cmds = new Vector<String>();
		cmds.add(String.format("%s(\"%s\", width=%d, height=%d)", device, Rsession.wescape(f.getAbsolutePath()), width, height));
		// The fixed window with asp=1 keeps circles round and leaves room for the set names.
		cmds.add("par(mar=c(1,1,1,1)); plot.new(); plot.window(xlim=c(-2.2,2.2), ylim=c(-2,2), asp=1)");
		for (int k = 0; k < names.size(); k++) {
			double[] s = getShape(k);
			Vector<Double> xs = new Vector<Double>(), ys = new Vector<Double>();
			for (int i = 0; i < 100; i++) {
				double t = 2 * Math.PI * i / 100, u = s[2] * Math.cos(t), v = s[3] * Math.sin(t);
				xs.add(s[0] + u * Math.cos(s[4]) - v * Math.sin(s[4]));
				ys.add(s[1] + u * Math.sin(s[4]) + v * Math.cos(s[4]));
			}
			// Colours repeat after the palette's end; the fill is the same colour at alpha 60 of
			// 255.
			Color c = ColorPalettes.Set1[k % ColorPalettes.Set1.length];
			cmds.add(String.format("polygon(%s, %s, col=%s, border=%s, lwd=2)", Rsession.c(xs.iterator(), "%.4f"), Rsession.c(ys.iterator(), "%.4f"),
					PlotElement.PlotElementRConfigurator.RCOLOR.getRname(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60)),
					PlotElement.PlotElementRConfigurator.RCOLOR.getRname(c)));
			// the name outside the shape, in the direction of its centre (above for a single set)
			double dx = s[0], dy = s[1], l = Math.sqrt(dx * dx + dy * dy);
			// A single set is centred at the origin, so its name goes above it.
			if (l == 0) {
				dx = 0;
				dy = 1;
				l = 1;
			}
			String label = names.get(k) + (with_sizes ? " (" + intersections.get(java.util.Collections.singleton(names.get(k))) + ")" : "");
			// Locale.ROOT keeps the decimal point a dot for R. The name sits 0.2 beyond half axis
			// a, in the direction of the centre.
			cmds.add(String.format(Locale.ROOT, "text(%.4f, %.4f, %s, cex=%.3f, col=%s)", s[0] + dx / l * (s[2] + 0.2), s[1] + dy / l * (s[2] + 0.2),
					Rsession.quote(label), getSetNameFontInfo(names.get(k)).size, PlotElement.PlotElementRConfigurator.RCOLOR.getRname(c)));
		}
		for (Map.Entry<Integer, double[]> e : getLabelPositions().entrySet()) {
			Vector<String> setnames = new Vector<String>();
			for (int k = 0; k < names.size(); k++)
				if ((e.getKey() & (1 << k)) != 0)
					setnames.add(names.get(k));
			cmds.add(String.format(Locale.ROOT, "text(%.4f, %.4f, \"%d\", cex=%.3f)", e.getValue()[0], e.getValue()[1], getExclusive(e.getKey()),
					getFontInfo(setnames).size));
		}
		// dev.off must come last, so the file is complete before it is read.
		cmds.add("dev.off()");
		for (String cmd : cmds)
			session.invokeCommand(cmd, false);
		BufferedImage img = ImageUtils.readImage(f);
		// Only a temporary file is deleted; a file given by the caller is kept.
		if (out == null)
			f.delete();
		return img;
	}
}
