/*
 * Holds one named, colored series of fixed length on top of MixedDataIterator, whose stores are
 * used here as a dense array (data_full), arrays paired with a start position (data_arrays) and
 * single points (data). A series can be read from or written to XML as one dense array, or derived
 * from a parent series on a zoomed axis, either by a DataAggregator or by a ZoomedDataProvider.
 * plot draws all three stores through a PlotYAxisImage; the point list is sorted lazily before
 * drawing and addDataPoint clears the sorted flag. getLineData and getDenseDataY return the
 * coordinates the header computes for these values.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.DataAggregator;
import lmu.utils.FRuntimeException;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MixedDataIterator;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * data plot representation. data can be added mixed or dense
 */
public class DataPlot extends MixedDataIterator {

	public static final String ELEM_NAME = "dataplot";
	String name = "unset";
	Logger log = LogConfig.getLogger();

	PlotYAxisImage header;
	Object userObject = null;

	Color color = Color.BLACK;

	BufferedImage img = null;

	/**
	 * The length attribute fixes the series length before the values are loaded.
	 */
	public DataPlot(Element xml) {
		super(XMLUtils.getIntAttrib(xml, "length", null));

		setName(XMLUtils.getAttrib(xml, "name", null, true));
		color = XMLUtils.getColor(xml, null, true);
		CDATA data = null;
		// Only the last CDATA child is kept; without any a RuntimeException is thrown.
		for (Object o : xml.getContent()) {
			if (!(o instanceof CDATA))
				continue;
			data = (CDATA) o;
		}
		if (null == data)
			throw new RuntimeException("no data set to data plot " + name
					+ " length: " + getDataLength());
		setDenseData(XMLUtils.toDoubleArray(data));
	}


	public DataPlot(PlotYAxisImage header, int length) {
		super(length);

		this.header = header;

	}

	/**
	 * Bins every (position, value) pair into the zoomed length at construction; getValue then
	 * answers only when start and end fall in the same bin, e.g. 10 and 19 both mapping to bin 1
	 * return aggregated[1], otherwise it throws FRuntimeException.
	 */
	public static class ZoomAggregator {

		double[] aggregated;
		ZoomedCoordinateConverter zcc;
		Logger log = LogConfig.getLogger();

		public ZoomAggregator(ZoomedCoordinateConverter zcc,
				Iterator<Pair<Integer, Double>> data,
				DataAggregator.TYPE aggreg_type) {
			this.zcc = zcc;
			DataAggregator aggr = new DataAggregator(aggreg_type, zcc
					.getZoomedLength());
			log.info("get zoomed aggregator type: %s", aggreg_type);
			for (Iterator<Pair<Integer, Double>> it = data; it.hasNext();) {
				Pair<Integer, Double> p = it.next();

				int zoomed_pos = zcc.getConvertedCoordinate(p.getFirst());
				aggr.addData(zoomed_pos, p.getSecond());
			}

			aggr.compile();
			aggregated = aggr.getData();

		}

		public double getValue(int start, int end) {

			int zpp1 = zcc.getConvertedCoordinate(start);
			int zpp2 = zcc.getConvertedCoordinate(end);
			if (zpp1 != zpp2) {
				throw new FRuntimeException(
						"invalid coord request (%d,%d) map to : (%d, %d)",
						start, end, zpp1, zpp2);

			}

			return aggregated[zpp1];
		}

	}

	public static interface ZoomedDataProvider {

		double getValue(int start, int end);
	}

	/**
	 * Fills zoomed position i with zdp.getValue(starts[i], ends[i]), using the zoom's mapping
	 * arrays, and copies name, header, object and color from the parent.
	 */
	public DataPlot(DataPlot parent, ZoomedCoordinateConverter zcc,
			ZoomedDataProvider zdp) {
		super(zcc.getZoomedLength());

		name = parent.name;
		header = parent.header;
		userObject = parent.userObject;
		color = parent.color;
		Pair<int[], int[]> zoomed = zcc.getZoomMappings();
		int[] starts = zoomed.getFirst();
		int[] ends = zoomed.getSecond();

		double[] data = new double[zcc.getZoomedLength()];

		for (int i = 0; i < zcc.getZoomedLength(); ++i) {
			data[i] = zdp.getValue(starts[i], ends[i]);
		}
		setDenseData(data);
	}

	public DataPlot(DataPlot parent, ZoomedCoordinateConverter zcc,
			DataAggregator.TYPE aggreg_type) {
		super(zcc.getZoomedLength());

		// getDataLength already equals the zoomed length here, since the super call set it.
		DataAggregator aggr = new DataAggregator(aggreg_type,
				getDataLength());

		name = parent.name;
		header = parent.header;
		userObject = parent.userObject;
		color = parent.color;

		int lastpos = -1;

		// fills every zoomed position up to the current one with the current value
		for (Iterator<Pair<Integer, Double>> it = parent.getIterator(); it.hasNext();) {
			Pair<Integer, Double> p = it.next();

			int zoomed_pos = zcc.getConvertedCoordinate(p.getFirst());
			// With lastpos 2 and a point mapping to 5, the value goes to 3, 4 and 5; a second
			// point mapping to 5 adds only to 5, since min(6,5) is 5. The first point starts at 0,
			// filling 0..z.
			for (int i = Math.min(lastpos+1, zoomed_pos); i <= zoomed_pos; ++i)
				aggr.addData(i, p.getSecond());
			lastpos = zoomed_pos;
		}

		aggr.compile();
		setDenseData(aggr.getData());

	}

