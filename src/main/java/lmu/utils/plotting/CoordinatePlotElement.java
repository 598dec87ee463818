/*
 * Stores a point series in a shared PlotConfiguration: x and y coordinates plus an optional
 * annotation per point, kept only as indices into the configuration's data table. Every
 * constructor either feeds iterators through setData, which splits finite coordinate pairs from
 * null or non-finite ones before registering each group, or looks up columns already registered
 * under unique names. The getters read back through those indices. getDataAt ranks the annotations
 * of points inside a selection by their distance to its centre.
 */
package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Tuple;

/**this class takes X and Y coordinates and optional data annotations*/
public class CoordinatePlotElement extends PlotElement
{
	///index of data variable in PlotConfiguration
	int ind_x,ind_y;
	/**
	 * When set, these names replace the default names derived from unique_name.
	 */
	String unique_x_name=null,unique_y_name=null;
	/**index of annotation variable in PlotConfiguration*/
	int ind_data;

	/**constructor with Vector arguments*/
	public CoordinatePlotElement(String name, PlotConfiguration config, Vector data, Vector x, Vector y)
	{
		super.setName(name);
		super.setConfig(config);
		// The length check comes first because the setData loop stops at the shorter iterator and
		// would otherwise drop trailing values without notice.
		if(x.size()!=y.size())ExceptionManager.throwRuntimeException("x and y have to have the same length!");
		setData(data==null?null:data.iterator(),x.iterator(),y.iterator());
	}
	/**constructor with Iterator argument*/
	public CoordinatePlotElement(String name, PlotConfiguration config, Iterator data, Iterator x, Iterator y)
	{
		super.setName(name);
		super.setConfig(config);
		setData(data,x,y);
	}
	/**
	 * Arrays are wrapped in iterators and handled by the Iterator constructor.
	 */
	public CoordinatePlotElement(String name, PlotConfiguration config, Object[] data, double[] x, double[] y)
	{this(name,config,new CollectionIterator(data),CollectionIterator.getIterator(x),CollectionIterator.getIterator(y));}

	public CoordinatePlotElement(String name, PlotConfiguration config, Collection data, ReflectedObject x, ReflectedObject y)
	{
		Logger log=LogConfig.getLogger();
		super.setName(name);
		super.setConfig(config);
		log.info("start saving data");
		// Each collection element is its own annotation, and getCoordinates gets a fresh iterator
		// for each axis, so x and y come from the same elements in the same order.
		setData(data.iterator(),getCoordinates(data.iterator(),x).iterator(),getCoordinates(data.iterator(),y).iterator());
	}

	/**constuctor with unique names as argument*/
	public CoordinatePlotElement(String name,PlotConfiguration config,String dataUniqueName,String xUniqueName, String yUniqueName)
	{
		super.setName(name);
		super.setConfig(config);
		// -1 marks that no annotation column is referenced.
		if(dataUniqueName!=null)this.ind_data=config.getDataIndex(dataUniqueName);
		else this.ind_data=-1;
		// Names are converted with convertR_id before lookup, so getXname and getYname return the
		// converted form that serves as the key.
		unique_x_name=PlotConfiguration.PlotData.convertR_id(xUniqueName);
		unique_y_name=PlotConfiguration.PlotData.convertR_id(yUniqueName);
		ind_x=config.getDataIndex(unique_x_name);
		ind_y=config.getDataIndex(unique_y_name);
		if(this.getX().size()!=this.getY().size())ExceptionManager.throwRuntimeException("x and y have to have the same length!");
	}

	public void setData(Iterator data, Iterator x, Iterator y)
	{
		Vector dataFiltered=data==null?null:new Vector();
		Vector xFiltered=new Vector();
		Vector yFiltered=new Vector();
		Vector dataNA=data==null?null:new Vector();
		Vector xNA=new Vector();
		Vector yNA=new Vector();

		//eliminate NaN and Infinit
		while(x.hasNext()&&y.hasNext())
		{
			Double x_i=NumUtils.convertNumber(x.next(),Double.class);
			Double y_i=NumUtils.convertNumber(y.next(),Double.class);
			// For example, (1.0, Infinity) or (null, 2.0) goes to the NA lists, while (1.0, 2.0)
			// is kept.
			if(x_i==null||y_i==null||!Double.isFinite(x_i)||!Double.isFinite(y_i))
			{
				xNA.add(x_i);
				yNA.add(y_i);
				if(data!=null)dataNA.add(data.next());
			}
			else
			{
				xFiltered.add(x_i);
				yFiltered.add(y_i);
				if(data!=null)dataFiltered.add(data.next());
			}
		}

		// The indices returned by addData are what all later getters and setters use.
		this.ind_data=config.addData(dataFiltered,dataNA,getDataName());
		this.ind_x=config.addData(xFiltered,xNA,getXname());
		this.ind_y=config.addData(yFiltered,yNA,getYname());
		if(this.getX().size()!=this.getY().size())ExceptionManager.throwRuntimeException("x and y have to have the same length!");
	}
	public String getXname()
	{
		if(unique_x_name!=null)return unique_x_name;
		// For example, unique_name "p1" gives the column name "p1.x".
		return unique_name+".x";
	}
	public String getYname()
	{
		if(unique_y_name!=null)return unique_y_name;
		return unique_name+".y";
	}
	public String getDataName(){return unique_name+".data";}

	public Vector<Double> getX(){return (Vector)config.getData(ind_x);}
	public void setX(Vector x){config.setData(x,ind_x);}
	public Vector<Double> getY(){return (Vector)config.getData(ind_y);}
	public void setY(Vector y){config.setData(y,ind_y);}

	@Override
	public Collection<Object> getData(){return (Vector)config.getData(ind_data);}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates()
	{
		Vector<Tuple<Object>> tuples=new Vector<Tuple<Object>>();
		Vector<Object> data=(Vector<Object>)getData();
		Vector<Double> x=getX();
		Vector<Double> y=getY();
		for(int i=0;i<x.size();i++)
		{
			// Without annotations the string "null" stands in, so each tuple still has three
			// entries.
			Object obj=data==null?"null":data.get(i);
			tuples.add(new Tuple<Object>(obj,x.get(i),y.get(i)));
		}
		return tuples;
	}

	public void setData(Vector data){config.setData(data,ind_data);}
	@Override
	public Collection<Object> getDataAt(Shape selection)
	{
		// The centre of the bounding rectangle is used, which for a non-rectangular shape need not
		// lie inside it.
		double x=selection.getBounds().getCenterX(),y=selection.getBounds().getCenterY();
		Vector<Double> xcoords=getX();
		Vector<Double> ycoords=getY();
		Vector<Object> data=(Vector<Object>)getData();

		//get data in selected area ordered by distance

		Vector<Pair<Object,Double>> nearest=new Vector<Pair<Object,Double> >();
		for(int i=0;i<xcoords.size();i++)
		{
			Double pointX=xcoords.get(i);
			Double pointY=ycoords.get(i);
			if(pointX!=null&&pointY!=null&&selection.contains(pointX.doubleValue(),pointY.doubleValue()))
			{
				// Euclidean distance, e.g. point (3,4) and centre (0,0) give 5.
				double dist=Math.sqrt((pointX-x)*(pointX-x)+(pointY-y)*(pointY-y));
				nearest.add(new Pair<Object,Double>(data==null?"null":data.get(i),dist));
			}
		}
		// The ranking by distance depends on Pair's natural ordering.
		Collections.sort(nearest);
		return new Pair<Object,Double>().getProjectionOnFirst(nearest);
	}
}
