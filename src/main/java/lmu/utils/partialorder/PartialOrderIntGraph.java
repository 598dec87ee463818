/*
 * Records matches between positions of several sequences and keeps them as a directed acyclic
 * graph whose nodes are sets of matched positions. A match that would contradict an order the
 * graph already implies is rejected. Sources are registered with their lengths first. init, called
 * explicitly or lazily by the first match, builds per-sequence sorted position lists bracketed by
 * shared start and end nodes. Each match inserts both positions with addPoint, uses preSufCheck to
 * confirm that neither node already lies on the wrong side of the other, and then merge folds the
 * two nodes into one. GraphIterator walks the result in topological order and yields each node
 * that joins two or more sequences.
 */
package lmu.utils.partialorder;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class PartialOrderIntGraph<E> extends PartialOrderSetGraph<E> {
	/**
	 * Marks a sequence that has no position in a node; stored positions are never negative because
	 * they are shifted by one.
	 */
	private static int NOT_MATCHED_POSITION = -1;
	Logger log = LogConfig.getLogger();

	/**
	 * Per sequence index, maps a shifted position to the node holding it; merge repoints entries
	 * to the surviving node.
	 */
	TIntObjectHashMap<Node>[] lookup;
	/**
	 * Per sequence, the shifted positions that have nodes, kept ascending; after init the first is
	 * always 0 (start) and the last is length + 1 (end).
	 */
	Vector<Integer>[] points;
	/**
	 * Per sequence, maps a shifted position to its index in points; addPoint rewrites the entries
	 * behind an insertion because they move one slot.
	 */
	TIntIntHashMap[] pointLookup;

	Node start;
	Node end;

	/**
	 * Maps a source object to its sequence index, handed out in registration order; the same index
	 * selects lengths, points, lookup and a slot in Node.matches.
	 */
	final TObjectIntHashMap<E> idMapping = new TObjectIntHashMap<>();
	final TIntObjectHashMap<E> revIdMapping = new TIntObjectHashMap<>();
	final List<Integer> lengths = new ArrayList<>();
	/**
	 * Set by init from lengths; Node arrays are sized by it, so a Node built before init would get
	 * an empty matches array.
	 */
	private int numEntities;

	/**
	 * Gives each node a unique id, which preSufCheck uses as a BitSet index.
	 */
	private int nodeIdCounter = 0;

	/**
	 * A set of mutually matched positions, at most one per sequence, with edges to the nodes
	 * directly before and after it; edges come from neighbouring positions within a sequence.
	 */
	class Node {
		int[] matches;
		int nodeId;
		Set<Node> preNodes;
		Set<Node> postNodes;

		public void addPosition(int sequenceIndex, int pos) {
			matches[sequenceIndex] = pos;
		}

		/**
		 * Counts the sequences this node has a position in; start and end have a position in every
		 * sequence.
		 */
		public int matches() {
			int ret = 0;
			for (int i = 0; i < numEntities; i++) {
				if (matches[i] != NOT_MATCHED_POSITION) {
					ret++;
				}
			}
			return ret;
		}

		/**
		 * Converts shifted positions back to caller positions, e.g. stored 11 in source A becomes
		 * (A, 10).
		 */
		public HashSet<Pair<E, Integer>> getData() {
			HashSet<Pair<E, Integer>> ret = new HashSet<>();
			for (int i = 0; i < matches.length; i++) {
				if (matches[i] != NOT_MATCHED_POSITION) {
					ret.add(Pair.create(revIdMapping.get(i), matches[i] - 1));
				}
			}
			return ret;
		}

		public Node(int nodeId) {
			this.nodeId = nodeId;
			matches = new int[numEntities];
			for (int i = 0; i < numEntities; i++) {
				matches[i] = NOT_MATCHED_POSITION;
			}
			preNodes = new HashSet<>();
			postNodes = new HashSet<>();
		}

		@Override
		public String toString() {
			String ret = "";
			for (int i = 0; i < numEntities; i++) {
				if (matches[i] != NOT_MATCHED_POSITION) {
					E obj = revIdMapping.get(i);
					ret += obj.toString() + ":" + (matches[i] - 1) + " ";

				}
			}
			return ret.trim();
		}

	}

	@Override
	public RegionMatchInfoGetter<E> getRegionMatchInfo(boolean basic) {
		if (!basic) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		return new BasicRegionMatchInfoGetter();

	}

	/**
	 * Always returns an empty vector; its only effect is to trigger init.
	 */
	public Vector<UPair<Region1D>> getUnmatched(final int sequenceIndex1, final int sequenceIndex2) {
		if (!init) {
			init();
		}
		return new Vector<UPair<Region1D>>();

	}

	/**
	 * The last entry of points is always the end node at length + 1, so this yields the registered
	 * length, e.g. 101 - 1 = 100 for length 100; points must exist, so init has to have run.
	 */
	@Override
	protected int getLastMatchedPoint(E obj) {
		int id = idMapping.get(obj);
		return points[id].get(points[id].size() - 1) - 1;
	}

	/**
	 * Folds n2 into n1 and leaves n2 unusable. Per sequence, n1 keeps its own position or takes
	 * n2's when it has none, and equal positions are kept; two different positions in one sequence
	 * throw, which the consistency check before a merge is meant to rule out.
	 */
	private void merge(Node n1, Node n2) {
		for (int i = 0; i < numEntities; i++) {
			if (n2.matches[i] != NOT_MATCHED_POSITION || n1.matches[i] != NOT_MATCHED_POSITION) {
				if (n2.matches[i] == NOT_MATCHED_POSITION && n1.matches[i] != NOT_MATCHED_POSITION) {
					continue;
				}
				if (n2.matches[i] != NOT_MATCHED_POSITION && n1.matches[i] == NOT_MATCHED_POSITION) {
					n1.matches[i] = n2.matches[i];
					// Repoint lookup so later addPoint calls for this position find the surviving
					// node.
					lookup[i].put(n1.matches[i], n1);
					continue;
				}
				if (n1.matches[i] != NOT_MATCHED_POSITION && n1.matches[i] == n2.matches[i]) {
					lookup[i].put(n1.matches[i], n1);
					continue;
				}
				throw new RuntimeException("Not possible:" + n1.matches[i] + " " + n2.matches[i]);
			}
		}

		// n2's neighbours are rewired to n1 before their links to n2 are removed.
		n1.preNodes.addAll(n2.preNodes);
		n1.postNodes.addAll(n2.postNodes);

		ObjectGetter.apply(n2.preNodes, pre -> {
			pre.postNodes.add(n1);
		});
		ObjectGetter.apply(n2.postNodes, post -> {
			post.preNodes.add(n1);
		});

		ObjectGetter.apply(n2.preNodes, pre -> {
			pre.postNodes.remove(n2);
		});
		ObjectGetter.apply(n2.postNodes, post -> {
			post.preNodes.remove(n2);
		});

		// Drops shortcut edges: n1's predecessors lose direct edges to n1's successors, since the
		// path through n1 already orders them.
		for (Node pre : n1.preNodes) {
			pre.postNodes.removeAll(n1.postNodes);
		}

		for (Node post : n1.postNodes) {
			post.preNodes.removeAll(n1.preNodes);
		}

		log.debug("Merged node: %s (pre:%s) (post:%s)", n1, n1.preNodes, n2.postNodes);

		// Any later use of a stale reference to n2 throws a NullPointerException instead of
		// reading outdated edges.
		n2.postNodes = null;
		n2.preNodes = null;
		n2.matches = null;

	}

	/**
	 * Returns the node at a shifted position together with its index in points, creating it if
	 * needed. A new node is spliced between its sorted neighbours in that sequence; those always
	 * exist because start (0) and end (length + 1) bracket every position 1..length, so the
	 * position must stay in that range.
	 */
	private Pair<Node, Integer> addPoint(int sequenceIndex, int pos) {

		if (lookup[sequenceIndex].containsKey(pos)) {
			return Pair.create(lookup[sequenceIndex].get(pos), pointLookup[sequenceIndex].get(pos));
		}

		Node node = new Node(nodeIdCounter++);
		node.addPosition(sequenceIndex, pos);
		lookup[sequenceIndex].put(pos, node);

		int index = VectorUtils.insertSorted(points[sequenceIndex], pos, (i, j) -> {
			return i - j;
		});

		// Every later point moved one slot to the right, e.g. inserting 5 into [0, 3, 8, 101]
		// gives index 2, then 8 is set to 3 and 101 to 4.
		for (int i = index + 1; i < points[sequenceIndex].size(); i++) {
			int point = points[sequenceIndex].get(i);
			pointLookup[sequenceIndex].put(point, i);
		}

		Integer preIndex = points[sequenceIndex].get(index - 1);
		Integer postIndex = points[sequenceIndex].get(index + 1);

		Node preNode = lookup[sequenceIndex].get(preIndex);
		Node postNode = lookup[sequenceIndex].get(postIndex);

		// Only edges to the new node are added; any existing edge between the two neighbours
		// stays.
		preNode.postNodes.add(node);
		postNode.preNodes.add(node);

		node.postNodes.add(postNode);
		node.preNodes.add(preNode);

		pointLookup[sequenceIndex].put(pos, index);

		log.debug("Add point %d for seqIndex: %d (pre:%s) (post:%s)", pos - 1, sequenceIndex, node.preNodes,
				node.postNodes);
		return Pair.create(node, index);
	}

	@Override
	public boolean match(E obj1, Region1D r1, E obj2, Region1D r2) {
		// A one-long region matched against a longer one would map one position onto several, so
		// it is refused.
		if ((r1.getLength() == 1) != (r2.getLength() == 1)) {
			throw new FRuntimeException("invlaid matching %s:%s vs %s:%s one region is one long, the otherone >1 -> implies 1:n matching", obj1, r1, obj2, r2);
		}

		if (!init) {
			init();
		}
		if (!idMapping.containsKey(obj1)) {
			throw new RuntimeException("Object:" + obj1 + " not registred");
		}
		if (!idMapping.containsKey(obj2)) {
			throw new RuntimeException("Object:" + obj2 + " not registred");
		}

		int seq1 = idMapping.get(obj1);
		int seq2 = idMapping.get(obj2);
		boolean valid = match(seq1, r1.getX1(), seq2, r2.getX1(), false, true) && match(seq1, r1.getX2() - 1, seq2, r2.getX2() - 1, false, true);
		if (!valid) {
			return false;
		}

		// isChecked=true skips the consistency walk already done above.
		boolean ret = match(seq1, r1.getX1(), seq2, r2.getX1(), true, false) && match(seq1, r1.getX2() - 1, seq2, r2.getX2() - 1, true, false);
		if (ret) {
			UPair<Integer> key = null;

			Region1D<Integer> regionA = new Region1D<>(r1.getX1(), r1.getX2() - 1);
			Region1D<Integer> regionB = new Region1D<>(r2.getX1(), r2.getX2() - 1);
			HashSet<ARegion<E>> h = region_mappings.get(new ARegion<E>(obj1, r1));

			// Only a new pair extends region_mappings: besides linking the two regions, each is
			// mapped to everything already mapped to the other, so the mappings stay transitive in
			// both directions.
			if (h == null || !h.contains(new ARegion<E>(obj2, r2))) {
				// updating all mappings:
				ARegion<E> ar1 = new ARegion<>(obj1, r1);
				ARegion<E> ar2 = new ARegion<>(obj2, r2);
				linkMappedRegions(ar1, ar2);
				ObjectGetter.apply(region_mappings.get(ar1), (mapped) -> {
					addMapping(mapped, ar2);
					addMapping(ar2, mapped);
				});
				ObjectGetter.apply(region_mappings.get(ar2), (mapped) -> {
					addMapping(mapped, ar1);
					addMapping(ar1, mapped);
				});

				addMapping(ar1, ar2);
				addMapping(ar2, ar1);

			}
		}

		return ret;
	}

	@Override
	public Collection<E> getRegionSources() {
		return revIdMapping.valueCollection();
	}

	@Override
	public int getNumRegionSources() {
		return numEntities;
	}

	/**
	 * Translates source objects to sequence indices; unregistered objects throw.
	 */
	@Override
	public boolean match(E obj1, int i, E obj2, int j) {

		if (!init) {
			init();
		}
		if (!idMapping.containsKey(obj1)) {
			throw new RuntimeException("Object:" + obj1 + " not registred");
		}
		if (!idMapping.containsKey(obj2)) {
			throw new RuntimeException("Object:" + obj2 + " not registred");
		}

		int seq1 = idMapping.get(obj1);
		int seq2 = idMapping.get(obj2);

		return match(seq1, i, seq2, j);
	}

	/**
	 * Public entry by sequence index, where indices follow registration order. With plain int
	 * arguments Java picks this overload over the generic one, as testRandom does.
	 */
	public boolean match(int sequenceIndex1, int i, int sequenceIndex2, int j) {
		return match(sequenceIndex1, i, sequenceIndex2, j, false, false);
	}

	/**
	 * Matches position i in one sequence with position j in another. Unless isChecked, it finds
	 * preStop, the nearest node before i in the first sequence that already has a position below j
	 * in the second. It then rejects the match if the graph already orders the two nodes the other
	 * way. With onlyCheck it stops after the check; otherwise it merges the nodes. Positions that
	 * already share a node return true at once.
	 */
	private boolean match(int sequenceIndex1, int i, int sequenceIndex2, int j, boolean isChecked, boolean onlyCheck) {
		if (!init) {
			init();
		}

		// positions are stored shifted by one; 0 and length + 1 belong to the start and end nodes
		i++;
		j++;

		Pair<Node, Integer> n1 = addPoint(sequenceIndex1, i);
		Pair<Node, Integer> n2 = addPoint(sequenceIndex2, j);

		if (n1.getFirst() == n2.getFirst()) {
			return true;
		}

		boolean consistent = isChecked;

		if (!isChecked) { // do checks only for first step

			Node preStop = null;
			// Walks backwards from i's own index; index 0 (start) is never examined.
			for (int index = n1.getSecond(); index > 0; index--) {
				int pointBefore = points[sequenceIndex1].get(index);
				Node nodeBefore = lookup[sequenceIndex1].get(pointBefore);
				if (nodeBefore.matches[sequenceIndex2] != NOT_MATCHED_POSITION) {
					if (nodeBefore.matches[sequenceIndex2] < j) {
						preStop = nodeBefore;
						break;
					}
				}
			}

			Node postStop = null;
			for (int index = n1.getSecond(); index < -points[sequenceIndex1].size(); index++) {
				int pointAfter = points[sequenceIndex1].get(index);
				Node nodeAfter = lookup[sequenceIndex1].get(pointAfter);
				if (nodeAfter.matches[sequenceIndex2] != NOT_MATCHED_POSITION) {
					if (nodeAfter.matches[sequenceIndex2] > j) {
						postStop = nodeAfter;
						break;
					}
				}
			}
			consistent = isConsistent(n1.getFirst(), n2.getFirst(), preStop, postStop);

			if (!consistent) {
				return false;
			}
		}
		if (onlyCheck) {
			return true;
		}

		log.debug("%d:%d and %d:%d => %b", sequenceIndex1, i - 1, sequenceIndex2, j - 1, consistent);
		merge(n1.getFirst(), n2.getFirst());
		return true;
	}

	/**
	 * Rejects the merge if either node reaches the other through the graph in the wrong direction,
	 * since merging would then create a cycle; both directions use the same stop nodes.
	 */
	private boolean isConsistent(Node node1, Node node2, Node preStop, Node postStop) {
		boolean c1 = preSufCheck(node1, node2, preStop, postStop);
		if (!c1) {
			return false;
		}
		return preSufCheck(node2, node1, preStop, postStop);

	}

	/**
	 * Interleaves a walk over node1's predecessors with one over node2's successors, marking node
	 * ids in two BitSets. A node reached by one walk that the other has already marked means node2
	 * comes before node1, so the result is false. Reaching preStop or postStop empties that walk's
	 * stack. E.g. if node2 directly precedes node1, the successor walk marks node2 first and the
	 * predecessor walk then finds it marked.
	 */
	private boolean preSufCheck(Node node1, Node node2, Node preStop, Node postStop) {
		BitSet pre1 = new BitSet();
		BitSet suf2 = new BitSet();

		Stack<Node> preStack = new Stack<>();
		Stack<Node> sufStack = new Stack<>();

		preStack.add(node1);
		sufStack.add(node2);

		while (!preStack.isEmpty() || !sufStack.isEmpty()) {
			if (!preStack.isEmpty()) {
				Node preTop = preStack.pop();

				if (pre1.get(preTop.nodeId)) {
					// continue also skips this round's successor step; that step runs in the next
					// round.
					continue;
				}
				pre1.set(preTop.nodeId);

				if (preTop == preStop) {
					preStack.clear();
				} else {
					if (suf2.get(preTop.nodeId)) {
						return false;
					}
					preStack.addAll(preTop.preNodes);
				}
			}

			if (!sufStack.isEmpty()) {
				Node postTop = sufStack.pop();

				if (suf2.get(postTop.nodeId)) {
					continue;
				}
				suf2.set(postTop.nodeId);

				if (postTop == postStop) {
					sufStack.clear();
				} else {
					if (pre1.get(postTop.nodeId)) {
						return false;
					}
					sufStack.addAll(postTop.postNodes);
				}
			}

		}
		return true;
	}

	/**
	 * Set once init has built the structures; addRegionSource is refused from then on.
	 */
	private boolean init = false;

	/**
	 * Must run after every addRegionSource, because it fixes numEntities and therefore node array
	 * sizes. Each sequence starts as [0, length + 1], the shared start and end nodes, with start
	 * linked to end.
	 */
	private void init() {
		if (init) {
			log.warn("init method already called");
			return;
		}

		numEntities = lengths.size();
		points = new Vector[numEntities];

		lookup = new TIntObjectHashMap[numEntities];
		pointLookup = new TIntIntHashMap[numEntities];
		start = new Node(nodeIdCounter++);
		end = new Node(nodeIdCounter++);
		start.postNodes.add(end);
		end.preNodes.add(start);

		for (int i = 0; i < numEntities; i++) {
			points[i] = new Vector<Integer>();
			lookup[i] = new TIntObjectHashMap<PartialOrderIntGraph<E>.Node>();
			pointLookup[i] = new TIntIntHashMap();

			start.addPosition(i, 0);
			end.addPosition(i, lengths.get(i) + 1);

			points[i].add(0);
			points[i].add(lengths.get(i) + 1);

			lookup[i].put(0, start);
			lookup[i].put(lengths.get(i) + 1, end);

		}

		init = true;
	}

	@Override
	public void addRegionSource(E obj, int length) {
		if (init) {
			throw new RuntimeException("Cannot add objects after initialization");
		}
		objects.add(obj);
		idMapping.put(obj, lengths.size());
		revIdMapping.put(lengths.size(), obj);
		lengths.add(length);
	}

	/**
	 * Topological walk from start. hasNext does the work and next() only returns what hasNext
	 * found, so each next() must follow a hasNext() that returned true.
	 */
	class GraphIterator implements Iterator<HashSet<Pair<E, Integer>>> {

		HashSet<Node> visited = new HashSet<>();
		LinkedList<Node> q = new LinkedList<>();
		/**
		 * Per sequence, counts the visited nodes that have a position in it; this feeds the
		 * tie-break in cmp.
		 */
		int totalCurrentMatches[] = new int[numEntities];
		/**
		 * Orders the queue by fewest unvisited predecessors, so a node whose predecessors are all
		 * visited comes first. On a tie, the node with the larger sum of totalCurrentMatches over
		 * its sequences comes first; pre1 and pre2 are equal at that point, so reusing them as
		 * accumulators does not bias the result.
		 */
		Comparator<Node> cmp = (p1, p2) -> {
			if (p1 == p2) {
				return 0;
			}
			int pre1 = 0;
			for (Node pre : p1.preNodes) {
				pre1 += visited.contains(pre) ? 0 : 1;
			}
			int pre2 = 0;
			for (Node pre : p2.preNodes) {
				pre2 += visited.contains(pre) ? 0 : 1;
			}

			int diff = pre1 - pre2;
			if (diff != 0) {
				return diff;
			} else {
				for (int i = 0; i < p1.matches.length; i++) {
					if (p1.matches[i] != NOT_MATCHED_POSITION) {
						pre1 += totalCurrentMatches[i];
					}

					if (p2.matches[i] != NOT_MATCHED_POSITION) {
						pre2 += totalCurrentMatches[i];
					}

				}
				return pre2 - pre1;
			}

		};

		HashSet<Pair<E, Integer>> next = null;
		Node current = null;

		public Node getCurrentNode() {
			return current;
		}

		public GraphIterator() {
			q.add(start);
			int order = 0;
		}

		@Override
		public boolean hasNext() {
			// A node can be queued once per predecessor; later copies are skipped as visited.
			while (!q.isEmpty()) {
				Node node = q.poll();

				if (visited.contains(node)) {
					continue;
				}
				// Topological order needs every predecessor visited; if the head of the sorted
				// queue still has an unvisited one, the queue is logged and the walk aborts.
				for (Node pre : node.preNodes) {
					if (!visited.contains(pre)) {
						log.fatal(node + " q:" + q + " pre:" + pre);
						for (Node o : q) {

							int pre2 = 0;
							for (Node n : o.preNodes) {
								pre2 += visited.contains(n) ? 0 : 1;
							}
							log.fatal("\t" + pre2 + "\n");
						}
						throw new RuntimeException("Inconsistent data");
					}
				}

				visited.add(node);
				for (int i = 0; i < node.matches.length; i++) {
					if (node.matches[i] != NOT_MATCHED_POSITION) {
						totalCurrentMatches[i]++;
					}
				}

				next = node.getData();
				current = node;
				for (Node post : node.postNodes) {
					q.add(post);
				}

				// The queue is re-sorted after every step because visiting changes the unvisited
				// counts that cmp uses.
				Collections.sort(q, cmp);

				// Only nodes joining two or more sequences are reported; start, end and lone
				// positions are passed over.
				if (node != start && node != end && next.size() > 1) {
					return true;
				}

			}
			return false;
		}

		@Override
		public HashSet<Pair<E, Integer>> next() {
			return next;
		}

	}

	/**
	 * Same walk as getGraphIterator, but typed as GraphIterator so callers can reach
	 * getCurrentNode.
	 */
	public GraphIterator getGraph() {
		return new GraphIterator();
	}

	@Override
	public Iterator<HashSet<Pair<E, Integer>>> getGraphIterator() {
		return new GraphIterator();
	}

	/**
	 * Prints each reported node's positions, one set per line.
	 */
	private void printGraph(PrintWriter pw) {
		GraphIterator it = getGraph();
		while (it.hasNext()) {
			pw.println(it.next());
		}
		pw.flush();
	}

	/**
	 * Timing run that matches position l across each pair of 10 sequences of length 1000, so every
	 * position ends up in one node spanning all sequences.
	 */
	public static void allMatchTest() {
		int n = 1000;

		List<Long> times = new ArrayList<>();
		long t1 = System.currentTimeMillis();
		PartialOrderRegionGraph<Integer> porg = new PartialOrderRegionGraph<>();
		PartialOrderIntGraph<Integer> gs = new PartialOrderIntGraph<>();
		int maxSeqs = 10;
		int[] seqs = new int[maxSeqs];
		for (int i = 0; i < seqs.length; i++) {
			porg.addRegionSource(i, n);
			gs.addRegionSource(i, n);
		}

		gs.init();
		for (int l = 0; l < n; l++) {

			for (int i = 0; i < maxSeqs; i++) {
				for (int j = i + 1; j < maxSeqs; j++) {
					boolean m2 = gs.match(Integer.valueOf(i), l, Integer.valueOf(j), l);
					boolean m1 = m2;
					if (m1 != m2) {
						throw new RuntimeException("ERROR");
					}

				}
			}
		}

		long total = (System.currentTimeMillis() - t1);

		times.add(total);
		System.out.println(total);
		long mean = NumUtils.mean(times).longValue();
		System.out.println("Mean::" + mean);

	}

	/**
	 * Applies two chained point matches, B:20=C:50 and then A:10=B:40, to both graph
	 * implementations.
	 */
	public static void testUnmatched() {
		PartialOrderRegionGraph<String> porg = new PartialOrderRegionGraph<>();
		PartialOrderIntGraph<String> gs = new PartialOrderIntGraph<>();

		porg.addRegionSource("A", 100);
		gs.addRegionSource("A", 100);
		porg.addRegionSource("B", 100);
		gs.addRegionSource("B", 100);
		porg.addRegionSource("C", 100);
		gs.addRegionSource("C", 100);
		gs.init();

		porg.match("B", 20, "C", 50);
		porg.match("A", 10, "B", 40);

		gs.match("B", 20, "C", 50);
		gs.match("A", 10, "B", 40);

	}

	/**
	 * Region matches are made without an explicit init, so the first match initialises lazily; it
	 * then prints the regions left unmatched between sources 0 and 1 by both implementations.
	 */
	public static void testRandomRegionUnmatched() {
		Random rnd = new Random(96);
		int k = 3;
		int m = 100;
		int w = 50;

		long t1 = System.currentTimeMillis();

		PartialOrderIntGraph<Integer> intPorg = new PartialOrderIntGraph<>();
		PartialOrderRegionGraph<Integer> porg2 = new PartialOrderRegionGraph<>();

		for (int j = 0; j < k; j++) {
			intPorg.addRegionSource(j, m);
			porg2.addRegionSource(j, m);
		}

		intPorg.match(Integer.valueOf(0), new Region1D(55, 60), Integer.valueOf(2), new Region1D(55, 60));
		porg2.match(Integer.valueOf(0), new Region1D(55, 60), Integer.valueOf(2), new Region1D(55, 60));

		intPorg.match(Integer.valueOf(1), new Region1D(55, 60), Integer.valueOf(2), new Region1D(55, 60));
		porg2.match(Integer.valueOf(1), new Region1D(55, 60), Integer.valueOf(2), new Region1D(55, 60));

		intPorg.match(Integer.valueOf(0), new Region1D(0, 20), Integer.valueOf(1), new Region1D(0, 20));
		porg2.match(Integer.valueOf(0), new Region1D(0, 20), Integer.valueOf(1), new Region1D(0, 20));

		long time = System.currentTimeMillis() - t1;
		System.out.println(time);

		System.out.println("This (1,2)");
		System.out.println(intPorg.getRegionMatchInfo(true).getUnMatchedRegions(Integer.valueOf(0), Integer.valueOf(1)));

		System.out.println("Orig (1,2)");
		System.out.println(porg2.getRegionMatchInfo(true).getUnMatchedRegions(Integer.valueOf(0), Integer.valueOf(1)));

	}

	/**
	 * Compares this graph with PartialOrderRegionGraph over 20 rounds of a million random point
	 * matches among 10 sequences of length 1000, drawing positions from 0..99 and skipping equal
	 * source pairs. On the first differing answer it prints both graphs and exits.
	 */
	public static void testRandom() {
		Random rnd = new Random(0);
		System.out.println("Match random");

		List<Long> times = new ArrayList<>();
		int k = 10;
		for (int l = 0; l < 20; l++) {
			PartialOrderRegionGraph<Integer> porg = new PartialOrderRegionGraph<>();
			PartialOrderIntGraph<Integer> gs = new PartialOrderIntGraph<>();

			for (int i = 0; i < k; i++) {
				gs.addRegionSource(i, 1000);
				porg.addRegionSource(i, 1000);
			}

			gs.init();

			long t1 = System.currentTimeMillis();
			for (int i = 0; i < 1000000; i++) {
				int rnd1 = rnd.nextInt(100);
				int rnd2 = rnd.nextInt(100);

				int i1 = rnd.nextInt(k);
				int i2 = rnd.nextInt(k);

				if (i1 == i2) {
					continue;
				}
				boolean m1 = porg.match(Integer.valueOf(i1), rnd1, Integer.valueOf(i2), rnd2);
				// Plain int arguments select the sequence-index overload; the indices equal the
				// registered Integer values because sources were added as 0..9 in order.
				boolean m2 = gs.match(i1, rnd1, i2, rnd2);

				if (m1 != m2) {
					System.err.println("Inconsistent:" + i1 + " " + rnd1 + " " + i2 + " " + rnd2);
					System.out.println(m1 + " " + m2);

					gs.printGraph(new PrintWriter(System.out));

					Iterator<HashSet<Pair<Integer, Integer>>> it = porg.getGraphIterator();
					while (it.hasNext()) {
						HashSet<Pair<Integer, Integer>> n = it.next();
						if (n.size() > 1) {
							System.out.println(n);
						}

					}
					System.exit(1);
				}
			}
			porg.getRegionMatchInfo(true);
			long total = (System.currentTimeMillis() - t1);

			times.add(total);
			System.out.println(total);

		}
		long mean = NumUtils.mean(times).longValue();
		System.out.println("Time::" + mean);
	}

	public PartialOrderIntGraph() {

	}

	public static void main(String[] args) {
		testRandomRegionUnmatched();
	}
}
