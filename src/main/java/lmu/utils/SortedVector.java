package lmu.utils;

import java.util.Arrays;

/**
 * Multiset of doubles kept in ascending order, so that the value of any rank can be read.
 */
public class SortedVector
{
	double[] data = new double[16];
	int size = 0;

	public int size()
	{
		return size;
	}

	/** the value of rank i, 0 being the smallest */
	public double at(int i)
	{
		// A negative rank is not caught here; the array access throws instead.
		if(i >= size)
			throw new IndexOutOfBoundsException("rank "+i+" of "+size);
		return data[i];
	}

	public void add(double d)
	{
		// Capacity doubles from 16. size is never 0 here because data.length is at least 16.
		if(size == data.length)
			data = Arrays.copyOf(data, 2*size);
		// Arrays.binarySearch orders like Double.compare, so NaN sorts last and -0.0 sorts below
		// 0.0. Any position among equal values keeps the order.
		int pos = Arrays.binarySearch(data, 0, size, d);
		if(pos < 0)
			pos = -pos-1;
		System.arraycopy(data, pos, data, pos+1, size-pos);
		data[pos] = d;
		size++;
	}

	/** removes one occurrence of d; false if there is none */
	public boolean remove(double d)
	{
		int pos = Arrays.binarySearch(data, 0, size, d);
		if(pos < 0)
			return false;
		System.arraycopy(data, pos+1, data, pos, size-pos-1);
		size--;
		return true;
	}
}
