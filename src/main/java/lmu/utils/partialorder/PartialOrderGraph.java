/*
 * Keeps a set of elements in a directed acyclic graph hung between two sentinel nodes, start and
 * end, so that each element comes before its successors. add links a new element between the
 * sentinels. addRelation checks reachability to reject a cycle or skip an already implied pair,
 * reroutes direct edges that the new edge makes transitive, and then links the two nodes.
 * POIterator walks from start in topological order, and a GraphSorter can reorder its ready queue;
 * remove bridges each removed node's predecessors to its successors. The static methods and main
 * exercise the graph and PartiallyOrderedSet on integers.
 */
package lmu.utils.partialorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.CollectionIterator;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

public class PartialOrderGraph<A> {
    Logger log = LogConfig.getLogger();

    /**
     * One element with its direct predecessors (pre) and successors (post); each edge is stored at
     * both ends, so every change must update both sets, as add, remove and addRelation do.
     */
    public static class PartialNode<A> {
        public A data;

        HashSet<PartialNode<A>> pre = new HashSet<PartialNode<A>>();
        HashSet<PartialNode<A>> post = new HashSet<PartialNode<A>>();

        public PartialNode(A data) {
            this.data = data;
        }

        boolean isPrefix(PartialNode<A> pn) {
            return isAffix(pn, true);
        }

        boolean isSuffix(PartialNode<A> pn) {
            return isAffix(pn, false);
        }

        /**
         * Recursive depth-first search for pn among the transitive predecessors (is_pre true) or
         * successors, returning true at the first hit.
         */
        boolean isAffix(PartialNode<A> pn, boolean is_pre) {
            HashSet<PartialNode<A>> src;
            src = is_pre ? pre : post;

            if (src.contains(pn)) {
                return true;
            }
            for (PartialNode<A> ch : src) {
                if (ch.isAffix(pn, is_pre)) {
                    return true;
                }
            }

            return false;
        }

        public String toString() {
            return "pn: " + data + " " + pre.size() + " pre " + post.size() + " post";
        }

    }

    /**
     * Sentinels with null data: each added element starts on a start -> element -> end path, so an
     * element with no relations is still reachable. nodes maps each element to its single node by
     * equals and hashCode of A.
     */
    PartialNode<A> start = new PartialNode<A>(null), end = new PartialNode<A>(null);
    HashMap<A, PartialNode<A>> nodes = new HashMap<A, PartialNode<A>>();

    public PartialOrderGraph() {

    }

    public PartialOrderGraph(A... data) {
        this(new CollectionIterator<A>(data));
    }

    public PartialOrderGraph(Collection<A> c) {
        this(c.iterator());
    }

    public PartialOrderGraph(Iterator<A> it) {
        while (it.hasNext()) {
            add(it.next());
        }
    }

    /**
     * Lets a caller steer POIterator: comp orders the ready queue before each poll, and update
     * receives every node as it is taken, so a sorter can change state that its comparator reads.
     */
    public static abstract class GraphSorter<A> {
        Comparator<PartialNode<A>> comp;

        public abstract void update(PartialNode<A> node);

        public GraphSorter(Comparator<PartialNode<A>> comp) {
            this.comp = comp;
        }
    }

    /// topological iteration from the start node; a node is queued once all
    /// of its predecessors have been visited
    class POIterator implements Iterator<A> {
        /**
         * A successor waiting for its predecessors: dependent_on holds the data of those not yet
         * visited, and allowed turns true once all have been removed.
         */
        class Dependency {
            A entry;
            HashSet<A> dependent_on = new HashSet<A>();

            public Dependency(A e) {
                entry = e;
            }

            boolean allowed() {
                return dependent_on.size() == 0;
            }
        }
        /**
         * Data of nodes already returned, plus the null data of start once it is consumed;
         * predecessors are tested against it by data, not by node.
         */
        HashSet<A> visited = new HashSet<A>();

        /**
         * Maps the data of a predecessor that is still unvisited to every Dependency blocked by
         * it; added holds nodes already queued or taken.
         */
        HashMap<A, HashSet<Dependency>> dependencies = new HashMap<A, HashSet<Dependency>>();
        HashSet<PartialNode<A>> added = new HashSet<PartialNode<A>>();

