/*
 * Keeps a partial order whose nodes are sets of elements, with lookup mapping each element to the
 * node that currently holds it. Elements start as singleton nodes. setMRelation orders them, and
 * merge joins pairs of them into one node. merge rejects pairs that already share a node or whose
 * nodes are ordered relative to each other; otherwise it moves the second node's edges and
 * elements onto the first and repoints lookup. UnorderedDecompositor takes the graph's iteration
 * order and reachability once; its PairCompositionGetter then walks merged nodes in that order to
 * match or group the elements of two sequences.
 */
package lmu.utils.partialorder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.graph.GraphUtils;

public class MergablePartialOrderGraph<A> extends PartialOrderGraph<HashSet<A>> {

	/**
	 * Maps each element to the node holding it; after a merge, every element of the absorbed node
	 * points at the surviving node.
	 */
	HashMap<A, PartialNode<HashSet<A>>> lookup = new HashMap<>();

	public void setMRelation(A a1, A a2) {
		// Both elements must already be added; the relation is set between their current node
		// sets, so relating a merged element relates its whole node.
		super.addRelation(lookup.get(a1).data, lookup.get(a2).data);
	}

	public void addMergable(A a) {
		// Adding an element already in lookup repoints it to the new singleton node.
		PartialNode<HashSet<A>> n = super.add(ObjectGetter.toSet(a));
		lookup.put(a, n);
	}

	public void addMergable(@SuppressWarnings("unchecked") A... data) {
		for (A a : data)
			addMergable(a);
	}

	public class CompositionElement<A> {
		public Vector<A> q1_elems = new Vector<>();
		public Vector<A> q2_elems = new Vector<>();
		public A a1;
		public A a2;

		CompositionElement() {
		}

		/**
		 * Expects exactly one side to be non-null: a non-null q1a goes to q1_elems, otherwise q2a
		 * goes to q2_elems.
		 */
		void add(A q1a, A q2a) {
			Vector<A> v = q1a != null ? q1_elems : q2_elems;
			v.add(q1a != null ? q1a : q2a);
		}

		CompositionElement(A a1, A a2) {
			this.a1 = a1;
			this.a2 = a2;
		}

		public boolean isMatched() {
			return a1 != null && a2 != null;
		}

		public int getQSize(boolean first) {
			return first ? q1_elems.size() : q2_elems.size();
		}

		/**
		 * Also true for matched elements, whose lists both stay empty.
		 */
		public boolean isOneSide() {
			return getQSize(true) == 0 || getQSize(false) == 0;
		}

		public String toString() {
			if (isMatched())
				return "matched: " + a1 + " VS " + a2;
			else
				return "unmatched: " + q1_elems + " VS " + q2_elems;
		}
	}

	public UnorderedDecompositor getUnorderedDecompositor() {
		return new UnorderedDecompositor();
	}

	public class UnorderedDecompositor {
		UnorderedDecompositor() {
			// Positions follow the graph's iterator order, and each element of a node gets that
			// node's index in a2pos; the field initializers below have already run, so onodes and
			// a2pos exist here.
			Iterator<HashSet<A>> it = MergablePartialOrderGraph.this.iterator();
			int pos = -1;
			HashMap<HashSet<A>, HashSet<HashSet<A>>> edges = new HashMap<>();
			while (it.hasNext()) {
				pos++;
				final int idx = pos;
				HashSet<A> h = it.next();
				PartialNode<HashSet<A>> pn = MergablePartialOrderGraph.this.nodes.get(h);
				// Direct successors are keyed by their data sets so GraphUtils can close them into
				// the reachability map.
				edges.put(h, ObjectGetter.mapToSet(pn.post, (pn2) -> pn2.data));
				// get post relations...
				onodes.add(h);
				ObjectGetter.apply(h, a -> {
					Integer integer = a2pos.put(a, idx);
				});
			}
			BufferPrintWriter bpw = new BufferPrintWriter();
			if (log.isDebugEnabled()) {
				bpw.println("edges");
				for (HashSet<A> h : edges.keySet()) {
					for (HashSet<A> h2 : edges.get(h))
						bpw.printf("\t EDGE: %s -> %s\n", h, h2);
				}
			}
			// Reachability is computed once here, so queries below see the graph as it stood when
			// the decompositor was built.
			after = GraphUtils.getTransitiveEdges(edges);
			if (log.isDebugEnabled()) {
				bpw.println("trans edges");
				for (HashSet<A> h : after.keySet()) {
					for (HashSet<A> h2 : after.get(h))
						bpw.printf("\t TRANS EDGE: %s -> %s\n", h, h2);
				}
				log.debug(bpw.getBuffer());
			}
		}

