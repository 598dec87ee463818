/*
 * Builds and combines Iterators: integer ranges, filters passed on to ObjectGetter, chains of
 * iterators, a breadth-first walk that reports each node once, endless cycling, and member swaps
 * between two groups. Each next shown here throws NoSuchElementException once hasNext is false.
 * State lives in the fields of each iterator instance, so each instance advances through its data
 * only once, except EndlessIterator, which wraps around.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * helpers creating and combining iterators
 */
public class IteratorUtils
{
	public static interface ChildGetter<A>{
		public Collection<A> getChildren(A a);
	}

	public static interface Filter<A> extends ObjectGetter.Filterer<A>{}

	/**
	 * integers from start (inclusive) to end (exclusive) in steps of step
	 */
	public static Iterator<Integer> getIntIterator(int start, int end, int step) {
		return new Iterator<Integer>() {
			int next = start;
			public boolean hasNext() {
				// The sign of step sets the direction: a positive step counts up while below end,
				// otherwise it counts down while above end. For example, (5,0,-2) yields 5, 3, 1.
				return step>0?next<end:next>end;
			}
			public Integer next() {
				if (!hasNext())
					throw new NoSuchElementException();
				int rv = next;
				next += step;
				return rv;
			}
		};
	}

	public static Iterator<Integer> getIntIterator(int start, int end) {
		return getIntIterator(start, end, 1);
	}

	public static Iterator<Integer> getIntIterator(int end) {
		return getIntIterator(0, end, 1);
	}

	/**
	 * the indices of c: 0..size-1
	 */
	public static Iterator<Integer> range(Collection<?> c) {
		return getIntIterator(c.size());
	}

	public static Vector<Integer> rangev(int start, int end) {
		// The range is materialized, so rangev(2,5) is [2,3,4].
		return ObjectGetter.toVector(getIntIterator(start, end));
	}

	public static Vector<Integer> rangev(int end) {
		return rangev(0, end);
	}

	public static Vector<Integer> rangev(Collection<?> c) {
		return rangev(0, c.size());
	}

	public static<A> Iterator<A> filter(Iterator<A> it, ObjectGetter.Filterer<A> f) {
		return ObjectGetter.filterIterator(it, f);
	}

	public static<A> boolean containsFiltered(Iterator<A> it, ObjectGetter.Filterer<A> f) {
		return ObjectGetter.contains(it, f);
	}

	/**
	 * runs through the iterators one after the other
	 */
	public static<A> Iterator<A> getChainedIterator(Collection<? extends Iterator<A>> its) {
		Iterator<? extends Iterator<A>> outer = its.iterator();
		return new Iterator<A>() {
			Iterator<A> cur = null;
			public boolean hasNext() {
				// Empty or exhausted inner iterators are skipped here. Because hasNext does the
				// advancing, next calls it before reading cur.
				while ((cur==null || !cur.hasNext()) && outer.hasNext())
					cur = outer.next();
				return cur!=null && cur.hasNext();
			}
			public A next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return cur.next();
			}
		};
	}

	public static<A> Iterator<A> getDAGIterator(A root, ChildGetter<A> cg) {
		return new DAGIterator<A>(ObjectGetter.toVector(root), cg);
	}

	/**
	 * breadth first walk from the start nodes; each node is reported once, and a null child collection ends the descent
	 */
	public static<A> Iterator<A> getDAGIterator(Collection<A> starts, ChildGetter<A> cg) {
		return new DAGIterator<A>(starts, cg);
	}

	static class DAGIterator<A> implements Iterator<A>{
		LinkedList<A> todo = new LinkedList<>();
		HashSet<A> seen = new HashSet<>();
		ChildGetter<A> cg;

		DAGIterator(Collection<A> starts, ChildGetter<A> cg) {
			this.cg = cg;
			for (A a : starts)
				if (seen.add(a))
					todo.add(a);
		}
		public boolean hasNext() {
			return !todo.isEmpty();
		}
		public A next() {
			if (todo.isEmpty())
				throw new NoSuchElementException();
			A a = todo.removeFirst();
			// Children are fetched only when their parent is returned, so the getter runs once per
			// reported node.
			Collection<A> ch = cg.getChildren(a);
			if (ch!=null)
				for (A c : ch)
					if (seen.add(c))
						todo.add(c);
			return a;
		}
	}

	/**
	 * cycles through the given data without end
	 */
	public static class EndlessIterator<A> implements Iterator<A>{
		Vector<A> data;
		int idx = 0;

		public EndlessIterator(Vector<A> data) {
			this.data = data;
		}
		public boolean hasNext() {
			return data.size()>0;
		}
		public A next() {
			if (data.size()==0)
				throw new NoSuchElementException();
			A a = data.get(idx);
			// The index wraps to 0 after the last element and is reduced modulo the size at each
			// call.
			idx = (idx+1)%data.size();
			return a;
		}
	}

	/**
	 * all relabelings of two groups in which exactly balance members of the first group change
	 * place with balance members of the second; the group sizes stay the same
	 */
	public static class BalancedPermutationIterator<A> implements Iterator<UPair<Vector<A>>>{
		Vector<A> g1, g2;
		Vector<Vector<Integer>> sel1, sel2;
		int i1 = 0, i2 = 0;

		public BalancedPermutationIterator(Vector<A> g1, Vector<A> g2, int balance) {
			this.g1 = g1;
			this.g2 = g2;
			// Each result pairs one balance-sized index set of g1 with one of g2, so there are
			// C(|g1|,b)*C(|g2|,b) results. For example, sizes 3 and 2 with balance 1 give 6.
			sel1 = subsets(g1.size(), balance);
			sel2 = subsets(g2.size(), balance);
		}

		// all index sets of size k out of 0..n-1, in lexicographic order
		static Vector<Vector<Integer>> subsets(int n, int k) {
			Vector<Vector<Integer>> rv = new Vector<>();
			if (k<0 || k>n)
				return rv;
			// This starts from 0..k-1, then raises the rightmost index below its maximum n-k+i and
			// resets the indices after it to consecutive values. For n=4, k=2 this gives
			// [0,1],[0,2],[0,3],[1,2],[1,3],[2,3]. For k=0 it gives one empty set.
			int[] idx = new int[k];
			for (int i=0;i<k;i++)
				idx[i] = i;
			while (true) {
				rv.add(ObjectGetter.toVector(idx));
				int i = k-1;
				while (i>=0 && idx[i]==n-k+i)
					i--;
				if (i<0)
					return rv;
				idx[i]++;
				for (int j=i+1;j<k;j++)
					idx[j] = idx[j-1]+1;
			}
		}

		public boolean hasNext() {
			// If either subset list is empty, as when balance exceeds a group's size, nothing is
			// produced.
			return i1<sel1.size() && sel2.size()>0;
		}

		public UPair<Vector<A>> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Vector<Integer> s1 = sel1.get(i1), s2 = sel2.get(i2);
			Vector<A> n1 = new Vector<>(g1), n2 = new Vector<>(g2);
			for (int i=0;i<s1.size();i++) {
				// The i-th chosen positions of both groups exchange members, working on copies so
				// g1 and g2 stay unchanged.
				n1.set(s1.get(i), g2.get(s2.get(i)));
				n2.set(s2.get(i), g1.get(s1.get(i)));
			}
			// i2 advances fastest, and i1 advances when i2 wraps.
			if (++i2==sel2.size()) {
				i2 = 0;
				i1++;
			}
			return UPair.createU(n1, n2);
		}
	}
}