        LinkedList<PartialNode<A>> q = new LinkedList<PartialNode<A>>();
        GraphSorter<A> gs = null;

        public POIterator() {
            this(null);
        }

        /**
         * The start sentinel is consumed at once, so the first next() returns a real element; with
         * no elements start has no successors, q stays empty and hasNext is false.
         */
        public POIterator(GraphSorter<A> gs) {
            this.gs = gs;
            q.add(start);
            step();
        }

        /**
         * Takes the head of the ready queue and marks it visited. It then queues each successor
         * whose predecessors are all visited, or registers that successor under each predecessor
         * still missing, and finally releases waiting successors whose last missing predecessor is
         * this node. Example: with a<c and b<c, visiting a registers c under b; visiting b leaves
         * c with no unvisited predecessor, so c is queued then.
         */
        A step() {
            if (gs != null) {
                // Sorting the whole queue before each poll lets the comparator choose among all
                // ready nodes; without a sorter the queue is first-in first-out.
                Collections.sort(q, gs.comp);
            }
            PartialNode<A> n = q.poll();
            A rv = n.data;
            visited.add(rv);
            added.add(n);
            if (gs != null) {
                gs.update(n);
            }
            for (PartialNode<A> pn : n.post) {
                // end is never returned, so iteration yields only added elements.
                if (pn == end) {
                    continue;
                }
                if (pn == null) {
                    throw new RuntimeException("null as postfor  " + n);
                }
                // Every successor must still be registered in nodes; a stale link aborts iteration
                // with an exception.
                if (nodes.get(pn.data) == null) {
                    throw new RuntimeException("invalid post! data: " + pn.data + " is not referenced any more by node: " + n);
                }
                BufferPrintWriter bpw = new BufferPrintWriter();
                bpw.setSkip(!log.isDebugEnabled());
                Dependency d = new Dependency(pn.data);

                // every predecessor not visited yet blocks this node
                for (PartialNode<A> pre_pn : pn.pre) {
                    if (visited.contains(pre_pn.data)) {
                        continue;
                    }
                    bpw.printf("add dependency %s dep. on %s\n", pn.data, pre_pn.data);
                    d.dependent_on.add(pre_pn.data);

                }
                if (d.dependent_on.size() == 0) {
                    if (!added.contains(rv)) {
                        added.add(pn);
                        q.add(pn);
                    }
                } else {
                    // Registering d under every missing predecessor lets whichever of them is
                    // visited last release it.
                    for (A dep_src : d.dependent_on) {
                        HashSet<Dependency> h = dependencies.get(dep_src);
                        if (h == null) {
                            dependencies.put(dep_src, h = new HashSet<Dependency>());
                        }
                        h.add(d);
                    }
                }
            }

            // release the dependencies waiting on the node just visited
            HashSet<Dependency> h = dependencies.get(rv);
            if (h == null) {
                return rv;
            }
            for (Dependency d : h) {
                d.dependent_on.remove(rv);
                if (!d.allowed()) {
                    continue;
                }
                dependencies.remove(d.entry);

                PartialNode<A> pn = nodes.get(d.entry);
                if (pn == null) {
                    throw new RuntimeException("null node for dependency: " + d);
                }
                if (!added.contains(pn)) {
                    added.add(pn);
                    q.add(pn);
                }

            }
            // The list under rv has been fully processed, so its key is dropped; a Dependency
            // still waiting stays listed under its other missing predecessors.
            dependencies.remove(rv);
            return rv;
        }

