/*
 * Draws a cumulative histogram of Histogram's x values. It adds line settings (style, width), the
 * direction of accumulation (lessThen), a choice between counts and fractions (percentage) and an
 * optional start point. Selection queries return the annotations of points on one side of a
 * selection edge, or between its edges. The nested RcumHistConfigurator turns an element into R
 * code that sources the configured cumHist script and calls cumHist with these settings. It also
 * supplies axis ranges and legend entries for the element.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

public class CumulativeHistogram extends Histogram implements LineObject
{
	/**
	 * Defaults that stay in place when the extended constructors receive null settings through
	 * setParameter.
	 */
	Line.STYLE style=Line.STYLE.CONTINUOUS;
	int width=1;
	boolean lessThen=true;
	boolean percentage=true;
	/**
	 * A null start value is passed to R as NULL.
	 */
	Double startX=null,startY=null;

	public CumulativeHistogram(String name, PlotConfiguration config, Vector data, Vector x){super(name,config,data,x);}
	/**
	 * Settings are applied after the superclass constructor has stored the data, in every extended
	 * constructor.
	 */
	public CumulativeHistogram(String name, PlotConfiguration config, Vector data, Vector x, Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY)
	{
		super(name,config,data,x);
		setParameter(color,width,style,lessThen,percentage,startX,startY);
	}

	public CumulativeHistogram(String name, PlotConfiguration config, Collection data, ReflectedObject ro){super(name,config,data,ro);}
	public CumulativeHistogram(String name, PlotConfiguration config, Collection data, ReflectedObject ro, Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY)
	{
		super(name, config, data, ro);
		setParameter(color,width,style,lessThen,percentage,startX,startY);
	}

	public CumulativeHistogram(String name, PlotConfiguration config, Iterator data, Iterator x){super(name,config,data,x);}
	public CumulativeHistogram(String name, PlotConfiguration config, Iterator data, Iterator x, Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY)
	{
		super(name, config, data, x);
		setParameter(color, width, style, lessThen, percentage, startX, startY);
	}

	public CumulativeHistogram(String name, PlotConfiguration config, String uniqueNameData, String uniqueNameX){super(name,config,uniqueNameData,uniqueNameX);}
	public CumulativeHistogram(String name, PlotConfiguration config, String uniqueNameData, String uniqueNameX,Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY)
	{
		super(name,config,uniqueNameData,uniqueNameX);
		setParameter(color,width,style,lessThen,percentage,startX,startY);
	}
	/**
	 * Colour goes straight to setColor, while each other value is passed to setOptionalParameter
	 * together with its current value.
	 */
	public void setParameter(Color color, Integer width, Line.STYLE style, Boolean lessThen, Boolean percentage, Double startX, Double startY)
	{
		this.setColor(color);
		this.width=setOptionalParameter(this.width,width);
		this.style=setOptionalParameter(this.style,style);
		this.lessThen=setOptionalParameter(this.lessThen,lessThen);
		this.percentage=setOptionalParameter(this.percentage,percentage);
		this.startX=setOptionalParameter(this.startX,startX);
		this.startY=setOptionalParameter(this.startY,startY);
	}
	@Override
	public Line.STYLE getStyle(){return style;}
	@Override
	public LineObject setStyle(Line.STYLE style){this.style=style;return this;}

	@Override
	public int getWidth(){return width;}
	@Override
	public LineObject setWidth(int width){this.width=width;return this;}
	public boolean isLessThen(){return lessThen;}
	public void setLessThen(Boolean lessThen){if(lessThen!=null)this.lessThen=lessThen;}
	public boolean isPercentage(){return percentage;}
	public CumulativeHistogram setPercentage(Boolean percentage){if(percentage!=null)this.percentage=percentage;return this;}
	public Double getStartX(){return startX;}
	public void setStartX(Double startX){if(startX!=null)this.startX=startX;}
	public Double getStartY(){return startY;}
	public void setStartY(Double startY){if(startY!=null)this.startY=startY;}
	@Override
	public HashMap<String, PlotOption> getOptions()
	{
		// These four entries are added on top of Histogram's options, each naming a setter and a
		// getter to be called by reflection.
		HashMap<String,PlotOption> options=new HashMap<String,PlotOption>();
		options.putAll(super.getOptions());
		// The option type is taken from the current style's class, so style must not be null when
		// options are built.
		options.put("style",new PlotOption("style","setStyle",new ReflectedObject(null,"getStyle"),style.getClass()));
		options.put("width",new PlotOption("width","setWidth",new ReflectedObject(null,"getWidth"),Integer.class));
		options.put("lessThen",new PlotOption("lessThen","setLessThen",new ReflectedObject(null,"isLessThen"),Boolean.class));
		options.put("percentage",new PlotOption("percentage","setPercentage",new ReflectedObject(null,"isPercentage"),Boolean.class));
		return options;
	}
	@Override
	public Collection<Object> getDataAt(Shape selection)
	{
		//returns data of all points up to the right edge of the selection (or from the left edge on, if not lessThen)
		Vector<Object> result=new Vector<Object>();
		// For example, with selection bounds spanning x from 2 to 5, lessThen keeps coordinates at
		// most 5 and otherwise keeps those at least 2.
		double bound=lessThen?selection.getBounds().getMaxX():selection.getBounds().getMinX();
		Vector<Double> coords=getX();
		// without data nothing is selected, as in Histogram
		if(getData()==null)return result;
		Iterator data_it=getData().iterator();
		for(int i=0;i<coords.size();i++)
		{
			Object data=data_it.next();
			// && binds tighter than ||, so each direction is tested with its own comparison.
			if(lessThen&&coords.get(i)<=bound||!lessThen&&coords.get(i)>=bound)result.add(data);
		}
		return result;
	}
	/**
	 * Both edges are inclusive. Annotations must be present, since getData() is dereferenced
	 * without a null test.
	 */
	public Collection<Object> getDataAtDifferential(Shape selection)
	{
		//returns data of all points between maximum and minimum of selection
		Vector<Object> result=new Vector<Object>();
		double boundMin=selection.getBounds().getMinX();
		double boundMax=selection.getBounds().getMaxX();
		Vector<Double> coords=getX();
		Iterator data_it=getData().iterator();
		for(int i=0;i<coords.size();i++)
		{
			Object data=data_it.next();
			if(coords.get(i)>=boundMin&&coords.get(i)<=boundMax)result.add(data);
		}
		return result;
	}
	public static class RcumHistConfigurator extends RLineObjectConfigurator
	{
		@Override
		public String getCommand(PlotElement pe, boolean save)
		{
			checkPEtype(pe);
			CumulativeHistogram hist=(CumulativeHistogram)pe;
			// An empty series is rejected before any R code is built.
			if(hist.getX().size()==0)ExceptionManager.throwRuntimeException("unable to draw histogram with empty data");
			File cumHistR=Rplot.getConfigParam("cumHist");
			// The script path is escaped because it is embedded in an R string literal inside
			// source().
			String source="source(\"" + Rsession.wescape(cumHistR.getAbsolutePath()) + "\");\n";
			String startX=hist.startX==null?"NULL":hist.startX+"";
			String startY=hist.startY==null?"NULL":hist.startY+"";
			// add=T draws onto the current plot instead of starting a new one.
			String options=
					", col="+hist.getColorString()+
					", lty="+Line.RLineConfigurator.style2lty.get(hist.style)+
					", lwd="+hist.width+
					", lessThen="+Rsession.getRbool(hist.lessThen)+
					", percentage="+Rsession.getRbool(hist.percentage)+
					", startX="+startX+
					", startY="+startY+
					", add=T";
			// In save mode the x vector is assigned to an R variable named after getXname on the
			// first call only, tracked by hist.saved. Later calls reuse that variable, while
			// non-save mode inlines the vector each time.
			if(save)
			{
				String assignment="";
				if(!hist.saved){assignment=hist.getXname()+"<-"+Rsession.c(hist.getX())+";\n";hist.saved=true;}
				return source+assignment+"cumHist("+hist.getXname()+options+");\n";
			}
			return source+"cumHist("+Rsession.c(hist.getX())+options+");\n";
		}
		public void checkPEtype(PlotElement pe)
		{
			if(!(pe instanceof CumulativeHistogram))ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot Line");
		}
		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log)
		{
			checkPEtype(pe);
			CumulativeHistogram hist=(CumulativeHistogram)pe;
			return getMinAndMax(hist.getX(),log);
		}
		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log)
		{
			checkPEtype(pe);
			CumulativeHistogram hist=(CumulativeHistogram)pe;
			double min=0;
			// A log axis cannot start at 0, so the count minimum becomes 1.
			if(log)min=1;
			// In percentage mode the range is the count minimum as a fraction (0, or 1/n on a log
			// axis) to 1.1. This leaves headroom above the 100% mark.
			if(hist.percentage)return new Pair<Double,Double>(min/hist.getX().size(),1.1);
			// In count mode, for example, 20 points give (0, 20), or (1, 20) on a log axis.
			return new Pair<Double,Double>(min,(double)hist.getX().size());
		}
		@Override
		public void configureLegend(PlotElement pe, int index, HashMap<String,String[]> parameter2settings, int numbElements)
		{
			checkPEtype(pe);
			CumulativeHistogram hist=(CumulativeHistogram)pe;
			// getSetting supplies one array per R legend parameter, filled with the given default,
			// and only this element's slot is overwritten.
			String[] colorSetting=getSetting("col","0",parameter2settings,numbElements);
			colorSetting[index]=PlotElement.PlotElementRConfigurator.RCOLOR.getRname(pe.color.firstElement());
			String[] lwSetting=getSetting("lwd","-1",parameter2settings,numbElements);
			lwSetting[index]=hist.width+"";
			String[] ltySetting=getSetting("lty","0",parameter2settings,numbElements);
			ltySetting[index]=Line.RLineConfigurator.style2lty.get(hist.style)+"";
		}
		@Override
		public int numberOfLegendElements(PlotElement pe){return 1;}
	}

}
