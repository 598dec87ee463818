package lmu.utils;

import java.util.Iterator;

/**
 * iterator that can look at its next element without consuming it
 */
public class PeakableIterator<A> implements Iterator<A>
{
	Iterator<A> it;
	A next;
	boolean have_next, fetched = false;

	public PeakableIterator(Iterator<A> it) {
		this.it = it;
	}

	/** pulls the next element only when asked for, so the source advances no earlier */
	void fetch() {
		if (fetched)
			return;
		fetched = true;
		have_next = it.hasNext();
		next = have_next?it.next():null;
	}

	/**
	 * the next element, null if there is none
	 */
	public A peak() {
		fetch();
		// An element that is itself null looks the same as the end; hasNext tells them apart.
		return next;
	}

	@Override
	public boolean hasNext() {
		fetch();
		return have_next;
	}

	@Override
	public A next() {
		if (!hasNext())
			throw new java.util.NoSuchElementException();
		// The element stays in next; clearing fetched makes the following call pull a new one.
		fetched = false;
		return next;
	}
}