        /**
         * An empty queue with dependencies left means that some successor still waits on a
         * predecessor that will not be visited; instead of ending quietly, hasNext throws with a
         * listing of each blocking element and the entries waiting on it.
         */
        public boolean hasNext() {
            boolean rv = !q.isEmpty();
            if (!rv && dependencies.size() != 0) {
                BufferPrintWriter bpw = new BufferPrintWriter();
                HashSet<Dependency> dh = new HashSet<Dependency>();
                ObjectGetter.apply(dependencies.values(), h -> {
                    dh.addAll(h);
                });

                bpw.printf("got %d unresolved dependencies\n", dh.size());
                for (Dependency d : dh) {

                }
                bpw.println("\ndependencies\n");
                for (Map.Entry<A, HashSet<Dependency>> e : dependencies.entrySet()) {
                    bpw.printf("\t%s\n", e.getKey());
                    for (Dependency d : e.getValue()) {
                        bpw.printf("\t\t%s <- %s depends on %s\n", e.getKey(), d.entry, d.dependent_on);
                    }
                }
                throw new RuntimeException(bpw.getBuffer());

            }
            return rv;
        }

        public A next() {
            return step();
        }
    }

    public Iterator<A> iterator() {
        return new POIterator();
    }

    /**
     * gs orders the ready queue at each step; see GraphSorter.
     */
    public Iterator<A> iterator(GraphSorter<A> gs) {
        return new POIterator(gs);
    }

    /**
     * Bridges around the removed node: each predecessor gains all of its successors and each
     * successor gains all of its predecessors, so orderings that ran through it survive. Example:
     * with a<b<c, removing b leaves a->c; an element with no relations leaves a start->end link,
     * which POIterator skips. a must be present, since its node is used unchecked, and the
     * returned node keeps its own links.
     */
    public PartialNode<A> remove(A a) {
        PartialNode<A> n = nodes.get(a);
        ObjectGetter.apply(n.pre, pn -> {
            pn.post.remove(n);
            pn.post.addAll(n.post);
        });
        ObjectGetter.apply(n.post, pn -> {
            pn.pre.remove(n);
            pn.pre.addAll(n.pre);
        });

        nodes.remove(a);
        return n;
    }

    public void add(A... data) {
        for (int i = 0; i < data.length; i++) {
            add(data[i]);
        }
    }

    /**
     * A duplicate returns the existing node unchanged; a new node starts as start->n->end until
     * addRelation replaces those links.
     */
    public PartialNode<A> add(A a) {
        PartialNode<A> n = nodes.get(a);
        if (n != null) {
            return n;
        }
        nodes.put(a, n = new PartialNode<A>(a));
        start.post.add(n);
        end.pre.add(n);
        n.pre.add(start);
        n.post.add(end);
        return n;
    }

    /**
     * Result of addRelation: ACCEPT when the edge was added, CONTAINED when the pair was already
     * implied, INVALID when it would close a cycle.
     */
    public enum ACCEPT_STATE {
        ACCEPT, CONTAINED, INVALID
    };

    /**
     * Running totals, in milliseconds, of the time addRelation spends on its reachability checks
     * and on collecting crossing edges.
     */
    long check_time = 0;
    long collect_time = 0;

    IteratorUtils.ChildGetter<PartialNode<A>> preGetter = pn -> pn.pre;
    IteratorUtils.ChildGetter<PartialNode<A>> postGetter = pn -> pn.post;

    /**
     * Child getter for the reachability walks: it follows pre or post links, and the stop node
     * yields no children, so the walk does not pass it; a null stop node means no limit.
     */
    class StopChildGetter implements IteratorUtils.ChildGetter<PartialNode<A>> {
        boolean pre = true;
        PartialNode<A> stopnode;

        StopChildGetter(boolean pre, PartialNode<A> pn) {
            this.pre = pre;
            this.stopnode = pn;
        }

        public Collection<PartialNode<A>> getChildren(PartialNode<A> e) {
            if (stopnode != null && e == stopnode) {
                return null;
            }
            return pre ? e.pre : e.post;
        }

    }

    /**
     * With inclusive false the walk starts from pn's direct neighbours, so pn itself appears only
     * if a path returns to it; with true it starts from pn. Results can include the start or end
     * sentinel.
     */
    Iterator<PartialNode<A>> getTransitiveAffixIterator(PartialNode<A> pn, boolean inclusive, boolean pre, PartialNode<A> stopNode) {
        StopChildGetter childgetter = new StopChildGetter(pre, stopNode);
        if (!inclusive) {
            return IteratorUtils.getDAGIterator(pre ? pn.pre : pn.post, childgetter);
        } else {
            return IteratorUtils.getDAGIterator(pn, childgetter);
        }
    }

