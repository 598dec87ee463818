package lmu.utils.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.function.Function;

public class GraphUtils {
	/**
	 * a shortest path from src to dst (both included) following the successors, found by breadth
	 * first search; null if dst cannot be reached
	 */
	public static <A> Vector<A> getShortestPath(A src, A dst, Function<A, Iterator<? extends A>> successors) {
		HashMap<A, A> pred = new HashMap<A, A>();
		LinkedList<A> queue = new LinkedList<A>();
		// The null predecessor marks src when the path is walked back.
		pred.put(src, null);
		queue.add(src);
		// Stops once dst is discovered, not when it is dequeued; if src equals dst, the loop never
		// runs and the path is just src.
		while (!queue.isEmpty() && !pred.containsKey(dst)) {
			A a = queue.removeFirst();
			for (Iterator<? extends A> it = successors.apply(a); it.hasNext();) {
				A n = it.next();
				// A node seen before keeps its first predecessor, which lies on a shortest path.
				if (pred.containsKey(n)) continue;
				pred.put(n, a);
				queue.add(n);
			}
		}
		if (!pred.containsKey(dst)) return null;
		Vector<A> path = new Vector<A>();
		for (A a = dst; a != null; a = pred.get(a)) path.add(0, a);
		return path;
	}

	/** for every node the set of all nodes reachable from it over one or more edges */
	public static <A> HashMap<A, HashSet<A>> getTransitiveEdges(HashMap<A, HashSet<A>> edges) {
		HashMap<A, HashSet<A>> rv = new HashMap<A, HashSet<A>>();
		for (A a : edges.keySet()) {
			HashSet<A> reached = new HashSet<A>();
			LinkedList<A> queue = new LinkedList<A>();
			queue.add(a);
			while (!queue.isEmpty()) {
				// Nodes without an entry in edges have no successors; a node reaches itself only
				// over a cycle.
				HashSet<A> next = edges.get(queue.removeFirst());
				if (next == null) continue;
				for (A n : next)
					if (reached.add(n)) queue.add(n);
			}
			rv.put(a, reached);
		}
		return rv;
	}
}
