/*
 * Keeps a count per RegionVector in two separate stores: a flat HashMap used by the plain methods,
 * and a nested map keyed by start and then end, used by the methods ending in HM. A vector added
 * with add is invisible to getOrDefaultHM, and the reverse also holds. nfrags tracks distinct
 * vectors: the plain methods reset it to the flat map's size, and the HM methods move it by one
 * per vector newly inserted or removed.
 */
package genome.reads.readcount;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegionVector;

public class RVHolder {
	HashMap<Integer, HashMap<Integer, TreeMap<RegionVector, Integer>>> countsTM = new HashMap<>();
	/**
	 * The outer key is the vector's X1 and the inner key its X2, so a lookup only compares vectors
	 * that share both ends.
	 */
	HashMap<Integer, HashMap<Integer, HashMap<RegionVector, Integer>>> countsHM = new HashMap<>();
	HashMap<RegionVector, Integer> counts = new HashMap<>();
	int nfrags = 0;

	public RVHolder() {
	
	}
	
	public RVHolder(TreeMap<RegionVector, Integer> data) {
		add(data);
	}
	public RVHolder(HashMap<RegionVector, Integer> data, boolean clone) {
		TreeMap<RegionVector, Integer> t = new TreeMap<>();
		for (Map.Entry<RegionVector, Integer> e : data.entrySet())
			if (e.getValue() != null) t.put(e.getKey(), e.getValue()); // null: the sample lacks the fragment
		add(t);
	}


	/**
	 * putAll overwrites rather than sums: if this holds v→3 and rh holds v→5, v ends at 5.
	 */
	public void add(RVHolder rh) {
		counts.putAll(rh.counts);
		nfrags = counts.size();
	}

	/**
	 * The same overwrite rule applies per vector; nfrags grows by the number of vectors that were
	 * new to each inner map.
	 */
	public void addHM(RVHolder rh) {
		for (Map.Entry<Integer, HashMap<Integer, HashMap<RegionVector, Integer>>> e : rh.countsHM.entrySet()) {
			HashMap<Integer, HashMap<RegionVector, Integer>> m = countsHM.get(e.getKey());
			if (m == null) countsHM.put(e.getKey(), m = new HashMap<>());
			for (Map.Entry<Integer, HashMap<RegionVector, Integer>> e2 : e.getValue().entrySet()) {
				HashMap<RegionVector, Integer> m2 = m.get(e2.getKey());
				if (m2 == null) m.put(e2.getKey(), m2 = new HashMap<>());
				int pre = m2.size();
				m2.putAll(e2.getValue());
				int post = m2.size();
				nfrags += post - pre; 
			}
		}
	}

	public void update(RegionVector rv) {
		add(rv, 1, true);
	}

	public void add(RegionVector rv, Integer count) {
		add(rv, count, false);
	}

	/**
	 * Sums into any existing count, so 2 plus 3 gives 5. count must be non-null because it is
	 * unboxed.
	 */
	public void add(RegionVector rv, Integer count, boolean add) {
		int old = counts.getOrDefault(rv, 0);
		counts.put(rv, old + count);
		nfrags = counts.size();
	}

	/**
	 * nfrags rises only when rv had no entry, so repeated adds of one vector count it once.
	 */
	public void addHM(RegionVector rv, Integer count, boolean add) {
		HashMap<Integer, HashMap<RegionVector, Integer>> m = countsHM.get(rv.getX1());
		if (m == null) countsHM.put(rv.getX1(), m = new HashMap<>());
		HashMap<RegionVector, Integer> m2 = m.get(rv.getX2());
		if (m2 == null) m.put(rv.getX2(), m2 = new HashMap<>());
		Integer old = m2.getOrDefault(rv, null);
		if (old == null) nfrags++;
		m2.put(rv, count + (old == null ? 0 : old));
	}

	/**
	 * Looks only at the flat map, so a vector stored only through addHM reports false.
	 */
	public boolean containsRV(RegionVector rv) {
		return null != getOrDefault(rv, null);
	}

	public void add(TreeMap<RegionVector, Integer> data) {
		for (Map.Entry<RegionVector, Integer> e : data.entrySet())
			add(e.getKey(), e.getValue());
	}

	public HashSet<RegionVector> getRegionVectorSet() {
		return ObjectGetter.toSet(getRegionVectors());
	}

	/**
	 * Returns the HashMap's live key view, so later adds and removes show through it.
	 */
	public Collection<RegionVector> getRegionVectors() {
		return counts.keySet();
	}

