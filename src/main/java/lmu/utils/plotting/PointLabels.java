/*
 * Attaches a text label to each point of a coordinate element and turns the labels into an R
 * command that draws them. Each constructor lets the superclass register the data and coordinates
 * first. It then stores the labels in the shared PlotConfiguration under the element's unique name
 * plus ".labels" and keeps only the returned index; the string-name constructor instead looks up
 * labels already stored. The nested configurator collects the x and y variable names of every
 * Points element in the same configuration. It then sources an R script and calls its addLabels
 * function with those names, this element's coordinates and its labels, adding no legend entries
 * or axis range.
 */
package lmu.utils.plotting;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

public class PointLabels extends CoordinatePlotElement {
	/**
	 * Index into the configuration's data store where the labels live; getLabels reads them back
	 * through it.
	 */
	int ind_labels;

	public PointLabels(String name, PlotConfiguration config, Vector data, Vector x, Vector y, Collection<String> labels) {
		super(name, config, data, x, y);
		ind_labels = config.addData(labels, getLabelname());
	}

	public PointLabels(String name, PlotConfiguration config, Iterator data, Iterator x, Iterator y, Iterator<String> labels) {
		super(name, config, data, x, y);
		ind_labels = config.addData(labels, getLabelname());
	}

	public PointLabels(String name, PlotConfiguration config, Object[] data, double[] x, double[] y, String[] labels) {
		this(name, config, new CollectionIterator(data), CollectionIterator.getIterator(x), CollectionIterator.getIterator(y),
				new CollectionIterator(labels));
	}

	public PointLabels(String name, PlotConfiguration config, Collection data, ReflectedObject x, ReflectedObject y, ReflectedObject labels) {
		super(name, config, data, x, y);
		// Labels are pulled from each item of data through the labels reflected getter via
		// getCoordinates, the same way the coordinates are obtained.
		ind_labels = config.addData(getCoordinates(data.iterator(), labels), getLabelname());
	}

	public PointLabels(String name, PlotConfiguration config, String dataUniqueName, String xUniqueName, String yUniqueName,
			String labelsUniqueName) {
		super(name, config, dataUniqueName, xUniqueName, yUniqueName);
		// No new data is added here, so labels must already be registered under labelsUniqueName.
		ind_labels = config.getDataIndex(labelsUniqueName);
	}

	public String getLabelname() {
		return unique_name + ".labels";
	}

	public Collection<String> getLabels() {
		// Unchecked cast: whatever collection is stored at ind_labels is handed back as the label
		// collection.
		return (Collection) config.getData(ind_labels);
	}

	public static class RPointLabelsConfigurator extends PlotElementRConfigurator {
		static final String methodName = "addLabels";

		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			PointLabels pl = (PointLabels) pe;
			// The R script's location comes from the "plotLabels" configuration parameter, and its
			// absolute path is sourced ahead of the addLabels call.
			File labelsR = Rplot.getConfigParam("plotLabels");
			String source = "source(\"" + labelsR.getAbsolutePath() + "\");\n";
			String options = "";
			StringBuffer cmd = new StringBuffer();
			StringBuffer xOthers = new StringBuffer();
			StringBuffer yOthers = new StringBuffer();
			// With two Points elements whose x names are a.x and b.x, xOthers ends as "a.x,b.x"
			// and becomes c(a.x,b.x) in the command.
			for (PlotElement other : pl.config.elements) {
				if (other instanceof Points) {
					Points op = (Points) other;
					// Unsaved points get their vectors assigned first so the variable names passed
					// to addLabels exist in R.
					if (!op.saved) {
						cmd.append(op.getXname() + "<-" + Rsession.c(op.getX()) + ";\n");
						cmd.append(op.getYname() + "<-" + Rsession.c(op.getY()) + ";\n");
					}
					if (xOthers.length() > 0)
						xOthers.append(",");
					xOthers.append(op.getXname());
					if (yOthers.length() > 0)
						yOthers.append(",");
					yOthers.append(op.getYname());
				}
			}
			// The result has the form source(...); addLabels(c(otherXs), c(otherYs), x, y,
			// labels), with this element's own coordinates and labels inlined as vectors.
			cmd.append(source + methodName + "(c(" + xOthers + "), c(" + yOthers + "), " + Rsession.c(pl.getX()) + ", "
					+ Rsession.c(pl.getY()) + ", " + Rsession.cString(pl.getLabels()) + ")");
			return cmd.toString();
		}

		public void addLegendName(PlotElement pl, Collection<String> legendNames) {
		}

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof PointLabels))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot PointLabels");
		}

		/**
		 * Labels report no plot range, so they do not widen the axes.
		 */
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			return null;
		}

		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			return null;
		}

		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			// DO NOTHING!!
		}

		/**
		 * Zero legend elements, matching the empty legend methods above.
		 */
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}
	}
}
