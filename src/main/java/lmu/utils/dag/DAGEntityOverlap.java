/*
 * Finds which pairs of DAG entries share entities, taking one entry from each of two
 * entity-to-entry mappers (which may be the same mapper), and gives each such pair a running
 * index. The constructor allocates one map per entry of the first DAG. When a mapper is compared
 * with itself and linearly related nodes are excluded, it also precomputes descendant sets for up
 * to 500 entries with the most descendants. calcOverlappingSets must run next: it fills
 * setid2setid2mappings (first-entry id, then second-entry id, then pair index) and sizes the
 * overlap cache. getOverlapingEntries, getNumOverlap and getOverlappingSets then read those
 * results, computing a pair's shared objects only when first asked and caching them by pair index.
 */
package lmu.utils.dag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.SetInfo;

public class DAGEntityOverlap<A>
{
	boolean only_direct = false;
	boolean no_linear_related = false;
	Logger log = LogConfig.getLogger();
	DAGEntryMapper<A> de1, de2;
	/**
	 * Indexed by entry id in de1's DAG. Each map sends a de2 entry id to the index of that pair,
	 * and the same index is used in overlapping_entries.
	 */
	HashMap[] setid2setid2mappings = null;
	int num_overlaps = 0;
	/**
	 * One slot per recorded pair, filled lazily with the shared objects. It stays null until
	 * calcOverlappingSets has run.
	 */
	Object[][] overlapping_entries;

	/**
	 * Walks the per-entry maps in id order, skipping null or empty ones. Each recorded pair is
	 * yielded as (the de1 entry at the map's index, the de2 entry at the map key). Once everything
	 * is consumed, next returns null instead of throwing.
	 */
	static class OVSetIterator implements Iterator<Pair<DAGEntry, DAGEntry>>
	{
		Logger log = LogConfig.getLogger();
		int v_idx = -1;
		HashMap[] setid2setid2mappings;
		DAGEntryMapper de1, de2;
		int nfetched = 0;

		HashMap<Integer, Integer> getNextMap()
		{
			v_idx++;

			// v_idx only moves forward, so each map is visited once. Past the end, null is
			// returned and iteration stops.
			while (v_idx < setid2setid2mappings.length
					&& (setid2setid2mappings[v_idx] == null || setid2setid2mappings[v_idx].size() == 0))
				v_idx++;

			log.trace("get nextmap invoked at fetch number %d current map idx: %d map size: %d\n",
					nfetched, v_idx, (v_idx < setid2setid2mappings.length ? setid2setid2mappings[v_idx].size() : -1)
					);
			if (v_idx >= setid2setid2mappings.length)
				return null;
			return setid2setid2mappings[v_idx];
		}

		void initIt()
		{
			// Keeps the current map iterator while it still has entries, so calling hasNext never
			// skips pairs.
			if (it != null && it.hasNext())
				return;

			it = null;
			HashMap<Integer, Integer> map = getNextMap();
			if (map == null)
				return;
			it = map.entrySet().iterator();
		}

		Iterator<Map.Entry<Integer, Integer>> it = null;

		@SuppressWarnings("unchecked")
		OVSetIterator(HashMap[] setid2setid2mappings, DAGEntryMapper de1, DAGEntryMapper de2)
		{
			this.setid2setid2mappings = setid2setid2mappings;
			this.de1 = de1;
			this.de2 = de2;
		}

		public boolean hasNext()
		{
			if (it != null && it.hasNext())
				return true;

			initIt();

			return (it != null) && it.hasNext();
		}

		public Pair<DAGEntry, DAGEntry> next()
		{
			if (!hasNext())
				return null;
			Map.Entry<Integer, Integer> n = it.next();
			nfetched++;
			return new Pair<DAGEntry, DAGEntry>(de1.dag.getByIdx(v_idx), de2.dag.getByIdx(n.getKey()));
		}

		public void remove()
		{
			throw new RuntimeException("nut supported on " + getClass().getName());
		}
	}

	@SuppressWarnings("unchecked")
	public Iterator<Pair<DAGEntry, DAGEntry>> getOverlappingSets()
	{
		return new OVSetIterator(setid2setid2mappings, de1, de2);
	}

	/**
	 * Entity ids are collected from both entries' id arrays through SetInfo.getSortedIntSetInfo
	 * and turned into objects using de1's entry_array alone, so both mappers must number entities
	 * the same way.
	 */
	@SuppressWarnings("unchecked")
	public static Vector calcOverlappingEntries(DAGEntryMapper de1, DAGEntry e1, DAGEntryMapper de2, DAGEntry e2,
			boolean only_direct)
	{
		int i = 0, j = 0;

		Vector<Integer> int_overlaps = SetInfo.getSortedIntSetInfo(only_direct ? de1.dag2entries_direct[e1.id]
				: de1.dag2entries_all[e1.id], only_direct ? de2.dag2entries_direct[e2.id]
				: de2.dag2entries_all[e2.id]);

		Vector overlaps = new Vector();

		de1.compileEntries(); // make sure entries are mapping of IDs to objects available
		for (int idx : int_overlaps)
			overlaps.add(de1.entry_array[idx]);

		return overlaps;
	}

