package lmu.utils.partialorder;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * node of a directed graph holding one element, its outgoing edges and the number of incoming
 * edges (used by PartiallyOrderedSet and PartialOrderIterator).
 */
class DigraphNode<A> {
	A data;
	LinkedHashSet<DigraphNode<A>> out = new LinkedHashSet<DigraphNode<A>>();
	/**
	 * Equals the number of nodes whose out set holds this node; change edges only through addEdge
	 * and removeEdge to keep it so.
	 */
	int inDegree = 0;

	DigraphNode(A data) {
		this.data = data;
	}

	public A getData() {
		return data;
	}

	public Iterator<DigraphNode<A>> getOutNodes() {
		return out.iterator();
	}

	public int getInDegree() {
		return inDegree;
	}

	/** adds the edge this -> n, false if it was there already */
	boolean addEdge(DigraphNode<A> n) {
		if (!out.add(n))
			return false;
		// Counted only for a new edge, so a repeated addEdge does not inflate the in-degree.
		n.inDegree++;
		return true;
	}

	boolean removeEdge(DigraphNode<A> n) {
		if (!out.remove(n))
			return false;
		n.inDegree--;
		return true;
	}

	boolean hasEdge(DigraphNode<A> n) {
		return out.contains(n);
	}
}
