package lmu.utils.partialorder;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * a set whose iterator returns the elements in an order consistent with the orderings set
 * between pairs of them; elements on a cycle of orderings are left out.
 */
public class PartiallyOrderedSet<E> extends AbstractSet<E> {
	LinkedHashMap<E, DigraphNode<E>> nodes = new LinkedHashMap<E, DigraphNode<E>>();

	@Override
	public int size() {
		return nodes.size();
	}

	@Override
	public boolean add(E e) {
		// A duplicate keeps its node and all its orderings.
		if (nodes.containsKey(e))
			return false;
		nodes.put(e, new DigraphNode<E>(e));
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		// Nodes are handed over in insertion order.
		return new PartialOrderIterator<E>(nodes.values().iterator());
	}

	DigraphNode<E> node(E e) {
		DigraphNode<E> n = nodes.get(e);
		if (n == null)
			throw new IllegalArgumentException("element " + e + " is not in the set");
		return n;
	}

	/**
	 * first will come before second; a direct ordering the other way round is removed. Returns
	 * false if the nodes were directly ordered before (either way).
	 */
	public boolean setOrdering(E first, E second) {
		DigraphNode<E> n1 = node(first), n2 = node(second);
		// A reverse edge is removed first, so two elements are never directly ordered both ways.
		boolean reverse = n2.removeEdge(n1);
		// addEdge always runs; e.g. setOrdering(a, b) after setOrdering(b, a) returns false, but a
		// now comes first.
		return n1.addEdge(n2) && !reverse;
	}

	/** true if first is directly ordered before second */
	public boolean hasOrdering(E first, E second) {
		return node(first).hasEdge(node(second));
	}
}
