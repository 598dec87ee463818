/*
 * Exposes a TreeMap from RegionVector to count through the Map interface, so keys iterate in
 * sorted order. Lookups, removal, clearing, putAll and the key, value and entry views all go
 * straight to that TreeMap. forEach and the default mutators, such as merge, compute, replace and
 * putIfAbsent, throw FRuntimeException instead.
 */
package genome.reads.readcount;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.RegionVector;

public class RegionVectorMap implements Map<RegionVector,Integer> {

	/**
	 * A TreeMap without a comparator needs keys that are mutually comparable, and key ordering,
	 * lookup and equality follow compareTo.
	 */
	TreeMap<RegionVector, Integer> data = new TreeMap<>();
	@Override
	public Integer getOrDefault(Object key, Integer defaultValue) {
		return data.getOrDefault(key, defaultValue);
	}

	/**
	 * Iterate over entrySet instead, which is backed by the TreeMap.
	 */
	@Override
	public void forEach(BiConsumer<? super RegionVector, ? super Integer> action) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public void replaceAll(BiFunction<? super RegionVector, ? super Integer, ? extends Integer> function) {
		throw new FRuntimeException("not implemented");	}

	@Override
	public Integer putIfAbsent(RegionVector key, Integer value) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public boolean remove(Object key, Object value) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public boolean replace(RegionVector key, Integer oldValue, Integer newValue) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public Integer replace(RegionVector key, Integer value) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public Integer computeIfAbsent(RegionVector key, Function<? super RegionVector, ? extends Integer> mappingFunction) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public Integer computeIfPresent(RegionVector key,
			BiFunction<? super RegionVector, ? super Integer, ? extends Integer> remappingFunction) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public Integer compute(RegionVector key,
			BiFunction<? super RegionVector, ? super Integer, ? extends Integer> remappingFunction) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public Integer merge(RegionVector key, Integer value,
			BiFunction<? super Integer, ? super Integer, ? extends Integer> remappingFunction) {
		throw new FRuntimeException("not implemented");
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public boolean isEmpty() {
		return size()==0;
	}

	@Override
	public boolean containsKey(Object key) {
		return data.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return data.containsValue(value);
	}

	@Override
	public Integer get(Object key) {
		return data.get(key);
	}

	/**
	 * Stores nothing and returns null, so new entries reach the map only through putAll.
	 */
	@Override// MUST NOT
	public Integer put(RegionVector key, Integer value) {
		return null;
	}

	@Override
	public Integer remove(Object key) {
		return data.remove(key);
	}

	@Override
	public void putAll(Map<? extends RegionVector, ? extends Integer> m) {
		// Keys already present get the new count rather than a sum.
		data.putAll(m);
	}

	@Override
	public void clear() {
		data.clear();
	}

	@Override
	public Set<RegionVector> keySet() {
		return data.keySet();
	}

	/**
	 * keySet, values and entrySet are live TreeMap views, so removing through them changes data.
	 */
	@Override
	public Collection<Integer> values() {
		return data.values();
	}

	@Override
	public Set<java.util.Map.Entry<RegionVector, Integer>> entrySet() {
		return data.entrySet();
	}

}
