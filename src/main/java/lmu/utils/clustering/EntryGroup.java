/*
 * Node of a binary merge tree: a leaf holds one entry, and an inner node joins two subtrees and
 * records the two entries whose link caused the merge, plus that link's info. A breadth-first walk
 * gathers a subtree's entries and caches them; the same walk can repoint a caller's entry-to-group
 * map to this node. getPath walks down the tree to recover the chain of merge links between two
 * entries, and getClusters cuts the tree wherever a merge info passes a filter.
 */
package lmu.utils.clustering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import lmu.utils.ObjectGetter;

public class EntryGroup<A, I> {
	EntryGroup<A, I> parent = null;
	EntryGroup<A, I> child1 = null;
	EntryGroup<A, I> child2 = null;

	A merger1;
	A merger2;

	I mergeInfo;

	A entry;

	/**
	 * Sets itself as the parent of both children; getPath expects merger1 to lie in ch1 and
	 * merger2 in ch2.
	 */
	public EntryGroup(EntryGroup<A, I> ch1, EntryGroup<A, I> ch2, A e1, A e2, I info) {
		child1 = ch1;
		child2 = ch2;
		child1.parent = this;
		child2.parent = this;
		merger1 = e1;
		merger2 = e2;
		mergeInfo = info;
	}

	@Override
	public String toString() {
		if (entry != null)
			return String.format("<eg leaf: %s>", entry);
		else
			return String.format("<eg merger " + "m1: %s m2: %s info :%s" + ">", merger1, merger2, mergeInfo);
	}

	public Vector<A> getPath(A from, A to) {
		if (!contains(from) || !contains(to))
			return null; // node not in subtree.

		Vector<A> rv = new Vector<>();
		getEntries();

		if (from == to && entry != null && entry == from) {
			rv.add(entry);
			return rv;
		}

		if (child1 == null)
			return null;

		if (from == merger1 && to == merger2 || from == merger2 && to == merger1) {
			rv.add(from);
			rv.add(to);
			return rv;
		}

		if (child1.contains(from) && child1.contains(to))
			return child1.getPath(from, to);
		if (child2.contains(from) && child2.contains(to))
			return child2.getPath(from, to);

		// With from in child1, the path runs from→merger1 inside child1 and then merger2→to inside
		// child2; with from in child2, it runs from→merger2 and then merger1→to, so p2 comes
		// first. Endpoints are compared by reference.
		final A child1_src = child1.contains(from) ? from : merger1;
		final A child1_target = child1_src == from ? merger1 : to;
		final A child2_src = child1_src == from ? merger2 : from;
		final A child2_target = child1_src == from ? to : merger2;
		// from and to lie in different children; join both partial paths via the merge link.
		Vector<A> p1 = child1.getPath(child1_src, child1_target);
		Vector<A> p2 = child2.getPath(child2_src, child2_target);
		if (child1_src == from) {
			rv.addAll(p1);
			rv.addAll(p2);
		} else {
			rv.addAll(p2);
			rv.addAll(p1);
		}

		return rv;
	}

	public A getMerger1() {
		return merger1;
	}

	public A getMerger2() {
		return merger2;
	}

	/**
	 * Returns the link endpoint that is not in known; e.g. known={x} with merger1 x gives merger2.
	 */
	public A getMerger(HashSet<A> known) {
		if (known.contains(merger1))
			return merger2;
		else
			return merger1;
	}

	public EntryGroup<A, I> getParent() {
		return parent;
	}

	public boolean contains(A entry) {
		return getEntries().contains(entry);
	}

	HashSet<A> cache = null;

	public I getMergeInfo() {
		return mergeInfo;
	}

	/**
	 * The cache is never cleared, which holds because a node's children are set only in its
	 * constructor.
	 */
	public HashSet<A> getEntries() {
		if (cache != null)
			return cache;
		HashSet<A> entryset = new HashSet<>();
		updateMapping(null, entryset);
		cache = entryset;
		return entryset;
	}

	public void updateMapping(HashMap<A, EntryGroup<A, I>> map) {
		updateMapping(map, null);
	}

	private void updateMapping(HashMap<A, EntryGroup<A, I>> map, HashSet<A> entryset) {
		LinkedList<EntryGroup<A, I>> q = new LinkedList<>();
		q.add(this);
		while (!q.isEmpty()) {
			EntryGroup<A, I> e = q.poll();
			if (e.entry != null) {
				if (map != null)
					map.put(e.entry, this);
				if (entryset != null)
					entryset.add(e.entry);
			} else {
				q.add(e.child1);
				q.add(e.child2);
			}
		}
	}

	public EntryGroup(A entry) {
		this.entry = entry;
	}

	public A getEntry() {
		return entry;
	}

	public boolean isLeaf() {
		return entry != null;
	}

	public Iterator<EntryGroup<A, I>> getChildren() {
		LinkedList<EntryGroup<A, I>> l = new LinkedList<>();
		if (child1 != null)
			l.add(child1);
		if (child2 != null)
			l.add(child2);
		return l.iterator();
	}

	public Vector<EntryGroup<A, I>> getClusters(ObjectGetter.Filterer<I> accept_filter) {
		LinkedList<EntryGroup<A, I>> q = new LinkedList<>();
		q.add(this);
		Vector<EntryGroup<A, I>> clusters = new Vector<>();
		while (!q.isEmpty()) {
			EntryGroup<A, I> next = q.poll();
			// Singletons are tested first, so the filter never sees a leaf's null merge info; a
			// rejected group is split into its children.
			if (next.getEntries().size() == 1 || accept_filter.filter(next.getMergeInfo()))
				clusters.add(next);
			else
				ObjectGetter.apply(next.getChildren(), c -> q.add(c));
		}
		return clusters;
	}

}
