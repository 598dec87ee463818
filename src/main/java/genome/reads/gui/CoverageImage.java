/*
 * Collects equally long integer coverage tracks and paints them as line plots into a white
 * BufferedImage, optionally over coloured background bands. The first coverage added fixes the
 * length that all later ones must match. Tracks without a colour take the next colour from
 * ColorManager. getImage passes the stored colours, arrays and backgrounds to the static
 * drawCoverages, which scales x by 10 and uses one pixel row per coverage unit.
 */
package genome.reads.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.Region1D;

public class CoverageImage {

	static class CoverageInfo {
		String name;
		Color color;
		int[] coverage;
		Object o;
	}

	Iterator<Color> colorIt = ColorManager.getColorIterator();
	Vector<Region1D<Color>> backgrounds = new Vector<Region1D<Color>>();
	Vector<CoverageInfo> infos = new Vector<CoverageInfo>();
	/**
	 * Stays -1 until the first coverage is added.
	 */
	int length = -1;

	public void addBackground(int start, int end, Color c) {
		backgrounds.add(new Region1D(start, end, c));
	}

	public void addCoverage(String name, int[] coverage) {
		addCoverage(name, coverage, null);
	}

	public void addCoverage(String name, int[] coverage, Object o) {
		addCoverage(name, colorIt.next(), coverage, o);
	}

	public void addCoverage(String name, Color color, int[] coverage) {
		addCoverage(name, color, coverage, null);
	}

	public void addCoverage(String name, Color color, int[] coverage, Object o) {
		addCoverage(name, color, coverage, 0, coverage.length, o);
	}

	public void addCoverage(String name, Color color, int[] coverage, int start, int end,Object o) {
		if (length < 0) {
			length = end - start;
		}
		// Each coverage must span the same number of positions; otherwise this throws.
		if (length != end - start) {
			throw new RuntimeException("invalid coverage current length: " + length + " input length: "
					+ (end - start));
		}
		CoverageInfo ci = new CoverageInfo();
		ci.name = name;
		ci.color = color;
		ci.coverage = coverage;
		ci.o = o;
		// Only a slice is copied; a full array is stored as is. For start 5 and end 15, the new
		// array holds coverage[5..14].
		if (start != 0 || end != coverage.length) {
			ci.coverage = new int[(end - start)];
			for (int i = start, j = 0; i < end; i++, j++)
				ci.coverage[j] = coverage[i];
		}
		infos.add(ci);
	}

	public static int getPeak(int[] cov) {
		return getPeak(cov, 0, cov.length);
	}

	/**
	 * Scans indices from start up to, but not including, length, so length acts as an end index. A
	 * negative start becomes 0, and a negative length means the whole array.
	 */
	public static int getPeak(int[] cov, int start, int length) {
		int maxpeak = 0;
		if (start < 0)
			start = 0;
		if (length < 0)
			length = cov.length;
		for (int i = start; i < length; i++)
			maxpeak = Math.max(cov[i], maxpeak);
		return maxpeak;
	}

	public BufferedImage getImage() {
		return getImage(-1, 0, length);
	}

	public BufferedImage getImage(int peak_limit) {
		return getImage(peak_limit, 0, length);
	}

	public BufferedImage getImage(int peak_limit, int start, int length) {
		Vector<Color> colors = new Vector<Color>();
		Vector<int[]> coverages = new Vector<int[]>();
		for (CoverageInfo ci : infos) {
			colors.add(ci.color);
			coverages.add(ci.coverage);
		}
		return drawCoverages(peak_limit, colors, coverages, start, length, backgrounds);
	}

	public static BufferedImage drawCoverages(int peak_limit, Vector<Color> colors, Vector<int[]> coverages, int start,
			int length) {
		return drawCoverages(peak_limit, colors, coverages, start, length,null);
	}

	public static BufferedImage drawCoverages(int peak_limit, Vector<Color> colors, Vector<int[]> coverages, int start,
			int length, Vector<Region1D<Color>> backgrounds) {
		int maxpeak = 0;
		int width = 0;
		for (int i = 0; i < coverages.size(); i++) {
			maxpeak = Math.max(maxpeak, getPeak(coverages.get(i), start, length));
			width = Math.max(width, length < 0 ? coverages.get(i).length : length);
		}
		// A positive peak_limit caps the height so one tall peak does not stretch the image;
		// values above it are clipped when drawn.
		if (peak_limit > 0)
			maxpeak = Math.min(peak_limit, maxpeak); // limit to
													// maximum
		int xfactor = 10;

		BufferedImage bim = new BufferedImage(width * xfactor, maxpeak + 1, BufferedImage.TYPE_3BYTE_BGR);

		Graphics2D g2 = bim.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
		if (backgrounds != null) {
			for (Region1D<Color> r : backgrounds) {
				g2.setColor(r.getObject());
				g2.fillRect(r.getX1() * xfactor, 0, r.getLength() * xfactor, bim.getHeight());
			}
		}

		int IH = maxpeak;
		System.out.printf("data:\n");

		int rs = start < 0 ? 0 : start;
		for (int j = 0; j < coverages.size(); j++) {
			g2.setColor(colors.get(j));
			int[] cov = coverages.get(j);
			// Image y grows downward, so y = maxpeak - value: with maxpeak 50, a value of 20 is
			// drawn at row 30.
			int last = IH - Math.min(maxpeak, cov[rs]);
			// Draws one segment per step, 10 pixels wide, from the previous point to the next,
			// stopping at the array end or the image width.
			for (int i = start + 1, k = 1, x = start; i < cov.length && k < width; i++, k++, x += xfactor) {
				int y = IH - Math.min(maxpeak, cov[i]);
				g2.drawLine(x, last, x + xfactor, y);
				last = y;
			}

		}
		System.out.println();
		return bim;
	}

}
