package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * all subsets of the data with min_size to max_size elements, smaller ones first; each subset
 * keeps the order of the data
 */
public class CombinationIterator<A>
{
	Vector<A> data;
	int max_size;
	int[] idx;

	public CombinationIterator(Collection<A> data, int min_size, int max_size) {
		this.data = new Vector<>(data);
		// Sizes above the number of elements yield nothing. A min_size above that leaves the
		// iterator empty from the start.
		this.max_size = Math.min(max_size, this.data.size());
		start(Math.max(min_size, 0));
	}

	void start(int k) {
		idx = null;
		if (k>max_size)
			return;
		// k = 0 gives the empty subset first.
		idx = new int[k];
		for (int i=0;i<k;i++)
			idx[i] = i;
	}

	public boolean hasNext() {
		return idx!=null;
	}

	// the indices of the next subset
	Vector<Integer> nextIndex() {
		if (idx==null)
			throw new NoSuchElementException();
		// The indices are copied before idx is advanced below.
		Vector<Integer> rv = ObjectGetter.toVector(idx);
		int k = idx.length, n = data.size();
		int i = k-1;
		// This finds the rightmost index that can still move up; position i holds at most n-k+i.
		while (i>=0 && idx[i]==n-k+i)
			i--;
		if (i<0) {
			// All subsets of size k are done, so it goes on with the first one of size k+1, i.e.
			// 0..k.
			start(k+1);
			return rv;
		}
		idx[i]++;
		// The indices after i are reset to consecutive values, the smallest ones that keep the
		// order.
		for (int j=i+1;j<k;j++)
			idx[j] = idx[j-1]+1;
		return rv;
	}

	/**
	 * the elements of the next subset
	 */
	public Vector<A> nextData() {
		return ObjectGetter.map(nextIndex(), (i)->data.get(i));
	}

	public Iterator<Vector<A>> getDataIterator() {
		return new Iterator<Vector<A>>() {
			public boolean hasNext() {
				return CombinationIterator.this.hasNext();
			}
			public Vector<A> next() {
				return nextData();
			}
		};
	}
}
