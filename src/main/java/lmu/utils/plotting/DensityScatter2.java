/*
 * Passes the points to R's smoothScatter, which draws a smoothed density into the existing plot
 * (add=TRUE), shaded from white to the element's colour or colours. As with other elements, saving
 * assigns the coordinates to R variables once, guarded by the saved flag. Plot ranges are the
 * plain min/max of the coordinates, and the legend shows one filled square.
 */
package lmu.utils.plotting;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rsession;

/**
 * A scatter plot of many points as smoothed density (R's smoothScatter, which needs the
 * KernSmooth package), shaded from white to the element's colour.
 */
public class DensityScatter2 extends CoordinatePlotElement {

	public DensityScatter2(String name, PlotConfiguration config, Vector x, Vector y, Vector data) {
		super(name, config, data, x, y);
	}

	public static class RDensityScatter2Configurator extends PlotElement.PlotElementRConfigurator {

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof DensityScatter2))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot DensityScatter2");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			DensityScatter2 ds = (DensityScatter2) pe;
			// No points means no R code.
			if (ds.getX().size() == 0)
				return "";
			String x = Rsession.c(ds.getX()), y = Rsession.c(ds.getY()), assignment = "";
			if (save) {
				// Only the first saved command assigns the variables; later ones reuse the names.
				if (!ds.saved)
					assignment = ds.getXname() + "<-" + x + ";\n" + ds.getYname() + "<-" + y + ";\n";
				ds.saved = true;
				x = ds.getXname();
				y = ds.getYname();
			}
			// nrpoints=100 makes smoothScatter also draw up to 100 single points in the sparsest
			// regions; getColorString gives c(...) when there are several colours.
			return String.format("%ssmoothScatter(%s, %s, add=TRUE, nrpoints=100, colramp=colorRampPalette(c(\"white\", %s)))", assignment, x, y,
					ds.getColorString());
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((DensityScatter2) pe).getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			return getMinAndMax(((DensityScatter2) pe).getY(), log);
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {
			getSetting("col", "0", parameter2settings, numbElements)[index] = RCOLOR.getRname(pe.color.firstElement());
			getSetting("pch", "-1", parameter2settings, numbElements)[index] = "15";
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 1;
		}
	}
}
