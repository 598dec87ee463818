/*
 * Hands out its single element, null included, on the first next call; every later next throws
 * NoSuchElementException.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterator over exactly one element
 */
public class SingleIterator<A> implements Iterator<A>
{
	A a;
	boolean done = false;

	public SingleIterator(A a) {
		this.a = a;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public A next() {
		if (done)
			throw new NoSuchElementException();
		// Set before returning, so hasNext answers false from now on.
		done = true;
		return a;
	}
}