	public void setHeader(PlotYAxisImage h) {
		header = h;
	}

	public PlotYAxisImage getHeader() {
		return header;
	}

	public void setObject(Object o) {
		userObject = o;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setColor(Color c) {
		color = c;
	}

	public Element getSerializedXML() {
		Element root = new Element(ELEM_NAME);
		XMLUtils.writeColorAttrib(root, color);
		root.setAttribute("name", name);

		root.setAttribute("length", "" + getDataLength());
		// Positions that hold no value are written as 0.0; every position from the iterator must
		// lie below the length.
		double[] densed = new double[getDataLength()];
		for (Iterator<Pair<Integer, Double>> it = getIterator(); it.hasNext();) {

			Pair<Integer, Double> p = it.next();
			densed[p.getFirst()] = p.getSecond();
		}
		root.addContent(XMLUtils.writeDoubleArray(densed));

		return root;
	}

	/**
	 * Cleared by addDataPoint; plot sorts the point list only while this is false.
	 */
	boolean data_sorted = false;

	/**
	 * The header argument is used instead of the field; the dense array is drawn from position 0,
	 * and each array from its own start.
	 */
	public void plot(PlotYAxisImage header, DGraphics g2, int x_start, int x_end) {
		g2.setColor(color);
		if (null != data_full) {

			log.debug("will draw full data for %s", name);
			header.drawCurve(g2, 0, 1, CollectionIterator
					.getIterator(data_full), x_start, x_end);

		}

		for (Pair<Integer, double[]> rd : data_arrays) {
			header.drawCurve(g2, rd.getFirst(), 1, CollectionIterator
					.getIterator(rd.getSecond()), x_start, x_end);
		}

		if (!data_sorted) {
			// Sorts once per batch of added points instead of on every repaint.
			Collections.sort(this.data);
			data_sorted = true;
		}

		header.drawCurve(g2, this.data.iterator(), x_start, x_end);

	}

	public boolean isDense() {
		return data_full != null;
	}

	public Vector<Integer> getDenseDataY() {
		return getDenseDataY(0, getDataLength());
	}

	public Vector<Integer> getDenseDataY(int x_start, int x_end) {

		// Only dense series have y data to return here.
		if (null == data_full)
			throw new FRuntimeException("can't get fetch dense data if no dense data there...");

		return header.getDenseLineData(CollectionIterator
				.getIterator(data_full), x_start, x_end);

	}

	public Vector<Pair<Vector<Integer>, Vector<Integer>>> getLineData() {
		return getLineData(0, this.getDataLength());

	}

	/**
	 * returns pairs of vectors defining x and y coordinates of the drawn lines
	 */
	public Vector<Pair<Vector<Integer>, Vector<Integer>>> getLineData(
			int x_start, int x_end) {
		// A dense series gives one pair of x from x_start to x_end with its y values; otherwise
		// one pair per array, and single points are not included.
		if (null != data_full) {
			Vector<Integer> x = ObjectGetter.toVector(IteratorUtils
					.getIntIterator(x_start, x_end));
			return ObjectGetter.toVector(new Pair[] { Pair.create(x, getDenseDataY(x_start,
					x_end)) });
		} else {
			Vector<Pair<Vector<Integer>, Vector<Integer>>> rv = new Vector<Pair<Vector<Integer>, Vector<Integer>>>();

			for (Pair<Integer, double[]> rd : data_arrays) {

				rv.add(header.getLineData(rd.getFirst(), 1, CollectionIterator
						.getIterator(rd.getSecond()), x_start, x_end));
			}

			return rv;
		}
	}

	@Override
	public void addDataPoint(int x, double d) {
		// Clears the flag so the next plot sorts again, as the new point may be out of order.
		data_sorted = false;
		super.addDataPoint(x, d);
	}


	/**
	 * returns min/max values of this data plot, or null if it has no data
	 */
	public Pair<Double, Double> getDataRange() {
		
		// Scans every value the iterator serves, e.g. 3, -1, 7 give (-1, 7); an empty series gives
		// null so callers can skip it.
		Iterator<Pair<Integer, Double>> it = this.getIterator();
		
		if (!it.hasNext())
			return null;
		
		double maxvalue = it.next().getSecond();
		double minvalue = maxvalue;

		for (; it.hasNext();) {
			Pair<Integer, Double> p = it.next();
			maxvalue = Math.max(maxvalue, p.getSecond());
			minvalue = Math.min(minvalue, p.getSecond());
		}

		log.debug("data range: %2.4f-%2.4f", minvalue, maxvalue);
		return Pair.create(minvalue, maxvalue);
	}
}
