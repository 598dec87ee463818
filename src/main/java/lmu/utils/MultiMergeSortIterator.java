package lmu.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Vector;

import lmu.utils.tuple.Tuple3;

/**
 * merges several iterators that are sorted by a key; each step yields (element, key, index of its
 * iterator). Equal keys come in the order of the iterators.
 */
public class MultiMergeSortIterator<A,B> implements Iterator<Tuple3<A,B,Integer>>
{
	Vector<Iterator<A>> its = new Vector<>();
	ObjectGetter.MapGetter<A,B> keygetter;
	PriorityQueue<Tuple3<A,B,Integer>> heads;
	/** the iterator whose element was handed out last: it is advanced only when the next one is asked for */
	int pending = -1;

	MultiMergeSortIterator(Collection<? extends Iterator<A>> its, ObjectGetter.MapGetter<A,B> keygetter, Comparator<? super B> cmp) {
		this.its.addAll(its);
		this.keygetter = keygetter;
		// Ties are broken by iterator index, so equal keys come in iterator order. The capacity is
		// at least 1 because PriorityQueue rejects 0.
		heads = new PriorityQueue<>(Math.max(1, its.size()), (t1, t2)->{
			int c = cmp.compare(t1.getSecond(), t2.getSecond());
			return c!=0?c:Integer.compare(t1.getThird(), t2.getThird());
		});
		// Preload one head per iterator; exhausted ones add nothing.
		for (int i=0;i<this.its.size();i++)
			fetch(i);
	}

	void fetch(int i) {
		Iterator<A> it = its.get(i);
		if (!it.hasNext())
			return;
		A a = it.next();
		// The key is computed once per element and kept with it.
		heads.add(Tuple3.create(a, keygetter.get(a), i));
	}

	public static<A,B> MultiMergeSortIterator<A,B> buildFromSameTypeIterator(Collection<? extends Iterator<A>> its, ObjectGetter.MapGetter<A,B> keygetter, Comparator<? super B> cmp) {
		return new MultiMergeSortIterator<>(its, keygetter, cmp);
	}

	public static<A,B> MultiMergeSortIterator<A,B> buildFromSameType(Collection<? extends Iterator<A>> its, ObjectGetter.MapGetter<A,B> keygetter, Comparator<? super B> cmp) {
		return buildFromSameTypeIterator(its, keygetter, cmp);
	}

	@Override
	public boolean hasNext() {
		// The source of the element handed out last is read only now, so no source is read past
		// the returned element before another one is needed.
		if (pending>=0)
			fetch(pending);
		pending = -1;
		return !heads.isEmpty();
	}

	@Override
	public Tuple3<A,B,Integer> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Tuple3<A,B,Integer> t = heads.poll();
		// The queue no longer holds an element from this source until hasNext refetches it.
		pending = t.getThird();
		return t;
	}
}