    Iterator<PartialNode<A>> getTransitivePrefixIterator(PartialNode<A> pn, boolean inclusive, PartialNode<A> stopNode) {
        return getTransitiveAffixIterator(pn, inclusive, true, stopNode);
    }

    Iterator<PartialNode<A>> getTransitiveSuffixIterator(PartialNode<A> pn, boolean inclusive, PartialNode<A> stopNode) {
        return getTransitiveAffixIterator(pn, inclusive, false, stopNode);
    }

    HashSet<PartialNode<A>> getTransitiveAffixes(PartialNode<A> pn, boolean inclusive, boolean pre, PartialNode<A> stopNode) {
        return ObjectGetter.toSet(getTransitiveAffixIterator(pn, inclusive, pre, stopNode));
    }

    HashSet<PartialNode<A>> getTransitivePrefixes(PartialNode<A> pn, boolean inclusive, PartialNode<A> stopNode) {
        return getTransitiveAffixes(pn, inclusive, true, stopNode);
    }

    HashSet<PartialNode<A>> getTransitiveSuffixes(PartialNode<A> pn, boolean inclusive, PartialNode<A> stopNode) {
        return getTransitiveAffixes(pn, inclusive, false, stopNode);
    }

    /// collects the direct edges leading from a prefix of the smaller node
    /// into a suffix of the bigger node
    void searchCrossingRelations(HashSet<Pair<PartialNode<A>, PartialNode<A>>> crossing_relations, Collection<PartialNode<A>> pre_prefixes, HashSet<PartialNode<A>> post_suffixes) {

        for (PartialNode<A> pref : pre_prefixes) {
            for (PartialNode<A> pn : pref.post) {
                if (!post_suffixes.contains(pn)) {
                    continue;
                }
                crossing_relations.add(Pair.create(pref, pn));
            }
        }
    }

    /**
     * Example: with a direct edge p->q, where p precedes smaller and q follows bigger, the edge
     * becomes p->smaller and bigger->q, since p->smaller->bigger->q already implies p<q. Edges
     * from start into bigger's suffixes are rerouted through smaller the same way.
     */
    void fixCrossingRelations(HashSet<Pair<PartialNode<A>, PartialNode<A>>> crossing_relations, PartialNode<A> smallerN, PartialNode<A> biggerN) {
        for (Pair<PartialNode<A>, PartialNode<A>> p : crossing_relations) {
            // replace prefix ---> suffix by prefix ---> smaller and bigger ---> suffix
            PartialNode<A> s = p.getFirst();
            PartialNode<A> e = p.getSecond();
            s.post.remove(e);
            e.pre.remove(s);
            s.post.add(smallerN);
            smallerN.pre.add(s);
            e.pre.add(biggerN);
            biggerN.post.add(e);
        }

    }

    public ACCEPT_STATE addRelation(A smaller, A bigger) {
        return addRelation(smaller, bigger, null, null);
    }

