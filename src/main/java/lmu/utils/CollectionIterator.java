/*
 * Iterates either a slice of an array or a collection: when the collection constructor sets it,
 * hasNext and next delegate to it, otherwise they walk pos up to the exclusive end. The static
 * helpers box primitive arrays by mapping an index iterator over them.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterates over an array (optionally a part of it) or a collection
 */
public class CollectionIterator<A> implements Iterator<A>
{
	A[] data;
	int pos;
	int end;
	Iterator<A> it;

	public CollectionIterator(A[] data) {
		this(data, 0);
	}

	public CollectionIterator(A[] data, int start) {
		this(data, start, data==null?0:data.length);
	}

	// end is exclusive
	public CollectionIterator(A[] data, int start, int end) {
		this.data = data;
		this.pos = start;
		// Clamping end to the array length keeps next from running past the array; a null array
		// gets end 0, so it is empty.
		this.end = data==null?0:Math.min(end, data.length);
	}

	/** a null collection is empty, as a null array is */
	public CollectionIterator(Collection<A> c) {
		it = c == null ? null : c.iterator();
	}

	@Override
	public boolean hasNext() {
		return it!=null?it.hasNext():pos<end;
	}

	@Override
	public A next() {
		if (it!=null)
			return it.next();
		if (pos>=end)
			throw new NoSuchElementException();
		return data[pos++];
	}

	public static Iterator<Integer> getIterator(int[] a) {
		return ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(a.length), (i)->a[i]);
	}

	public static Iterator<Double> getIterator(double[] a) {
		return ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(a.length), (i)->a[i]);
	}

	public static Iterator<Float> getIterator(float[] a) {
		return ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(a.length), (i)->a[i]);
	}
}
