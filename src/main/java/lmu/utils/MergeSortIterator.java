package lmu.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * merges two sorted collections; each step yields a pair holding the next element of one side and
 * null for the other. On ties the first side comes first.
 */
public class MergeSortIterator<A,B> implements Iterator<Pair<A,B>>
{
	PeakableIterator<A> it1;
	PeakableIterator<B> it2;
	VectorUtils.Comparator2<A,B> cmp;

	public MergeSortIterator(Collection<A> c1, Collection<B> c2, VectorUtils.Comparator2<A,B> cmp) {
		it1 = new PeakableIterator<>(c1.iterator());
		it2 = new PeakableIterator<>(c2.iterator());
		this.cmp = cmp;
	}

	@Override
	public boolean hasNext() {
		return it1.hasNext() || it2.hasNext();
	}

	@Override
	public Pair<A,B> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Take from the first side when the second is exhausted or the first head is not larger.
		// The <= makes ties yield the first side first.
		if (!it2.hasNext() || (it1.hasNext() && cmp.compare(it1.peak(), it2.peak())<=0))
			return Pair.create(it1.next(), (B)null);
		// The side that was not taken is reported as null, so null elements cannot be told from
		// absent ones.
		return Pair.create((A)null, it2.next());
	}
}