	/*
	 * get a array of objects for the overlapping entities of one DAG entry vs another
	 */
	@SuppressWarnings("unchecked")
	public static Object[] calcOverlappingEntriesArray(DAGEntryMapper de1, DAGEntry e1, DAGEntryMapper de2, DAGEntry e2,
			boolean only_direct)
	{
		Vector overlaps = calcOverlappingEntries(de1, e1, de2, e2, only_direct);

		Object[] ov = new Object[overlaps.size()];
		for (int i = 0; i < overlaps.size(); i++)
			ov[i] = overlaps.get(i);
		return ov;
	}

	public Object[] calcOverlappingEntries(DAGEntry e1, DAGEntry e2, boolean only_direct)
	{
		return calcOverlappingEntriesArray(de1, e1, de2, e2, only_direct);
	}

	/*
	 * return the overlapping entities of both DAGs.
	 */
	public Object[] getOverlapingEntries(DAGEntry e1, DAGEntry e2)
	{
		// Within one DAG, the pair is looked up under the smaller id first; for example, ids 7 and
		// 3 are read as setid2setid2mappings[3].get(7). Across two DAGs, e1 must be the entry from
		// de1's DAG.
		if (e1.dag == e2.dag)
		{
			DAGEntry save = e1;
			e1 = e1.id < e2.id ? e1 : e2; // make sure we have a well defined order
			e2 = save.id < e2.id ? e2 : save;
		}

		Integer ov_index = (Integer) setid2setid2mappings[e1.id].get(e2.id);

		log.trace("getting overlap for %s(%d) %s(%d) e1 lookup size:%d ov_index: %d",
				e1.getTerm(), e1.id, e2.getTerm(), e2.id, setid2setid2mappings[e1.id].size(), ov_index);

		// A pair that calcOverlappingSets did not record yields null rather than an empty array.
		if (ov_index == null)
			return null;

		// cache the overlaps
		if (overlapping_entries[ov_index] != null)
			return overlapping_entries[ov_index];
		return overlapping_entries[ov_index] = calcOverlappingEntries(e1, e2, only_direct);
	}

	/*
	 * calculate the number of overlaps of 2 DAGentries
	 */
	public int getNumOverlap(DAGEntry e1, DAGEntry e2)
	{
		// Returns 0 when the pair was never recorded. Otherwise the shared objects are computed
		// and cached as a side effect.
		Object[] overlaps = getOverlapingEntries(e1, e2);
		if (overlaps == null)
			return 0;
		return overlaps.length;
	}

	/**
	 * Converts the objects to de1's entity indices eagerly; an object that de1 does not know
	 * causes a throw.
	 */
	Iterator<Integer> getEntityIDIterator(final Iterator<A> it)
	{
		final Vector<Integer> v = new Vector<Integer>();
		while (it.hasNext())
		{
			A eobj = it.next();
			Integer idx = de1.entry2index.get(eobj);
			if (idx == null)
				throw new RuntimeException("cannot find idx for object: " + eobj + " in " + de1);
			v.add(idx);
		}
		return v.iterator();
	}

	/**
	 * Filled only when a mapper is compared with itself and no_linear_related is set; otherwise
	 * null. areLinearRelated is only reached in that same case.
	 */
	HashSet[] bigset2_descendants = null;

	/**
	 * Two different mappers are never related. Otherwise the entries count as related when either
	 * id is in the other's precomputed descendant set. DAGEntry.areLinearRelated is used only when
	 * neither id has such a set.
	 */
	protected boolean areLinearRelated(int id1, int id2)
	{
		if (de1 != de2)
			return false;

		if (bigset2_descendants[id1] != null && bigset2_descendants[id1].contains(id2))
			return true;

		if (bigset2_descendants[id2] != null && bigset2_descendants[id2].contains(id1))
			return true;

		if (bigset2_descendants[id1] == null && bigset2_descendants[id2] == null
				&& DAGEntry.areLinearRelated(de1.dag.getByIdx(id1), de2.dag.getByIdx(id2)))
			return true;
		return false;
	}

	public DAGEntityOverlap(DAGEntryMapper de1, DAGEntryMapper de2, boolean only_direct, boolean no_linear_related)
	{
		this.de1 = de1;
		this.de2 = de2;
		this.only_direct = only_direct;
		this.no_linear_related = no_linear_related;

		int NUMSRCSETS = de1.dag.getSize();

		setid2setid2mappings = new HashMap[NUMSRCSETS];
		for (int i = 0; i < NUMSRCSETS; i++)
			setid2setid2mappings[i] = new HashMap();

		if (de1 == de2 && no_linear_related)
		{
			bigset2_descendants = new HashSet[NUMSRCSETS]; // descendnats lookup of big set, index is the big set id,
															// value is a HashSet of it's descendants
			// some optimization to faster get the entity overlaps for linear related DAG nodes
			log.debug("for inner comparison: %s will setup big descendants table", de1);

			// setup a fast lookup for the big sets
			final Vector<Pair<Integer, DAGEntry>> v = Pair.convert_reverse(de1.dag.getDAG2DescentantNum());

			// Pairs are sorted by descendant count, then reversed so the largest come first.
			Collections.sort(v);
			Collections.reverse(v); // now the biggest set is at the beginnin of the vector

			int rank = 0;

			for (Pair<Integer, DAGEntry> p : v)
			{
				if (++rank > 500)
					break; // only record the descendants of the 500 biggest sets

				DAGEntry big_de = p.getSecond();
				log.trace("rank: %d will add %s:%s (%d descendants) too desc lookup", rank, big_de.getName(),
						big_de.getTerm(), p.getFirst());

				HashSet<Integer> hsi = new HashSet<Integer>();
				Iterator<DAGEntry> dit = big_de.getDescendatsIterator(-1);
				while (dit.hasNext())
					hsi.add(dit.next().id); // extract the IDs

				bigset2_descendants[big_de.id] = hsi;
			}
		}
	}