    /**
     * Tests reachability over successors only: smaller reachable from bigger means that the pair
     * would form a cycle (INVALID), and bigger reachable from smaller means that it is implied
     * (CONTAINED). INVALID is tested first, and neither case changes the graph. Both elements must
     * have been added already; the stop nodes bound the walks, and null means no bound.
     */
    public ACCEPT_STATE addRelation(A smaller, A bigger, PartialNode<A> prefixStopNode, PartialNode<A> suffixStopNode) {
        long t1 = System.currentTimeMillis();
        PartialNode<A> smallerN = nodes.get(smaller);
        PartialNode<A> biggerN = nodes.get(bigger);

        HashSet<PartialNode<A>> pre_suffixes = getTransitiveSuffixes(smallerN, false, suffixStopNode);
        HashSet<PartialNode<A>> post_suffixes = getTransitiveSuffixes(biggerN, false, suffixStopNode);

        // smaller already follows bigger, or bigger already follows smaller
        boolean invalid = post_suffixes.contains(smallerN);
        boolean contained = pre_suffixes.contains(biggerN);
        long t2 = System.currentTimeMillis();
        check_time += t2 - t1;

        if (invalid) {
            return ACCEPT_STATE.INVALID;
        }
        if (contained) {
            return ACCEPT_STATE.CONTAINED;
        }

        // Prefixes are needed only for an accepted pair, so they are collected after the early
        // returns.
        HashSet<PartialNode<A>> pre_prefixes = getTransitivePrefixes(smallerN, false, prefixStopNode);

        HashSet<Pair<PartialNode<A>, PartialNode<A>>> crossing_relations = new HashSet<Pair<PartialNode<A>, PartialNode<A>>>();
        searchCrossingRelations(crossing_relations, pre_prefixes, post_suffixes);

        long t3 = System.currentTimeMillis();
        collect_time += (t3 - t2);

        // the new edge makes the direct start / end links redundant
        smallerN.post.remove(end);
        // After the new edge, start still reaches bigger through smaller and smaller reaches end
        // through bigger.
        biggerN.pre.remove(start);
        start.post.remove(biggerN);
        end.pre.remove(smallerN);

        // Rerouting happens before the new edge exists and only adds edges into smaller and out of
        // bigger.
        fixCrossingRelations(crossing_relations, smallerN, biggerN);
        smallerN.post.add(biggerN);
        biggerN.pre.add(smallerN);
        return ACCEPT_STATE.ACCEPT;
    }

    /**
     * Prints start's successors, then each element in topological order with its direct
     * predecessors and successors, the sentinels showing as null.
     */
    public void printGraph() {
        BufferPrintWriter bpw = new BufferPrintWriter();
        bpw.println("GRAPH");
        Iterator<A> it = iterator();
        bpw.printf("START  post: %s\n", ObjectGetter.map(start.post, pn -> pn.data));
        PartialNode<A> n;
        while (it.hasNext()) {
            n = nodes.get(it.next());
            bpw.printf("\t%s pre %s post: %s\n", n.data, ObjectGetter.map(n.pre, pn -> pn.data), ObjectGetter.map(n.post, pn -> pn.data));
        }
        System.out.println(bpw.getBuffer());
    }

    /**
     * Counts each edge between two elements twice (post of one, pre of the other) and each
     * sentinel edge once. Example: start->a->b->end gives a 1+1 and b 1+1, so 4.
     */
    int getNumEdges() {
        return NumUtils.sum(ObjectGetter.map(nodes.values(), pn -> pn.pre.size() + pn.post.size()));
    }

    /**
     * Records every pair the sort compares, as (smaller, larger), so that the comparisons can be
     * replayed as relations.
     */
    static class RecordingComparator implements Comparator<Integer> {
        Vector<Pair<Integer, Integer>> recorded = new Vector<Pair<Integer, Integer>>();

        @Override
        public int compare(Integer i1, Integer i2) {
            recorded.add(Pair.create(Math.min(i1, i2), Math.max(i1, i2)));
            return i1.compareTo(i2);
        }
    }

    /**
     * Each round sorts the integers from getIntIterator(0, num_entries) with RecordingComparator,
     * shuffles the recorded pairs and replays them as relations, into a PartiallyOrderedSet when
     * with_sets is set, otherwise into a PartialOrderGraph. A correct comparison sort compares
     * every pair of neighbours in the final order, so the replayed pairs fix the full ascending
     * order that the replay methods check.
     */
    static void testInts(int num_entries, int nrepeats, boolean verbose, boolean with_sets) {
        for (int NRI = 0; NRI < nrepeats; NRI++) {
            Vector<Integer> objects = ObjectGetter.map(IteratorUtils.getIntIterator(0, num_entries), idx -> idx);

            Collections.sort(objects);
            RecordingComparator rc = new RecordingComparator();
            Collections.sort(objects, rc);
            Collections.shuffle(rc.recorded);
            Vector<Integer> order = null;
            if (with_sets) {
                PartiallyOrderedSet pos = new PartiallyOrderedSet<Integer>();

                ObjectGetter.apply(objects, idx -> {
                    pos.add(idx);
                });
                order = processPairsS(pos, rc.recorded, verbose);
            } else {
                PartialOrderGraph<Integer> pog = new PartialOrderGraph<Integer>(objects);
                order = processPairs(pog, rc.recorded, verbose);
            }

            System.out.printf("TEST %d/%d FINISHED:\n", NRI + 1, nrepeats);

        }

    }

