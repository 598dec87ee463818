/*
 * Builds a single-linkage merge tree over a fixed set of entries by consuming links one at a time.
 * A link whose endpoints sit in different groups creates a new EntryGroup above both, and the
 * entry-to-group map is repointed to that new root, so a lookup gives the current top-level group.
 * Links come either as Linkable objects or, through ReflectedLinkableIterator, as arbitrary
 * objects read by named getters. Processing stops when the iterator runs out or the group count
 * reaches the requested number.
 */
package lmu.utils.clustering;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ReflectedObject;

public class SingleLinkage<A, I> {

	public static class SimpleLinkable<A, I> implements Linkable<A, I> {
		A from;
		A to;
		I info;

		public SimpleLinkable(A f, A t, I i) {
			from = f;
			to = t;
			info = i;
		}

		@Override
		public A getFrom() {
			return from;
		}

		@Override
		public A getTo() {
			return to;
		}

		@Override
		public I getInfo() {
			return info;
		}

	}

	/**
	 * One SimpleLinkable is reused for every element, so each next() overwrites the previous
	 * result; a MergeInfoConsumer that keeps the linkable must copy it.
	 */
	public static class ReflectedLinkableIterator<A, I> implements Iterator<Linkable<A, I>> {

		ReflectedObject from_getter, to_getter, info_getter;
		SimpleLinkable<A, I> entry = new SimpleLinkable<A, I>(null, null, null);
		Iterator it;

		public ReflectedLinkableIterator(Iterator it, String from_func, String to_func, String info_func) {
			this.it = it;
			from_getter = new ReflectedObject(from_func);
			to_getter = new ReflectedObject(to_func);
			info_getter = info_func == null ? null : new ReflectedObject(info_func);
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public Linkable<A, I> next() {
			Object o = it.next();
			entry.from = (A) from_getter.get(o);
			entry.to = (A) to_getter.get(o);
			entry.info = (I) (info_getter == null ? null : info_getter.get(o));
			return entry;
		}

		@Override
		public void remove() {
			it.remove();
		}
	}

	/**
	 * entry2initcluster keeps each entry's leaf permanently, while entry2cluster points at the
	 * root of the tree that currently holds the entry.
	 */
	HashMap<A, EntryGroup<A, I>> entry2initcluster = new HashMap<>();
	HashMap<A, EntryGroup<A, I>> entry2cluster = new HashMap<>();

	public EntryGroup<A, I> getLeaf(A entry) {
		return entry2initcluster.get(entry);
	}

	public EntryGroup<A, I> getCluster(A entry) {
		return entry2cluster.get(entry);
	}

	/**
	 * Collects the distinct roots, since every entry of a group maps to the same root.
	 */
	public Set<EntryGroup<A, I>> getClusters() {
		HashSet<EntryGroup<A, I>> cs = new HashSet<>();
		cs.addAll(entry2cluster.values());
		return cs;
	}

	public SingleLinkage(Collection<A> entries, Iterator it, String from_getter, String to_getter) {
		this(entries, it, from_getter, to_getter, null);
	}

	public SingleLinkage(Collection<A> entries, Iterator it, String from_getter, String to_getter, String info_getter) {
		this(entries, new ReflectedLinkableIterator<>(it, from_getter, to_getter, info_getter));
	}

	Vector<EntryGroup<A, I>> all_nodes = new Vector<>();
	Vector<EntryGroup<A, I>> merges = new Vector<>();

	public Vector<EntryGroup<A, I>> getAllMerges() {
		return merges;
	}

	public SingleLinkage(Collection<A> entries, Iterator<? extends Linkable<A, I>> linkers) {
		this(entries, linkers, 0);
	}

	public SingleLinkage(Collection<A> entries) {
		num_entries = entries.size();
		for (A a : entries) {
			EntryGroup<A, I> c = new EntryGroup<>(a);
			entry2initcluster.put(a, c);
			entry2cluster.put(a, c);
			all_nodes.add(c);
		}
		nclusters = entries.size();
	}

	int num_entries = 0;
	int nclusters = 0;
	int nsteps = 0;

	/**
	 * With a target of 0, as passed by the shorter constructor, the early stop never fires for a
	 * non-empty entry set, because merges cannot bring the count below one; all links are then
	 * consumed.
	 */
	public SingleLinkage(Collection<A> entries, Iterator<? extends Linkable<A, I>> linkers, int get_num_clusters) {
		this(entries);
		process(linkers, get_num_clusters);
	}

	public static interface MergeInfoConsumer<A, I> {
		public void accept(EntryGroup<A, I> group1, EntryGroup<A, I> group2, Linkable<A, I> linkable);
	}

	MergeInfoConsumer<A, I> mergeInfoConsumer = null;

	public void setMergeInfoConsumer(MergeInfoConsumer<A, I> mergeInfoConsumer) {
		this.mergeInfoConsumer = mergeInfoConsumer;
	}

	public void process(Iterator<? extends Linkable<A, I>> linkers, int get_num_clusters) {
		while (linkers.hasNext()) {
			Linkable<A, I> l = linkers.next();

			// Counts every link that is read, including links skipped because both ends are
			// already joined.
			nsteps++;

			// Both endpoints must be among the constructor's entries; an unknown endpoint yields a
			// null group, which the EntryGroup constructor dereferences.
			EntryGroup<A, I> eg1 = entry2cluster.get(l.getFrom()), eg2 = entry2cluster.get(l.getTo());
			if (eg1 == eg2)
				continue;

			if (mergeInfoConsumer != null)
				mergeInfoConsumer.accept(eg1, eg2, l);

			// Example: entries a, b, c with links (a,b), (b,a), (b,c) give two merges; the second
			// link is skipped, which leaves one group and nsteps 3.
			EntryGroup<A, I> merged = new EntryGroup<>(eg1, eg2, l.getFrom(), l.getTo(), l.getInfo());
			all_nodes.add(merged);
			merges.add(merged);
			merged.updateMapping(entry2cluster);
			nclusters--;
			if (nclusters <= get_num_clusters)
				break;
		}
	}

	public int getNumSteps() {
		return nsteps;
	}

	public int getNumClusters() {
		return nclusters;
	}

	public static interface Linkable<A, I> {
		public A getFrom();

		public A getTo();

		public I getInfo();
	};
}
