package lmu.utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * data over positions 0..length-1, given densely (one value per position), as blocks starting at
 * an offset or as single points
 */
public class MixedDataIterator
{
	protected int length;
	protected double[] data_full = null;
	/**
	 * Each entry is (offset, block): block value i belongs at position offset + i.
	 */
	protected Vector<Pair<Integer, double[]>> data_arrays = new Vector<>();
	protected Vector<Pair<Integer, Double>> data = new Vector<>();

	public MixedDataIterator(int length) {
		this.length = length;
	}

	public int getDataLength() {
		return length;
	}

	public void setDenseData(double[] d) {
		data_full = d;
	}

	/**
	 * Copies the ints into a new double array.
	 */
	public void setDenseData(int[] d) {
		double[] dd = new double[d.length];
		for (int i=0;i<d.length;i++)
			dd[i] = d[i];
		setDenseData(dd);
	}

	public void addDataPoint(int x, double d) {
		data.add(Pair.create(x, d));
	}

	/**
	 * (position, value) of all data: the dense data, then the blocks, then the single points
	 */
	public Iterator<Pair<Integer, Double>> getIterator() {
		Vector<Iterator<Pair<Integer, Double>>> its = new Vector<>();
		if (data_full!=null) {
			// The array is captured when the iterator is made, so a later setDenseData does not
			// affect iterators already handed out.
			double[] d = data_full;
			its.add(ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(d.length), (i)->Pair.create(i, d[i])));
		}
		for (Pair<Integer, double[]> p : data_arrays) {
			int off = p.getFirst();
			double[] d = p.getSecond();
			// off and d are per-block locals, so each lambda keeps its own block.
			its.add(ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(d.length), (i)->Pair.create(off+i, d[i])));
		}
		// Single points come last, in the order they were added. Their positions are not sorted or
		// merged with the other data, so a position can appear more than once.
		its.add(data.iterator());
		return IteratorUtils.getChainedIterator(its);
	}
}