		Vector<HashSet<A>> onodes = new Vector<>();
		HashMap<A, Integer> a2pos = new HashMap<>();
		HashMap<HashSet<A>, HashSet<HashSet<A>>> after = new HashMap<>(); // map
																			// of
																			// nodes
																			// and
																			// their
																			// reachable
																			// children

		boolean isAfter(CompositionElement<A> c, HashSet<A> after) {
			// True when any element of c, matched or unmatched, sits in a node from which the
			// given node is reachable.
			for (A a : c.q1_elems)
				if (isAfter(a, after))
					return true;
			for (A a : c.q2_elems)
				if (isAfter(a, after))
					return true;
			return isAfter(c.a1, after) || isAfter(c.a2, after);
		}

		boolean isAfter(A n, HashSet<A> after) {

			if (n == null)
				return false;
			// Resolves the element through its current node in lookup.
			return isAfter(lookup.get(n).data, after);
		}

		boolean isAfter(HashSet<A> n, HashSet<A> after) {
			if (n == null)
				return false;
			HashSet<HashSet<A>> h = this.after.get(n);
			// A missing entry counts as not reachable.
			return h != null && h.contains(after);
		}

		int o(A a) {
			// Unboxing throws NullPointerException for an element that was not in the graph at
			// construction.
			return a2pos.get(a);
		}

		public class PairCompositionGetter {
			HashMap<HashSet<A>, A> q1info;
			HashMap<HashSet<A>, A> q2info;

			Vector<A> q1;
			Vector<A> q2;

			PairCompositionGetter(Vector<A> q1, Vector<A> q2) {
				this.q1 = q1;
				this.q2 = q2;
				// Reverse maps from a node set to the q1 (or q2) element inside it, so a node met
				// in order can be tied back to each sequence.
				q1info = ObjectGetter.buildReverseMap(q1, (a) -> lookup.get(a).data);
				q2info = ObjectGetter.buildReverseMap(q2, (a) -> lookup.get(a).data);
			}

			public Vector<CompositionElement<A>> getOrderedDecomposition(int start, int end) {

				Vector<CompositionElement<A>> rv = new Vector<>();
				CompositionElement<A> lastE = null;

				HashSet<A> last = null;

				BufferPrintWriter bpw = new BufferPrintWriter();
				bpw.setSkip(!log.isDebugEnabled());

				bpw.printf("ordered decomp: %d-%d\n", start, end);
				bpw.println("onodes " + onodes);
				for (int i = start; i <= end; i++) {
					HashSet<A> n = onodes.get(i);
					// Singleton nodes were never merged, so they cannot match or group anything.
					if (n.size() == 1)
						continue;
					A q1a = q1info.get(n);
					A q2a = q2info.get(n);
					bpw.printf("next[%d] %s q1a: %s q2a: %s\n", i, n, q1a, q2a);
					if (q1a == null && q2a == null)
						continue;
					else if (q1a != null && q2a != null) {
						bpw.printf("add match\n");
						// An element of both sequences in one node is a match, and it closes any
						// open unmatched group.
						rv.add(new CompositionElement<>(q1a, q2a));
						last = null;
						lastE = null;
					} else {
						if (lastE != null)
							bpw.printf("check n: %s after %s: %s\n", n, last, isAfter(lastE, n));
						// A new group starts when none is open or when the open group can reach
						// this node.
						boolean is_after = lastE == null || isAfter(lastE, n);

						// check if a side has no unmatched elements
						if (lastE != null && is_after && q1a != null) {
							// An ordered node still joins the open group while that group has
							// nothing on the other side; e.g. q1 nodes x then y, with y reachable
							// from x, share a group, but a following reachable q2 node starts a
							// new one.
							if (lastE.q2_elems.size() == 0)
								is_after = false;
						}
						if (lastE != null && is_after && q2a != null) {
							if (lastE.q1_elems.size() == 0)
								is_after = false;
						}
						if (is_after) {
							bpw.printf("create new elem\n");
							rv.add(lastE = new CompositionElement<>());
						}
						bpw.printf("update unmatched\n");
						lastE.add(q1a, q2a);
						// last only feeds the debug output.
						last = n;
					}
				}
				log.debug(bpw.getBuffer());
				return rv;
			}