    /**
     * Every pair has its first value below its second and agrees with integer order, so any
     * INVALID is treated as an error; CONTAINED and ACCEPT are only counted.
     */
    static Vector<Integer> processPairs(PartialOrderGraph<Integer> pog, Vector<Pair<Integer, Integer>> tests, boolean verbose) {
        int naccept = 0;
        int nsteps = 0;
        int ncontained = 0;

        for (Pair<Integer, Integer> key : tests) {
            Integer o1 = key.getFirst();
            Integer o2 = key.getSecond();
            nsteps++;
            if (verbose) {
                System.out.printf("next: %d < %d\n", o1, o2);
            }

            ACCEPT_STATE as = pog.addRelation(o1, o2);

            if (verbose) {
                System.out.printf("result of: %d < %d = %s\n", o1, o2, as);
            }
            switch (as) {

            case INVALID:
                throw new RuntimeException("eeerrror!");
            case CONTAINED:
                if (verbose) {
                    System.out.printf("%d < %d already implied\n", o1, o2);
                }
                ncontained++;
                break;
            case ACCEPT:
                naccept++;
                break;
            default:
                break;
            }

            if (verbose) {
                pog.printGraph();
                System.out.printf("ordered: %s \n", ObjectGetter.toVector(pog.iterator()));
            }
            // With verbose set, a summary with node and edge counts is printed every 1000 steps.
            if (verbose && nsteps % 1000 == 0) {
                System.out.printf("after %d/%d steps, %d nodes, %d edges got %d contained, %d accepted ordered: %s \n",
                        nsteps, tests.size(), pog.nodes.size(), pog.getNumEdges(), ncontained, naccept, ObjectGetter.toVector(pog.iterator()));
            }

        }
        if (verbose) {
            System.out.printf("after %d steps, got %d contained, %d accepted\n", nsteps, ncontained, naccept);
        }
        // The final iteration must be strictly ascending; a repeated or out-of-order element
        // throws.
        Vector<Integer> order = ObjectGetter.toVector(pog.iterator());
        for (int i = 1; i < order.size(); i++) {
            if (order.get(i - 1) >= order.get(i)) {
                throw new RuntimeException("invalid order: " + order + " at pos: " + i);
            }
        }
        return order;
    }

    /**
     * Replays the same pairs into PartiallyOrderedSet through setOrdering, with the same strict
     * ascending check on its iteration.
     */
    static Vector<Integer> processPairsS(PartiallyOrderedSet pog, Vector<Pair<Integer, Integer>> tests, boolean verbose) {
        int naccept = 0;
        int nsteps = 0;
        int ncontained = 0;

        for (Pair<Integer, Integer> key : tests) {
            Integer o1 = key.getFirst();
            Integer o2 = key.getSecond();
            nsteps++;
            if (verbose) {
                System.out.printf("next: %d < %d\n", o1, o2);
            }

            pog.setOrdering(o1, o2);
        }
        if (verbose) {
            System.out.printf("after %d steps, got %d contained, %d accepted\n", nsteps, ncontained, naccept);
        }
        Vector<Integer> order = ObjectGetter.toVector(pog.iterator());
        for (int i = 1; i < order.size(); i++) {
            if (order.get(i - 1) >= order.get(i)) {
                throw new RuntimeException("invalid order: " + order + " at pos: " + i);
            }
        }
        return order;
    }

