/*
 * Draws a set of straight line segments, each running from (x1,y1) to (x2,y2) with an optional
 * data object attached, through R's segments command. The constructor stores the five vectors in
 * the configuration's shared data store and keeps only the indices it gets back, so every accessor
 * reads the vectors back from that store. The nested configurator turns an element into R code. In
 * save mode it first assigns any vector not yet marked loaded to a named R variable and then
 * refers to those names; otherwise it writes the values inline.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

public class LineSegments extends PlotElement implements LineObject
{
	/**
	 * Indices returned by config.data.addData, used by every getter to fetch the matching vector
	 * back from the shared store.
	 */
	int ind_x1,ind_y1,ind_x2,ind_y2, ind_data;
	/**
	 * When these stay null, the getters build names from unique_name plus a suffix, e.g. "seg"
	 * gives "seg.x1".
	 */
	String unique_x1_name=null;
	String unique_y1_name=null;
	String unique_x2_name=null;
	String unique_y2_name=null;
	Line.STYLE style=Line.STYLE.CONTINUOUS;
	int width=1;
	public LineSegments(String name, PlotConfiguration config, Vector data, Vector x1, Vector x2, Vector y1, Vector y2)
	{
		// Name and config are set before any addData call because the getXname methods read
		// unique_name to label each vector.
		super.setName(name);
		super.setConfig(config);
		ind_data=config.data.addData(data, getDataName());
		ind_x1=config.data.addData(x1, getX1name());
		ind_x2=config.data.addData(x2, getX2name());
		ind_y1=config.data.addData(y1, getY1name());
		ind_y2=config.data.addData(y2, getY2name());
	}
	public LineSegments(String name, PlotConfiguration config, Vector data, Vector x1, Vector x2, Vector y1, Vector y2, Color color, Line.STYLE style, Integer width)
	{
		this(name,config, data,x1,x2,y1,y2);
		setParameter(color, style, width);
	}
	public void setParameter(Color color, Line.STYLE style, Integer width)
	{
		setColor(color);
		// The current value goes in as the first argument and the result is cast back, so
		// setOptionalParameter must return a Line.STYLE here and an Integer below.
		this.style=(Line.STYLE) setOptionalParameter((Object)this.style, (Object)style);
		this.width=(Integer) setOptionalParameter((Object)this.width, (Object)width);
	}
	@Override
	public HashMap<String,PlotOption> getOptions()
	{
		HashMap<String, PlotOption> name2option=new HashMap<String,PlotOption>();
		name2option.putAll(super.getOptions());
		// Each option links the reflective setter and getter names to the value type; for style
		// that type comes from the current style value.
		name2option.put("style", new PlotOption("style", "setStyle", new ReflectedObject(null,"getStyle"), style.getClass()));
		name2option.put("width", new PlotOption("width", "setWidth", new ReflectedObject(null,"getWidth"), Integer.class));
		return name2option;
	}
	public String getX1name()
	{
		if(unique_x1_name!=null) return unique_x1_name;
		return unique_name+".x1";
	}
	public String getY1name()
	{
		if(unique_y1_name!=null) return unique_y1_name;
		return unique_name+".y1";
	}
	public String getX2name()
	{
		if(unique_x2_name!=null) return unique_x2_name;
		return unique_name+".x2";
	}
	public String getY2name()
	{
		if(unique_y2_name!=null) return unique_y2_name;
		return unique_name+".y2";
	}
	public String getDataName()
	{
		return unique_name+".data";
	}
	@Override
	public Line.STYLE getStyle()
	{	
		return style;
	}
	@Override
	public LineObject setStyle(Line.STYLE style)
	{
		this.style=style;
		return this;
	}

	@Override
	public int getWidth()
	{
		return width;
	}
	@Override
	public LineObject setWidth(int width)
	{
		this.width=width;
		return this;
	}
	@Override
	public Vector<Color> getColor()
	{
		return color;
	}
	@Override
	public Collection<Object> getDataAt(Shape selection)
	{
		return null;
	}
	@Override
	public Collection<Object> getData()
	{
		// Returns the vector stored under ind_data; the getters below do the same for their own
		// indices.
		return (Collection<Object>) config.data.getData(ind_data);
	}
	public Vector<Double> getX1()
	{
		return (Vector<Double>) config.data.getData(ind_x1);
	}
	public Vector<Double> getX2()
	{
		return (Vector<Double>) config.data.getData(ind_x2);
	}
	public Vector<Double> getY1()
	{
		return (Vector<Double>) config.data.getData(ind_y1);
	}
	public Vector<Double> getY2()
	{
		return (Vector<Double>) config.data.getData(ind_y2);
	}
	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates()
	{
		Vector<Tuple<Object>> tuples=new Vector<Tuple<Object>>();
		Vector<Object> data= (Vector<Object>) getData();
		Vector<Double> x1=getX1();
		Vector<Double> y1=getY1();
		Vector<Double> x2=getX2();
		Vector<Double> y2=getY2();
		
		// The loop runs over x1's length, so data, x2, y1 and y2 must hold at least as many
		// entries.
		for(int i=0;i<x1.size();i++)
		{
			// A null data vector gives each segment the string "null" as its data object.
			Object obj=(data==null?"null":data.get(i));
			// Tuple order is data, x1, x2, y1, y2, which differs from the x1, y1, x2, y2 order
			// used in the R command.
			tuples.add(new Tuple<Object>(obj,x1.get(i), x2.get(i), y1.get(i), y2.get(i)));
		}
		return tuples;
	}

	public static class RLineSegmentsConfigurator extends RLineObjectConfigurator
	{
		@Override
		public String getCommand(PlotElement pe, boolean save)
		{
			checkPEtype(pe);
			LineSegments line=(LineSegments) pe;
			
			String options=getOptions((LineObject) pe);
			if(save)
			{
				String assignment="";
				//save data
				if(!line.saved)
				{
					if(!line.config.data.isLoaded(line.ind_x1))
					{
						assignment=line.getX1name()+"<-"+Rsession.c(line.getX1())+";\n";
						line.config.data.setLoaded(line.ind_x1);	
					}
					if(!line.config.data.isLoaded(line.ind_x2))
					{
						assignment+=line.getX2name()+"<-"+Rsession.c(line.getX2())+";\n";
						line.config.data.setLoaded(line.ind_x2);	
					}
					if(!line.config.data.isLoaded(line.ind_y1))
					{
						assignment+=line.getY1name()+"<-"+Rsession.c(line.getY1())+";";
						line.config.data.setLoaded(line.ind_y1);	
					}
					if(!line.config.data.isLoaded(line.ind_y2))
					{
						assignment+=line.getY2name()+"<-"+Rsession.c(line.getY2())+";";
						line.config.data.setLoaded(line.ind_y2);	
					}
					line.saved=true;
				}
				
				// With the default names for "seg" this yields "segments(seg.x1, seg.y1, seg.x2,
				// seg.y2 " followed by the options text and ");".
				return assignment+String.format("segments(%s, %s, %s, %s %s);",line.getX1name(), line.getY1name(), line.getX2name(), line.getY2name(),options);
			}
			
			// Without save, each coordinate vector is written inline through Rsession.c and no
			// statement-ending semicolon is added.
			return String.format("segments(%s,%s,%s,%s %s)",Rsession.c(line.getX1()), Rsession.c(line.getY1()), Rsession.c(line.getX2()), Rsession.c(line.getY2()),options);
		}
		@Override
		public Pair<Double, Double> getXplotRange(PlotElement pe, boolean log) 
		{
			checkPEtype(pe);
			LineSegments line=(LineSegments) pe;
			Pair<Double, Double> range= getMinAndMax(line.getX1(), log);
			// The x1 range is combined with x2's through Pair.updateLimits so that both ends of
			// every segment count toward the x range.
			Pair.updateLimits(range, getMinAndMax(line.getX2(), log));
			return range;
		}
		public void checkPEtype(PlotElement pe)
		{
			// Any element that is not a LineSegments raises a runtime exception through
			// ExceptionManager before the cast in the calling method.
			if(!(pe instanceof LineSegments)) ExceptionManager.throwRuntimeException("wrong configurator for "+pe.getClass()+" can only plot LineSegments");
		}

		@Override
		public Pair<Double, Double> getYplotRange(PlotElement pe, boolean log) 
		{
			checkPEtype(pe);
			LineSegments line=(LineSegments) pe;
			Pair<Double, Double> range= getMinAndMax(line.getY1(), log);
			Pair.updateLimits(range, getMinAndMax(line.getY2(), log));
			return range;
		}
	}
	
}
