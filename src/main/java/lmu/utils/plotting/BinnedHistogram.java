/*
 * Adds bin count and frequency settings to Histogram and turns them into an R hist() call drawn
 * onto an existing plot. Constructors pass the data on to Histogram, and the longer forms then
 * apply color, breaks and frequency through setParameter. RHistogramConfigurator reads these
 * fields to build the drawing command, to size the y axis by running the same binning in a
 * separate R session, and to fill one legend slot.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;

public class BinnedHistogram extends Histogram {

	/**
	 * Passed to R as breaks; 100 unless set.
	 */
	int breaks = 100;
	/**
	 * True draws bin counts and false draws densities; it also decides which of the two the y
	 * range is taken from.
	 */
	boolean frequency = true;

	public BinnedHistogram(String name, PlotConfiguration config, Vector data, Vector x) {
		super(name, config, data, x);
	}

	public BinnedHistogram(String name, PlotConfiguration config, Vector data, Vector x, Color color, Integer breaks,
			Boolean frequency) {
		super(name, config, data, x);
		setParameter(color, breaks, frequency);
	}

	public BinnedHistogram(String name, PlotConfiguration config, Collection data, ReflectedObject ro) {
		super(name, config, data, ro);
	}

	public BinnedHistogram(String name, PlotConfiguration config, Collection data, ReflectedObject ro, Color color, Integer breaks,
			Boolean frequency) {
		super(name, config, data, ro);
		setParameter(color, breaks, frequency);
	}
	
	public BinnedHistogram(String name, PlotConfiguration config, Iterator data, Iterator x) {
		super(name, config, data, x);
	}

	public BinnedHistogram(String name, PlotConfiguration config, Iterator data, Iterator x, Color color, Integer breaks,
			Boolean frequency) {
		super(name, config, data, x);
		setParameter(color, breaks, frequency);
	}

	public BinnedHistogram(String name, PlotConfiguration config, String uniqueDataName, String uniqueXname) {
		super(name, config, uniqueDataName, uniqueXname);
	}

	public BinnedHistogram(String name, PlotConfiguration config, String uniqueDataName, String uniqueXname, Color color, Integer breaks,
			Boolean frequency) {
		this(name, config, uniqueDataName, uniqueXname);
		setParameter(color, breaks, frequency);
	}

	public void setParameter(Color color, Integer breaks, Boolean frequency) {
		setColor(color);
		this.breaks = setOptionalParameter(this.breaks, breaks);
		this.frequency = setOptionalParameter(this.frequency, frequency);
	}

	/**
	 * Keeps every inherited option and adds two; the getter and setter names are given as strings,
	 * so they have to stay in step with the methods below.
	 */
	@Override
	public HashMap<String, PlotOption> getOptions() {
		HashMap<String, PlotOption> options = new HashMap<>();
		options.putAll(super.getOptions());
		options.put("breaks", new PlotOption("breaks", "setBreaks", new ReflectedObject(null, "getBreaks"), Integer.class));
		options.put("frequency", new PlotOption("frequency", "setFrequency", new ReflectedObject(null, "isFrequency"), Boolean.class));
		return options;
	}

	public int getBreaks() {
		return breaks;
	}

	public BinnedHistogram setBreaks(int breaks) {
		this.breaks = breaks;
		return this;
	}

	public boolean isFrequency() {
		return frequency;
	}
	
	/**
	 * A null argument leaves the current setting unchanged.
	 */
	public void setFrequency(Boolean frequency) {
		if (frequency != null)
			this.frequency = frequency;
	}

	public static class RHistogramConfigurator extends PlotElement.PlotElementRConfigurator {

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPlotElement(pe);
			BinnedHistogram hist = (BinnedHistogram) pe;
			// add=T overlays the histogram on the plot already set up instead of starting a new
			// one.
			String options = "col=" + hist.getColorString() + ", breaks=" + hist.breaks + ", freq=" + Rsession.getRbool(hist.frequency)
					+ ", add=T";
			// When saving, the x values are written to an R variable only on the first call,
			// guarded by saved, and later commands refer to that name; otherwise the values are
			// inlined into every hist() call.
			if (save) {
				String assignment = "";
				if (!hist.saved) {
					assignment = hist.getXname() + "<-" + Rsession.c(hist.getX()) + ";\n";
					hist.saved = true;
				}
				return assignment + "hist(" + hist.getXname() + ", " + options + ")";
			}
			return "hist(" + Rsession.c(hist.getX()) + ", " + options + ")";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPlotElement(pe);
			Histogram hist = (Histogram) pe;
			return getMinAndMax(hist.getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPlotElement(pe);
			BinnedHistogram hist = (BinnedHistogram) pe;
			// A separate session is created here only for this query and destroyed once the result
			// is read.
			Rsession session = new Rsession();
			// Counts are taken when freq is true and densities otherwise, matching what is drawn;
			// plot=FALSE keeps R from drawing (into Rplots.pdf).
			String cmd = "range(hist(" + Rsession.c(hist.getX()) + ", breaks=" + hist.breaks + ", plot=FALSE)$"
					+ (hist.frequency ? "counts" : "density") + ")";
			Vector<Double> range = session.getDoubleResult(cmd);
			session.destroy();
			// range() returns two values, min then max of the bin counts or densities; the bars stand on 0 (1 on
			// a log axis), as in CumulativeHistogram.
			return new Pair<Double, Double>(log ? 1.0 : 0.0, range.get(1));

		}

		/**
		 * The legend entry is a square symbol (pch 22) with border color 1 and the histogram's
		 * first color as fill; only the slot at index is written, matching numberOfLegendElements
		 * returning 1.
		 */
		@Override
		public void configureLegend(PlotElement pe, final int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			checkPlotElement(pe);
			Histogram hist = (Histogram) pe;
			String[] colorSettings = getSetting("col", "0", parameter2settings, numbElements);
			colorSettings[index] = "1";

			String[] bgColSettings = getSetting("pt.bg", "0", parameter2settings, numbElements);
			bgColSettings[index] = RCOLOR.getRname(hist.color.firstElement());

			String[] pchSettings = getSetting("pch", "-1", parameter2settings, numbElements);
			pchSettings[index] = "22";

		}

		/**
		 * Fails through ExceptionManager, naming the element's class, when the element is not a
		 * Histogram.
		 */
		public void checkPlotElement(PlotElement pe) {
			if (!(pe instanceof Histogram)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Histogram");
			}
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}

	}
}