    /**
     * Switches pick one mode, checked in the order check, transtest, random, with a testInts run
     * otherwise; ne sets the element count and iter the number of rounds, with the defaults given
     * to getOptionalInt.
     */
    public static void main(String argv[])
            throws IOException {
        SimpleOptionParser cmd = new SimpleOptionParser(
                "ne", "iter",
                "v", "random", "withsets", "transtest", "check");
        cmd.setInt("ne", "iter");
        cmd.setOptional("ne", "iter");
        cmd.setSwitches("v", "random", "withsets", "transtest", "check");
        if (!OptionParser.parseParams(argv, true, false, true, new OptionParser[]{cmd})) {
            return;
        }

        // Chains the elements in sequence, prints the set's order, then adds the pair last<first,
        // which closes a cycle, and prints the order again.
        if (cmd.isSet("check")) {
            PartiallyOrderedSet pos = new PartiallyOrderedSet<Integer>();

            Vector<Integer> objects = ObjectGetter.map(IteratorUtils.getIntIterator(0, cmd.getOptionalInt("ne", 10)), idx -> idx);

            ObjectGetter.apply(objects, idx -> {
                pos.add(objects.get(idx));
            });
            for (int i = 1; i < objects.size(); i++) {
                pos.setOrdering(objects.get(i - 1), objects.get(i));
            }
            System.out.println(ObjectGetter.toVector(pos.iterator()));
            pos.setOrdering(objects.get(objects.size() - 1), objects.get(0));
            System.out.println(ObjectGetter.toVector(pos.iterator()));

            return;
        }

        // Builds 1<2<3<6 and 1<4, prints the set's order and asks hasOrdering about each
        // neighbouring pair; the last print repeats the final pair, or 1,6 when the order has
        // fewer than two elements.
        if (cmd.isSet("transtest")) {

            PartiallyOrderedSet pos = new PartiallyOrderedSet<Integer>();

            Vector<Integer> objects = ObjectGetter.map(IteratorUtils.getIntIterator(0, cmd.getOptionalInt("ne", 10)), idx -> idx);
            ObjectGetter.apply(objects, idx -> {
                pos.add(idx);
            });

            pos.setOrdering(1, 2);
            pos.setOrdering(2, 3);
            pos.setOrdering(1, 4);
            pos.setOrdering(3, 6);

            Pair<Integer, Integer> test = Pair.create(1, 6);
            Vector<Integer> v = ObjectGetter.toVector(pos.iterator());
            System.out.println("ordering:  " + v);
            for (int i = 1; i < v.size(); i++) {
                test = Pair.create(v.get(i - 1), v.get(i));
                System.out.printf("test : %s result: %s\n", test, pos.hasOrdering(test.getFirst(), test.getSecond()));
            }

            System.out.printf("test : %s result: %s\n", test, pos.hasOrdering(test.getFirst(), test.getSecond()));

            return;

        }
        // Each line read from standard input adds one random pair of distinct values, smaller
        // first, or reversed when the line is exactly "iv", to both structures and prints both
        // orders. addRelation's result is ignored, so a rejected pair leaves the graph as it was.
        if (cmd.isSet("random")) {
            Vector<Integer> objects = ObjectGetter.map(IteratorUtils.getIntIterator(0, cmd.getOptionalInt("ne", 10)), idx -> idx);

            PartialOrderGraph<Integer> pog = new PartialOrderGraph<Integer>(objects);

            PartiallyOrderedSet pos = new PartiallyOrderedSet<Integer>();

            ObjectGetter.apply(objects, idx -> {
                pos.add(idx);
            });
            BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
            String line = null;
            while (null != (line = bfr.readLine())) {
                int x = (int) (Math.random() * objects.size());
                int y = x;
                while (x == y) {
                    y = (int) (Math.random() * objects.size());
                }
                Pair<Integer, Integer> p = Pair.create(Math.min(x, y), Math.max(x, y));
                if (line.equals("iv")) {
                    Pair<Integer, Integer> p2 = Pair.swap(p);
                    p = p2;
                }
                pog.addRelation(p.getFirst(), p.getSecond());
                System.out.println("adding : " + p);
                pog.printGraph();
                pos.setOrdering(p.getFirst(), p.getSecond());

                System.out.println(ObjectGetter.toVector(pog.iterator()));
                System.out.println("POS");
                System.out.println(ObjectGetter.toVector(pos.iterator()));
            }

            return;
        }

        // Default mode: ne elements, iter rounds, v for verbose output and withsets to test
        // PartiallyOrderedSet instead of the graph.
        testInts(cmd.getOptionalInt("ne", 10), cmd.getOptionalInt("iter", 1), cmd.isSet("v"), cmd.isSet("withsets"));

    }
}
