package lmu.utils.plotting;

import java.util.HashMap;

/**
 * Base of the R configurators of line elements: colour, line type and width as R options, and one
 * legend entry showing the line.
 */
public abstract class RLineObjectConfigurator extends PlotElement.PlotElementRConfigurator {

	/** ", col=..., lty=..., lwd=..." */
	public String getOptions(LineObject lo) {
		// The cast makes a LineObject that is not a PlotElement fail here.
		return ", col=" + ((PlotElement) lo).getColorString() + ", lty=" + Line.RLineConfigurator.style2lty.get(lo.getStyle()) + ", lwd="
				+ lo.getWidth();
	}

	@Override
	public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {
		LineObject lo = (LineObject) pe;
		// The legend shows only the first of the line's colours.
		getSetting("col", "0", parameter2settings, numbElements)[index] = RCOLOR.getRname(lo.getColor().firstElement());
		getSetting("lwd", "-1", parameter2settings, numbElements)[index] = lo.getWidth() + "";
		getSetting("lty", "0", parameter2settings, numbElements)[index] = Line.RLineConfigurator.style2lty.get(lo.getStyle()) + "";
		// Points style also sets pch 1, so the legend entry shows a point symbol.
		if (lo.getStyle() == Line.STYLE.POINTS)
			getSetting("pch", "-1", parameter2settings, numbElements)[index] = "1";
	}

	@Override
	public int numberOfLegendElements(PlotElement pe) {
		// Each line has exactly one legend entry.
		return 1;
	}
}
