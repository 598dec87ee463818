/*
 * Provides generic collection helpers: mapping, filtering, sorting, set and multimap building,
 * grouping and merging. They are driven by the small callback interfaces declared at the end
 * (MapGetter, Filterer, Applyer and others). Most overloads turn an array, a collection or null
 * into an iterator and pass it to a single iterator-based worker, so the rules for null and empty
 * input live in those workers. Instances of the class are rows owned by an ObjectGetterHeader,
 * which maps column names to indexes and getters. A row either stores its column values in its own
 * vector or wraps an input object that is read through the header's getters. For index-based
 * access to wrapped rows, the header's updateHeaders must run after fields are added.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ObjectGetter<A> {


	/**
	 * Position of this row in its header's row list; it is taken from data.size() just before the
	 * row is appended, so rows are numbered 0, 1, 2 in insertion order.
	 */
	int idx=0;

	/**
	 * Header that owns this row and resolves column names to indexes and getters; every name-based
	 * lookup and header-driven access dereferences it.
	 */
	ObjectGetterHeader<A> header;

	
 
	/**
	 * Lazy mapping view: each next() pulls one element from the wrapped iterator and returns the
	 * mapper's result for it, so nothing is mapped until iterated, and remove() acts on the source
	 * iterator.
	 */
	public static class TransformIterator<A,B> implements Iterator<B>{


		Iterator<A> it;
		MapGetter<A,B> m;

		public TransformIterator(Iterator<A> it, MapGetter<A, B> m) {
			this.it=it;
			this.m=m;
		}
		@Override
		public B next() {
			return m.get(it.next());
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}
		@Override
		public void remove() {
			it.remove();
		}
	}


	public static Vector<Integer> toInt(String[] sp) {
		return toInt(sp,0,sp.length);
	}

	public static Vector<Integer> toInt(String[] sp, int start) {
		return toInt(sp,start,sp.length);
	}

	/**
	 * Parses the strings at the positions yielded by IteratorUtils.getIntIterator(start, end) with
	 * Integer.parseInt; one non-numeric entry throws NumberFormatException and no partial result
	 * is returned.
	 */
	public static Vector<Integer> toInt(String[] sp, int start, int end) {
		return map(IteratorUtils.getIntIterator(start, end),(Integer idx)->{return Integer.parseInt(sp[idx]);});
	}


	public static<A> StringBuffer getLinedBuffer(A[] c) {
		return getLinedBuffer(new CollectionIterator<A>(c));
	}


	public static<A> StringBuffer getLinedBuffer(Collection<A> c) {
		return getLinedBuffer(c.iterator());
	}

	/**
	 * Each element is written as a tab, its string form and a newline, so elements 1 and 2 give
	 * "\t1\n\t2\n"; a null element prints as "null" through string concatenation, and an empty
	 * iterator gives an empty buffer.
	 */
	public static<A> StringBuffer getLinedBuffer(Iterator<A> it) {
		StringBuffer sb = new StringBuffer();
		while(it.hasNext()) {
			sb.append("\t"+it.next()+"\n");
		}
		return sb;
	}


	public static<A,B> Iterator<B> getTransformedIterator(Iterator<A> it, MapGetter<A,B> m){
		return new TransformIterator<A,B>(it,m);
	}

	public static<A> A getDefault(A value, A def) {
		return value==null?def:value;
	}

	/**
	 * Returns -1 rather than 0 for null so callers can tell a missing collection from an empty
	 * one; csize further down returns 0 for null instead.
	 */
	public static int getSize(Collection c) {
		return c==null?-1:c.size();
	}

	public static<A> Collection<A> getNotNullCollection(Collection<A> c) {
		if (c!=null)
			return c;
		return new Vector<>(0);
	}

	/**
	 * Evaluates the expression on each element and collects the results; null results are dropped
	 * and equal results collapse into one set entry.
	 */
	public static HashSet getSet(Collection c, String expr) {
		HashSet rv = new HashSet();
		ReflectedObject ro = new ReflectedObject(expr);
		for (Object o : c) {
			Object so = ro.get(o);
			if (so==null)
				continue;
			rv.add(so);
		}
		return rv;
	}

	/**
	 * Groups elements by the non-null key ro yields for them: each key gets a Vector, in encounter
	 * order, holding either the element itself or, when transformer is non-null, the transformer's
	 * value for it. Elements whose key is null are left out.
	 */
	public static HashMap getMultiLookup(Collection c,ReflectedObject ro, ReflectedObject transformer) {
		HashMap rv = new HashMap<>();
		for (Object o : c) {
			Object so = ro.get(o);
			if (so==null)
				continue;
			Vector v = (Vector)rv.get(so);
			if (v==null)
				rv.put(so,v=new Vector());
			v.add(transformer==null?o:transformer.get(o));
		}
		return rv;
	}


	/**
	 * A missing key and a key mapped to null both give null without calling mapper.
	 */
	public static<A,B,C> A getMapInfo(Map<B,C> m, B key, MapGetter<C, A> mapper) {
		C c = m.get(key);
		if (c == null)
			return null;
		return mapper.get(c);

	}

	/**
	 * If two source keys map to the same new key, the entry m iterates later overwrites the
	 * earlier one.
	 */
	public static<A,B,C,D> HashMap<C,D> transformMap(Map<A,B> m, MapGetter<A,C> keyMapper, MapGetter<B, D> valueMapper) {
		HashMap<C, D> hm = new HashMap<>();
		for (Map.Entry<A,B> e:m.entrySet()) {
			hm.put(keyMapper.get(e.getKey()), valueMapper.get(e.getValue()));
		}
		return hm;
	}

	/**
	 * The elements themselves become the keys and their mapped results the values; an element
	 * whose mapping is null gets no entry at all.
	 */
	public static<A,B> HashMap<A,B> getLookup(Collection<A> c, MapGetter<A,B> mapper) {
		HashMap<A,B> rv = new HashMap<>();
		for (A o : c) {
			B b = mapper.get(o);
			if (b==null)
				continue;
			rv.put(o, b);
		}
		return rv;

	}

	/**
	 * Keys come from the expression and values are the elements, the reverse of the MapGetter
	 * overload, so when two elements share a key the later one wins.
	 */
	public static HashMap getLookup(Collection c, String expr) {
		HashMap rv = new HashMap();
		ReflectedObject ro = new ReflectedObject(expr);
		for (Object o : c) {
			Object so =ro.get(o);
			if (so==null)
				continue;
			rv.put(so,o);
		}
		return rv;
	}

	public static HashMap getMultiLookup(Collection c, String expr) {
		return getMultiLookup(c,new ReflectedObject(expr),(ReflectedObject)null);
	}
	/**
	 * A null transform_expr stores the elements themselves, the same as the two-argument form.
	 */
	public static HashMap getMultiLookup(Collection c, String expr,String transform_expr) {
		return getMultiLookup(c,new ReflectedObject(expr),transform_expr==null?(ReflectedObject)null:new ReflectedObject(transform_expr));
	}
	/**
	 * Returns the header of the first row that is non-null and has a header, so leading null rows
	 * are tolerated; null if no row qualifies.
	 */
	public static<A> ObjectGetterHeader<A> getHeader(Vector<ObjectGetter<A>> v) {
		for (ObjectGetter<A> og:v) {
			if (og == null || og.header==null)
				continue;
			return og.header;
		}
		return null;
	}


	/**
	 * Keys are kept and only values are replaced; unlike filterMapByValue, null values are passed
	 * to applyer as well.
	 */
	public static <A,B,C> Map<A,C> transformMapValues(Map<A,B> m, MapGetter<B,C> applyer){
		HashMap<A,C> nm= new HashMap<>();

		for (Map.Entry<A, B>e:m.entrySet()) {
			C c = applyer.get(e.getValue());
			nm.put(e.getKey(),c);
		}
		return nm;
	}

	public static<A,B> HashSet<A> collapse(Collection<B> c, MultiCollectionGetter<B, A> mc) {
		return collapse(c.iterator(), mc);
	}

	/**
	 * Every element's collection is first gathered into a Vector by map and then unioned, so mc
	 * runs exactly once per element.
	 */
	public static<A,B> HashSet<A> collapse(Iterator<B> c, MultiCollectionGetter<B, A> mc) {
		return collapse(map(c, (b)->mc.get(b)));
	}


	public static<A,B extends Collection<A>> HashSet<A> collapse(Collection<B> c) {
		return collapse(c.iterator());
	}

	/**
	 * Unions all collections into one new set; an element present in several collections appears
	 * once.
	 */
	public static<A,B extends Collection<A>> HashSet<A> collapse(Iterator<B> it) {

		HashSet<A> rv = new HashSet<>();
		while(it.hasNext()) {			
			rv.addAll(it.next());
		}
		return rv;
	}

	
	public static<A> void addAll(Collection<A> target, Iterator<A> it){
		while (it.hasNext())
			target.add(it.next());
	}
	
	public static <A> void extend(Collection<A> c, Collection<A> toextendwith) {
		extend(c,toextendwith.iterator());
	}

	@SuppressWarnings("unchecked")
	public static <A> void extend(Collection<A> c, A... toextendwith) {
		extend(c,new CollectionIterator<A>(toextendwith));
	}


	/**
	 * Appends in iteration order; with a Set target, duplicates are absorbed by the target's own
	 * add.
	 */
	public static <A> void extend(Collection<A> c, Iterator<A> it) {
		while(it.hasNext())
			c.add(it.next());
	}





	@SuppressWarnings("unchecked")
	public static <A> void apply(Applyer<A> applyer, A... data) {
		apply(new CollectionIterator<A>(data), applyer);		
	}
	public static <A> void apply(A[] array, Applyer<A> applyer) {
		apply(new CollectionIterator<A>(array), applyer);
	}
	/**
	 * A null iterator is a no-op, which lets the Collection overload pass null straight through
	 * for a null collection.
	 */
	public static <A> void apply(Iterator<A> it, Applyer<A> applyer) {
		if (it==null)
			return;
		while (it.hasNext()) {
			A o = it.next();
			applyer.apply(o);
		}
	}
	public static<A> void apply(Collection<A> v, Applyer<A> applyer) {
		apply(v==null?null:v.iterator(), applyer);
	}



	/**
	 * The cast to E is unchecked and erased, so an element of the wrong type is not rejected here
	 * and only fails where the caller later reads it as E.
	 */
	public static<A,E> Vector<E> convert(Collection<A> c) {
		return map(c,(a)->{return (E)a;});
	}

	public static<A,E> Vector<E> convert(Iterator<A> c) {
		return map(c,(a)->{return (E)a;});
	}

	public static<A,E> Vector<E> convert(A[] c) {
		return map(c,(a)->{return (E)a;});
	}


	public static<E,A> Vector<E> map(A[] v,MapGetter<A,E> mapper) {
		return map(new CollectionIterator<A>(v),mapper);
	}

	public static<A> MapGetter<A, A> getIDMapper(){
		return (a)->{
			return a;
		};
	}

	/**
	 * A null array or collection becomes a null iterator, which the iterator-based mapSorted turns
	 * into an empty vector.
	 */
	public static<E extends Comparable,A> Vector<E> mapSorted(A[] v, MapGetter<A,E> mapper,boolean asc) {
		return mapSorted(v==null?(Iterator<A>)null:new CollectionIterator<A>(v),mapper,asc);
	}

	public static<E extends Comparable,A> Vector<E> mapSorted(Collection<A> v, MapGetter<A,E> mapper,boolean asc) {
		return mapSorted(v==null?(Iterator<A>)null:v.iterator(),mapper,asc);
	}



	
	
	/**
	 * A null array gives an empty set rather than null; repeated characters collapse into one
	 * entry.
	 */
	public static HashSet<Character> toSet(char[] data) {
		HashSet<Character> rv = new HashSet<Character>();
		if (data==null)
			return rv;
		for (int i=0;i<data.length;i++) {
			rv.add(data[i]);
		}
		return rv;
	}
	
	public static HashSet<Integer> toSet(int[] data) {
		HashSet<Integer> rv = new HashSet<Integer>();
		if (data==null)
			return rv;
		for (int i=0;i<data.length;i++) {
			rv.add(data[i]);
		}
		return rv;
	}

	/**
	 * A HashSet argument is returned as is, not copied, so later changes to the result also change
	 * the argument; any other collection, or null, gets a fresh set.
	 */
	public static<A> HashSet<A> toSet(Collection<A> data) {
		if (data instanceof HashSet)
			return (HashSet<A>)data;
		return toSet(data==null?null:data.iterator());
	}
	public static<A> HashSet<A> toSet(Iterator<A> dataIt) {
		HashSet<A> s = new HashSet<>();
		if (dataIt==null)
			return s;
		ObjectGetter.apply(dataIt,(a)->{s.add(a);});
		return s;
	}

	public static<A> HashSet<A> toSet(A... data) {
		return toSet(new CollectionIterator<A>(data));
	}

	public static<A> Vector<A> toVector(A... data){
		return toVector(new CollectionIterator<A>(data));
	}
	/**
	 * Always one element long, even when data is null.
	 */
	public static<A> Vector<A> toSingleVector(A data){
		Vector<A> rv = new Vector<>();
		rv.add(data);
		return rv;
	}

	/**
	 * Descending order comes from reversing the ascending sort; because Collections.sort is
	 * stable, equal elements end up in reverse input order when asc is false.
	 */
	public static<A extends Comparable> Vector<A> toSortedVector(boolean asc,A... data){
		Vector<A> rv = toVector(data);
		Collections.sort(rv);
		if (asc)
			return rv;
		Collections.reverse(rv);
		return rv;
	}


	/**
	 * A null collection gives an empty vector instead of failing.
	 */
	public static<A extends Comparable> Vector<A> toSortedVector(Collection<A> c, boolean asc){
		return c==null?new Vector<>():toSortedVector(c.iterator(),asc);
	}
	
	public static<A extends Comparable> Vector<A> toSortedVector(Iterator<A> c, boolean asc){
		Vector<A> rv = toVector(c);
		Collections.sort(rv);
		if (asc)
			return rv;
		Collections.reverse(rv);
		return rv;
	}
	public static<B,A extends Comparable> Vector<B> toSortedVector(Collection<B> c, MapGetter<B, A> mg, boolean asc){
		return toSortedVector(c.iterator(), mg, asc);
	}

	/**
	 * mg is called for both sides of every comparison and its keys are not cached, so an mg that
	 * returns different keys for the same element makes the ordering inconsistent.
	 */
	public static<B,A extends Comparable> Vector<B> toSortedVector(Iterator<B> c, MapGetter<B, A> mg, boolean asc){
		Vector<B> rv = toVector(c);
		Collections.sort(rv,(c1,c2)->{
			return mg.get(c1).compareTo(mg.get(c2));
		});
		if (asc)
			return rv;
		Collections.reverse(rv);
		return rv;
	}


	/**
	 * Gives the same ordering as the MapGetter overload, routed through the Comparator-based
	 * toSortedVector.
	 */
	public static<A,C extends Comparable> Vector<A> toSortedVector2(Collection<A> c, MapGetter<A,C> comp_getter, boolean asc){
		return toSortedVector(c,(_c1,_c2)->{return comp_getter.get(_c1).compareTo(comp_getter.get(_c2));}, asc);
	}

	/**
	 * Works on a copy made by toVector, so c keeps its order; a null c gives an empty vector.
	 */
	public static<A> Vector<A> toSortedVector(Collection<A> c, Comparator<A> comp, boolean asc){
		Vector<A> rv = toVector(c);
		Collections.sort(rv,comp);
		if (asc)
			return rv;
		Collections.reverse(rv);
		return rv;
	}

	
	public static Vector<Character> toVector(char[] a) {
		Vector<Character> rv = new Vector<>();
		for (char ch:a)
			rv.add(ch);
		return rv;
	}	
	public static Vector<Integer> toVector(int[] a) {
		Vector<Integer> v= new Vector<Integer>();
		if (a==null)
			return v;
		for (int i:a)
			v.add(i);
		return v;
	}
	public static Vector<Double> toVector(double[] a) {
		Vector<Double> v= new Vector<Double>();
		if (a==null)
			return v;
		for (double i:a)
			v.add(i);
		return v;
	}


	public static<A> Vector<A> toVector(Collection<A> c){
		return toVector(c==null?null:c.iterator());
	}
	/**
	 * Sorts v in place and returns the same instance; this one-argument form is ascending because
	 * reverse defaults to false.
	 */
	public static<A extends Comparable> Vector<A> sort(Vector<A> v) {
		return sort(v,false);
	}
	public static<A extends Comparable> Vector<A> sort(Vector<A> v, boolean reverse) {
		Collections.sort(v);
		if (reverse)
			Collections.reverse(v);
		return v;
	}

	public static<A> Vector<A> toVector(Iterator<A> it){
		Vector<A> rv = new Vector<>();
		if (it==null)
			return rv;
		while(it.hasNext())
			rv.add(it.next());
		return rv;
	}

	/**
	 * The array is sized from data.size() before iterating; a null element throws
	 * NullPointerException when it is unboxed into the int slot.
	 */
	public static int[] toArray(Collection<Integer> data) {
		int[] rv = new int[data.size()];
		int idx=0;
		for (Iterator<Integer> it = data.iterator();it.hasNext();) {
			rv[idx++]=it.next();
		}		
		return rv;
	}

	public static double[] toDoubleArray(Collection<Double> data) {
		double[] rv = new double[data.size()];
		int idx=0;
		for (Iterator<Double> it = data.iterator();it.hasNext();) {
			rv[idx++]=it.next();
		}		
		return rv;
	}

	@SuppressWarnings("unchecked")
	public static<A> A[] toArray(A... data){
		return data;
	}


	/**
	 * With copy false the argument itself is reversed and returned; with copy true an identity map
	 * first builds a new Vector, leaving data untouched.
	 */
	public static<A> Vector<A> reverse(Vector<A> data, boolean copy){
		data = !copy?data:map(data,(_a)->
			{return _a;			
			}); 
		Collections.reverse(data);
		return data;
	}

	/**
	 * shuffleC always shuffles a copy, so data keeps its order; VectorUtils.slice then takes the
	 * range from 0 to n of the shuffled copy.
	 */
	public static<A> Vector<A> shuffleN(Collection<A> data, int n){
		return VectorUtils.slice(shuffleC(data), 0, n);
	}

	public static<A> Vector<A> shuffleC(Collection<A> data){
		return shuffle(toVector(data), false);
	}
	/**
	 * Uses Collections.shuffle's default random source, so repeated calls give different orders;
	 * copy works as in reverse above.
	 */
	public static<A> Vector<A> shuffle(Vector<A> data, boolean copy){
		data = !copy?data:map(data,(_a)->
			{return _a;			
			}); 
		Collections.shuffle(data);
		return data;
	}

	/**
	 * Groups keys by their value: {a=1, b=1, c=2} becomes {1={a,b}, 2={c}}; a key whose value is
	 * null gets no group, because the reverse-multimap worker skips null keys.
	 */
	public static<E,A> HashMap<A,HashSet<E>> reverseMapMulti(Map<E,A> m){
		return buildReverseMultiMap(m.keySet(),(MapGetter<E,A>)(k)->m.get(k));
	}
	/**
	 * The first part of each pair becomes the key and the second the value; null pairs are skipped
	 * by buildMap, and a repeated key keeps the later pair's value.
	 */
	public static <E,A> HashMap<A,E> toHashMap(Collection<Pair<A,E>> c){
		return buildMap(c,(_e)->_e.getFirst(),(e)->e.getSecond());
	}

	/**
	 * Inverts a key-to-set map: {x={1,2}, y={2}} becomes {1={x}, 2={x,y}}; a key whose set is
	 * empty disappears from the result.
	 */
	public static<E,A> HashMap<A,HashSet<E>> reverseMultiMap(Map<E,Set<A>> m){
		HashMap<A,HashSet<E>> mm = new HashMap<>();
		for (Map.Entry<E, Set<A>>e:m.entrySet()) {
			for (A a : e.getValue()) {
				HashSet<E> hs = mm.get(a); 
				if (hs==null)
					mm.put(a, hs=new HashSet<>());
				hs.add(e.getKey());
			}
		}
		return mm;

	}

	public static<E,A> HashMap<A,HashSet<E>> reverseMultiMapH(Map<E,HashSet<A>> m){
		HashMap<A,HashSet<E>> mm = new HashMap<>();
		for (Map.Entry<E, HashSet<A>>e:m.entrySet()) {
			for (A a : e.getValue()) {
				HashSet<E> hs = mm.get(a); 
				if (hs==null)
					mm.put(a, hs=new HashSet<>());
				hs.add(e.getKey());
			}
		}
		return mm;

	}


	// build a multi map   map: a->set(mapper(a))
	@SuppressWarnings("unchecked")
	public static<E,A> HashMap<A,HashSet<E>> buildMultiMap(MapGetter<A, E> mapper,A... data){
		return buildMultiMap(new CollectionIterator<A>(data),mapper);
	}
	
	public static<E,A> HashMap<A,HashSet<E>> buildMultiMap(Collection<A> c, MapGetter<A,E> mapper){
		return buildMultiMap(c.iterator(),mapper);
	}

	@SuppressWarnings("unchecked")
	public static<E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(MapGetter<A, E> mapper,A... data){
		return buildReverseMultiMap(new CollectionIterator<A>(data),mapper);
	}
	
	public static <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Collection<A> c, MapGetter<A,E> mapper){
		return buildReverseMultiMap(c==null?null:c.iterator(),mapper);
	}
	
	/**
	 * Wraps the single key in a SingleIterator so all reverse-multimap overloads share the
	 * iterator-based worker below.
	 */
	public static<E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it, MapGetter<A, E> mapper){
		return buildReverseMultiMap(it,(MultiMapGetter<A,E>)(a)->new SingleIterator<>(mapper.get(a)));
	}
	public static<E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Collection<A> data, MultiCollectionGetter<A,E> mapper){
		return buildReverseMultiMap(data.iterator(),mapper);
	}
	
	/**
	 * Adapts a collection-returning mapper by handing the worker the iterator of each returned
	 * collection.
	 */
	public static<E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it, MultiCollectionGetter<A,E> mapper){
		return buildReverseMultiMap(it,(MultiMapGetter<A,E>)(a)->mapper.get(a).iterator());
	}
	
	/**
	 * Adds each element to the set of every non-null key its mapper yields: if "ab" yields a and
	 * b, and "b" yields b, the result is {a={"ab"}, b={"ab","b"}}. A null key iterator skips the
	 * element, and a null source iterator gives an empty map.
	 */
	public static <E,A> HashMap<E,HashSet<A>> buildReverseMultiMap(Iterator<A> it, MultiMapGetter<A, E> mapper){
		HashMap<E,HashSet<A>> hm = new HashMap<>();
		if (it==null)
			return hm;
		while(it.hasNext()) {
			A a = it.next();
			Iterator<E> ite = mapper.get(a);
			if (ite==null)
				continue;
		
			while(ite.hasNext()) {
				E e = ite.next();
				if (e==null)
					continue;
				HashSet<A> hs = hm.get(e);
				if (hs==null)
					hm.put(e, hs=new HashSet<>());
				hs.add(a);
			}
		}
		return hm;
	}
	
	/**
	 * Returns null, not an empty map, when c is null; the V variant below does the same.
	 */
	public static <A,K,V> HashMap<K,HashSet<V>> buildMultiMap(Collection<A> c,MapGetter<A,K> key_mapper,MapGetter<A,V> value_mapper){
		return c==null?null:buildMultiMap(c.iterator(),key_mapper,value_mapper);
	}
	
	public static <A,K,V> HashMap<K,Vector<V>> buildMultiMapV(Collection<A> c,MapGetter<A,K> key_mapper,MapGetter<A,V> value_mapper){
		return c==null?null:buildMultiMapV(c.iterator(),key_mapper,value_mapper);
	}
	
	/**
	 * Groups value_mapper results under key_mapper results; a null key is allowed and forms its
	 * own group, since HashMap accepts null keys. Equal values under one key collapse.
	 */
	public static <A,K,V> HashMap<K,HashSet<V>> buildMultiMap(Iterator<A> it,MapGetter<A,K> key_mapper,MapGetter<A,V> value_mapper){
			HashMap<K,HashSet<V>> hm = new HashMap<>();
			while(it.hasNext()) {
				A a= it.next();
				K key = key_mapper.get(a);
				HashSet<V> hs = hm.get(key);
				if (hs==null)
					hm.put(key,hs=new HashSet<>());
				hs.add(value_mapper.get(a));
			}
			return hm;
	}
	
	/**
	 * Like buildMultiMap, but each group is a Vector, so duplicate values and encounter order are
	 * kept.
	 */
	public static <A,K,V> HashMap<K,Vector<V>> buildMultiMapV(Iterator<A> it,MapGetter<A,K> key_mapper,MapGetter<A,V> value_mapper){
		HashMap<K,Vector<V>> hm = new HashMap<>();
		while(it.hasNext()) {
			A a= it.next();
			K key = key_mapper.get(a);
			Vector<V> v = hm.get(key);
			if (v==null)
				hm.put(key, v=new Vector<>());
			v.add(value_mapper.get(a));
		}
		return hm;
}
	
	/**
	 * The elements themselves are the keys, so each distinct element maps to the set of its mapped
	 * values; equal elements share one set.
	 */
	public static<E,A> HashMap<A,HashSet<E>> buildMultiMap(Iterator<A> it, MapGetter<A, E> mapper){
		return buildMultiMap(it, (a)->a, mapper);
	}

	/**
	 * Entries with a null value are dropped before f is called, so f never receives null.
	 */
	public static   <K,V> HashMap<K,V> filterMapByValue(Map<K,V> m, Filterer<V> f){
		HashMap<K, V> rv = new HashMap<>();
		for (Map.Entry<K,V>e:m.entrySet()) {
			if (e.getValue()==null)
				continue;
			if (f.filter(e.getValue())) {
				rv.put(e.getKey(),e.getValue());
			}
		}
		return rv;
	}

	public static<A,K,V> HashMap<K,V> buildMap(Collection<A> v,MapGetter<A,K> key_getter, MapGetter<A,V> value_getter){
		return buildMap(v==null?(Iterator<A>)null:v.iterator(),key_getter,value_getter);
	}
	/**
	 * Null elements are skipped before either getter runs; for a repeated key, the later element's
	 * value replaces the earlier one.
	 */
	public static<A,K,V> HashMap<K,V> buildMap(Iterator<A> v,MapGetter<A,K> key_getter, MapGetter<A,V> value_getter){
		HashMap<K,V> rv = new HashMap<>();
		while(v.hasNext()) {
			A o = v.next();
			if (o == null)
				continue;
			rv.put(key_getter.get(o),value_getter.get(o));
		}
		return rv;
	}
	

	public static<A,E> HashMap<A,E> buildMap(Collection<A> v, MapGetter<A,E> mapper){
		return buildMap(v==null?(Iterator<A>)null:v.iterator(),mapper);
	}

	public static<E,A> HashMap<A,E> buildMap(A[] v, MapGetter<A,E> mapper){
		return buildMap(v==null?(Iterator<A>)null:new CollectionIterator<A>(v),mapper);
	}

	/**
	 * Each element becomes a key with its mapped value; unlike the three-argument form, null
	 * elements are not skipped and null values are stored.
	 */
	public static<E,A> HashMap<A,E> buildMap(Iterator<A> it, MapGetter<A,E> mapper){
		HashMap<A,E> hm = new HashMap<>();
		while(it.hasNext()) {
			A a = it.next();
			hm.put(a,mapper.get(a));
		}
		return hm;
	}

	/**
	 * Values become keys; when several keys share a value, the entry m iterates last wins.
	 */
	public static<E,A> HashMap<E,A> reverseMap(Map<A,E> m){
		HashMap<E,A> hm = new HashMap<>();
		for (Map.Entry<A,E>e:m.entrySet())
			hm.put(e.getValue(),e.getKey());	
		return hm;
	}

	// get mapping data -> index		
	public static<A> HashMap<A,Integer> buildIndexMap(Vector<A> data){
		// Maps each element to its position by reversing an index-to-element mapping; with
		// positions visited in ascending order, [x, y, x] gives {x=2, y=1}, so duplicates keep
		// their last position.
		return buildReverseMap(IteratorUtils.rangev(data.size()),(_i)->{return data.get(_i);});
	}
	
	/**
	 * Same as above, but keyed by mg's value for the element at each position rather than by the
	 * element itself.
	 */
	public static<A,B> HashMap<B,Integer> buildIndexMap(Vector<A> data,MapGetter<A,B> mg){
		return buildReverseMap(IteratorUtils.rangev(data.size()),(_i)->{return mg.get(data.get(_i));});
	}
	

	public static<E,A> HashMap<E,A> buildReverseMap(Collection<A> v, MapGetter<A,E> mapper){
		return buildReverseMap(v,mapper,false);
	}
	public static<E,A> HashMap<E,A> buildReverseMap(Collection<A> v, MapGetter<A,E> mapper, boolean error_if_exists){
		return buildReverseMap(v==null?(Iterator<A>)null:v.iterator(),mapper,error_if_exists);
	}

	public static<E,A> HashMap<E,A> buildReverseMap(A[] v, MapGetter<A,E> mapper){
		return buildReverseMap(v==null?(Iterator<A>)null:new CollectionIterator<A>(v),mapper);
	}

	public static<E,A> HashMap<E,A> buildReverseMap(Iterator<A> it, MapGetter<A,E> mapper){
		return buildReverseMap(it, mapper,false);
	}

	/**
	 * Keys come from mapper and values are the elements. With error_if_exists set, a key that
	 * already holds a non-null element raises FRuntimeException and stops the build; otherwise the
	 * later element replaces the earlier one.
	 */
	public static<E,A> HashMap<E,A> buildReverseMap(Iterator<A> it, MapGetter<A,E> mapper, boolean error_if_exists){
		HashMap<E,A> hm = new HashMap<>();
		if (it==null)
			return hm;
		while(it.hasNext()) {
			A a = it.next();
			E key= mapper.get(a);
			if (error_if_exists)
				if (null!=hm.get(key))
					throw new FRuntimeException("key: %s is already used in map", key);
				
			hm.put(key,a);
		}
		return hm;
	}


	/**
	 * map_and_filter tests the mapped values, while filter_and_map below tests the source elements
	 * before mapping them.
	 */
	public static<E,A> Vector<E> map_and_filter(Collection<A> v, MapGetter<A,E> mapper, Filterer<E> f){
		return filter(map(v,mapper),f);
	}
	public static<E,A> Vector<E> map_and_filter(Iterator<A> v, MapGetter<A,E> mapper, Filterer<E> f){
		return filter(map(v,mapper),f);
	}
	public static<E,A> Vector<E> filter_and_map(Collection<A> v, Filterer<A> f, MapGetter<A,E> mapper){
		return map(filter(v,f),mapper);
	}
	
	public static<E,A> void filter_and_apply(Collection<A> v, Filterer<A> f, Applyer<A> applyer){
		apply(filter(v,f),applyer);
	}
	public static<E,A> void filter_and_apply(Iterator<A> v, Filterer<A> f, Applyer<A> applyer){
		apply(filter(v,f),applyer);
	}
	public static<E,A> void filter_and_apply(A[] v, Filterer<A> f, Applyer<A> applyer){
		apply(filter(v,f),applyer);
	}	
	public static<E,A> Vector<E> filter_and_map(Collection<A> v, Filterer<A> f, MapGetter<A,E> mapper, Comparator<E> c, Boolean sort_dir){
		return tosorted(map(filter(v,f),mapper),sort_dir,c);
	}
	public static<E,A> Vector<E> filter_and_map(Iterator<A> v, Filterer<A> f, MapGetter<A,E> mapper){
		return map(filter(v,f),mapper);
	}
	public static<E,A> Vector<E> filter_and_map(Iterator<A> v, Filterer<A> f, MapGetter<A,E> mapper,Comparator<E> c, Boolean sort_dir){
		return tosorted(map(filter(v,f),mapper),sort_dir,c);
		}
	public static<E,A> Vector<E> filter_and_map(A[] v, Filterer<A> f, MapGetter<A,E> mapper){
		return filter_and_map(v,f, mapper,null,null);
	}
	public static<E,A> Vector<E> filter_and_map(A[] v, Filterer<A> f, MapGetter<A,E> mapper, Comparator<E> comp, Boolean sort_dir){
		return tosorted(map(filter(v,f),mapper),sort_dir,comp);
	}

	/**
	 * With neither sort_dir nor c, v is returned unsorted. A non-null sort_dir takes precedence
	 * and sorts by natural order in that direction, ignoring c; only when sort_dir is null is c
	 * used, and then in ascending order.
	 */
	static<E> Vector<E> tosorted(Vector<E> v, Boolean sort_dir, Comparator<E> c){
		if (sort_dir==null && c==null)
			return v;
		if (sort_dir!=null){
			return toSortedVector((Vector)v,sort_dir.booleanValue());
		}
		return toSortedVector(v, c, sort_dir==null?true:sort_dir.booleanValue());
	}

	public static<A,E> Vector<E> map(Collection<A> v, MapGetter<A,E> mapper){
		return map(v==null?(Iterator<A>)null:v.iterator(),mapper);
	}

	public static<E,A,C2 extends Collection<E>> C2 mapTo(Collection<A> a, MapGetter<A,E> mapper, C2 c2){
		return mapTo(a==null?null:new CollectionIterator<A>(a),mapper,c2);
	}
	@SuppressWarnings("unchecked")
	public static<E,A,C2 extends Collection<E>> C2 mapTo(A[] a, MapGetter<A,E> mapper, C2 c2){
		return mapTo(a==null?null:new CollectionIterator<A>(a),mapper,c2);
	}
	/**
	 * Adds one mapped value per source element to the caller's c2 and returns that same instance,
	 * so results accumulate onto whatever c2 already holds; a null iterator leaves c2 unchanged.
	 */
	public static<E,A,C2 extends Collection<E>> C2 mapTo(Iterator<A> it, MapGetter<A,E> mapper, C2 c2){
		for (; it==null?false:it.hasNext();) {
			A o = it.next();
			c2.add(mapper.get(o));				
		}			
		return c2;
	}

	
	public static<E> Vector<E> map(double[] data,MapGetter<Double,E> mapper) {
		return ObjectGetter.map(CollectionIterator.getIterator(data),mapper);
	}
	public static<E,A> Vector<E> map(Iterator<A> it,MapGetter<A,E> mapper) {
		return mapTo(it,mapper,new Vector<>());
	}

	/**
	 * Mapped values that are equal collapse into one set entry.
	 */
	public static<E,A> HashSet<E> mapToSet(MapGetter<A,E> mapper, A... data) {
		return mapToSet(new CollectionIterator<A>(data), mapper);
	}
	
	
	public static<E,A> HashSet<E> mapToSet(Iterator<A> it, MapGetter<A,E> mapper) {
		return mapTo(it,mapper,new HashSet<E>());
	}
	public static<E,A> HashSet<E> mapToSet(Collection<A> c, MapGetter<A,E> mapper) {
		return mapTo(c==null?null:c.iterator(),mapper,new HashSet<E>());
	}
	
	public static<E,A> HashSet<E> mapToSet(A[] c, MapGetter<A,E> mapper) {
		return mapTo(c==null?null:new CollectionIterator<A>(c),mapper,new HashSet<E>());
	}
	
	/**
	 * Shallow copy: the new vector holds the same element references, and null or empty input
	 * gives an empty vector.
	 */
	public static<A> Vector<A> cloneVector(Vector<A> c){
		Vector<A> v = new Vector<>();
		if (c==null || c.size()==0)
			return v;
		v.addAll(c);
		return v;
	}
	/**
	 * Shallow copy into a new HashSet, so duplicates in c collapse.
	 */
	public static<A> HashSet<A> cloneToSet(Collection<A> c){
		HashSet<A> v = new HashSet<>();
		v.addAll(c);
		return v;
	}



	/**
	 * Collects the mapped values, sorts them by natural order and reverses them for descending; a
	 * null iterator gives an empty vector.
	 */
	public static<E extends Comparable,A> Vector<E> mapSorted(Iterator<A> it,MapGetter<A,E> mapper,boolean asc) {
		Vector<E> rv = new Vector<>();
		if (it==null)
			return rv;
		while(it.hasNext()) {
			A o = it.next();
			rv.add(mapper.get(o));
		}
		Collections.sort(rv);
		if (!asc) {
			Collections.reverse(rv);
		}
		return rv;
	}

	/**
	 * Calls c.create once per slot, so a zero or negative number gives an empty vector.
	 */
	public static<A> Vector<A> create(int number, Creator<A> c){
		Vector<A> v = new Vector<>();
		for (int i=0;i<number;i++){
			v.add(c.create());
		}
		return v;
	}

	/**
	 * Runs d1 when b is true and d2 otherwise; exactly one of them runs.
	 */
	public static void decide(boolean b, Doer d1, Doer d2){
		if (b) {
			d1.doit();
			return;
		}
		d2.doit();
	}

	/**
	 * Unlike getSet, null results are kept, so the output has one entry per input element, in the
	 * same order.
	 */
	public static Vector map(Collection v,String expr) {
		Vector rv = new Vector();
		if (v==null)
			return rv;
		ReflectedObject ro = new ReflectedObject(expr);
		for (Object o : v) {
			rv.add(ro.get(o));
		}
		return rv;
	}


	public static <A> Filterer<A> getNotNullFilter(){
		return (a)->{return a!=null;};
	}



	@SuppressWarnings("unchecked")
	public static<A> boolean contains(A[] v, Filterer<A> ro) {
		return contains(v==null?null:new CollectionIterator<A>(v),ro);
	}

	public static<A> boolean contains(Collection<A> v, Filterer<A> ro) {
		return contains(v==null?null:v.iterator(),ro);
	}

	/**
	 * Stops at the first element the filter accepts; a null iterator counts as containing nothing.
	 */
	public static<A> boolean contains(Iterator<A> it, Filterer<A> ro) {
		if (it==null)
			return false;
		while(it.hasNext()) {
			if (ro.filter(it.next()))
				return true;
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	public static<A> A filterOne(A[] v, Filterer<A> ro) {
		return first(filter(v, ro));
	}




	public static Vector<Integer> filterIndex(Collection c,String expr) {
		return filterIndex(c,new ReflectedObject(expr));
	}
	/**
	 * The expression result is cast to Boolean and null counts as false; i advances for every
	 * element so the indices match positions in c. Results true, null, false, true give [0, 3].
	 */
	public static Vector<Integer> filterIndex(Collection c,ReflectedObject ro) {
		Vector v = new Vector();

		if (c==null)			
			return v;
		int i=0;
		for (Object o : c) {
			
			Object so = ro.get(o);
			if (!(so==null)&&(Boolean)so){				
				v.add(i);
			}
			i++;
		}
		return v;
	}


	public static<A> Vector<Integer> filterIndex(A[] a, Filterer<A> ro) {
		return filterIndex(a==null?null:new CollectionIterator<A>(a),  ro);
	}

	/**
	 * Records the position of each accepted element, counting from 0 over all elements, accepted
	 * or not.
	 */
	public static<A> Vector<Integer> filterIndex(Iterator<A> it, Filterer<A> ro) {
		Vector<Integer> v = new Vector<>();
		int i=0;
		while (it.hasNext()) {
			if (ro.filter(it.next()))
				v.add(i);
			i++;
		}
		return v;
	}
	public static<A> Vector<Integer> filterIndex(Collection<A> c, Filterer<A> ro) {
		return filterIndex(c==null?null:c.iterator(), ro );
	}


	public static<A> Vector<A> filter(A[] v,Filterer<A> ro) {
		return filter(v==null?null:new CollectionIterator<A>(v),ro);
	}

	public static<A> Vector<A> filter(Collection<A> v,Filterer<A> ro) {
		return filter(v==null?null:v.iterator(),ro);
	}

	/**
	 * Builds the filtered vector only to count it; a null collection counts as 0.
	 */
	public static<A> int filteredSize(Collection<A> v, Filterer<A> ro) {
		return v==null?0:filter(v.iterator(),ro).size();
	}
	public static<A> int filteredSize(Iterator<A> it, Filterer<A> ro) {
		return filter(it,ro).size();
		}

	/**
	 * Filters the whole collection and then takes the first match, so the filter runs on every
	 * element even after a match; null when nothing matches.
	 */
	public static<A> A filterOne(Collection<A> v, Filterer<A> ro) {
		return first(filter(v, ro));
	}	
	public static<A> A filterOne(Iterator<A> it, Filterer<A> ro) {
		return first(filter(it, ro));
	}


	/**
	 * Appends accepted elements to the caller's c in iteration order and returns that same
	 * instance; a null iterator leaves c unchanged.
	 */
	public static<A,C2 extends Collection<A>> C2 filterTo(Iterator<A> it,Filterer<A> ro,C2 c) {
		if (it==null)
			return c;
		while(it.hasNext()) {
			A o = it.next();
			boolean f = ro.filter(o);
			if (!f)
				continue;
			c.add(o);
		}
		return c;
	}
	
		
	/**
	 * Lazy filtering view. The constructor and every next() call skip(), so the wrapped iterator
	 * always rests on the next accepted element or at its end, which is why hasNext can ask the
	 * wrapped iterator directly. nskipped counts the rejected elements.
	 */
	static class FilterIterator<A> implements Iterator<A>{

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}
		Filterer<A> ro;
		PeakableIterator<A> it;
		int nskipped=0;
		FilterIterator(Iterator<A> it, Filterer<A> ro){
			this.it = new PeakableIterator<>(it);
			this.ro=ro;
			skip();
		}
		
		// advance past elements rejected by the filter
		void skip() {
			while(it.hasNext()){
				// Inspects the element without consuming it, so an accepted element stays in place
				// for the following next() call.
				A a=it.peak();
				if (ro.filter(a))
					break;
				it.next();
				nskipped++;
			}
		}
		@Override
		public A next() {
			// The filter runs on the following elements as soon as this one is taken, so ro is
			// applied one step ahead of the consumer.
			A n= it.next();
			skip();
			return n;
		}
		
	}
	
	public static<A> Iterator<A> filterIterator(Iterator<A> it, Filterer<A> ro){
		return new FilterIterator<A>(it, ro);
		
	}
	
	public static<A> Vector<A> filter(Iterator<A> it,Filterer<A> ro) {
		return filterTo(it,ro,new Vector<>());
	}



	public static<A> HashSet<A> filterToSet(Iterator<A> it,Filterer<A> ro) {
		return filterTo(it,ro,new HashSet<>());
	}

	public static<A> HashSet<A> filterToSet(Collection<A> c,Filterer<A> ro) {
		return filterToSet(c==null?null:c.iterator(),ro);
	}



	
	/**
	 * Keeps the elements whose expression result is true; null results are skipped, and a
	 * non-Boolean result throws ClassCastException.
	 */
	public static Vector filter(Collection v,ReflectedObject ro) {
		Vector rv = new Vector();
		if (v==null)
			return rv;
		for (Object o : v) {
			Object so = ro.get(o);
			if (so==null)
				continue;
			if (((Boolean)so)){
				rv.add(o);
			}
		}
		return rv;
	}

	public static Vector filter(Collection v,String expr) {
		return filter(v, new ReflectedObject(expr));
	}

	/**
	 * Extracts one value per element and sorts them by natural order, so every extracted value
	 * must be mutually comparable.
	 */
	public static Vector<Object> getSortedObjects(Vector v, String expr) {
		ReflectedObject ro = new ReflectedObject(expr);
		Vector vp = new Vector();
		for (Object o : v) {
			vp.add(ro.get(o));
		}
		Collections.sort(vp);
		return vp;
	}
	/**
	 * Sorts all extracted values and returns the last one; min below returns the first one. An
	 * empty v gives null.
	 */
	public static Object max(Vector v, String expr) {
		Vector sv = getSortedObjects(v,expr);
		if (v.size()==0)
			return null;
		return sv.get(sv.size()-1);
	}
	public static Object min(Vector v, String expr) {
		Vector sv = getSortedObjects(v,expr);
		if (v.size()==0)
			return null;
		return sv.get(0);		
	}

	
	/**
	 * Elements that are null or have a null key go first, in their original order, followed by the
	 * rest sorted as (key, element) Pairs. With asc false the whole vector is reversed, null-keyed
	 * elements included, so they end up last. v is rearranged in place.
	 */
	public static<A> void sortBy(Vector<A> v, SortableGetter<A> ro, boolean asc) {
		Vector<Pair<Comparable,A>> vp=new Vector<>();
		Vector nulls = new Vector();
		for (A o : v) {
			if (o==null){
				nulls.add(o);
				continue;
			}
			Comparable so = ro.get(o);
			if (so==null){
				nulls.add(o);
				continue;
			}
			vp.add(new Pair(so,o));
		}
		Collections.sort(vp);
		v.clear();
		v.addAll(nulls);
		for (Pair<Comparable,A> p : vp) {
			v.add(p.getSecond());
		}
		if (!asc)
			Collections.reverse(v);
	}



	
	// key getter typed as source and key type; its values must be Comparable
	public static<A,C extends Comparable> void sortBy(Vector<A> v, MapGetter<A,?> mg, boolean asc) {
		// Each key is cast to Comparable when it is fetched, so a key that is not Comparable
		// throws ClassCastException during the sort.
		sortBy(v, (SortableGetter<A>)(a)->(Comparable)mg.get(a), asc);
	}

	@SuppressWarnings("unchecked")
	public static void sortBy(Vector v, ReflectedObject ro, boolean asc) {
		// Same null handling and in-place reordering as the SortableGetter overload, with keys
		// taken from the expression.
		Vector<Pair> vp=new Vector<>();
		Vector nulls = new Vector();
		for (Object o : v) {
			if (o==null){
				nulls.add(o);
				continue;
			}
			Object so = ro.get(o);
			if (so==null){
				nulls.add(o);
				continue;
			}
			vp.add(new Pair(so,o));
		}
		Collections.sort(vp);
		v.clear();
		v.addAll(nulls);
		for (Pair p : vp) {
			v.add(p.getSecond());
		}
		if (!asc)
			Collections.reverse(v);
	}


	public static void sortBy(Vector v, String expr, boolean asc) {		
		ReflectedObject ro = new ReflectedObject(expr);
		sortBy(v, ro,asc);
	}

	public static void sortBy(Vector v, String expr) {
		sortBy(v,expr, true);
	}



	/**
	 * Column schema plus the rows that share it. field2value maps a column name to its index, and
	 * getters maps it to the getter used on rows that wrap an input object. headers, _getter_vec
	 * and is_number are index-aligned arrays that updateHeaders rebuilds from those maps.
	 */
	public static class ObjectGetterHeader<A>{
	
		/**
		 * Column names by index, sized to the largest index plus one; a slot that no field uses
		 * stays null.
		 */
		public String[] headers=null;
		Vector<ObjectGetter<A>> data = new Vector<>();

		ReflectedObject[] _getter_vec=null;
		HashMap<String,ReflectedObject> getters=new HashMap<>();
		HashMap<String,Integer> field2value=new HashMap<>();
		/**
		 * Per-column cache for isNumericHeader; a null entry means the column has not been checked
		 * yet.
		 */
		Boolean[] is_number = null;
		
		/**
		 * Only this method fills _getter_vec, so it must run after fields are added and before
		 * index-based get on wrapped rows. maxi is read from the last pair after sorting, so
		 * fields at indexes 0 and 2 give headers [a, null, c]. With no fields, v.get(-1) throws.
		 * Reallocating is_number also drops every cached numeric check.
		 */
		public void updateHeaders() {
			Vector<Pair<Integer,String>> v= Pair.convert_reverse(field2value);
			Collections.sort(v);
			int maxi=v.get(v.size()-1).getFirst();
			headers= new String[maxi+1];
			_getter_vec=new ReflectedObject[headers.length];
			is_number = new Boolean[headers.length];
			for (Pair<Integer,String> p:v) {
				headers[p.getFirst()]=p.getSecond();
				ReflectedObject ro = getters.get(p.getSecond());				
				_getter_vec[p.getFirst()]=ro;
			}
		}
		
		public boolean isNumericHeader(String fieldname) {
			return isNumericHeader(field2value.get(fieldname));
		}
		
		
		/**
		 * A column is numeric when at least one row has a non-null value and every non-null value
		 * is a Number: values 1, null, 2.5 give true, while null, null gives false. The result is
		 * cached, so later rows are not rechecked until updateHeaders resets the cache. The String
		 * overload unboxes a null index for an unknown name and throws NullPointerException.
		 */
		public boolean isNumericHeader(int idx){
			if (is_number[idx]!=null)			
				return is_number[idx];
			
			boolean numeric=true;
			boolean onlynull=true;
			for(int i=0;i<data.size();i++) {
				Object o = data.get(i).get(idx);
				if (o!=null){
					onlynull=false;
					if (!(o instanceof Number)){
						numeric=false;
						break;
					}
				}
			}
			return is_number[idx]=!onlynull&&numeric;
		}
		
		/**
		 * The clone shares the headers array but gets its own copy of is_number. _getter_vec is
		 * not carried over, so the clone needs updateHeaders before index-based access. Copied
		 * rows are the same objects and still point at the original header.
		 */
		public ObjectGetterHeader clone(boolean copy_data_references) {
			ObjectGetterHeader ogh = new ObjectGetterHeader<>();
			ogh.headers=headers;
			ogh.getters.putAll(getters);
			ogh.field2value.putAll(field2value);
			ogh.is_number=is_number==null?null:is_number.clone();
			if (copy_data_references)
				ogh.data.addAll(data);
			return ogh;
		}

		public HashMap<String, ReflectedObject> getGetters() {
			return getters;
		}

		/**
		 * Appends a new column to every existing row. ndata needs one value per row, in row order,
		 * and each row must own a data vector: rows from addData() have one, wrapped rows do not.
		 * The index is each row's vector size before the append, kept from the last row, so rows
		 * are expected to hold equal column counts. Each value passes through ro when it is set.
		 * With no rows, index stays -1.
		 */
		public ReflectedObject addData(String nheader, ReflectedObject ro, Vector ndata){

			if (ndata.size()!=data.size()) {
				throw new RuntimeException("data sizes dont match!");
			}
			

			int index =-1;
			for(int i=0;i<ndata.size();i++) {
				ObjectGetter og = data.get(i);				
				index = og.data.size();
				Object o = ndata.get(i);
				if (ro!=null)
					o=ro.get(o);
				og.data.add(o);
			}

			field2value.put(nheader, index);
			ReflectedObject rv=new ReflectedObject("get",index);
			getters.put(nheader, rv);
			updateHeaders();
			return rv;
		}

		public ReflectedObject addData(String nheader, Vector<Object> ndata){
			return addData(nheader,null,ndata);
		}

		/**
		 * Unknown names throw a RuntimeException that lists the known names, rather than returning
		 * null.
		 */
		public ReflectedObject getFieldInfo(String header) {
			ReflectedObject ro = getters.get(header);
			if (ro==null)
				throw new RuntimeException("cannot get header named: "+header+" known header names are: "+getters.keySet());
			return ro;
		}
		
		public Object getFieldValue(String header,int i) {
			return getFieldInfo(header).get(data.get(i));
		}

		public HashMap<String, ReflectedObject> getFieldInfos() {
			return getters;
		}
		/**
		 * The index is the number of getters before insertion, so new names get 0, 1, 2 in order;
		 * re-adding an existing name gives it index getters.size() without growing the map.
		 */
		public ReflectedObject addField(String field, ReflectedObject getter) {
			int idx=getters.size();
			field2value.put(field, idx);			
			getters.put(field, getter);
			return getter;
		}

		/**
		 * The caller chooses the column index; the getter is a ReflectedObject built from "get"
		 * and that index.
		 */
		public ReflectedObject addField(String field, Integer value) {
			field2value.put(field, value);
			ReflectedObject ro = new ReflectedObject("get",value);
			getters.put(field,ro);
			return ro;
		}

		public TestExpression getExpression(String expr){
			return new TestExpression(expr, getters);
		}

		/**
		 * The new row wraps in_data and leaves its data vector null, so its values are read
		 * through the header's getters.
		 */
		public ObjectGetter<A> addData(A in_data){
			ObjectGetter<A> og = new ObjectGetter<>();
			og.header=this;
			og.idx=data.size();
			og.setInData(in_data);
			data.add(og);
			return og;
		}

		/**
		 * The new row starts with an empty value vector, ready to be filled through add or the
		 * column-wise addData.
		 */
		public ObjectGetter<A> addData(){
			ObjectGetter<A> og = new ObjectGetter<>();
			og.data = new Vector<>();
			og.header=this;
			og.idx=data.size();
			data.add(og);
			return og;
		}

		public ObjectGetter<A> getData(int i){
			return data.get(i);
		}
		public int getNumData() {
			return data.size();
		}


		/**
		 * Returns the live row list, so changes to it affect the header's rows and the idx
		 * numbering.
		 */
		public Vector<ObjectGetter<A>> getAllData() {
			return data;
		}

		public Vector<Iterator<Object>> classify(String expr, Collection<ObjectGetter> data){
			TestExpression te = getExpression(expr);
			for (ObjectGetter o:data){
				Object eo = te.eval(o);

				System.out.println(o+" => "+eo);
			}
			return null;
		}

		/**
		 * Keeps, in row order, the rows for which the compiled expression's filter returns true.
		 */
		public Vector<ObjectGetter> filter(String expr){
			TestExpression te = getExpression(expr);
			Vector<ObjectGetter> rv =new Vector<>();
			for (ObjectGetter o:data){
				if (!te.filter(o))
					continue;
				rv.add(o);
			}
			return rv;
		}
	}

	public ObjectGetterHeader getHeader() {
		return header;
	}


	public static ObjectGetterHeader createHeader() {
		return new ObjectGetterHeader();
	}
	/**
	 * Column values for rows that store their own values; null marks a row that wraps _in_data and
	 * reads through the header instead. Every accessor branches on this.
	 */
	Vector data=null;
	A _in_data=null;

	public Vector getDataVector() {
		return data;
	}

	public void setInData(  A o) {
		_in_data=o;
	}
	public A getInData() {
		return _in_data==null?null:_in_data;
	}

	/**
	 * Creates the vector on first use, so calling add on a wrapped row turns it into a stored row,
	 * and get then stops consulting _in_data.
	 */
	public void add(Object o) {
		if (data==null)
			data = new Vector();
		data.add(o);
	}

	/**
	 * A wrapped row reads through _getter_vec, which is only filled by updateHeaders.
	 */
	public Object get(Integer i) {
		if (data==null)
			return header._getter_vec[i].get(this._in_data);
		return data.get(i);
	}

	public Boolean getBoolean(String n) {
		return (Boolean)get(n);
	}
	public File getPath(String n) {
		return getPath(n,null);
	}
		
	public File getPath(String n, File basedir) {
		String fn = getString(n);
		return basedir==null?new File(fn):new File(basedir,fn);
	}
	
	
	/**
	 * Converts by string concatenation, so 5 becomes "5"; get is called twice, once for the null
	 * test and once for the value.
	 */
	public String getString(String n) {
		return get(n)==null?null:""+get(n);

	}
	/**
	 * The default is used only when the header name is unknown; a known header holding null still
	 * gives null.
	 */
	public String getString(String n,String def_value) {
		return !gotHeader(n)?def_value:getString(n);
	}
	
	/**
	 * A plain cast, so a Long or String value throws ClassCastException instead of being
	 * converted.
	 */
	public Integer getInt(String n) {
		return (Integer)get(n);
	}
	
	/**
	 * Parses the string form, so Integer 7 and "7" both give 7; a null value makes Long.parseLong
	 * throw NumberFormatException.
	 */
	public	Long getLong(String n) {
		return Long.parseLong(getString(n));
	}
	
	public Boolean getBoolean(String n, Boolean def_value) {	
		return !gotHeader(n)?def_value:getBoolean(n);
	}
	
	public Integer getInt(String n, Integer def_value) {
		return !gotHeader(n)?def_value:getInt(n);
	}
	public Double getDouble(String n, Double def_value) {
		return !gotHeader(n)?def_value:getDouble(n);
	}


	/**
	 * Converts Number values and parses String values, so Integer 3 gives 3.0 and "2.5" gives 2.5;
	 * any other non-null type throws FRuntimeException.
	 */
	public Double getDouble(String n) {
		Object g = get(n);

		if (g instanceof Number)
			return ((Number)g).doubleValue();
		if (g instanceof String)
			return Double.parseDouble((String)g);
		if (g==null)
			return null;
		throw new FRuntimeException("%s is not a double >%s<",n,g);
	}

	public Object get(int i) {
		if (data==null)
			return header._getter_vec[i].get(this._in_data);
		return data.get(i);
	}

	/**
	 * Only for stored rows; a wrapped row has no data vector to write into.
	 */
	public void set(int i,Object o) {
		data.set(i,o);
	}


	/**
	 * A name counts as known when field2value has an index for it.
	 */
	public boolean gotHeader(String s) {
		return null!=header.field2value.get(s);
	}
	/**
	 * A wrapped row looks up the getter by name directly, so an unknown name there fails on the
	 * null getter; a stored row checks gotHeader first and throws FRuntimeException naming the
	 * header.
	 */
	public Object get(String s) {
		if (data==null)
			return header.getters.get(s).get(_in_data);
		if (!gotHeader(s))
			throw new FRuntimeException("unknown header: %s",s);
		return data.get((int)header.field2value.get(s));
	}

	/**
	 * Walks the header's headers array, so updateHeaders must have run; each value is fetched
	 * through get(String).
	 */
	public Map<String,Object> getData(){
		HashMap<String, Object> rv = new HashMap<>();
		for (String h:this.header.headers) {
			rv.put(h, get(h));
		}
		return rv;
	}
	

	public static<A> Vector<A> buildVector(Iterator<A> it){
		Vector<A> v = new Vector<>();
		while(it.hasNext()) {
			v.add(it.next());
		}
		return v;
	}
	
	public static<A> Vector<A> buildVector(A... data){
		Vector<A> v = new Vector<>();
		for (A s:data) {
			v.add(s);
		}
		return v;
	}
	
	/**
	 * A stored row counts its own values; a wrapped row reports the header's column count.
	 */
	public int getDataLength() {
		return data!=null?data.size():header.headers.length;
		
	}

	/**
	 * Creates the inner map for a on first use and returns the same outer map so calls can be
	 * chained.
	 */
	public static<A,B,C> HashMap<A,HashMap<B,C>> update(HashMap<A,HashMap<B,C>> map, A a, B b, C c){
		HashMap<B,C> inner = map.get(a);
		if (inner==null) {
			inner = new HashMap<>();
			map.put(a, inner);
		}
		inner.put(b, c);
		return map;
	}

	public static<A,B> HashMap<A,HashSet<B>> update(HashMap<A,HashSet<B>> m, A a, B b){
		return update(m,a,b,false);
	}

	/**
	 * When synch is set, the lookup and insertion of a new set are locked on the map, and the add
	 * is locked on the set.
	 */
	public static<A,B> HashMap<A,HashSet<B>> update(HashMap<A,HashSet<B>> m, A a, B b, boolean synch){
		// With synch the unlocked lookup is skipped so the read happens inside the lock, which
		// makes threads adding under the same new key share one set; without synch these are plain
		// HashMap operations.
		HashSet<B> c = synch?null:m.get(a);
		if (c==null){
			if (synch){
				synchronized(m){
					c = m.get(a);
					if (c==null)
						m.put(a, c=new HashSet<>());
				}
			}else{
				m.put(a, c=new HashSet<>());
			}
		}
		if (synch)
			synchronized(c){
				c.add(b);
			}
		else
			c.add(b);
		return m;
	}


	public static<A,B> HashMap<A,Vector<B>> updateV(HashMap<A,Vector<B>> m, A a, B b) {
		return updateV(m,a,b,false);
	}

	/**
	 * Same locking scheme as update, but values go into a Vector, so duplicates and insertion
	 * order are kept.
	 */
	public static<A,B> HashMap<A,Vector<B>> updateV(HashMap<A,Vector<B>> m, A a, B b, boolean synch) {
		Vector<B> c = synch ? null : m.get(a);
		if (c == null) {
			if (synch) {
				synchronized (m) {
					c = m.get(a);
					if (c == null)
						m.put(a, c = new Vector<>());
				}
			} else {
				m.put(a, c = new Vector<>());
			}
		}
		if (synch)
			synchronized (c) {
				c.add(b);
			}
		else
			c.add(b);
		return m;
	}

	/**
	 * Adds the inputs into target in argument order, skipping null inputs, and returns target
	 * itself.
	 */
	public static<A,C extends Collection<A>> C merge(C target, Collection<A>... inputs){
		for (Collection<A> c:inputs){
			if (c==null)
				continue;
			target.addAll(c);
		}
		return target;
	}

	public static<A> Vector<A> mergeToVector(Collection<A>... inputs){
		return merge(new Vector(), inputs);
	}
	public static<A> HashSet<A> mergeToSet(Collection<A>... inputs){
		return merge(new HashSet(), inputs);
	}


	public static int csize(Collection c) {
		return csize(c,0);
	}

	public static int csize(Collection c, Integer default_value) {
		return c==null?default_value:c.size();
	}

	/**
	 * Counts by draining the iterator, so it is exhausted afterwards.
	 */
	public static int csize(Iterator it) {
		if (it==null)
			return 0;
		int rv =0;
		while(it.hasNext()) {
			it.next();
			rv++;
		}
		return rv;
	}

	@Override
	public String toString(){
		return getInfos();

	}

	/**
	 * Writes name=value pairs separated by single spaces in column index order, such as "a=1 b=x";
	 * it reads headers, so updateHeaders must have run.
	 */
	public String getInfos() {
		StringBuffer sb = new StringBuffer();
		for (String h:this.header.headers){
			if (sb.length()>0)
				sb.append(" ");
			sb.append(String.format("%s=%s",h,get(h)));
		}
		return sb.toString();
	}

	public static<A> A first(A...data){
		return data==null||data.length==0?null:data[0];
	}

	public static<A> A first(Iterator<A> it){
		return it==null||!it.hasNext()?null:it.next();
	}	
	/**
	 * Checks emptiness through size() before asking the iterator, so an empty collection gives
	 * null.
	 */
	public static<A> A first(Collection<A> c){
		return c==null||c.size()==0?null:first(c.iterator());
	}

	@SuppressWarnings("unchecked")
	public static<A> Iterator<A> getIterator(Collection<A> c){
		return c==null?new SingleIterator((A)null):c.iterator();
	}
	public static<A> Iterator<A> getIterator(A...data){
		return new CollectionIterator(data);
	}


	/**
	 * Compares with ==, so an equal but distinct object is not found.
	 */
	public static<A> boolean containsElem(Iterator<A> it, A a) {
		if (it==null)
			return false;
		while(it.hasNext())
			if (it.next()==a)
				return true;
		return false;
	}


	public static<A> Vector<A> mapIndex(int length,IndexMapper<A> im){
		return mapIndex(0, length, im);
	}
	
	public static<A> void applyIndex(int length,Applyer<Integer> im){
		apply(IteratorUtils.getIntIterator(0, length),(_i)->{im.apply(_i);});
	}
	
	/**
	 * IndexMapper is a MapGetter over Integer, so plain map applies it to each index.
	 */
	public static<A> Vector<A> mapIndex(Iterator<Integer> it, IndexMapper<A> im){
		return map(it,im);
	}
	public static<A> Vector<A> mapIndex(Collection<Integer> c, IndexMapper<A> im){
		return map(c==null?null:c.iterator(),im);
	}
	public static<A> Vector<A> mapIndex(int[] indeces, IndexMapper<A> im){
		return mapIndex(CollectionIterator.getIterator(indeces),im);
	}
	public static<A> Vector<A> mapIndex(int start, int end, IndexMapper<A> im){
		return mapIndex(IteratorUtils.getIntIterator(start,end),im);
	}
	
	public static<A> Vector<A> initializeN(int n, Creator<A> c){
		return mapIndex(IteratorUtils.getIntIterator(0, n),(idx)->{return c.create();});
	}
	
	/**
	 * Ascending by default; unlike sort(Vector), this returns a new vector and leaves v in its
	 * original order.
	 */
	public static<A extends Comparable,B> Vector<B> sort(Vector<B> v, MapGetter<B,A> ng){
		return sort(v,ng,false);
	}
	
	public static<A extends Comparable,B> Vector<B> sort(Set<B> h, MapGetter<B,A> ng, boolean reverse){
		Vector<B> v = toVector(h);
		return sort(v,ng,reverse);
	}
	
	/**
	 * Pairs each key with its original index and sorts only by key, computing each key once;
	 * Collections.sort is stable, so keys b, a, b at 0, 1, 2 give the order 1, 0, 2, and reverse
	 * flips the whole result. v is not reordered.
	 */
	public static<A extends Comparable,B> Vector<B> sort(Vector<B> v, MapGetter<B,A> ng, boolean reverse){
		Vector<Pair<A,Integer>> _v= mapIndex(v.size(),(_i)->{
			return Pair.create(ng.get(v.get(_i)),_i);
		});
		Collections.sort(_v,(a1,a2)->{return a1.getFirst().compareTo(a2.getFirst());});
		
		Vector<B> sorted = map(_v,(p)->{return v.get(p.getSecond());});
		if (reverse)
			Collections.reverse(sorted);
		return sorted;
		
	}
	
	public static interface IndexMapper<A> extends MapGetter<Integer,A>{}
	/**
	 * Position i in selection decides whether data[i] is kept, and any value other than 0 keeps
	 * it: [a, b, c] with [1, 0, 1] gives [a, c]. The loop runs over selection's length.
	 */
	public static<A> Vector<A> select(Vector<A> data, Vector<Integer> selection){
		Vector<A> rv = new Vector();
		for (int i=0;i<selection.size();i++) {
			if (selection.get(i)==0)
				continue;
			rv.add(data.get(i));
		}
		return rv;
	}
	
	/**
	 * With halfmatrix only pairs with j greater than i are built, n(n-1)/2 in all; otherwise every
	 * ordered pair, self-pairs included, n*n in all. For three elements that is 3 versus 9.
	 */
	public static<A> Vector<UPair<A>> getPairs(Vector<A> data,boolean halfmatrix){
		Vector<UPair<A>> rv = new Vector<>();
		for (int i=0;i<data.size();i++) {
			for (int j=halfmatrix?i+1:0;j<data.size();j++) {
				rv.add(UPair.createU(data.get(i), data.get(j)));
			}
		}
		return rv;
	}
	
	/**
	 * Full cross product in data1-major order, data1.size() times data2.size() pairs.
	 */
	public static<A> Vector<UPair<A>> getPairs(Vector<A> data1,Vector<A> data2){
		Vector<UPair<A>> rv = new Vector<>();
		for (int i=0;i<data1.size();i++) {
			for (int j=0;j<data2.size();j++) {
				rv.add(UPair.createU(data1.get(i), data2.get(j)));
			}
		}
		return rv;
	}
	
	/**
	 * Callback run by decide.
	 */
	public static interface Doer{
		public void doit();
	}
	/**
	 * Factory called once per slot by create and initializeN.
	 */
	public static interface Creator<A>{
		public A create();
	}

	/**
	 * Per-element action used by the apply family.
	 */
	public static interface Applyer<A>{
		public void apply(A a);
	}
	/**
	 * Key source for sortBy; a null key places the element with the nulls.
	 */
	public static interface SortableGetter<A>{
		public Comparable get(A a);
	}
	/**
	 * Like MultiMapGetter but returns a collection, whose iterator the reverse-multimap overloads
	 * use.
	 */
	public static interface MultiCollectionGetter<A,B>{
		public Collection<B> get(A a);
	}
	/**
	 * Key source for buildReverseMultiMap; a null result skips the element.
	 */
	public static interface MultiMapGetter<A,B>{
		public Iterator<B> get(A a);
	}

	
	/**
	 * Element-to-value function behind map, the lookup and map builders, and the sorting helpers.
	 */
	public static interface MapGetter <A,B>{
		public B get(A a);
	}
	public static interface Setter <A,B>{
		public void set(A a, B b);
	}

	/**
	 * Predicate for the filter family: true keeps or matches the element.
	 */
	public static interface Filterer<A>{
		public boolean filter(A a);
	}

	public static interface Handler <A>{
		public void handle(A a);
	}


}
