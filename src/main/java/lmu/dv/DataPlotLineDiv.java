package lmu.dv;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataAggregator;
import lmu.utils.ImageUtils;
import lmu.utils.MixedDataIterator;
import lmu.utils.Pair;
import lmu.utils.plotting.AwtGraphics;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.PlotYAxisImage;
import lmu.utils.plotting.ZoomedCoordinateConverter;

import org.zkoss.zul.Div;
import org.zkoss.zul.Image;

/**
 * Draws named curves over positions 0..length-1 (with a zoom: over the zoomed columns, each the
 * maximum of its positions) into a picture; the y axis (header) spans 0 (or a lower minimum) to
 * the largest visible value.
 */
public class DataPlotLineDiv extends Div {
	/**
	 * The y axis shared by all curves; reset replaces it.
	 */
	PlotYAxisImage header = new PlotYAxisImage();
	Vector<DataPlot> lines = new Vector<DataPlot>();
	/**
	 * By curve name. A name never set here counts as visible.
	 */
	HashMap<String, Boolean> visible = new HashMap<String, Boolean>();
	int length = 1;
	ZoomedCoordinateConverter zooming = null;
	boolean log = false;
	Double logbase = null;
	Image img = new Image();

	/** starts with an empty picture of the given size */
	public DataPlotLineDiv(int width, int height) {
		img.setContent(ImageUtils.getWhiteImage(width, height));
		appendChild(img);
	}

	public void init(int length, int height) {
		reset(length, height);
	}

	/** drops all curves; new ones span length positions, the picture is height pixels high */
	public void reset(int length, int height) {
		this.length = length;
		// A fresh axis; curves added afterwards refer to it.
		header = new PlotYAxisImage();
		header.setHeight(height);
		lines.clear();
	}

	public void setZooming(ZoomedCoordinateConverter zooming) {
		this.zooming = zooming;
	}

	public void setLog(boolean b) {
		log = b;
	}

	public void setLogBase(Double base) {
		logbase = base;
	}

	/** a new curve; its data is set on the returned iterator */
	public MixedDataIterator addLine(String name, Color c) {
		// Each curve covers length positions on the shared axis, so reset must come before
		// addLine.
		DataPlot dp = new DataPlot(header, length);
		dp.setName(name);
		dp.setColor(c);
		lines.add(dp);
		return dp;
	}

	/** shows or hides the curves of that name, drawing the picture again */
	public void setVisible(String name, boolean b) {
		visible.put(name, b);
		render();
	}

	public PlotYAxisImage getHeader() {
		return header;
	}

	public BufferedImage getHeaderImage() {
		return header.getImage(true);
	}

	public void render() {
		Vector<DataPlot> drawn = new Vector<DataPlot>();
		for (DataPlot dp : lines)
			if (visible.getOrDefault(dp.getName(), true))
				drawn.add(zooming == null ? dp : new DataPlot(dp, zooming, DataAggregator.TYPE.MAX));
		// Starting at 0 keeps 0 on the axis; min drops below 0 only for negative data. Curves
		// without a range are ignored.
		double min = 0, max = 0;
		for (DataPlot dp : drawn) {
			Pair<Double, Double> r = dp.getDataRange();
			if (r == null)
				continue;
			min = Math.min(min, r.getFirst());
			max = Math.max(max, r.getSecond());
		}
		header.setLogScale(log);
		if (logbase != null)
			header.setLogbase(logbase);
		header.setMinValue(min);
		// An empty range is widened by 1. For example, all zeros give an axis from 0 to 1.
		header.setMaxValue(max > min ? max : min + 1);

		// One pixel per position or zoomed column, at least 1 so the image can be created.
		int width = Math.max(1, zooming == null ? length : zooming.getZoomedLength());
		BufferedImage bim = ImageUtils.getWhiteImage(width, Math.max(1, header.getHeight()));
		Graphics2D g2 = bim.createGraphics();
		AwtGraphics g = new AwtGraphics(g2);
		// The names are stacked, one font height apart, beginning one font height down.
		int y = g.getFontHeight();
		for (DataPlot dp : drawn) {
			dp.plot(header, g, 0, width);
			// the name in the curve's color (plot has set it)
			g.drawString(dp.getName(), 0, y);
			y += g.getFontHeight();
		}
		g2.dispose();
		img.setContent(bim);
	}
}
