/*
 * Stores one numeric value per data object in the PlotConfiguration's shared data store and reads
 * them back by index for plotting, selection and export. One constructor converts incoming values
 * and splits them into finite values and NA, registering both values and data objects. The other
 * looks up data already registered under unique names. getX and getData fetch by ind_x and
 * ind_data, and getDataAt selects by x extent.
 */
package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ReflectedObject;
import lmu.utils.Tuple;

/**
 * Base of the histograms: one value per data object, kept in the configuration's data store.
 */
public class Histogram extends PlotElement {
	/**
	 * Indices into the configuration's store; ind_data is -1 when there are no data objects.
	 */
	int ind_x, ind_data;
	/**
	 * Set only by the name-based constructor; otherwise names are derived from unique_name.
	 */
	String unique_x_name = null, unique_data_name = null;

	public Histogram(String name, PlotConfiguration config, Vector data, Vector x) {
		this(name, config, data == null ? null : data.iterator(), x.iterator());
	}

	public Histogram(String name, PlotConfiguration config, Collection data, ReflectedObject ro) {
		// The getter ro is applied to each object to produce its value.
		this(name, config, data.iterator(), getCoordinates(data.iterator(), ro).iterator());
	}

	/** values that are no finite number are kept apart as NA, together with their data object */
	public Histogram(String name, PlotConfiguration config, Iterator data, Iterator x) {
		setName(name);
		// setName must run before getDataName and getXname, which build on unique_name.
		setConfig(config);
		Vector values = new Vector(), na = new Vector();
		Vector dataF = data == null ? null : new Vector(), dataNA = data == null ? null : new Vector();
		while (x.hasNext()) {
			Double d = NumUtils.convertNumber(x.next(), Double.class);
			boolean ok = d != null && Double.isFinite(d);
			(ok ? values : na).add(d);
			if (data != null)
				(ok ? dataF : dataNA).add(data.next());
		}
		ind_data = config.addData(dataF, dataNA, getDataName());
		ind_x = config.addData(values, na, getXname());
	}

	/** uses data already in the configuration; the data name may be null */
	public Histogram(String name, PlotConfiguration config, String uniqueDataName, String uniqueXname) {
		setName(name);
		setConfig(config);
		if (uniqueDataName != null) {
			// Names are passed through convertR_id before the lookup.
			unique_data_name = PlotConfiguration.PlotData.convertR_id(uniqueDataName);
			ind_data = config.getDataIndex(unique_data_name);
		} else
			ind_data = -1;
		unique_x_name = PlotConfiguration.PlotData.convertR_id(uniqueXname);
		ind_x = config.getDataIndex(unique_x_name);
	}

	public String getXname() {
		// Example: an element with unique_name pe3_h gets pe3_h.x.
		return unique_x_name != null ? unique_x_name : unique_name + ".x";
	}

	public String getDataName() {
		return unique_data_name != null ? unique_data_name : unique_name + ".data";
	}

	public Vector<Double> getX() {
		return (Vector<Double>) config.getData(ind_x);
	}

	@Override
	public Collection<Object> getData() {
		return ind_data < 0 ? null : (Collection<Object>) config.getData(ind_data);
	}

	/** the data objects whose value lies within the x extent of the selection */
	@Override
	public Collection<Object> getDataAt(Shape selection) {
		Vector<Object> rv = new Vector<Object>();
		Vector<Object> data = (Vector<Object>) getData();
		if (data == null)
			return rv;
		Vector<Double> x = getX();
		// Only the selection's x extent counts, ends included; y is ignored.
		double min = selection.getBounds2D().getMinX(), max = selection.getBounds2D().getMaxX();
		for (int i = 0; i < x.size(); i++)
			if (x.get(i) >= min && x.get(i) <= max)
				rv.add(data.get(i));
		return rv;
	}

	@Override
	public Collection<Tuple<Object>> getDataWithCoordinates() {
		Vector<Tuple<Object>> rv = new Vector<Tuple<Object>>();
		Vector<Object> data = (Vector<Object>) getData();
		Vector<Double> x = getX();
		for (int i = 0; i < x.size(); i++)
			rv.add(new Tuple<Object>(data == null ? "null" : data.get(i), x.get(i)));
		return rv;
	}
}