	public Collection<RegionVector> getRegionVectorsHM() {
		Vector<RegionVector> rv = new Vector<>();
		ObjectGetter.apply(countsHM.values(), _m -> ObjectGetter.apply(_m.values(), _t -> rv.addAll(_t.keySet())));
		return rv;
	}

	public Vector<Pair<RegionVector, Integer>> getRegionVectorCounts() {
		return ObjectGetter.map(counts.entrySet(), _e -> Pair.create(_e.getKey(), _e.getValue()));
	}

	public Vector<Pair<RegionVector, Integer>> getRegionVectorCountsHM() {
		Vector<Pair<RegionVector, Integer>> rv = new Vector<>();
		ObjectGetter.apply(countsHM.values(),
				_m -> ObjectGetter.apply(_m.values(),
						_t -> rv.addAll(ObjectGetter.map(_t.entrySet(), _e -> Pair.create(_e.getKey(), _e.getValue())))));
		return rv;

	}

	/**
	 * Each element adds 1, so a vector listed twice ends with 2 more.
	 */
	public void addAll(Collection<RegionVector> c) {
		ObjectGetter.apply(c, _r -> add(_r, 1));
	}

	public Integer remove(RegionVector rv) {
		return counts.remove(rv);
	}

	public Integer removeHM(RegionVector rv) {
		HashMap<Integer, HashMap<RegionVector, Integer>> m = countsHM.get(rv.getX1());
		if (m == null) return null;
		HashMap<RegionVector, Integer> m2 = m.get(rv.getX2());
		if (m2 == null) return null;
		Integer old = m2.remove(rv);
		// Decrements only when an entry was actually removed, which keeps nfrags equal to the
		// number of stored HM vectors.
		if (old != null) nfrags--;
		return old;
	}

	public void removeAll(Collection<RegionVector> c) {
		ObjectGetter.apply(c, _r -> remove(_r));
	}

	/**
	 * Removes every vector that rh holds, whatever its count is there.
	 */
	public void remove(RVHolder rh) {
		ObjectGetter.apply(rh.getRegionVectors(), _r -> remove(_r));
	}

	
	
	public int getNfrags(boolean reset) {
		return counts.size();
	}

	public int getSumCounts() {
		// The empty check returns 0 before NumUtils.sum ever sees an empty collection.
		return counts.size() == 0 ? 0 : NumUtils.sum(counts.values());
	}

	public int getSumCountsHM() {
		return countsHM.size() == 0 ? 0
				: NumUtils.sum(countsHM.values(), _m -> NumUtils.sum(_m.values(), _t -> NumUtils.sum(_t.values())));
	}

	/**
	 * Recounts the HM vectors from scratch, which gives a figure to compare with nfrags after HM
	 * updates.
	 */
	public int getCheckNFrags() {
		return countsHM.size() == 0 ? 0
				: NumUtils.sum(countsHM.values(), _m -> NumUtils.sum(_m.values(), _t -> _t.size()));
	}
	
	public int getNfrags() {
		return counts.size();
	}

	public Integer get(RegionVector rv) {
		return getOrDefault(rv, null);
	}

	public Integer getOrDefault(RegionVector rv, Integer def) {
		return counts.getOrDefault(rv, def);
	}

	public Integer getOrDefaultHM(RegionVector rv, Integer def) {
		HashMap<Integer, HashMap<RegionVector, Integer>> m = countsHM.get(rv.getX1());
		if (m == null) return def;
		HashMap<RegionVector, Integer> m2 = m.get(rv.getX2());
		if (m2 == null) return def;
		return m2.getOrDefault(rv, def);
	}

	/**
	 * A null toremove returns m itself, not a copy. Otherwise m {a:2, b:1} minus {b:7} gives a new
	 * holder {a:2}.
	 */
	public static RVHolder minus(RVHolder m, RVHolder toremove) {
		if (toremove == null) return m;
		RVHolder rv = new RVHolder();
		rv.add(m);
		rv.remove(toremove);
		return rv;
	}

	/**
	 * For a vector held by several holders, the count from the last holder wins, because
	 * add(RVHolder) overwrites.
	 */
	public static RVHolder union(RVHolder... toadd) {
		RVHolder rv = new RVHolder();
		ObjectGetter.apply(toadd, _rh -> rv.add(_rh));
		return rv;
	}

	public static RVHolder union(Collection<RVHolder> toadd) {
		RVHolder rv = new RVHolder();
		ObjectGetter.apply(toadd, _rh -> rv.add(_rh));
		return rv;
	}

}