			public Vector<CompositionElement<A>> getOrderedDecomposition(A startE, A endE) {
				// A null bound stands for the first or the last position.
				return getOrderedDecomposition(startE == null ? 0 : o(startE),
						endE == null ? onodes.size() - 1 : o(endE));
			}

			public Vector<CompositionElement<A>> getOrderedDecomposition() {
				// Spans from the earliest to the latest position of the two sequences' end
				// elements; both vectors must be non-empty, since firstElement throws on an empty
				// Vector.
				int start = Math.min(o(q1.firstElement()), o(q2.firstElement()));
				int end = Math.max(o(q1.lastElement()), o(q2.lastElement()));
				return getOrderedDecomposition(start, end);
			}
		}

		public PairCompositionGetter decompose(Vector<A> q1, Vector<A> q2) {
			return new PairCompositionGetter(q1, q2);
		}
	}

	class MergeInfos {

		PartialNode<HashSet<A>> n1;
		PartialNode<HashSet<A>> n2;
		PartialNode<HashSet<A>> prefix_stop;
		PartialNode<HashSet<A>> suffix_stop;
		HashSet<PartialNode<HashSet<A>>> b_prefixes;
		HashSet<PartialNode<HashSet<A>>> b_suffixes;
		HashSet<PartialNode<HashSet<A>>> a_prefixes;
		HashSet<PartialNode<HashSet<A>>> a_suffixes;

		/**
		 * The stop nodes bound the transitive prefix and suffix walks below.
		 */
		MergeInfos(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop) {
			n1 = lookup.get(a);
			n2 = lookup.get(b);
			this.prefix_stop = prefix_stop;
			this.suffix_stop = suffix_stop;
		}

		public boolean isContained() {
			return n1 == n2;
		}

		public boolean checkValid() {
			IteratorUtils.Filter<PartialNode<HashSet<A>>> f = pn -> pn == n1;
			IteratorUtils.Filter<PartialNode<HashSet<A>>> f2 = pn -> pn == n2;
			// Valid only if n1 is neither a transitive prefix nor a suffix of n2 up to the stop
			// nodes, since merging ordered nodes would put a node before itself.
			return !IteratorUtils.containsFiltered(
					MergablePartialOrderGraph.this.getTransitivePrefixIterator(n2, true, prefix_stop), f)
					&& !IteratorUtils.containsFiltered(
							MergablePartialOrderGraph.this.getTransitiveSuffixIterator(n2, true, suffix_stop), f);
		}

		public boolean calcPrefixes() {
			this.b_prefixes = MergablePartialOrderGraph.this.getTransitivePrefixes(n2, false, prefix_stop);
			this.b_suffixes = MergablePartialOrderGraph.this.getTransitiveSuffixes(n2, false, suffix_stop);
			// Also caches n2's sets for the crossing-relation search; fails if n1 is among n2's
			// prefixes or n2 among its own suffixes.
			return !b_prefixes.contains(n1) && !b_suffixes.contains(n2);
		}

		public void calcSuffixes() {
			this.a_prefixes = MergablePartialOrderGraph.this.getTransitivePrefixes(n1, false, prefix_stop);
			this.a_suffixes = MergablePartialOrderGraph.this.getTransitiveSuffixes(n1, false, suffix_stop);
		}
	}

	public boolean contains(A a) {
		return lookup.get(a) != null;
	}

	public ACCEPT_STATE checkMerge(A a, A b) {
		return checkMerge(a, b, null, null);
	}

