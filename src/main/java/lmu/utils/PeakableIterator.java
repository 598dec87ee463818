package lmu.utils;

import java.util.Iterator;

/**
 * iterator that can look at its next element without consuming it
 */
public class PeakableIterator<A> implements Iterator<A>
{
	Iterator<A> it;
	A next;
	boolean have_next;

	public PeakableIterator(Iterator<A> it) {
		this.it = it;
		fetch();
	}

	void fetch() {
		have_next = it.hasNext();
		next = have_next?it.next():null;
	}

	/**
	 * the next element, null if there is none
	 */
	public A peak() {
		return next;
	}

	@Override
	public boolean hasNext() {
		return have_next;
	}

	@Override
	public A next() {
		if (!have_next)
			throw new java.util.NoSuchElementException();
		A rv = next;
		fetch();
		return rv;
	}
}
