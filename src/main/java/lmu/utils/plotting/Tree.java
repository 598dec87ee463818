/*
 * Plots a tree given as a Newick string by generating R code for the ape package. The nested
 * configurator checks the element type, then emits commands that parse the string into an R
 * variable named after the element's unique name once per element, guarded by its saved flag,
 * followed by a plot call every time. The data and range queries return null, so the element
 * offers no selectable data, axis ranges or legend entries.
 */
package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

/**
 * plots Newick trees
 */
public class Tree extends PlotElement {
	
	String newick;
	/**
	 * Passed to R's plot as the dir argument; "u" is the value unless changed.
	 */
	String dir = "u";
	
	/**
	 * 
	 * @param newick newick format tree as string
	 */
	public Tree(String name, Rplot.RPlotConfiguration config, String newick) {
		this.setName(name);
		super.setConfig(config);
		this.newick = newick;
	}

	@Override
	public Collection<Object> getDataAt(Shape selection) {
		return null;
	}

	@Override
	public Collection<Object> getData() {
		return null;
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		return null;
	}

	public static class RTreeConfigurator extends PlotElementRConfigurator {

		public void checkPlotElement(PlotElement pe) {
			if (!(pe instanceof Tree)) {
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot Tree");
			}
		}


		public String getCommand(PlotElement pe, boolean save) {
			checkPlotElement(pe);
			Tree tree = (Tree) pe;
			String assignment = "";
			// Only the first call loads ape and assigns the parsed tree; later calls emit just the
			// plot line, so they rely on the variable already existing in the same R session.
			if (!tree.saved) {
				assignment = "library(ape);\n" + 
				tree.unique_name + 
				"<-read.tree(text="+Rsession.quote(tree.newick)+");\n";
				tree.saved = true;
			}

			return assignment+"plot("+tree.unique_name+", dir="+Rsession.quote(tree.dir)+");\n";
		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			return null;
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			return null;
		}

		@Override
		public void configureLegend(PlotElement pe, int index,
				HashMap<String, String[]> parameter2settings, int numbElements) {			
		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}		
	}
}