	/*
	 * perfrom the calculation for some set of entities
	 */
	public int calcOverlappingSets(Object[] entities, int max_entries_in_dag)
	{
		return calcOverlappingSets(getEntityIDIterator(new CollectionIterator(entities)), max_entries_in_dag);
	}

	public int calcOverlappingSets(Collection entities, int max_entries_in_dag)
	{
		return calcOverlappingSets(getEntityIDIterator(entities.iterator()), max_entries_in_dag);
	}

	public int getNumOverlaps()
	{
		return num_overlaps;
	}

	/**
	 * For each entity, every de1 entry holding it is paired with every de2 entry holding it. A
	 * pair met again through another entity keeps its first index, so the return value counts
	 * distinct pairs. Pair maps from a previous run are cleared first.
	 */
	public int calcOverlappingSets(final Iterator<Integer> entity_id_it, int max_entries_in_dag)
	{
		// must be compiled
		de1.compileLookup();
		de2.compileLookup();

		final DAGEntry[][] src1 = only_direct ? de1.entry2dagentries_direct : de1.entry2dagentries_all;
		final DAGEntry[][] src2 = only_direct ? de2.entry2dagentries_direct : de2.entry2dagentries_all;

		final int[][] entity_backref_1 = only_direct ? de1.dag2entries_direct : de1.dag2entries_all;
		final int[][] entity_backref_2 = only_direct ? de2.dag2entries_direct : de2.dag2entries_all;

		int NUMSRCSETS = de1.dag.getSize();

		for (int i = 0; i < NUMSRCSETS; i++)
			setid2setid2mappings[i].clear();

		// a null iterator means all entities
		Vector<Integer> entity_id_vector = new Vector<Integer>();
		if (entity_id_it != null)
			while (entity_id_it.hasNext())
				entity_id_vector.add(entity_id_it.next());
		else
		{
			// The entity count is taken from de1, so the ids run from 0 to N-1 of the first
			// mapper.
			final int N = de1.entry2dagentries_direct.length;
			for (int i = 0; i < N; i++)
				entity_id_vector.add(i);
		}
		log.debug("will compare %s vs %s for %d entities only direct: %s ", de1, de2, entity_id_vector.size(), only_direct);

		int ov_index = 0;
		for (int i : entity_id_vector)
		{
			final DAGEntry[] esrc1 = src1[i];
			final DAGEntry[] esrc2 = src2[i];

			for (int j = 0; j < esrc1.length; j++)
			{

				// A negative max_entries_in_dag disables this filter. For example, with a limit of
				// 50, an entry holding 80 entities is never paired.
				if (max_entries_in_dag >= 0
						&& entity_backref_1[esrc1[j].id].length > max_entries_in_dag)
					continue; // skip this entry as it occurs in many DAG/sets/documents this will filter out boring overlapps

				HashMap hm = setid2setid2mappings[esrc1[j].id];

				for (int k = 0; k < esrc2.length; k++)
				{
					// On a self-comparison both arrays are the same, so k<=j drops an entry paired
					// with itself and the mirrored order of each pair.
					if (de1 == de2 && k <= j)
						continue;

					if (no_linear_related && de1 == de2 && areLinearRelated(esrc1[j].id, esrc2[k].id))
						continue;

					if (max_entries_in_dag >= 0
							&& entity_backref_2[esrc2[k].id].length > max_entries_in_dag)
						continue; // skip this entry as it occurs in many DAG/sets/documents,
									// this will filter out boring overlapps

					if (hm.containsKey(esrc2[k].id)) // pair already recorded
						continue;

					hm.put(esrc2[k].id, ov_index++);

					if (ov_index % 100000 == 0)
						log.trace("\tadded %d-th overlapping pair by %s %s %s %s<->%s", ov_index, de1.entry_array[i],
								esrc1[j].getTerm(), esrc2[k].getTerm(), de1.dag.name, de2.dag.name);
				}
			}
		}
		log.debug("\n\n%s vs %s have %s overlapping sets over %d entities\n\n\n", de1, de2, ov_index,
				entity_id_vector.size());

		// Earlier cached overlaps are discarded because indices are reassigned on each run.
		overlapping_entries = new Object[ov_index][];
		num_overlaps = ov_index;
		return ov_index;
	}
}
