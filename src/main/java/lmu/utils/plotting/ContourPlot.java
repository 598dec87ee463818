/*
 * Draws contour lines of a two-dimensional kernel density estimate of paired x and y values with
 * R. The configurator writes both coordinate vectors to R variables on every call, estimates the
 * density with MASS's kde2d on a 50 by 50 grid and overlays contour() in the element's color. Axis
 * ranges come from the raw x and y values, and the element contributes no legend entries.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;

public class ContourPlot extends CoordinatePlotElement {

	public ContourPlot(String name, PlotConfiguration config, Vector x, Vector y, Vector data) {
		// The arguments are passed on in data, x, y order.
		super(name, config, data, x, y);
	}

	public static class ContourPlotConfigurator extends PlotElementRConfigurator {

		public void checkPEtype(PlotElement pe) {
			if (!(pe instanceof ContourPlot))
				ExceptionManager.throwRuntimeException("wrong configurator for " + pe.getClass() + " can only plot ContourPlot");
		}

		@Override
		public String getCommand(PlotElement pe, boolean save) {
			checkPEtype(pe);
			ContourPlot ds = (ContourPlot) pe;
			BufferPrintWriter bpw = new BufferPrintWriter();
			
			// Both vectors are assigned on every call, since this configurator keeps no saved
			// flag.
			bpw.printf("%s<-%s;\n%s<-%s;\n", ds.getXname(), Rsession.c(ds.getX()), ds.getYname(), Rsession.c(ds.getY()));
			
			bpw.printf("library(MASS);");
			// bivn.kde is a fixed R name, so each contour element overwrites the previous
			// estimate.
			bpw.printf("bivn.kde <- kde2d(%s, %s, n = 50);", ds.getXname(), ds.getYname());
			bpw.printf("contour(bivn.kde, add=T, col="+ds.getColorString()+");");

			return bpw.getBuffer();

		}

		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			ContourPlot ds = (ContourPlot) pe;
			return getMinAndMax(ds.getX(), log);
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) {
			checkPEtype(pe);
			ContourPlot ds = (ContourPlot) pe;
			return getMinAndMax(ds.getY(), log);
		}

		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String, String[]> parameter2settings, int numbElements) {

		}

		@Override
		public int numberOfLegendElements(PlotElement pe) {
			return 0;
		}

	}
	
	
	/**
	 * Demo: reads two tab-separated columns, draws them as two contour layers with axes swapped,
	 * and saves the rendered image.
	 */
	public static void main(String[] args) {
		File infile = new File("/Users/someuser/Desktop/Rdata.tsv");
		PlotCreator pc = new PlotCreator();
		Vector<Double> x = FileUtils.readDoubleCol(infile, "\t", 0);
		Vector<Double> y = FileUtils.readDoubleCol(infile, "\t", 1);
		System.out.println(x.size());
		System.out.println(y.size());
		
		ContourPlot cp=pc.contourPlot("my name", x, y);
		cp.setColor(Color.BLUE);
		cp=pc.contourPlot("name 2", y, x);
		cp.setColor(Color.RED);
		
		pc.setLabels("my xlab", "my ylab", "bottomright");
		pc.setTitle("my title");
		System.out.println("trying to plot");
	    ImageUtils.saveImage(pc.getImage(), new File("/Users/someuser/Desktop/dens_scatter.png"));
		pc.destroy();
	}
	
}