	public ACCEPT_STATE checkMerge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop) {
		return this.merge(a, b, prefix_stop, suffix_stop, true);
	}

	public ACCEPT_STATE merge(A a, A b) {
		return merge(a, b, null, null);
	}

	public ACCEPT_STATE merge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop) {
		return merge(a, b, prefix_stop, suffix_stop, false);
	}

	/**
	 * With only_check set, the method returns after the validity test, so checkMerge reports
	 * ACCEPT without changing the graph.
	 */
	ACCEPT_STATE merge(A a, A b, PartialNode<HashSet<A>> prefix_stop, PartialNode<HashSet<A>> suffix_stop,
			boolean only_check) {

		MergeInfos mi = new MergeInfos(a, b, prefix_stop, suffix_stop);

		if (mi.isContained()) {
			return ACCEPT_STATE.CONTAINED;
		}

		if (!mi.checkValid())
			return ACCEPT_STATE.INVALID;

		if (only_check)
			return ACCEPT_STATE.ACCEPT;

		if (!mi.calcPrefixes())
			return ACCEPT_STATE.INVALID;

		mi.calcSuffixes();

		HashSet<Pair<PartialNode<HashSet<A>>, PartialNode<HashSet<A>>>> crossing_relations = new HashSet<>();

		searchCrossingRelations(crossing_relations, mi.b_prefixes, mi.a_suffixes);
		searchCrossingRelations(crossing_relations, mi.a_prefixes, mi.b_suffixes);

		fixCrossingRelations(crossing_relations, mi.n1, mi.n1);

		// n1 takes over n2's edges, and n2's neighbours are repointed from n2 to n1.
		mi.n1.pre.addAll(mi.n2.pre);
		mi.n1.post.addAll(mi.n2.post);

		ObjectGetter.apply(mi.n2.pre, pn -> pn.post.remove(mi.n2));
		ObjectGetter.apply(mi.n2.post, pn -> pn.pre.remove(mi.n2));

		ObjectGetter.apply(mi.n2.pre, pn -> pn.post.add(mi.n1));
		ObjectGetter.apply(mi.n2.post, pn -> pn.pre.add(mi.n1));

		// Both keys are removed before n1.data grows, because the map hashes these mutable sets
		// and the old key would no longer be found after addAll.
		this.nodes.remove(mi.n2.data);
		this.nodes.remove(mi.n1.data);

		// Diagnostic pass that warns if any remaining entry still shares either data set.
		for (Map.Entry<HashSet<A>, PartialNode<HashSet<A>>> e : this.nodes.entrySet()) {
			PartialNode<HashSet<A>> pn = e.getValue();
			HashSet<A> hk = e.getKey();
			if (pn.data == mi.n1.data || pn.data == mi.n2.data) {
				log.warn("invlaid reference : " + pn + " data: " + pn.data + " key: " + hk);
				log.warn("check: 1: " + hk.equals(mi.n1.data) + " 2: " + (hk == mi.n2.data) + " nodes test 1 : "
						+ this.nodes.get(mi.n1.data) + " nodes test 2 : " + this.nodes.get(mi.n2.data));
			}
		}

		mi.n1.data.addAll(mi.n2.data);

		// n1 is stored again under its enlarged set.
		this.nodes.put(mi.n1.data, mi.n1);
		ObjectGetter.apply(mi.n2.data, (ob) -> lookup.put(ob, mi.n1));

		return ACCEPT_STATE.ACCEPT;
	}

	static Vector<Pair<String, Integer>> generate(String label, int length) {
		// Pairs the label with each index from the int iterator.
		return ObjectGetter.map(IteratorUtils.getIntIterator(0, length), idx -> Pair.create(label, idx));
	}

	public static void main(String args[]) {
		int L = 10;
		Vector<Pair<String, Integer>> n1 = generate("a", 10);
		Vector<Pair<String, Integer>> n2 = generate("b", 10);
		MergablePartialOrderGraph<Pair<String, Integer>> mpog = new MergablePartialOrderGraph<>();
		ObjectGetter.apply(n1, p -> mpog.addMergable(p));
		ObjectGetter.apply(n2, p -> mpog.addMergable(p));
		// Each label becomes its own chain, a0 before a1 and so on.
		for (int i = 1; i < n1.size(); i++)
			mpog.setMRelation(n1.get(i - 1), n1.get(i));
		for (int i = 1; i < n2.size(); i++)
			mpog.setMRelation(n2.get(i - 1), n2.get(i));
		System.out.println("V1:" + ObjectGetter.toVector(mpog.iterator()));
		System.out.println("V2:" + ObjectGetter.toVector(mpog.iterator()));
		mpog.printGraph();
		// These three merges, a3/b3, a5/b7 and a1/b2, agree with both chains.
		System.out.println("merge result: " + mpog.merge(n1.get(3), n2.get(3)));
		mpog.printGraph();
		System.out.println("merge result: " + mpog.merge(n1.get(5), n2.get(7)));
		mpog.printGraph();
		System.out.println("merge result: " + mpog.merge(n1.get(1), n2.get(2)));
		System.out.println(ObjectGetter.toVector(mpog.iterator()));
		// a4 already precedes b8 through the merged a5/b7 node, so this merge exercises the
		// rejection path.
		System.out.println("merge 4,8 result: " + mpog.merge(n1.get(4), n2.get(8)));
		System.out.println(ObjectGetter.toVector(mpog.iterator()));
	}

}
